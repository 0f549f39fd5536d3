/*
 * Lists the stored offline transactions and commits them to the server one at a time, in the order
 * their send buttons are clicked. Clicks add to a FIFO queue. The queue's head is the transaction
 * in flight, and the success or fail listener removes it, sets its status in the view and in
 * storage, and then starts the next head. If incomplete-transaction IDs are stored, a revert
 * request is made before any commit, and its answer resumes the queue. A duplicate-transaction
 * error counts as success, and failures other than 503 are also emailed to the admin.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.util.Log;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.storage.OfflineTransactionsStorage;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;
import com.jalmevel.android.terminal.view.OfflineTransactionsListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class OfflineTransactionsListPresenterImpl implements OfflineTransactionsListPresenter {

    private static final String LOG_TAG = OfflineTransactionsListPresenterImpl.class.getSimpleName();

    private Context context;
    /**
     * The head stays in the queue while it is being committed. Only doSuccessStuff or doFailStuff
     * removes it, so clicks made during a send wait behind it.
     */
    private Queue<OfflineTransaction> transactionsForSending = new LinkedList<>();
    /**
     * Set by sendTransaction and cleared by either result handler or by a synchronous exception.
     * While it is true, continueWithNextTransactionRequest will not start a second commit.
     */
    private boolean isSendingTransaction;

    private OfflineTransactionsListView view;

    private TerminalApiCommunicator terminalApiCommunicator;
    private BusinessStorage businessStorage;
    private OfflineTransactionsStorage offlineTransactionsStorage;

    private GenericFailListener sendTransactionFailListener;
    private HttpAsyncTaskSuccessListener<Void> sendTransactionSuccessListener;

    /**
     * Read once in the constructor and emptied with the stored IDs. While it is non-empty, every
     * send click tries the revert before committing.
     */
    private Set<Long> incompleteTransactionsForDeletion;
    /**
     * After a successful revert, both the stored IDs and the in-memory set are cleared, so later
     * clicks go straight to committing. Then the queued head is sent.
     */
    private HttpAsyncTaskSuccessListener<Void> revertTransactionsSuccessListener = new HttpAsyncTaskSuccessListener<Void>() {
        @Override
        public void onSuccess(Void o) {
            businessStorage.clearIncompleteTransactionsForDeletion();
            incompleteTransactionsForDeletion.clear();
            continueWithNextTransactionRequest();
        }
    };

    /**
     * Built lazily by the first revert and reused for every later revert.
     */
    private GenericFailListener revertTransactionsFailListener;

    public OfflineTransactionsListPresenterImpl(OfflineTransactionsListView view, Context context)
            throws Exception {
        this.view = view;
        this.context = context;
        TerminalStorageFactory terminalStorageFactory = TerminalStorageFactory.getInstance(context);
        offlineTransactionsStorage = terminalStorageFactory.getOfflineTransactionsStorage();
        terminalApiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        businessStorage = new BusinessStorageFactory().getBusinessStorage(context);
        incompleteTransactionsForDeletion = businessStorage.getIncompleteTransactionsForDeletion();

        sendTransactionFailListener = new GenericFailListener(LOG_TAG, view) {
            @Override
            public void onJalmevelException(JalmevelException e, URL requestedUrl) {

                // A duplicate means the server already holds this transaction, so it is marked
                // SUCCEEDED like a normal commit.
                if (e.getJalmevelCode() == ErrorCode.DuplicateTransaction) {
                    doSuccessStuff();
                } else {

                    // Integer division keeps only the class digit: 404 / 100 = 4 and 503 / 100 =
                    // 5.
                    int httpCodeFirstDigit = e.getHttpCode() / 100;
                    boolean is503 = e.getHttpCode() == HttpURLConnection.HTTP_UNAVAILABLE;

                    // client errors and server errors other than 503 are reported to the admin
                    if (httpCodeFirstDigit == 4 || httpCodeFirstDigit == 5 && !is503) {
                        sendEmailToAdmin(e.getHttpCode());
                    }

                    // 503 maps to FAILED and any other error to FAILED_FATAL. For example, 500
                    // sends an email and gives FAILED_FATAL, 503 sends no email and gives FAILED,
                    // and 302 sends no email and gives FAILED_FATAL.
                    doFailStuff(is503);
                }
            }

            @Override
            public void onNoConnection() {
                super.onNoConnection();
                // Losing the connection is handled like a 503: no email is sent and the status is
                // FAILED.
                doFailStuff(true);
            }
        };

        sendTransactionSuccessListener = aVoid -> doSuccessStuff();

        List<OfflineTransaction> offlineTransactions = offlineTransactionsStorage.getAll();
        if (Is.empty(offlineTransactions)) {
            view.showNoTransactionsLayout();
        } else {
            view.setTransactions(offlineTransactions);
        }

    }


    /**
     * Expects the queue's head to be the transaction just committed. It removes that head, marks
     * it SUCCEEDED in the view and in storage, and chains straight into the next head.
     */
    private void doSuccessStuff() {
        view.showMessage(R.string.info_completion_success);
        // Cleared before sendTransaction sets it again for the next head.
        isSendingTransaction = false;
        OfflineTransaction offlineTransaction = transactionsForSending.poll();
        Log.e(LOG_TAG, "doSuccessStuff transactionsForSending.poll(): " + offlineTransaction);
        OfflineTransaction.Status status = OfflineTransaction.Status.SUCCEEDED;
        offlineTransaction.setStatus(status);
        offlineTransaction.setLoading(false);
        view.notifyOfflineTransactionChanged(offlineTransaction);
        offlineTransactionsStorage.changeStatus(offlineTransaction.getDbId(), status);
        if (!transactionsForSending.isEmpty()) {
            // peek leaves the next transaction in the queue as the new head, which is the one the
            // next result handler will poll.
            OfflineTransaction nextOfflineTransaction = transactionsForSending.peek();
            Log.e(LOG_TAG, "doSuccessStuff transactionsForSending.peek(): " + nextOfflineTransaction);
            sendTransaction(nextOfflineTransaction);
        }
    }

    /**
     * Mirrors doSuccessStuff but records a failure status. The next head is sent whatever this
     * one's outcome was.
     */
    private void doFailStuff(boolean is503) {
        isSendingTransaction = false;
        OfflineTransaction offlineTransaction = transactionsForSending.poll();
        Log.e(LOG_TAG, "doFailStuff transactionsForSending.poll(): " + offlineTransaction);
        OfflineTransaction.Status status = is503 ? OfflineTransaction.Status.FAILED : OfflineTransaction.Status.FAILED_FATAL;
        offlineTransaction.setStatus(status);
        offlineTransaction.setLoading(false);
        view.notifyOfflineTransactionChanged(offlineTransaction);
        offlineTransactionsStorage.changeStatus(offlineTransaction.getDbId(), status);
        if (!transactionsForSending.isEmpty()) {
            OfflineTransaction nextOfflineTransaction = transactionsForSending.peek();
            Log.e(LOG_TAG, "doFailStuff transactionsForSending.peek(): " + nextOfflineTransaction);
            sendTransaction(nextOfflineTransaction);
        }
    }

    @Override
    public void onOfflineTransactionSendClicked(OfflineTransaction offlineTransaction) {
        Log.e(LOG_TAG, "SendClicked transactionsForSending.add(offlineTransaction): " + offlineTransaction);
        transactionsForSending.add(offlineTransaction);

        if (!Is.empty(incompleteTransactionsForDeletion)) {
            // The loading state is shown now because sendTransaction, which would show it, runs
            // only once the revert has answered.
            offlineTransaction.setLoading(true);
            view.notifyOfflineTransactionChanged(offlineTransaction);
            revertIncompleteTransactions();
        } else {
            continueWithNextTransactionRequest();
        }
    }

    /**
     * Starts the head only when no commit is in flight. A commit already running picks up the
     * queue from its own result handler.
     */
    private void continueWithNextTransactionRequest() {
        // A revert answered after the sends drained the queue finds nothing to send.
        if (!isSendingTransaction && !transactionsForSending.isEmpty()) {
            OfflineTransaction offlineTransaction = transactionsForSending.peek();
            Log.e(LOG_TAG, "continueWithNextTransactionRequest transactionsForSending.peek(): " + offlineTransaction);
            sendTransaction(offlineTransaction);
        }
    }

    private void revertIncompleteTransactions() {
        if (revertTransactionsFailListener == null) {
            // The second argument is a lambda that resumes the send queue, so commits can go on
            // even after a failed revert.
            revertTransactionsFailListener = new GenericFailListener(LOG_TAG, () -> continueWithNextTransactionRequest()) {
                @Override
                public void onJalmevelException(JalmevelException e, URL requestedUrl) {
                    super.onJalmevelException(e, requestedUrl);
                    // Any failure other than 503 drops the pending IDs from storage and memory, so
                    // later clicks skip the revert. A 503 keeps them, so the next click tries the
                    // revert again.
                    if (e.getHttpCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
                        businessStorage.clearIncompleteTransactionsForDeletion();
                        incompleteTransactionsForDeletion.clear();
                    }
                }
            };
        }

        try {
            terminalApiCommunicator.revertIncompleteTransactionsAfterOffline(
                    revertTransactionsSuccessListener, revertTransactionsFailListener,
                    null, incompleteTransactionsForDeletion,
                    businessStorage.getDeviceToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendTransaction(OfflineTransaction offlineTransaction) {
        isSendingTransaction = true;
        offlineTransaction.setLoading(true);
        view.notifyOfflineTransactionChanged(offlineTransaction);
        // Replaced on every send so a retry targets the current transaction. The retry re-enters
        // onOfflineTransactionSendClicked and so queues it again.
        sendTransactionFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                onOfflineTransactionSendClicked(offlineTransaction);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        try {
            terminalApiCommunicator.commitOfflineTransaction(
                    sendTransactionSuccessListener, sendTransactionFailListener,
                    null, offlineTransaction, businessStorage.getDeviceToken());
        } catch (Exception e) {
            // The flag is reset so a later click can start a send. The transaction stays at the
            // head of the queue.
            isSendingTransaction = false;
            e.printStackTrace();
        }
    }

    /**
     * Builds the subject and body from string resources, with MessageFormat putting the HTTP code
     * into the body's first placeholder. No listeners are supplied, so this presenter does not
     * react to the outcome.
     */
    private void sendEmailToAdmin(int httpCode) {
        String subject = context.getString(R.string.email_to_admin_subject);
        String message = MessageFormat.format(context.getString(R.string.email_to_admin_body), httpCode);

        try {
            terminalApiCommunicator.sendEmailToAdmin(
                    null, null, null,
                    subject, message, businessStorage.getDeviceToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
