/*
 * Loads one page, named by intent extras, in a WebView with JavaScript enabled, while a cancelable
 * loading dialog is shown. A WebViewClient tracks whether the page hit an error. onPageStarted
 * resets the flag and shows the dialog, and onReceivedError sets the flag and reports to Tracker.
 * onPageFinished hides the dialog and then either marks the page loaded or shows an error alert.
 * onStart loads the page only while nothing has loaded yet, and the back key can optionally walk
 * browser history.
 */
package com.renrolia.mobile.help;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.renrolia.mobile.R;

/**
 * Activity that shows a web page in an embedded WebView.
 * 
 */
public class WebViewActivity extends FragmentActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_BROWSER_BACK_BUTTON = "browserBackButton";
    public static final String EXTRA_TRACKING_ACTION = "trackingAction";
    
    private String pageUrl;
    /**
     * Set only after a load finishes without error, so a failed load is retried on the next
     * onStart.
     */
    private boolean loaded;
    /**
     * Read from EXTRA_BROWSER_BACK_BUTTON, and false when the extra is absent.
     */
    private boolean overrideBackButton;
    private ProgressDialog progressDialog;
    private WebView webView;
    private String trackingAction;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        
        // Read extras.
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        pageUrl = intent.getStringExtra(EXTRA_URL);
        overrideBackButton = intent.getBooleanExtra(EXTRA_BROWSER_BACK_BUTTON, false);
        trackingAction = intent.getStringExtra(EXTRA_TRACKING_ACTION);
        
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            
            // True if an error has occurred.
            private boolean receivedError;
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the requested address toggles the dialog, so a page started under any other
                // URL, such as a followed link, shows no dialog.
                if (url.equals(pageUrl)) {
                    // Reset flags.
                    receivedError = false;
                    showProgressDialog();
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.equals(pageUrl)) {
                    closeProgressDialog();
                    if (receivedError) {
                        // In the event of an error, just show a dialog.
                        AlertDialogFragment.show(
                                getSupportFragmentManager(),
                                null, getString(R.string.webViewLoadError));
                    } else {
                        // If there was not error, mark as loaded.
                        loaded = true;
                    }
                }
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
                receivedError = true;
                Tracker.trackOtherError(trackingAction,
                        String.format("Error retrieving %1$s: %2$d, %3$s",
                                failingUrl, errorCode, description));
            }
            
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this, trackingAction);
        // Returning to the activity after a successful load keeps the existing page instead of
        // reloading it.
        if (!loaded) {
            webView.loadUrl(pageUrl);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so that no dialog stays attached to the window of the destroyed activity.
        closeProgressDialog();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back steps through page history only when the caller asked for it and there is a page to
        // go back to. Otherwise the default handling applies, which normally closes the activity.
        if (overrideBackButton && keyCode == KeyEvent.KEYCODE_BACK &&
                webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    private void showProgressDialog() {
        // A dialog that is already on screen is kept, so repeated starts of the page do not stack
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(
                    this, null,
                    getString(R.string.loading), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog with back stops the current load.
                            webView.stopLoading();
                        }
                    }
            );
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }
    
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Always cleared, so the next showProgressDialog builds a fresh dialog.
        progressDialog = null;
    }
    
    
}
