package com.google.zxing.a;

import java.util.Hashtable;

public final class i extends ECI {

    public static Hashtable a = new Hashtable();
    public static Hashtable b = new Hashtable();

    public final String a_4;

    private i(String name) {
        this.a_4 = name;
    }

    /**
     * Registers the name under both its number and its name.
     */
    public static void a(int value, String name) {
        i eci = new i(name);
        a.put(new Integer(value), eci);
        b.put(name, eci);
    }

    public static void a(int value, String[] names) {
        // The first name becomes the stored name; every name in the array, the first included, is
        // a lookup key.
        i eci = new i(names[0]);
        a.put(new Integer(value), eci);
        for (String alias : names) {
            b.put(alias, eci);
        }
    }
}
