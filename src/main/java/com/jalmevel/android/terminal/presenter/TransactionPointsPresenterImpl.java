/*
 * Runs a points transaction for one scanned card against the server. It starts or restores a
 * transaction, adds catalogue items or typed amounts, reverts single operations or the whole
 * transaction, and commits with optional discounts and a PIN. Each action disables its control,
 * shows a loader and calls the API communicator with a success and a fail listener. Success
 * listeners store the returned TransactionDetails in `transaction` and refresh the totals on the
 * view. Single reverts are queued in `operationsForDeletion` and sent one at a time. After a
 * commit or cancel succeeds a new transaction is started, unless the back button set `finish`, in
 * which case the view is closed.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.model.dto.CurrencyRate;
import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.MaximumTransactionValue;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.Operation;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.TransactionPointsView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TransactionPointsPresenterImpl implements TransactionPointsPresenter {

    private static final String LOG_TAG = "TransactionPointsPresenterImpl";
    /**
     * The lower and upper quantity bounds passed to the item count dialog for every merchant item.
     */
    private static final int DEFAULT_MIN_ITEM_QUANTITY_TO_ADD = 1;
    private static final int DEFAULT_MAX_ITEM_QUANTITY_TO_ADD = 10;
    /**
     * Bundle key under which onSaveInstanceState stores `transaction` and the constructor reads it
     * back.
     */
    private static final String SAVE_TAG_TRANSACTION = "SAVE_TAG_TRANSACTION";
    /**
     * Discount ranges chosen in the discount dialog and sent with the commit. They are cleared
     * when that dialog is dismissed, on each new confirmation, and when a transaction ends.
     */
    private ArrayList<DiscountRange> checkedDiscountRanges = new ArrayList<>();
    /**
     * Read once in the constructor. UNLIMITED skips the cap check in both add paths.
     */
    private MaximumTransactionValue maxTransactionValue;
    /**
     * Called after the whole transaction is reverted on the server. The `finish` flag decides
     * whether the screen closes or a fresh transaction is started.
     */
    private HttpAsyncTaskSuccessListener<Void> cancelTransactionSuccessListener =
            new HttpAsyncTaskSuccessListener<Void>() {
                @Override
                public void onSuccess(Void param) {
                    if (finish) {
                        view.finish();
                    } else {
                        clearCurrentTransaction();
                    }
                }
            };
    /**
     * Created lazily by startNewTransaction together with its fail listener, then reused.
     */
    private HttpAsyncTaskSuccessListener<TransactionDetails> startNewTransactionSuccessListener;
    /**
     * The server's returned state replaces the local transaction. The count dialog's controls are
     * restored before the dialog is closed, and the updated totals are shown.
     */
    private HttpAsyncTaskSuccessListener<TransactionDetails> addMerchantItemSuccessListener =
            new HttpAsyncTaskSuccessListener<TransactionDetails>() {
                @Override
                public void onSuccess(TransactionDetails transactionDetails) {
                    view.showMessage(R.string.info_success_merchant_item_added);
                    transaction = transactionDetails;
                    view.enableItemCountDialogButtons(true);
                    view.showItemCountDialogLoader(false);
                    view.hideConfirmItemCountDialog();
                    view.showTransactionStatusLayout(true);
                    view.setTransactionStatusLayout(transaction.getCurrentTotalAmount(),
                            transaction.getCurrentTotalPoints(), currency);
                }
            };
    /**
     * Same flow as an item add, except that the typed amount is cleared so the next amount starts
     * empty.
     */
    private HttpAsyncTaskSuccessListener<TransactionDetails> addAmountSuccessListener =
            new HttpAsyncTaskSuccessListener<TransactionDetails>() {
                @Override
                public void onSuccess(TransactionDetails transactionDetails) {
                    view.showMessage(R.string.info_success_amount_added);
                    transaction = transactionDetails;
                    view.clearAmountEntered();
                    view.enableAddAmountButton(true);
                    view.showAddAmountLoader(false);
                    view.showTransactionStatusLayout(true);
                    view.setTransactionStatusLayout(transaction.getCurrentTotalAmount(),
                            transaction.getCurrentTotalPoints(), currency);
                }
            };
    /**
     * The profile returned by the commit is pushed to the view, and the cleared state leads
     * straight into a new transaction.
     */
    private HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> commitTransactionSuccessListener =
            new HttpAsyncTaskSuccessListener<CustomerDetailsWrapper>() {
                @Override
                public void onSuccess(CustomerDetailsWrapper customer) {
                    view.updateCustomerProfile(customer);
                    view.showMessage(R.string.info_completion_success);
                    clearCurrentTransaction();
                }
            };
    private HttpAsyncTaskSuccessListener<TransactionDetails> revertOperationSuccessListener =
            new HttpAsyncTaskSuccessListener<TransactionDetails>() {
                @Override
                public void onSuccess(TransactionDetails transaction) {
                    view.showMessage(R.string.info_success_operation_deleted);
                    TransactionPointsPresenterImpl.this.transaction = transaction;
                    view.setTransactionStatusLayout(transaction.getCurrentTotalAmount(),
                            transaction.getCurrentTotalPoints(), currency);
                    // Cleared before the queue is read, because revertOperation sets it again if
                    // another head is sent.
                    isDeletingOperation = false;
                    // The head is only peeked when sent, so it stays queued while in flight and is
                    // removed here once its revert succeeds.
                    Operation operation = operationsForDeletion.poll();
                    // The reverted operation's row is removed. If the server reports no
                    // operations left after the last queued revert, the whole dialog and the
                    // status layout are hidden instead.
                    if (operationsForDeletion.isEmpty()) {
                        // The decision uses the server's operation list, not the queue, to tell
                        // whether any rows remain.
                        if (transaction.getOperations().length > 0) {
                            view.enableTransactionOperationsDialogCancellation(true);
                            view.removeTransactionOperation(operation);
                        } else {
                            view.hideTransactionOperationsDialog();
                            view.showTransactionStatusLayout(false);
                        }
                    } else {
                        view.removeTransactionOperation(operation);
                        // The next head is sent but stays in the queue until its own response
                        // arrives.
                        Operation nextOperationForDeletion = operationsForDeletion.peek();
                        revertOperation(nextOperationForDeletion);
                    }
                }
            };
    private Context context;
    /**
     * The item, amount, cancel and commit fail listeners are built in the constructor. The revert
     * and start listeners are built lazily.
     */
    private GenericFailListener addMerchantItemFailListener;
    private GenericFailListener addAmountFailListener;
    private GenericFailListener cancelTransactionFailListener;
    private GenericFailListener commitTransactionFailListener;
    private GenericFailListener revertOperationFailListener;
    private GenericFailListener startNewTransactionFailListener;
    /**
     * Operations waiting to be reverted, in click order. While a request is outstanding, the head
     * is the operation being reverted.
     */
    private Queue<Operation> operationsForDeletion = new LinkedList<>();
    private TransactionPointsView view;
    private String cardId;
    private String currency;
    /**
     * True while one single-operation revert is outstanding. It stops onRevertOperationClicked
     * from sending a second request at the same time.
     */
    private boolean isDeletingOperation;
    /**
     * Set only by onBackPressed. It makes a successful cancel close the view instead of starting a
     * new transaction.
     */
    private boolean finish;
    /**
     * The current server-side transaction. It is null until the start request succeeds, and again
     * after a commit or cancel until the next one arrives.
     */
    private TransactionDetails transaction;
    private EmployeeStorage employeeStorage;
    private TerminalApiCommunicator apiCommunicator;
    private SettingsStorage settingsStorage;
    private BusinessStorage businessStorage;

    /**
     * Declares Exception because startNewTransaction may throw while the request is being issued.
     * The view must be ready for calls, since several are made here.
     */
    public TransactionPointsPresenterImpl(TransactionPointsView view, Context context,
                                          String cardId, List<MerchantItem> promoItems,
                                          List<MerchantItem> products, String currency,
                                          TransactionDetails incompleteTransaction, Bundle savedInstanceState) throws Exception {
        this.context = context;
        this.view = view;
        this.cardId = cardId;
        this.currency = currency;
        apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        businessStorage = new BusinessStorageFactory().getBusinessStorage(context);
        // The stored integer setting is mapped to its MaximumTransactionValue constant.
        maxTransactionValue =
                MaximumTransactionValue.getByInt(settingsStorage.getCurrentMaximumTransactionValueInt());
        // With currency rates, the spinner lists the business currency first, then each rate's
        // target symbol. For example, base EUR with rates to USD and GBP gives EUR, USD, GBP.
        // Without rates only the fixed currency is shown.
        if (!Is.empty(businessStorage.getCurrencyRates())) {
            List<String> allCurrencyNames = new ArrayList<>();
            allCurrencyNames.add(businessStorage.getCurrency());
            for (CurrencyRate rate : businessStorage.getCurrencyRates()) {
                allCurrencyNames.add(rate.getCurrencySymbolTo());
            }
            view.showAddAmountCurrencySpinner(allCurrencyNames);
        } else {
            view.showCurrency(currency);
        }
        if (!Is.empty(promoItems)) {
            view.setPromoItemsTable(promoItems);
        }
        if (!Is.empty(products)) {
            view.setProductsTable(products, currency);
        }
        // Transaction source priority: saved instance state, then the passed incomplete
        // transaction, then a new one from the server. In the last case `transaction` stays null
        // until that request succeeds, so the loader stays visible. A state saved before the
        // start request returned holds no transaction, so it is requested again.
        if (savedInstanceState != null) {
            this.transaction = savedInstanceState.getParcelable(SAVE_TAG_TRANSACTION);
            if (transaction == null) {
                startNewTransaction();
            }
        } else if (incompleteTransaction != null) {
            transaction = incompleteTransaction;
        } else {
            startNewTransaction();
        }
        // The loader is hidden here only when a transaction is already known. Otherwise the start
        // success listener hides it. Totals appear only if operations already exist.
        if (transaction != null) {
            view.showLoaderLayout(false);
            if (!Is.empty(transaction.getOperations())) {
                view.showTransactionStatusLayout(true);
                view.setTransactionStatusLayout(transaction.getCurrentTotalAmount(), transaction.getCurrentTotalPoints(), currency);
            }
        }
        // Shared by the generic failure handling and the offline branch below, so the dialog
        // controls are restored either way.
        final Runnable addMerchantItemFailCallback = () -> {
            view.enableItemCountDialogButtons(true);
            view.showItemCountDialogLoader(false);
        };
        addMerchantItemFailListener = new GenericFailListener(LOG_TAG, view, addMerchantItemFailCallback) {
            // When offline work is allowed, a lost connection offers the offline switch instead of
            // the generic no-connection handling.
            @Override
            public void onNoConnection() {
                if (businessStorage.isOfflineWorkAllowed()) {
                    view.showSwitchToOfflineModeDialog();
                    addMerchantItemFailCallback.run();
                } else {
                    super.onNoConnection();
                }
            }
        };
        final Runnable addAmountFailCallback = () -> {
            view.enableAddAmountButton(true);
            view.showAddAmountLoader(false);
        };
        addAmountFailListener = new GenericFailListener(LOG_TAG, view, addAmountFailCallback) {
            // Same offline choice as for items, restoring the amount button and loader instead.
            @Override
            public void onNoConnection() {
                if (businessStorage.isOfflineWorkAllowed()) {
                    view.showSwitchToOfflineModeDialog();
                    addAmountFailCallback.run();
                } else {
                    super.onNoConnection();
                }
            }
        };
        final Runnable hideLoaderOnCancelFail = () -> view.showLoaderLayout(false);
        cancelTransactionFailListener = new GenericFailListener(LOG_TAG, view, hideLoaderOnCancelFail) {
            @Override
            public void onJalmevelException(JalmevelException exception, URL url) {
                // If the server has no active transaction, there is nothing left to cancel, so the
                // screen just closes.
                if (exception.getJalmevelCode() == ErrorCode.NoActiveTerminalTransaction) {
                    view.finish();
                } else {
                    super.onJalmevelException(exception, url);
                }
            }
        };
        final Runnable hideLoaderOnCommitFail = () -> view.showLoaderLayout(false);
        commitTransactionFailListener = new GenericFailListener(LOG_TAG, view, hideLoaderOnCommitFail) {
            @Override
            public void onJalmevelException(JalmevelException exception, URL url) {
                // NoActiveTerminalTransaction on commit is not passed to the generic error
                // handling; only the loader is hidden.
                if (exception.getJalmevelCode() != ErrorCode.NoActiveTerminalTransaction) {
                    super.onJalmevelException(exception, url);
                } else {
                    hideLoaderOnCommitFail.run();
                }
            }
        };
    }

    @Override
    public boolean onBackPressed() {
        if (transaction == null) {
            return false;
        }
        finish = true;
        if (!Is.empty(transaction.getOperations())) {
            view.showTransactionCancelConfirmationDialog(R.string.info_revert_transaction_close);
        } else {
            onTransactionRevertConfirmed();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores null if the start request has not returned yet. The constructor then requests a
        // new transaction on restore.
        savedInstanceState.putParcelable(SAVE_TAG_TRANSACTION, transaction);
    }

    @Override
    public void onMerchantItemClicked(MerchantItem merchantItem) {
        view.showConfirmItemCountDialog(merchantItem.getId(), merchantItem.getName(),
                merchantItem.getAmount(), DEFAULT_MIN_ITEM_QUANTITY_TO_ADD,
                DEFAULT_MAX_ITEM_QUANTITY_TO_ADD);
    }

    @Override
    public void onMerchantItemCountConfirmed(long itemId, int itemQty, double itemAmount) {
        // The cap covers the item total times quantity. For example, a current total of 90 plus
        // one item of 15 under a cap of 100 gives 105, so a message is shown and no request is
        // sent.
        if (maxTransactionValue != MaximumTransactionValue.UNLIMITED &&
                transaction.getCurrentTotalAmount() + (itemAmount * itemQty) > maxTransactionValue.getIntValue()) {
            view.showMessage(R.string.err_amount_exceed_maximum);
            return;
        }
        // Controls stay disabled until the success listener or the fail callback re-enables them.
        view.enableItemCountDialogButtons(false);
        view.showItemCountDialogLoader(true);
        try {
            apiCommunicator.addMerchantItem(addMerchantItemSuccessListener,
                    addMerchantItemFailListener, null, cardId, itemId, itemQty,
                    employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddAmountButtonClicked() {
        view.closeTheKeyboard();
        Editable amount = view.getAmountEntered();
        // A lone "." is rejected here because Double.parseDouble would throw on it.
        if (Is.empty(amount) || amount.toString().equals(".")) {
            view.showAddAmountError(R.string.err_empty_amount);
            return;
        }
        double amountToAdd = Double.parseDouble(amount.toString());
        // Compares the typed amount with the cap as entered, whichever currency is selected in the
        // spinner.
        if (maxTransactionValue != MaximumTransactionValue.UNLIMITED &&
                transaction.getCurrentTotalAmount() + amountToAdd > maxTransactionValue.getIntValue()) {
            view.showMessage(R.string.err_amount_exceed_maximum);
            return;
        }
        String chosenCurrency = view.getAddAmountCurrency();
        // The business currency is sent as null, so only a foreign currency is passed to the
        // server. For example, base EUR with EUR chosen sends null, while USD sends "USD".
        if (chosenCurrency != null && chosenCurrency.equals(businessStorage.getCurrency())) {
            chosenCurrency = null;
        }
        view.enableAddAmountButton(false);
        view.showAddAmountLoader(true);
        try {
            apiCommunicator.addAmount(addAmountSuccessListener, addAmountFailListener, null,
                    cardId, amountToAdd, chosenCurrency, employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewOperationsButtonClicked() {
        // Reads `transaction` directly, so a transaction must already be loaded.
        view.showTransactionOperationsDialog(transaction.getOperations(), currency);
    }

    @Override
    public void onRevertOperationClicked(Operation operation) {
        // Every click is queued, and the same operation clicked twice is queued twice. It is sent
        // at once only when no revert is in flight. Otherwise the success or fail handler of the
        // current revert moves on to it.
        operationsForDeletion.add(operation);
        if (!isDeletingOperation) {
            Operation operationToDelete = operationsForDeletion.peek();
            revertOperation(operationToDelete);
        }
    }

    @Override
    public void onCompleteTransactionDialogDismissed() {
        checkedDiscountRanges.clear();
    }

    @Override
    public void onShowSwitchToOfflineModeButtonClicked() {
        // The result bundle carries the card id and the current transaction id for the offline
        // flow.
        Bundle bundle = new Bundle();
        bundle.putBoolean("OFFLINE_MODE", true);
        bundle.putString("QR_CODE", cardId);
        bundle.putLong("INCOMPLETE_TRANSACTION_ID", transaction.getTransactionId());
        view.finishWithResult(bundle);
    }

    @Override
    public void onRevertAllButtonClicked() {
        // Unlike onBackPressed, this leaves `finish` as it is.
        view.showTransactionCancelConfirmationDialog(R.string.info_revert_transaction);
    }

    @Override
    public void onCompleteTransactionButtonClicked() {
        // There are four cases. With discounts and a PIN, the discount dialog uses a Next button.
        // With discounts only, it uses OK. With a PIN only, the PIN dialog shows 0% discount. With
        // neither, the commit is sent at once.
        if (!Is.empty(transaction.getDiscountRanges()) || settingsStorage.isRequirePin()) {
            if (!Is.empty(transaction.getDiscountRanges())) {
                int confirmButtonStringId = settingsStorage.isRequirePin() ?
                        R.string.next : R.string.ok;
                view.showCompleteTransactionDiscountDialog(transaction.getDiscountRanges(),
                        transaction.getCurrentTotalAmount(), currency, confirmButtonStringId);
            } else {
                view.showCompleteTransactionPinDialog(0, transaction.getCurrentTotalAmount(),
                        currency, R.string.ok);
            }
        } else {
            commitOnlineTransaction();
        }
    }

    @Override
    public void onTransactionRevertConfirmed() {
        // The loader is hidden by the cancel fail listener or, on success, once a new transaction
        // arrives.
        view.showLoaderLayout(true);
        try {
            apiCommunicator.revertTransaction(cancelTransactionSuccessListener,
                    cancelTransactionFailListener, null, cardId, employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDiscountsConfirmed(Collection<DiscountRange> checkedDiscounts) {
        // Replaces any earlier selection, such as one sent with a wrong PIN.
        checkedDiscountRanges.clear();
        checkedDiscountRanges.addAll(checkedDiscounts);
        // The PIN dialog shows the capped combined percentage of the selection.
        if (settingsStorage.isRequirePin()) {
            view.showCompleteTransactionPinDialog(getTotalDiscountPercentage(checkedDiscounts),
                    transaction.getCurrentTotalAmount(), currency, R.string.ok);
        } else {
            commitOnlineTransaction();
        }
    }

    @Override
    public void onPinConfirmed(Editable pin) {
        // An empty PIN sends nothing and leaves the dialog open.
        if (Is.empty(pin)) {
            return;
        }
        // Surrounding whitespace is trimmed before the PIN is sent.
        commitOnlineTransaction(pin.toString().trim());
    }

    @Override
    public int getTotalDiscountPercentage(Collection<DiscountRange> checkedDiscounts) {
        int totalDiscountPercentage = 0;
        for (DiscountRange discountRange : checkedDiscounts) {
            totalDiscountPercentage += discountRange.getDiscountPercentage();
        }
        if (totalDiscountPercentage > 100) {
            totalDiscountPercentage = 100;
        }
        return totalDiscountPercentage;
    }

    @Override
    public double calculateTotalAmountAfterDiscount(int totalDiscountPercentage,
                                                    double totalAmount) {
        double totalAmountAfterDiscount = 0;
        if (totalDiscountPercentage < 100) {
            int percentageDiff = 100 - totalDiscountPercentage;
            double multiplier = (double) percentageDiff / 100;
            totalAmountAfterDiscount = multiplier * totalAmount;
            totalAmountAfterDiscount = roundToSecondDecimal(totalAmountAfterDiscount);
        }
        return totalAmountAfterDiscount;
    }

    private double roundToSecondDecimal(double amount) {
        // Rounds to two decimals through Math.round. For example, 33.333 becomes 3333.3, then
        // 3333, then 33.33.
        return (double) Math.round(amount * 100) / 100;
    }

    private void commitOnlineTransaction() {
        commitOnlineTransaction(null);
    }

    /**
     * Resets the local state, hides the totals and requests a fresh transaction. If that request
     * cannot be issued, the screen is closed instead.
     */
    private void clearCurrentTransaction() {
        checkedDiscountRanges.clear();
        this.transaction = null;
        view.showTransactionStatusLayout(false);
        try {
            startNewTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            view.finish();
        }
    }

    /**
     * Builds the success listener and a plain fail listener on the first call and reuses them.
     * Success stores the transaction and hides the loader.
     */
    private void startNewTransaction() throws Exception {
        if (startNewTransactionSuccessListener == null) {
            startNewTransactionSuccessListener = new HttpAsyncTaskSuccessListener<TransactionDetails>() {
                @Override
                public void onSuccess(TransactionDetails transactionDetails) {
                    transaction = transactionDetails;
                    view.showLoaderLayout(false);
                }
            };
            startNewTransactionFailListener = new GenericFailListener(LOG_TAG, view);
        }
        apiCommunicator.startNewTransaction(startNewTransactionSuccessListener,
                startNewTransactionFailListener, null, cardId, employeeStorage.getAccessToken());
    }

    /**
     * The pin is null when no PIN is required. The completion dialog is hidden before the loader
     * appears.
     */
    private void commitOnlineTransaction(String pin) {
        view.hideCompleteTransactionDialog();
        view.showLoaderLayout(true);
        try {
            apiCommunicator.commitOnlineTransaction(commitTransactionSuccessListener,
                    commitTransactionFailListener, null, cardId, pin, checkedDiscountRanges,
                    employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void revertOperation(final Operation operation) {
        // The fail listener is built once. Its callback clears the in-flight flag, takes the failed
        // head off the queue, hides its loader and either re-enables dialog cancellation or moves
        // on to the next queued head.
        if (revertOperationFailListener == null) {
            revertOperationFailListener = new GenericFailListener(LOG_TAG, view,
                    new Runnable() {
                        @Override
                        public void run() {
                            isDeletingOperation = false;
                            Operation operationForDeletion = operationsForDeletion.poll();
                            view.showTransactionOperationLoader(operationForDeletion, false);
                            if (operationsForDeletion.isEmpty()) {
                                view.enableTransactionOperationsDialogCancellation(true);
                            } else {
                                Operation nextOperationForDeletion = operationsForDeletion.peek();
                                revertOperation(nextOperationForDeletion);
                            }
                        }
                    });
        }
        // Replaced on every call so a retry targets this operation. The retry goes through
        // onRevertOperationClicked, which queues the operation again instead of sending it
        // directly.
        revertOperationFailListener.setRetryOperation(new RetryOperation() {
            @Override
            public void retry() {
                onRevertOperationClicked(operation);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        // Dialog cancellation stays off until the queue is drained by the success or fail handler.
        view.enableTransactionOperationsDialogCancellation(false);
        view.showTransactionOperationLoader(operation, true);
        // Set before the request so clicks arriving meanwhile are only queued.
        isDeletingOperation = true;
        try {
            apiCommunicator.revertOperation(revertOperationSuccessListener,
                    revertOperationFailListener, null, operation.getId(),
                    employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
