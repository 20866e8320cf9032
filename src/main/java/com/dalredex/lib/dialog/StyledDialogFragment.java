package com.dalredex.lib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment whose subclasses build the dialog in createCustomDialog and may react to it being
 * shown in onShowDialog.
 */
public abstract class StyledDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = createCustomDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                onShowDialog(dialog);
            }
        });
        return dialog;
    }

    public abstract Dialog createCustomDialog(Bundle savedInstanceState);

    /**
     * Called each time the dialog shows. Does nothing by default.
     */
    public void onShowDialog(Dialog dialog) {
    }
}
