/*
 * Host callbacks for a referral prompt: add a referral or skip it.
 */
package com.jalmevel.android.terminal;

public interface AskForReferralDialogListener {
  void onAddReferral();

  void onNoReferral();
}
