/*
 * Wraps one private SharedPreferences file and reads and writes values by tag, branching on the
 * tag's type class. Double has no native slot, so it is stored as the raw bits of a long and
 * decoded on read. get returns fixed defaults for absent numbers and booleans and null for absent
 * or empty strings, while getWithNull returns null for any absent key. put writes those same
 * defaults for a null value, so a later get cannot tell a null write from an absent key.
 * putNoDefaultConversion removes the key instead. Every write is committed synchronously.
 */
package com.jalmevel.android.common.storage.shared.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesHelperImpl implements SharedPreferencesHelper {

  private static final String LOG_TAG = SharedPreferencesHelperImpl.class.getSimpleName();

  /**
   * The empty string also means "no value": a stored "" reads back as null.
   */
  private static final String DEFAULT_EMPTY_STRING_VALUE = "";
  /**
   * Shared by Float, Integer, Long and the Double slot. For Double, the long -1 has every bit set,
   * and that decodes to NaN rather than -1.
   */
  private static final int DEFAULT_EMPTY_NUMBER_VALUE = -1;
  private static final boolean DEFAULT_EMPTY_BOOLEAN_VALUE = false;

  private SharedPreferences settings;

  public SharedPreferencesHelperImpl(Context context, String storageName) {
    this.settings = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
  }

  @Override
  public boolean contains(SharedPreferencesTag param) {
    return settings.contains(param.getName());
  }

  @Override
  public <T> T getWithNull(SharedPreferencesTag param) {
    Class typeClass = param.getTypeClass();
    T result = null;

    if (!settings.contains(param.getName())) {
      if (typeClass.equals(Boolean.class)) {
        // Casting null always yields null, so every absent key returns null.
        result = (T) typeClass.cast(null);
      } else if (typeClass.equals(Float.class)) {
        result = (T) typeClass.cast(null);
      } else if (typeClass.equals(Integer.class)) {
        result = (T) typeClass.cast(null);
      } else if (typeClass.equals(Long.class)) {
        result = (T) typeClass.cast(null);
      } else if (typeClass.equals(Double.class)) {
        result = (T) typeClass.cast(null);
      } else {
        String value = settings.getString(param.getName(), DEFAULT_EMPTY_STRING_VALUE);
        if (! value.equals(DEFAULT_EMPTY_STRING_VALUE))
          result = (T) typeClass.cast(value);
      }
    } else {
      if (typeClass.equals(Boolean.class)) {
        result = (T) typeClass.cast(settings.getBoolean(param.getName(), DEFAULT_EMPTY_BOOLEAN_VALUE));
      } else if (typeClass.equals(Float.class)) {
        result = (T) typeClass.cast(settings.getFloat(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
      } else if (typeClass.equals(Integer.class)) {
        result = (T) typeClass.cast(settings.getInt(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
      } else if (typeClass.equals(Long.class)) {
        result = (T) typeClass.cast(settings.getLong(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
      } else if (typeClass.equals(Double.class)) {
        // Reverses the raw-bits encoding used by put.
        result = (T) typeClass.cast(Double.longBitsToDouble(settings.getLong(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE)));
      } else {
        String value = settings.getString(param.getName(), DEFAULT_EMPTY_STRING_VALUE);
        if (! value.equals(DEFAULT_EMPTY_STRING_VALUE))
          result = (T) typeClass.cast(value);
      }
    }

    return result;
  }

  @Override
  public <T> T get(SharedPreferencesTag param) {
    Class typeClass = param.getTypeClass();
    T result = null;

    if (typeClass.equals(Boolean.class)) {
      result = (T) typeClass.cast(settings.getBoolean(param.getName(), DEFAULT_EMPTY_BOOLEAN_VALUE));
    } else if (typeClass.equals(Float.class)) {
      result = (T) typeClass.cast(settings.getFloat(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
    } else if (typeClass.equals(Integer.class)) {
      result = (T) typeClass.cast(settings.getInt(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
    } else if (typeClass.equals(Long.class)) {
      result = (T) typeClass.cast(settings.getLong(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE));
    } else if (typeClass.equals(Double.class)) {
      result = (T) typeClass.cast(Double.longBitsToDouble(settings.getLong(param.getName(), DEFAULT_EMPTY_NUMBER_VALUE)));
    } else {
      String value = settings.getString(param.getName(), DEFAULT_EMPTY_STRING_VALUE);
      // A missing key and a stored empty string both give null.
      if (! value.equals(DEFAULT_EMPTY_STRING_VALUE))
        result = (T) typeClass.cast(value);
    }

    return result;
  }

  @Override
  public boolean getBoolean(SharedPreferencesTag param, boolean defaultValue) {
    return settings.getBoolean(param.getName(), defaultValue);
  }

  @Override
  public void put(SharedPreferencesTag param, Object value) {
    SharedPreferences.Editor editor = settings.edit();
    if (param == null) {
      throw new NullPointerException("Shared preferences tag cannot be null.");
    }

    Class typeClass = param.getTypeClass();
    String paramKey = param.getName();

    if (value == null) {
      if (typeClass.equals(Boolean.class)) {
        editor.putBoolean(paramKey, DEFAULT_EMPTY_BOOLEAN_VALUE);
      } else if (typeClass.equals(Float.class)) {
        editor.putFloat(paramKey, DEFAULT_EMPTY_NUMBER_VALUE);
      } else if (typeClass.equals(Integer.class)) {
        editor.putInt(paramKey, DEFAULT_EMPTY_NUMBER_VALUE);
      } else if (typeClass.equals(Long.class)) {
        editor.putLong(paramKey, DEFAULT_EMPTY_NUMBER_VALUE);
      } else if (typeClass.equals(Double.class)) {
        editor.putLong(paramKey, DEFAULT_EMPTY_NUMBER_VALUE);
      } else if (typeClass.equals(String.class)) {
        editor.putString(paramKey, DEFAULT_EMPTY_STRING_VALUE);
      }
  
      editor.commit();
      return;
    }

    if (!value.getClass().equals(typeClass)) {
      throw new IllegalArgumentException("Illegal value type class.");
    }


    if (typeClass.equals(Boolean.class)) {
      editor.putBoolean(paramKey, (Boolean) value);
    } else if (typeClass.equals(Float.class)) {
      editor.putFloat(paramKey, (Float) value);
    } else if (typeClass.equals(Integer.class)) {
      editor.putInt(paramKey, (Integer) value);
    } else if (typeClass.equals(Long.class)) {
      editor.putLong(paramKey, (Long) value);
    } else if (typeClass.equals(Double.class)) {
      // Keeps the exact bits. For example, 1.5 is stored as 0x3FF8000000000000.
      editor.putLong(paramKey, Double.doubleToRawLongBits((Double) value));
    } else if (typeClass.equals(String.class)) {
      editor.putString(paramKey, String.valueOf(value));
    } else {
      throw new IllegalArgumentException("Value should be one of the supported types.");
    }

    editor.commit();
  }

  @Override
  public void putNoDefaultConversion(SharedPreferencesTag param, Object value) {
    SharedPreferences.Editor editor = settings.edit();
    if (param == null) {
      throw new NullPointerException("Shared preferences tag cannot be null.");
    }

    Class typeClass = param.getTypeClass();
    String paramKey = param.getName();

    if (value == null) {
      editor.remove(paramKey);
      editor.commit();
      return;
    }

    if (!value.getClass().equals(typeClass)) {
      throw new IllegalArgumentException("Illegal value type class.");
    }

    if (typeClass.equals(Boolean.class)) {
      editor.putBoolean(paramKey, (Boolean) value);
    } else if (typeClass.equals(Float.class)) {
      editor.putFloat(paramKey, (Float) value);
    } else if (typeClass.equals(Integer.class)) {
      editor.putInt(paramKey, (Integer) value);
    } else if (typeClass.equals(Long.class)) {
      editor.putLong(paramKey, (Long) value);
    } else if (typeClass.equals(Double.class)) {
      editor.putLong(paramKey, Double.doubleToRawLongBits((Double) value));
    } else if (typeClass.equals(String.class)) {
      editor.putString(paramKey, String.valueOf(value));
    } else {
      throw new IllegalArgumentException("Value should be one of the supported types.");
    }

    editor.commit();
  }

  /**
   * Keyed by a raw name rather than a tag, so no type check applies. An absent key gives a new
   * empty set, and a returned stored set should not be modified in place.
   */
  public Set<String> getStringSet(String paramName) {
    return settings.getStringSet(paramName, new HashSet<>());
  }

  public void putStringSet(String paramName, Set<String> newSet) {
    SharedPreferences.Editor editor = settings.edit();
    editor.putStringSet(paramName, newSet);
    editor.commit();
  }
}
