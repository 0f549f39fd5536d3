/*
 * Host callbacks choosing between continuing an earlier transaction or starting anew.
 */
package com.jalmevel.android.terminal;

public interface ContinueOldTransactionDialogListener {

  void onContinueOldTransaction();

  void onStartNewTransaction();
}
