/*
 * Lists the terminal database schema versions with their integer numbers; getByInt maps a number
 * back by a linear scan and returns null for an unknown number.
 */
package com.jalmevel.android.terminal.storage;

enum TerminalDbVersion {
	INITIAL(1);

	private int number;
	
	TerminalDbVersion(int number) {
		this.number = number;
	}

	public int toInt() {
		return number;
	}
	
	public static TerminalDbVersion getByInt(int number) {
		for (TerminalDbVersion current : TerminalDbVersion.values()) {
			if (current.toInt() == number) {
				return current;
			}
		}
		return null;
	}
}
