/*
 * Exercises the model objects through Robolectric's Parcel. roundTrip writes an object, rewinds
 * and reads it back with the type's CREATOR, and the tests compare the copy's fields or hash code
 * with the original. Other tests check that ImageSize picks a SupportedImageWidth from device type
 * and density, that hashCode ignores some fields, and that JalmevelImage skips a thumbnail without
 * a width. Nulls, enums, lists and maps are the values most likely to be lost in a parcel, so the
 * cases centre on those.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.AnnualIncomeInterval;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.Discount;
import com.jalmevel.android.common.model.dto.JalmevelImage;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.ShoppingFrequency;
import com.jalmevel.android.common.model.dto.Thumbnail;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ModelObjectsTest {

    /**
     * A fixed date, so that objects built twice compare and hash the same.
     */
    private static final Date DATE = new Date(1700000000000L);

    /**
     * Copies any Parcelable through a Parcel the way Android passes it between components, and
     * recycles the Parcel afterwards.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it must go back to 0 or createFromParcel
        // would read nothing.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Every field but the id is fixed, so two templates with the same id are built from identical
     * values.
     */
    private static VoucherTemplate template(long id) {
        return new VoucherTemplate(id, "Coffee", "Free coffee", true, 100, 0, 0, 1, 0, 10, 0, 10, 0, 0,
                ProgramType.CAMPAIGN, null, true, VoucherTemplate.Type.POINTS, DATE, DATE, false, "EUR", 0, null, 0);
    }

    @Test
    public void imageSizeTakesTheEntryOfTheDevicesOwnDensity() {
        // On a phone, half width at MDPI gives 180 and at HDPI gives 270, which is 1.5 times as
        // much.
        assertSame(SupportedImageWidth.W_180, ImageSize.HALF_SCREEN_WIDTH.getWidth(DeviceType.PHONE, Density.MDPI));
        assertSame(SupportedImageWidth.W_270, ImageSize.HALF_SCREEN_WIDTH.getWidth(DeviceType.PHONE, Density.HDPI));
        assertSame(SupportedImageWidth.W_540, ImageSize.FULL_SCREEN_WIDTH.getWidth(DeviceType.PHONE, Density.HDPI));
        // A tablet at MDPI already needs 540 for full width and 360 for half, twice the phone's
        // MDPI values.
        assertSame(SupportedImageWidth.W_540, ImageSize.FULL_SCREEN_WIDTH.getWidth(DeviceType.TABLET, Density.MDPI));
        assertSame(SupportedImageWidth.W_360, ImageSize.HALF_SCREEN_WIDTH.getWidth(DeviceType.TABLET, Density.MDPI));
    }

    @Test
    public void equalObjectsHaveEqualHashCodes() throws Exception {
        URL endpoint = new URL("http://127.0.0.1:8085/");
        // The ids (1, 2) and names ("A", "B") differ, yet the hashes must match. A second URL
        // object equal to the endpoint is also used, so the hash compares URLs by value.
        assertEquals(new OptionalServer(1, endpoint, endpoint, "A", "Op").hashCode(),
                new OptionalServer(2, new URL("http://127.0.0.1:8085/"), endpoint, "B", "Op").hashCode());
        assertEquals(new Voucher(7, null, "QR1", "NEW", false, DATE).hashCode(),
                new Voucher(7, null, "QR1", "NEW", false, DATE).hashCode());
        // A VoucherTemplate read back from a parcel must hash like the one that was written.
        assertEquals(template(3).hashCode(), roundTrip(template(3), VoucherTemplate.CREATOR).hashCode());
        // The path differs ("a.png" against "b.png") but the hashes must still match.
        assertEquals(new CategoryThumbnail(4, "a.png", 180, DATE).hashCode(),
                new CategoryThumbnail(4, "b.png", 180, DATE).hashCode());
    }

    @Test
    public void businessKeepsItsChoiceListsThroughAParcel() {
        // Most fields are null. The two lists at the end are the choice lists whose entries must
        // survive the parcel.
        Business business = new Business(1, "Shop", 2, null, null, null, "EUR", null, null, null, null, 0, -1, null,
                Arrays.asList(new ShoppingFrequency(1, "Weekly", "en")),
                Arrays.asList(new AnnualIncomeInterval(2, AnnualIncomeInterval.OPEN_END, 1000)));

        Business copy = roundTrip(business, Business.CREATOR);

        assertEquals("Weekly", copy.getShoppingFrequencies().get(0).getName());
        // An interval whose first bound is AnnualIncomeInterval.OPEN_END and whose second is 1000
        // is named "Less than 1000".
        assertEquals("Less than 1000", copy.getAnnualIncomeIntervals().get(0).getName());
    }

    @Test
    public void programTypeSurvivesAParcel() {
        Campaign campaign = new Campaign(1, "Summer", null, true, null, null, null, null, null, null, null,
                ProgramType.CAMPAIGN, "EUR", DATE, DATE, DATE, null, null, null, null, null, null);
        Discount discount = new Discount(2, "Ten off", null, true, true, ProgramType.BONUS_PROGRAM, DATE, DATE,
                null, null, false, "EUR", 1, null);

        // assertSame holds because ProgramType constants are restored as the same enum instances.
        assertSame(ProgramType.CAMPAIGN, roundTrip(campaign, Campaign.CREATOR).getProgramType());
        assertSame(ProgramType.BONUS_PROGRAM, roundTrip(discount, Discount.CREATOR).getProgramType());
        assertSame(ProgramType.CAMPAIGN, roundTrip(template(3), VoucherTemplate.CREATOR).getProgramType());
    }

    @Test
    public void customerKeepsCustomFieldChoicesThroughAParcel() {
        // The last argument maps custom field id 5 to choice id 9, and the map must come back
        // equal after the parcel.
        CustomerDetails customer = new CustomerDetails("Ana", null, null, null, null, null, null, null, null, null,
                2, 1, 1, Collections.singletonMap(5, 9));

        assertEquals(Collections.singletonMap(5, 9),
                roundTrip(customer, CustomerDetails.CREATOR).getCustomFieldIdChoiceIdPairs());
    }

    @Test
    public void merchantItemWithoutDatesStaysWithoutDatesThroughAParcel() {
        // Both active dates are null, and the parcel must not turn them into a default date.
        MerchantItem item = new MerchantItem(1, "Coffee", "123", 2.5, 0, null, null, null, null, true);

        MerchantItem copy = roundTrip(item, MerchantItem.CREATOR);

        assertNull(copy.getActiveFrom());
        assertNull(copy.getActiveTo());
    }

    @Test
    public void thumbnailPathSkipsAThumbnailWithoutWidth() {
        // The first thumbnail has no width, and the lookup must pass over it instead of failing or
        // returning it.
        JalmevelImage image = new JalmevelImage(1, "img.png", true, Arrays.asList(
                new Thumbnail("none.png", null, DATE), new Thumbnail("small.png", SupportedImageWidth.W_180, DATE)), DATE);

        // 180 pixels matches the W_180 thumbnail, so its path is returned.
        assertEquals("small.png", image.getThumbnailPathByPixels(180));
    }
}
