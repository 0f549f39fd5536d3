/*
 * Setters that fill a business and program summary: business details and logo, program details and
 * image, points and cashback rules, campaigns or an empty campaigns state, tiers, and the bottom
 * navigation. It does not extend ShowMessageView, so it offers no message methods.
 */
package com.jalmevel.android.terminal.view;

import android.graphics.Bitmap;

import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import java.util.Date;
import java.util.List;

public interface MainBasicInfoView {
    void setBusinessLayout(Business business);

    void setBusinessLogo(Bitmap businessLogo);

    /**
     * setProgramLayout and setTiersLayout receive a TerminalStorageFactory and a SettingsStorage
     * from the caller, so the view works with whatever instances it is handed rather than
     * obtaining them through this interface.
     */
    void setProgramLayout(int type,
                          boolean pointsIsAwardedOnTotal,
                          String name,
                          Date expiration,
                          String description,
                          List<ProgramEvent> events,
                          TerminalStorageFactory terminalStorageFactory,
                          SettingsStorage settingsStorage);

    void setProgramImage(Bitmap programImage);

    void setProgramRulesLayout(PointsRule pointsRule, CashbackRule cashbackRule,
                               String programCurrency);

    void setCampaignsLayout(List<Campaign> campaigns);

    void setNoCampaignsLayout();

    void setBottomNavigation();

    void setTiersLayout(List<Tier> tiers, String currency,
                        TerminalStorageFactory terminalStorageFactory,
                        SettingsStorage settingsStorage);
}
