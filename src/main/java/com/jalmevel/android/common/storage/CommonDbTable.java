/*
 * Holds three table-name constants, each string spelled the same as its constant.
 */
package com.jalmevel.android.common.storage;

/**
 * SQLite table names constants
 */
public interface CommonDbTable {
	String CACHED_THUMBNAILS_INFO = "CACHED_THUMBNAILS_INFO";
	String CACHED_IMAGES_INFO = "CACHED_IMAGES_INFO";
	String OFFLINE_TRANSACTIONS = "OFFLINE_TRANSACTIONS";
}
