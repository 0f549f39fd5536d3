/*
 * Loads business logos at a width suited to the screen. The width is chosen once, at construction,
 * from the device's current density. Every request then passes that width to the inherited
 * getImage, together with a fixed storage folder, the business's logo value and the caller's
 * object id.
 */
package com.jalmevel.android.terminal.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.manager.NonStandardWidthImagesManager;
import com.jalmevel.android.common.model.Density;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;

import java.util.HashMap;

public class BusinessLogoImageManager extends NonStandardWidthImagesManager {
    private static final String LOGO_IMAGE_BASE_STORAGE_FOLDER = "business/logo/";
    private static final String LOG_TAG = "BusinessLogoImageManager";

    /**
     * Maps screen densities to logo widths in pairs. LDPI and MDPI get 360 pixels, HDPI and XHDPI
     * get 480, and XXHDPI and XXXHDPI get 512.
     */
    private static final HashMap<Density, BusinessLogoIconSize> logoDensityImageSizePairs =
            new HashMap<Density, BusinessLogoIconSize>(){
                {
                    put(Density.LDPI, BusinessLogoIconSize.W_360);
                    put(Density.MDPI, BusinessLogoIconSize.W_360);

                    put(Density.HDPI, BusinessLogoIconSize.W_480);
                    put(Density.XHDPI, BusinessLogoIconSize.W_480);

                    put(Density.XXHDPI, BusinessLogoIconSize.W_512);
                    put(Density.XXXHDPI, BusinessLogoIconSize.W_512);
                }
            };

    /**
     * Holds the width chosen from the density, which is reused for every logo request on this
     * instance.
     */
    private final BusinessLogoIconSize bestWidth;

    public BusinessLogoImageManager(Context context, ImageDownloadListener imageDownloadListener, CommonStorageFactory commonStorageFactory, BaseSettingsStorage settingsStorage) throws Exception {
        super(context, imageDownloadListener, commonStorageFactory, settingsStorage);
        // For example, a device that reports XXHDPI resolves to W_512, so logos are requested 512
        // pixels wide.
        this.bestWidth = logoDensityImageSizePairs.get(Density.getCurrent(context));
    }

    public Bitmap getBusinessLogoImage(Business business, String objectId) throws NoThumbnailException {
        // A logo that cannot be provided is reported as NoThumbnailException, as declared by
        // getImage.
        return getImage(this.bestWidth.getWidthInPixels(), business.getLogo(), LOGO_IMAGE_BASE_STORAGE_FOLDER, objectId, new Wrapper<>(null));
    }

    /**
     * Pairs each size constant with its width in pixels. The density map draws only on W_360,
     * W_480 and W_512.
     */
    private enum BusinessLogoIconSize{
        W_120(120),
        W_180(180),
        W_240(240),
        W_360(360),
        W_480(480),
        W_512(512)
                ;

        private int widthInPixels;

        BusinessLogoIconSize(int widthInPixels){
            this.widthInPixels = widthInPixels;
        }

        public int getWidthInPixels() {
            return widthInPixels;
        }
    }
}
