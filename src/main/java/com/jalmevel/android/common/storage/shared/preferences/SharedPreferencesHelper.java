/*
 * Contract for typed reads and writes of key-value settings, where each SharedPreferencesTag
 * supplies both the key and the value type.
 */
package com.jalmevel.android.common.storage.shared.preferences;

public interface SharedPreferencesHelper {

  boolean contains(SharedPreferencesTag tag);

  <T> T getWithNull(SharedPreferencesTag tag);

  <T> T get(SharedPreferencesTag tag);

  boolean getBoolean(SharedPreferencesTag tag, boolean defaultValue);

  void put(SharedPreferencesTag tag, Object value);

  void putNoDefaultConversion(SharedPreferencesTag tag, Object value);

}
