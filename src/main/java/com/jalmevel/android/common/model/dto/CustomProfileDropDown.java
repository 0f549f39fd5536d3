/*
 * Describes one drop-down profile field: its id, its name, whether it is required and its list of
 * Choice entries. Each Choice is an Identifiable whose int id and name are exposed through getId
 * and getName.
 */
package com.jalmevel.android.common.model.dto;

import com.jalmevel.android.common.model.Identifiable;

import java.util.List;

/**
 * A custom profile field of the business, filled by picking one of its choices.
 */
public class CustomProfileDropDown {

    private long id;
    private String name;
    private List<Choice> choices;
    private boolean required;

    public CustomProfileDropDown(long id, String name, List<Choice> choices, boolean required) {
        this.id = id;
        this.name = name;
        // The list given to the constructor is stored as the same reference.
        this.choices = choices;
        this.required = required;
    }

    /**
     * One choice of a custom profile field.
     */
    public static class Choice implements Identifiable {

        /**
         * A choice id is an int, while the field's own id is a long.
         */
        private int id;
        private String name;

        public Choice(int id, String name) {
            this.id = id;
            this.name = name;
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
}
