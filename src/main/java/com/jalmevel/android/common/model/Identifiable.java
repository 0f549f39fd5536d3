/*
 * Contract for items that expose an int id and a name.
 */
package com.jalmevel.android.common.model;

public interface Identifiable {
    int getId();
    String getName();
}
