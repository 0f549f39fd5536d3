/*
 * Marker interface for the terminal database that extends CommonDbTable and adds no members.
 */
package com.jalmevel.android.terminal.storage;

import com.jalmevel.android.common.storage.CommonDbTable;

interface TerminalDbTable extends CommonDbTable {
	
}
