package com.dalredex.lib.app;

import android.app.Activity;
import android.app.Dialog;

import com.dalredex.lib.R;
import com.dalredex.lib.engine.GolfServiceException;
import com.renrolia.mobile.dialog.DialogConstants;
import com.renrolia.mobile.dialog.ErrorDialogHandler;
import com.renrolia.mobile.dialog.ProgressDialogHandler;

/**
 * Background task that shows a progress dialog while it runs. Success closes the dialog and hands
 * the result to processResult; an error closes it and shows an error dialog. When cancelable,
 * cancelling the dialog cancels the task.
 */
public abstract class ProgressDialogTask<T> extends BackgroundTask<T> {
    private final Activity activity;
    private final ProgressDialogHandler progressDialogHandler;
    private Dialog progressDialog;

    public ProgressDialogTask(Activity activity, String message, boolean cancelable) {
        this.activity = activity;
        progressDialogHandler = new ProgressDialogHandler(activity, DialogConstants.DIALOG_PROGRESS, message,
                cancelable);
        // Must be set before create(), which attaches the cancel listener.
        progressDialogHandler.setCancelableTask(this);
    }

    /**
     * Shows the progress dialog, then starts the task.
     */
    @Override
    public void execute() {
        progressDialog = progressDialogHandler.create();
        progressDialogHandler.prepare(progressDialog);
        progressDialog.show();
        super.execute();
    }

    public abstract void processResult(T result);

    @Override
    public void onSuccess(T result) {
        closeDialog();
        processResult(result);
    }

    /**
     * A service exception shows its own message; any other error the default message.
     */
    @Override
    public void onError(Exception exception) {
        closeDialog();
        String message = exception instanceof GolfServiceException ? exception.getMessage()
                : activity.getString(R.string.defaultErrorMessage);
        ErrorDialogHandler errorDialogHandler = new ErrorDialogHandler(activity, DialogConstants.DIALOG_ERROR,
                message);
        Dialog errorDialog = errorDialogHandler.create();
        errorDialogHandler.prepare(errorDialog);
        errorDialog.show();
    }

    @Override
    public void onCancel() {
        closeDialog();
    }

    /**
     * Dismisses the progress dialog if it is showing; safe to call more than once.
     */
    public void closeDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
