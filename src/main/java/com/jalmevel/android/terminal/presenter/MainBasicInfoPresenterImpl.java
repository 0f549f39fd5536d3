/*
 * Fills the main info view with program details, rules or tiers, business data, two images and the
 * running campaigns each time onDataChanged is called. Images are requested from two managers that
 * receive this presenter as their download listener. A bitmap returned directly is shown at once,
 * and one delivered later arrives through onImageDownloaded, where the request's tag string
 * selects the view slot.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.manager.BusinessVenuesImagesManager;
import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.ImageSize;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.manager.BusinessLogoImageManager;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;
import com.jalmevel.android.terminal.view.MainBasicInfoView;

import java.net.URL;
import java.util.List;

public class MainBasicInfoPresenterImpl implements MainBasicInfoPresenter, ImageDownloadListener {

    private static final String LOG_TAG = MainBasicInfoPresenterImpl.class.getSimpleName();

    /**
     * These tags travel with each image request and are the only way onImageDownloaded tells the
     * two images apart.
     */
    private final static String IMAGE_DOWNLOAD_TAG_PROGRAM_IMAGE = "IMAGE_DOWNLOAD_TAG_PROGRAM_IMAGE";
    private final static String IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO = "IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO";

    private MainBasicInfoView view;
    private SettingsStorage settingsStorage;
    private TerminalStorageFactory storageFactory;
    private BusinessVenuesImagesManager venuesImagesManager;
    private BusinessLogoImageManager businessLogoImageManager;

    public MainBasicInfoPresenterImpl(Context context, MainBasicInfoView view) throws Exception {
        this.view = view;
        this.settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();

        // Bottom navigation is set up once here, not on each data change.
        view.setBottomNavigation();

        storageFactory = TerminalStorageFactory.getInstance(context);
        // Both managers get this as listener, so their later downloads come back to
        // onImageDownloaded.
        venuesImagesManager = new BusinessVenuesImagesManager(context, this, storageFactory, settingsStorage);
        businessLogoImageManager = new BusinessLogoImageManager(context, this, storageFactory, settingsStorage);
    }

    @Override
    public void onDataChanged(Program program, Business business) {
        view.setProgramLayout(program.getRewardType().getPaymentTypeInfoResId(),
                program.arePointsCalculatedAfterDiscount(), program.getName(), program.getActiveTo(),
                program.getDescription(), program.getEvents(), storageFactory, settingsStorage);

        // Tiers are shown only when the system uses tiers and the program has some. Otherwise the
        // first points rule is shown, which must exist because get(0) throws on an empty list,
        // along with the first cashback rule or null.
        if (settingsStorage.hasSystemTiers() && !Is.empty(program.getTiers())) {
            view.setTiersLayout(program.getTiers(), program.getCurrency(), storageFactory, settingsStorage);
        } else {
            PointsRule pointsRule = program.getPointsRuleList().get(0);
            CashbackRule cashbackRule = Is.empty(program.getCashbackRuleList()) ? null : program.getCashbackRuleList().get(0);
            view.setProgramRulesLayout(pointsRule, cashbackRule, program.getCurrency());
        }

        view.setBusinessLayout(business);

        Bitmap programImage = null;

        // A failed program image is logged and skipped so the rest of the screen still fills. The
        // logo call below catches only NoThumbnailException.
        try {
            programImage = venuesImagesManager.getProgramImage(ImageSize.HALF_SCREEN_WIDTH, program, IMAGE_DOWNLOAD_TAG_PROGRAM_IMAGE);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot load image.", e);
        }
        // A null here leaves the view unchanged; the image may still arrive through
        // onImageDownloaded.
        if (programImage != null) {
            view.setProgramImage(programImage);
        }

        Bitmap businessImage = null;

        try {
            businessImage = businessLogoImageManager.getBusinessLogoImage(business, IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO);
        } catch (NoThumbnailException e) {
            e.printStackTrace();
        }
        if (businessImage != null) {
            view.setBusinessLogo(businessImage);
        }

        List<Campaign> campaigns = program.getRunningCampaigns();
        // When Is.empty reports no running campaigns, a dedicated empty layout replaces the
        // campaign list.
        if (Is.empty(campaigns)) {
            view.setNoCampaignsLayout();
        } else {
            view.setCampaignsLayout(campaigns);
        }
    }

    @Override
    public void onImageDownloaded(Bitmap bitmap, URL url, String tag) {
        if (bitmap == null) {
            return;
        }

        if (IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO.equals(tag)) {
            view.setBusinessLogo(bitmap);
        } else if (IMAGE_DOWNLOAD_TAG_PROGRAM_IMAGE.equals(tag)) {
            view.setProgramImage(bitmap);
        }
    }
}
