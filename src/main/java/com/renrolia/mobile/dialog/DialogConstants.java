/*
 * Distinct ids for the progress dialog and the error dialog.
 */
package com.renrolia.mobile.dialog;

public class DialogConstants {
    public static final int DIALOG_PROGRESS = 100;
    public static final int DIALOG_ERROR = 200;
}
