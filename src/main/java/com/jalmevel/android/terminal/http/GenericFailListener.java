/*
 * Turns HTTP request failures into log entries, optional on-screen messages and an optional
 * follow-up callback. Each handler logs under the tag given at construction. A 401 either passes
 * the retry operation to automatic sign-in or clears back to the first activity. A 503 and both
 * connection-failure handlers share onNoConnection. Setters return this, so configuration can
 * chain after any constructor.
 */
package com.jalmevel.android.terminal.http;

import android.util.Log;

import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.exception.ParameterError;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GenericFailListener implements HttpAsyncTaskFailListener {

    /**
     * Receives each parameter error together with the message resource id the exception gives for
     * it, in place of the view. It is reached only while a ShowMessageView is set, because the
     * loop that calls it sits inside the view check.
     */
    public interface ParameterErrorListener {

        void onParameterError(ParameterError parameterError, int localizedMsgId);
    }

    private String logTag;
    
    // By default this is null. If no view is set, errors are only logged.
    private ShowMessageView view;

    /**
     * Protected so subclasses can read or replace it; null means nothing runs after a failure is
     * handled.
     */
    protected Runnable callback;
    
    /**
     * When non-null, a 401 triggers automatic sign-in with this operation instead of clearing back
     * to the first activity.
     */
    private RetryOperation retryOperation;
    private ParameterErrorListener parameterErrorListener;


    public GenericFailListener(String logTag) {
        this.logTag = logTag;
    }


    public GenericFailListener(String logTag, ShowMessageView view) {
        this(logTag);
        this.view = view;
    }


    public GenericFailListener(String logTag, Runnable callback) {
        this(logTag);
        this.callback = callback;
    }


    public GenericFailListener(String logTag, ShowMessageView view, Runnable callback) {
        this(logTag, view);
        this.callback = callback;
    }
    
    
    public GenericFailListener setShowMessageView(ShowMessageView view) {
        this.view = view;
        return this;
    }


    public GenericFailListener setCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }
    
    
    public GenericFailListener setRetryOperation(RetryOperation retryOperation) {
        this.retryOperation = retryOperation;
        return this;
    }


    public RetryOperation getRetryOperation() {
        return retryOperation;
    }
    
    
    public GenericFailListener setParameterErrorListener(
            ParameterErrorListener parameterErrorListener) {
        this.parameterErrorListener = parameterErrorListener;
        return this;
    }


    /**
     * Branches on the HTTP code, then shows messages for the paths that fall through, then runs
     * the callback. If automatic sign-in succeeds, the method returns with no message and no
     * callback. If sign-in throws, the stack is printed and the message and callback still follow.
     */
    @Override
    public void onJalmevelException(JalmevelException exception, URL url) {
        // Unauthorized, need sign in
        if (exception.getHttpCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The url is dereferenced here, so it must be non-null for a 401.
            Log.e(this.logTag, "Unauthorized! Request to: " + url.toExternalForm());
            if (retryOperation != null) {
                // If a retry operation was passed, try re-sign in automatically
                try {
                    JalmevelTerminalApplication.signInAutomatically(retryOperation);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // If no retry operation was set, begin new sign in
                JalmevelTerminalApplication.clearUpToFirstActivity();
            }
        } else if (exception.getHttpCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
            // onNoConnection shows its message and runs the callback itself.
            onNoConnection();
            // Returning here keeps the message and callback from running a second time.
            return;
        } else {
            exception.printStackTrace();
            // Codes other than 401 and 503 are only logged here, then fall through to the message
            // display below.
            Log.e(logTag, exception.getHttpCode() + " : " + exception.getMessage());
        }
        if (view != null) {
            // Without parameter errors, show the message for the error code
            boolean showStandardErrorMessage = exception.getParameterErrors() == null 
                    || exception.getParameterErrors().length <= 0;
            if (showStandardErrorMessage) {
                int localizedMsgId = exception.getJalmevelCode().getLocalized();
                // A localized id of 0 means the code has no message of its own, so the generic
                // unknown-server string is shown instead.
                if (localizedMsgId != 0) {
                    view.showMessage(localizedMsgId);
                } else {
                    view.showMessage(R.string.err_unknown_server);
                }
            } else {
                // Handles one parameter error per pass: an exception carrying three of them gives
                // three listener calls or three messages on the view.
                for (ParameterError parameterError : exception.getParameterErrors()) {
                    if (this.parameterErrorListener != null) {
                        this.parameterErrorListener.onParameterError(parameterError, 
                                exception.getParamErrorMessageResId(parameterError));
                    } else {
                        // Without a listener, show each parameter error via the view.
                        int localizedMsgId = parameterError.getErrorCode().getLocalized();
                        if (localizedMsgId != 0) {
                            view.showMessage(localizedMsgId);
                        } else {
                            view.showMessage(R.string.err_unknown_server);
                        }
                    }
                }
            }
        }
        // Runs on every path except a successful automatic sign-in and a 503, whose
        // onNoConnection has run it.
        if (this.callback != null) {
            callback.run();
        }
    }

    
    @Override
    public void onUnknownException(Throwable exception) {
        // Appending an empty string hands Log.e a string even when getMessage() is null; the text
        // logged is then "null".
        Log.e(this.logTag, exception.getMessage() + "");
        exception.printStackTrace();
        if (view != null) {
            // Show a generic error message to the user
            view.showMessage(R.string.err_unknown_server);
        }
        if (this.callback != null) {
            callback.run();
        }
    }


    @Override
    public void onNoConnection(IOException exception) {
        // TODO: Add retry here too?
        Log.e(this.logTag, "onNoConnection", exception);
        onNoConnection();
    }
    
    
    /**
     * Also reached from onJalmevelException on a 503, which returns right after so the callback
     * runs once.
     */
    @Override
    public void onNoConnection() {
        // TODO: Add retry here too?
        Log.e(this.logTag, "No data connection enabled.");
        if (view != null) {
            // Show a no-connectivity message to the user
            view.showMessage(R.string.err_no_connectivity_to_server);
        }
        if (this.callback != null) {
            callback.run();
        }
    }
}
