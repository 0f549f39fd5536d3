/*
 * Spinner adapter that shows a list of Identifiable items behind a synthetic first entry. Position
 * 0 always maps to a placeholder item with id -1, and position n maps to collection element n-1,
 * so the count is one more than the collection size. The selected view paints the placeholder with
 * the given placeholder colours and every other entry with the layout's own text colours. The
 * drop-down shows the not-selected text in place of the placeholder name. getPositionById turns an
 * id back into an adapter position and falls back to the placeholder.
 */
package com.jalmevel.android.common.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.model.Identifiable;

import java.util.List;

public class IdentifiableItemsAdapterWithPlaceholder<T extends Identifiable> extends BaseAdapter implements ThemedSpinnerAdapter {

    private static final int PLACEHOLDER_ID = -1;
    private static final int PLACEHOLDER_POSITION = 0;
    private static final int PLACEHOLDER_THRESHOLD = 1;

    @LayoutRes
    private static final int LAYOUT_ITEM = R.layout.item_placeholder_adapter_selected;
    @LayoutRes
    private static final int LAYOUT_DROPDOWN_ITEM = R.layout.item_placeholder_adapter_dropdown;

    private final Helper dropDownHelper;
    /**
     * Built per instance in the constructor because its name comes from a constructor argument;
     * its id is PLACEHOLDER_ID.
     */
    private final Identifiable PLACEHOLDER;

    private ColorStateList placeholderColors;
    /**
     * Captured from the first inflated selected-item view, so a recycled view can be switched back
     * after it has shown the placeholder colours.
     */
    private ColorStateList defaultTextColors;

    /**
     * Held by reference as passed in, so changes to the list show through on the next adapter
     * call.
     */
    private List<T> collection;
    private String notSelectedText;

    public IdentifiableItemsAdapterWithPlaceholder(final Context context, List<T> collection, final String placeholderName,
                                                   final ColorStateList placeholderColors,
                                                   final String notSelectedText) {
        this.collection = collection;
        this.placeholderColors = placeholderColors;
        this.notSelectedText = notSelectedText;
        dropDownHelper = new Helper(context);
        PLACEHOLDER = new Identifiable() {

            @Override
            public String getName() {
                return placeholderName;
            }

            @Override
            public int getId() {
                return PLACEHOLDER_ID;
            }
        };
    }

    @Override
    public int getCount() {
        return collection.size() + PLACEHOLDER_THRESHOLD;
    }

    @Override
    public Identifiable getItem(int position) {
        // With three items, for example, position 2 returns collection.get(1) and position 0
        // returns the placeholder.
        return position == PLACEHOLDER_POSITION ? PLACEHOLDER : collection.get(position - PLACEHOLDER_THRESHOLD);
    }

    @Override
    public long getItemId(int position) {
        return (position == PLACEHOLDER_POSITION ? PLACEHOLDER : collection.get(position - PLACEHOLDER_THRESHOLD)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            textView = (TextView) inflater.inflate(LAYOUT_ITEM, null);
            defaultTextColors = textView.getTextColors();
        }

        if (position == PLACEHOLDER_POSITION) {
            textView.setTextColor(placeholderColors);
        } else {
            // Resets the colour on a recycled view that earlier showed the placeholder.
            textView.setTextColor(defaultTextColors);
        }

        textView.setText(getItem(position).getName());

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            textView = (TextView) inflater.inflate(LAYOUT_DROPDOWN_ITEM, null);
        }
        // Drop-down row 0 shows notSelectedText rather than the placeholder name used in the
        // selected view.
        textView.setText(position == PLACEHOLDER_POSITION ? notSelectedText : getItem(position).getName());

        return textView;
    }

    @Override
    public void setDropDownViewTheme(@Nullable Resources.Theme theme) {
        // The theme is stored only in dropDownHelper, which ThemedSpinnerAdapter callers use to
        // pass the drop-down theme.
        dropDownHelper.setDropDownViewTheme(theme);
    }

    @Nullable
    @Override
    public Resources.Theme getDropDownViewTheme() {
        return dropDownHelper.getDropDownViewTheme();
    }

    /**
     * Linear search that returns the first match shifted by one, or 0 (the placeholder) if the id
     * is absent. For example, with ids [7, 9], id 9 gives 2 and id 5 gives 0.
     */
    public int getPositionById(int id) {
        int position = PLACEHOLDER_POSITION;
        for (int i = 0; i < collection.size(); i++) {
            if (collection.get(i).getId() == id) {
                position = i + PLACEHOLDER_THRESHOLD;
                break;
            }
        }
        return position;
    }
}
