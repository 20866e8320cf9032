/*
 * Builds a plain alert whose title and message travel in the fragment's arguments and are read
 * back only when the dialog is created, so the alert can be rebuilt from those arguments when the
 * fragment is recreated.
 */
package com.dalredex.lib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Simple alert with an optional title, a message and an OK button.
 */
public class AlertDialogFragment extends StyledDialogFragment {
    /**
     * Fragment tag used by show(FragmentManager, String, String).
     */
    private static final String TAG = "alertDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Title and message go into the arguments bundle rather than fields, because the framework
     * restores only the arguments when it recreates the fragment.
     */
    public static AlertDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(FragmentManager manager, String title, String message) {
        newInstance(title, message).show(manager, TAG);
    }

    /**
     * Called from StyledDialogFragment.onCreateDialog; the OK button has a null listener, so
     * pressing it only closes the dialog.
     */
    @Override
    public Dialog createCustomDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
