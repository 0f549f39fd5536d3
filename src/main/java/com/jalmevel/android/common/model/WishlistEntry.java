/*
 * Marks a program details entry that can be added to or removed from a wishlist.
 */
package com.jalmevel.android.common.model;

public interface WishlistEntry extends ProgramDetailsEntry {
    boolean isInWishlist();
    void setInWishlist(boolean inWishlist);
}
