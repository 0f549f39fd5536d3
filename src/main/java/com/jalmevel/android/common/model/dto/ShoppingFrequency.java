/*
 * Holds a shopping-frequency option as an Identifiable, with its id, its name and the language of
 * that name.
 */
package com.jalmevel.android.common.model.dto;

import com.jalmevel.android.common.model.Identifiable;

import java.io.Serializable;

/**
 * A shopping frequency choice of the business, with its name in the given language.
 */
public class ShoppingFrequency implements Identifiable, Serializable {

    private int id;
    private String name;
    private String language;

    public ShoppingFrequency(int id, String name, String language) {
        this.id = id;
        this.name = name;
        this.language = language;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
