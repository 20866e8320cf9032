/*
 * Holds the context, dialog id and message text shared by the error and progress dialog handlers.
 * Subclasses read message when preparing a dialog, so setMessage changes what the next prepare
 * shows.
 */
package com.renrolia.mobile.dialog;

import android.content.Context;

public class BaseDialogHandler {
    protected Context context;
    
    protected String message;
    
    protected int dialogId;
    
    public BaseDialogHandler(Context context, int dialogId, String message) {
        this.context = context;
        this.dialogId = dialogId;
        this.message = message;
    }
    
    public int getDialogId() {
        return dialogId;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
