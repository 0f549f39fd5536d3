/*
 * Holds three values fixed at construction and hands them out through getters. equals, hashCode
 * and toString all derive from a, b and c in that fixed order.
 */
package com.jalmevel.android.common.model;

/**
 * Immutable group of three values. Equal when all three values are equal, so triples can be kept
 * in hash sets.
 */
public class Triple<A, B, C> {

    private final A a;
    private final B b;
    private final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    public C getC() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means an instance of a subclass never equals a plain Triple that
        // holds the same values.
        if (o == null || getClass() != o.getClass()) return false;

        Triple<?, ?, ?> triple = (Triple<?, ?, ?>) o;

        // Element comparison is null-aware, so two null elements in the same position match.
        if (a != null ? !a.equals(triple.a) : triple.a != null) return false;
        if (b != null ? !b.equals(triple.b) : triple.b != null) return false;
        return c != null ? c.equals(triple.c) : triple.c == null;
    }

    @Override
    public int hashCode() {
        int result = a != null ? a.hashCode() : 0;
        // Multiplying by 31 between fields makes the hash depend on order, so (x, y, z) and (y, x,
        // z) usually hash differently. A null element contributes 0. The fields are final, but a
        // mutable value changed while its triple is in a hash set changes the triple's hash.
        result = 31 * result + (b != null ? b.hashCode() : 0);
        result = 31 * result + (c != null ? c.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Triple{" +
                "a=" + a +
                ", b=" + b +
                ", c=" + c +
                '}';
    }
}
