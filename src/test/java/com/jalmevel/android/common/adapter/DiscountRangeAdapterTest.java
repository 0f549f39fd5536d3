/*
 * Lays out a real RecyclerView with a DiscountRangeAdapter built from two ranges and a currency
 * code, then reads the text of each row. The first range has a closed end and the second ends in
 * DiscountRange.INFINITE_END_AMOUNT, so the test covers both range labels the adapter produces.
 */
package com.jalmevel.android.common.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalmevel.android.common.model.dto.DiscountRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DiscountRangeAdapterTest {

    @Test
    public void bindsEachRangeWithItsAmountsCurrencyAndPercentage() {
        // A fully set-up Activity supplies the context the RecyclerView and its layout manager
        // need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new DiscountRangeAdapter(Arrays.asList(
                new DiscountRange(1, 7, "Summer", 0, 100, 5),
                new DiscountRange(2, 7, "Summer", 100, DiscountRange.INFINITE_END_AMOUNT, 12.5)), "EUR"));
        // Without an exact measure and layout pass, the RecyclerView creates and binds no
        // children, and getChildCount would be 0.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        assertEquals(2, recyclerView.getChildCount());
        // Each row is cast straight to TextView, so the adapter's item view must be the TextView
        // itself and not a layout wrapping one.
        assertEquals("0 – 100 EUR: 5%", ((TextView) recyclerView.getChildAt(0)).getText().toString());
        // The open-ended range is written as its start amount followed by "+", and 12.5 keeps its
        // fraction while 5 in the first row shows no ".0".
        assertEquals("100+ EUR: 12.5%", ((TextView) recyclerView.getChildAt(1)).getText().toString());
    }
}
