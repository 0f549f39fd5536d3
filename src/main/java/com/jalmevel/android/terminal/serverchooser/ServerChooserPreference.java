/*
 * Selects between the user picking a server and loading one without asking.
 */
package com.jalmevel.android.terminal.serverchooser;

public enum ServerChooserPreference {
	MANUAL_CHOICE,
	AUTO_LOAD
}
