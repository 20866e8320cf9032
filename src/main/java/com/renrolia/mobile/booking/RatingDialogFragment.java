/*
 * Offers the same rate, later and never choices as RatingDialogActivity, but as an AlertDialog
 * hosted in a StyledDialogFragment. The RatingHelper is looked up once in createCustomDialog and
 * shared by all three button listeners, and the prompt event is tracked from onShowDialog rather
 * than when the dialog is built. No listener dismisses anything itself, because AlertDialog
 * buttons close the dialog after their listener returns.
 */
package com.renrolia.mobile.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalredex.lib.app.RatingHelper;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.StyledDialogFragment;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

public class RatingDialogFragment extends StyledDialogFragment {
    @Override
    public Dialog createCustomDialog(Bundle savedInstanceState) {
        // Declared final so that the anonymous button listeners below can capture it.
        final RatingHelper ratingHelper =
                ((RenroLiaApp) getActivity().getApplication()).getRatingHelper();
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.ratingTitle)
        .setMessage(R.string.ratingMessage)
        .setPositiveButton(R.string.ratingPromptYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracker.trackEvent("RateAppYes");
                // getActivity() is evaluated at click time, and the rated flag is recorded only
                // when the market launch reports success.
                if (ratingHelper.startMarketActivity(getActivity())) {
                    // Mark current rating on the helper.
                    ratingHelper.setRatedCurrentVersion(true);
                }
            }
        })
        .setNeutralButton(R.string.ratingPromptLater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracker.trackEvent("RateAppLater");
                // Do nothing; simply close the dialog.
            }
        })
        .setNegativeButton(R.string.ratingPromptNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracker.trackEvent("RateAppNo");
                // Set flag indicating we don't want to see the dialog any more.
                ratingHelper.setDeclinedToRate(true);
            }
        })
        .create();
        
        return dialog;
    }

    @Override
    public void onShowDialog(Dialog dialog) {
        Tracker.trackEvent("RateAppPrompt");
    }
    
}
