/*
 * Builds the help menu. Each row in the inflated layout gets a click listener that either opens
 * another screen of the app or hands a social page address to whatever app handles viewing it. The
 * FAQ row reuses WebViewActivity, passing a title, the FAQ address and a tracking name as extras.
 * If launching either external link fails, reportHelpActionError handles it. The fragment's own
 * visibility is tracked as "ViewHelp" from onStart.
 */
package com.renrolia.mobile.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.renrolia.mobile.R;

public class HelpFragment extends Fragment {
    private static final String TAG = HelpFragment.class.getSimpleName();
    
    public static final String FAQ_URL = "http://apps.teetimes.example/help/faq.html";
    
    private static final String FACEBOOK_URL = "https://www.facebook.com/ExampleTeeTimes";
    
    private static final String TWITTER_URL = "https://twitter.com/exampleteetimes";
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.help, container, false);
        
        View faqView = v.findViewById(R.id.faqView);
        faqView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // No back-button extra is passed, so back leaves the FAQ screen instead of
                // stepping through its page history.
                intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.faqTitle));
                intent.putExtra(WebViewActivity.EXTRA_URL, HelpFragment.FAQ_URL);
                intent.putExtra(WebViewActivity.EXTRA_TRACKING_ACTION, "ViewFAQ");
                startActivity(intent);
            }
        });
        
        View iconGuideView = v.findViewById(R.id.iconGuideView);
        iconGuideView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), IconGuideActivity.class));
            }
        });
        
        View contactUsView = v.findViewById(R.id.contactUsView);
        contactUsView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ContactUsActivity.class));
            }
        });
        
        
        View licensesView = v.findViewById(R.id.licensesView);
        licensesView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LicensesActivity.class));
            }
        });
        
        View facebookView = v.findViewById(R.id.facebookView);
        facebookView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                // The event is tracked before the launch attempt, so it is recorded even when no
                // app can open the link.
                Tracker.trackEvent("LaunchFacebookPage");
                // startActivity throws when no installed app handles the view intent, and catching
                // it here turns that into a warning log and an alert instead of a crash.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(FACEBOOK_URL)));
                } catch (Exception e) {
                    reportHelpActionError(e);
                }
            }
        });
        
        View twitterView = v.findViewById(R.id.twitterView);
        twitterView.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View view) {
                Tracker.trackEvent("LaunchTwitterFeed");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL)));
                } catch (Exception e) {
                    reportHelpActionError(e);
                }
            }
        });
        
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the fragment starts, so coming back to help from a child screen logs
        // another view.
        Tracker.trackEvent("ViewHelp");
    }
    
    /**
     * Logs the exception with the class tag, then shows an alert with no title and the generic
     * help action error text, using this fragment's fragment manager.
     */
    private void reportHelpActionError(Exception e) {
        Log.w(TAG, e);
        AlertDialogFragment.show(getFragmentManager(), null, 
                getString(R.string.helpActionError));
    }
}
