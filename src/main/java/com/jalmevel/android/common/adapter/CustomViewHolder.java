/*
 * Adds nothing to RecyclerView.ViewHolder; it gives adapters with several row kinds one holder
 * type to declare.
 */
package com.jalmevel.android.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the app's view holders, so adapters with several row kinds can share one holder type.
 */
public class CustomViewHolder extends RecyclerView.ViewHolder {

    public CustomViewHolder(View itemView) {
        super(itemView);
    }
}
