/*
 * Registry of character-set ECI values in two static tables, one keyed by Integer number and one
 * by name. The add methods fill both tables. The constructor is private, so instances come only
 * from these methods.
 */
package com.google.zxing.a;

import java.util.Hashtable;

public final class CharacterSetECI extends ECI {

    public static Hashtable VALUE_TO_ECI = new Hashtable();
    public static Hashtable NAME_TO_ECI = new Hashtable();

    public final String encodingName;

    private CharacterSetECI(String name) {
        this.encodingName = name;
    }

    /**
     * Registers the name under both its number and its name.
     */
    public static void addCharacterSet(int value, String name) {
        CharacterSetECI eci = new CharacterSetECI(name);
        // A repeated number or name replaces the earlier entry, as Hashtable.put does.
        VALUE_TO_ECI.put(new Integer(value), eci);
        NAME_TO_ECI.put(name, eci);
    }

    public static void addCharacterSet(int value, String[] names) {
        // The first name becomes the stored name; every name in the array, the first included, is
        // a lookup key.
        CharacterSetECI eci = new CharacterSetECI(names[0]);
        VALUE_TO_ECI.put(new Integer(value), eci);
        for (String alias : names) {
            NAME_TO_ECI.put(alias, eci);
        }
    }
}
