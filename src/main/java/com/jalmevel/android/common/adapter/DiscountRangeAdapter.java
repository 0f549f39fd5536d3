/*
 * Binds a list of DiscountRange values to single text rows. Each row is formatted with a
 * MessageFormat pattern and the currency given at construction. A range whose right value equals
 * DiscountRange.INFINITE_END_AMOUNT uses the open-ended pattern. The list is kept as passed in, so
 * later changes to it need an adapter notification.
 */
package com.jalmevel.android.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.model.dto.DiscountRange;

import java.text.MessageFormat;
import java.util.List;

/**
 * One row per range of a discount: the purchase amounts it covers and its percentage. For
 * example "100 – 500 EUR: 10%", or "500+ EUR: 15%" for a range without an end.
 */
public class DiscountRangeAdapter extends RecyclerView.Adapter<DiscountRangeAdapter.RangeViewHolder> {

    /**
     * #.## prints at most two decimals and drops trailing zeros: 12.5 gives "12.5" and 10.0 gives
     * "10". The static format call uses the default locale's decimal separator.
     */
    private static final String FORMAT_RANGE = "{0,number,#.##} – {1,number,#.##} {2}: {3,number,#.##}%";
    /**
     * Has one argument fewer than FORMAT_RANGE, so the currency is {1} here and the percentage is
     * {2}.
     */
    private static final String FORMAT_RANGE_WITHOUT_END = "{0,number,#.##}+ {1}: {2,number,#.##}%";

    private List<DiscountRange> ranges;
    private String currency;

    public DiscountRangeAdapter(List<DiscountRange> ranges, String currency) {
        this.ranges = ranges;
        this.currency = currency;
    }

    @Override
    public RangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the layout params come from the
        // RecyclerView while the RecyclerView itself attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_discount_range, parent, false);
        return new RangeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RangeViewHolder holder, int position) {
        DiscountRange range = ranges.get(position);

        if (range.getRightValue() == DiscountRange.INFINITE_END_AMOUNT) {
            holder.textView.setText(MessageFormat.format(FORMAT_RANGE_WITHOUT_END,
                    range.getLeftValue(), currency, range.getDiscountPercentage()));
        } else {
            holder.textView.setText(MessageFormat.format(FORMAT_RANGE,
                    range.getLeftValue(), range.getRightValue(), currency, range.getDiscountPercentage()));
        }
    }

    @Override
    public int getItemCount() {
        return ranges.size();
    }

    /**
     * The row layout's root is the text view itself.
     */
    static class RangeViewHolder extends CustomViewHolder {

        TextView textView;

        RangeViewHolder(View itemView) {
            super(itemView);
            // The cast fails with ClassCastException if the row layout's root is not a TextView.
            textView = (TextView) itemView;
        }
    }
}
