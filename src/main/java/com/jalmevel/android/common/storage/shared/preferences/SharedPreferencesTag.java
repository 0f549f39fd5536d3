/*
 * Pairs a preference key with the value class the helper branches on. It rejects at construction
 * any class other than Boolean, Float, Integer, Long, Double or String.
 */
package com.jalmevel.android.common.storage.shared.preferences;

public class SharedPreferencesTag {

  private String name;
  private Class typeClass;

  public SharedPreferencesTag(String name, Class typeClass) {
    this.name = name;

    if (!(typeClass.equals(Boolean.class) || typeClass.equals(Float.class) ||
      typeClass.equals(Integer.class) || typeClass.equals(Long.class) || typeClass.equals(Double.class) || typeClass.equals(String.class))) {
      throw new IllegalArgumentException("Illegal type class.");
    }

    this.typeClass = typeClass;
  }

  public String getName() {
    return name;
  }

  public Class getTypeClass() {
    return typeClass;
  }
}
