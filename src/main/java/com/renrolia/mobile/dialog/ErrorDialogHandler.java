/*
 * Builds an error alert with a fixed title and an OK button in create, then fills in the current
 * message text in prepare. create must come before prepare, and prepare must receive a dialog that
 * create returned, because it casts it to AlertDialog.
 */
package com.renrolia.mobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.renrolia.mobile.R;

public class ErrorDialogHandler extends BaseDialogHandler{
    
    
    public ErrorDialogHandler(Context context, int dialogId) {
        // A literal null only matches the String constructor, so this leaves the message null
        // until setMessage is called.
        this(context, dialogId, null);
    }
    
    public ErrorDialogHandler(Context context, int dialogId, int messageId) {
        super(context, dialogId, context.getString(messageId));
    }

    public ErrorDialogHandler(Context context, int dialogId, String messageText) {
        super(context, dialogId, messageText);
    }

    public AlertDialog create() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.errorDialogTitle)
                .setMessage("")
                .setPositiveButton(R.string.ok, null)
                .create();
        
        return dialog;
    }
    
    public void prepare(Dialog dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.setMessage(message);
    }
}
