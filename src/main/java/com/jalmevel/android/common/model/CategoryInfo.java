package com.jalmevel.android.common.model;

import com.jalmevel.android.common.util.Is;

import java.util.ArrayList;
import java.util.List;

/**
 * Category name in one language, together with the thumbnails available for it at different pixel
 * widths.
 */
public class CategoryInfo {
    private long id;
    private String name;
    private String lang;
    private List<CategoryThumbnail> thumbnails = new ArrayList<>();

    public CategoryInfo(long id, String name, String lang) {
        this.id = id;
        this.name = name;
        this.lang = lang;
    }

    /**
     * A null list is ignored and the empty list from the field initializer stays, so thumbnails is
     * never null. A given list is kept as is, so setThumbnail adds to the caller's list.
     */
    public CategoryInfo(long id, String name, String lang, List<CategoryThumbnail> thumbnails) {
        this(id, name, lang);
        if (thumbnails != null) {
            this.thumbnails = thumbnails;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public List<CategoryThumbnail> getThumbnails() {
        return thumbnails;
    }

    /**
     * Appends to the list. Earlier thumbnails and duplicates are kept.
     */
    public void setThumbnail(CategoryThumbnail thumbnail) {
        this.thumbnails.add(thumbnail);
    }

    /**
     * Get thumbnail. Returns first thumbnail in the list of thumbnails.
     *
     * @return first thumbnail in the list of thumbnails.
     */
    public CategoryThumbnail getThumbnail() {
        // The first thumbnail added wins. Returns null when there are none.
        return Is.empty(this.thumbnails) ? null : this.thumbnails.get(0);
    }


    /**
     * Get thumbnail from list of thumbnails by pixels.
     *
     * @param widthInPixels width of image.
     *
     * @return thumbnail with matched width.
     */
    public CategoryThumbnail getThumbnailByPixels(int widthInPixels) {
        // Only an exact width counts, and the first of several equal widths wins. No match gives
        // null, not the nearest size.
        if (!Is.empty(thumbnails)) {
            for (CategoryThumbnail thumb : thumbnails) {
                if (thumb.getWidthInPixels() == widthInPixels) {

                    return thumb;
                }
            }
        }

        return null;
    }

    /**
     * Get path to resource of thumbnail from list of thumbnails by pixels.
     *
     * @param widthInPixels width of image.
     *
     * @return path to resource of thumbnail from list of thumbnails by pixels.
     */
    public String getThumbnailPathByPixels(int widthInPixels) {
        // Same exact-width lookup as getThumbnailByPixels, returning only the resource path.
        if (!Is.empty(thumbnails)) {
            for (CategoryThumbnail th : thumbnails) {
                if (th.getWidthInPixels() == widthInPixels) {

                    return th.getResourcePath();
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return name;
    }

}
