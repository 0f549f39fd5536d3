/*
 * Contract for unpacking a zip stream into storage under a given name.
 */
package com.jalmevel.android.common.storage;

import java.util.zip.ZipInputStream;

public interface FileStorage {

  String saveZipFile(ZipInputStream inputStream, String fileName);
}
