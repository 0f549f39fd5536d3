/*
 * Contract for appending text lines to a named file and reading that file back whole.
 */
package com.jalmevel.android.common.storage;

public interface LogStorage {

  boolean addLine(String directoryName, String fileName, String textToAppend);

  String readFile(String directoryName, String fileName);
}
