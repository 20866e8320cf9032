/*
 * Builds an indeterminate progress dialog and fills in its message text later in prepare; whether
 * it can be cancelled is fixed at construction. When it is cancelable, a BackgroundTask handed to
 * setCancelableTask is cancelled if the user cancels the dialog.
 */
package com.renrolia.mobile.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalredex.lib.app.BackgroundTask;

/**
 * Handles a progress dialog that may or may not be cancelable. 
 */
public class ProgressDialogHandler extends BaseDialogHandler {
    private boolean cancelable;
    
    private BackgroundTask<?> cancelableTask;
    
    public ProgressDialogHandler(Context context, int dialogId, String message, boolean cancelable) {
        super(context, dialogId, message);
        this.cancelable = cancelable;
    }
    
    public ProgressDialog create() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage("");
        dialog.setCancelable(cancelable);
        // Touching outside never cancels, so a cancelable dialog can be cancelled by the back key
        // but not by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        // The task must be set before create is called. A dialog created without a task gets no
        // cancel listener, and setting a task afterwards does not attach one.
        if (cancelable && cancelableTask != null) {
            // Cancel the task when the dialog is canceled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelableTask.cancel();
                }
            });
        }
        return dialog;
    }
    
    public void prepare(Dialog dialog) {
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(message);
    }

    /**
     * @param cancelableTask the cancelableTask to set
     */
    public void setCancelableTask(BackgroundTask<?> cancelableTask) {
        this.cancelableTask = cancelableTask;
    }
    
    
}
