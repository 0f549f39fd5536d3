/*
 * Contract for entries that expose a long id, a name and a description.
 */
package com.jalmevel.android.common.model;

public interface ProgramDetailsEntry {
    long getId();
    String getName();
    String getDescription();
}
