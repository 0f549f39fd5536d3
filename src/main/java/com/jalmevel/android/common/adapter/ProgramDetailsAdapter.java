/*
 * Abstract base for adapters over a list of T whose rows use CustomViewHolder subclasses.
 * Subclasses supply setData and a per-item notifyItemChanged, and they can animate an info box
 * through addInfoBoxAnimation.
 */
package com.jalmevel.android.common.adapter;

import android.animation.LayoutTransition;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Base adapter of the program detail cards (items, discounts, rewards, voucher templates).
 */
public abstract class ProgramDetailsAdapter<VH extends CustomViewHolder, T> extends RecyclerView.Adapter<VH> {

    public abstract void setData(List<T> data);

    public abstract void notifyItemChanged(T item);

    /**
     * Animates the card around the given info box when the box is shown or hidden, so the card
     * grows and shrinks smoothly instead of jumping.
     */
    protected void addInfoBoxAnimation(TextView infoBox) {
        LayoutTransition transition = new LayoutTransition();
        // CHANGING is off by default in LayoutTransition. Enabling it makes the parent animate its
        // bounds when a child changes size. The transition is installed on the info box's parent,
        // which must be a ViewGroup, so it affects every child of that parent.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) infoBox.getParent()).setLayoutTransition(transition);
    }
}
