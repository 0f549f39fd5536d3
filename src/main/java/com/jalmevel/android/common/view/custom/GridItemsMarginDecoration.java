/*
 * Item decoration that gives each visible RecyclerView item a bottom gap of one space and splits
 * the same space into half margins on its left and right. Two neighbouring items therefore end up
 * one full space apart.
 */
package com.jalmevel.android.common.view.custom;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemsMarginDecoration extends RecyclerView.ItemDecoration {

    private final int zeroIndexOffset = 1;
    private int gridColumns;
    private int space;

    public GridItemsMarginDecoration(Context context, @DimenRes int space, int gridColumns) {
        // Resolves the dimension resource to pixels and truncates it to int. For example, 9.6px
        // becomes 9, so each side then gets 4 through integer division.
        this.space = (int) context.getResources().getDimension(space);
        this.gridColumns = gridColumns;
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        // Items marked GONE get no offsets set here, so the decoration adds no space around them.
        if(view.getVisibility() != View.GONE) {
            outRect.bottom = space;
            outRect.left = space / 2;
            outRect.right = space / 2;
        }
    }
}
