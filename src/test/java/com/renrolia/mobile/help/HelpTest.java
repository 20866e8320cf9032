/*
 * Robolectric tests drive the home screen's Help section through AccountTest's static helpers.
 * Each click on a help row is checked by taking the next intent started from home, and for in-app
 * pages by launching that activity and reading its views. The first test walks every row in turn.
 * At the end it turns on activity checking so the external view intents find no handler and an
 * error alert must appear instead. The second test seeds the "rating" preferences and restarts the
 * app so the launch-time rating dialog shows. It then checks, for each button, whether the next
 * launch prompts again and whether a store intent is sent.
 */
package com.renrolia.mobile.help;

import static com.renrolia.mobile.account.AccountTest.alert;
import static com.renrolia.mobile.account.AccountTest.click;
import static com.renrolia.mobile.account.AccountTest.dialog;
import static com.renrolia.mobile.account.AccountTest.home;
import static com.renrolia.mobile.account.AccountTest.next;
import static com.renrolia.mobile.account.AccountTest.restart;
import static com.renrolia.mobile.account.AccountTest.section;
import static com.renrolia.mobile.account.AccountTest.start;
import static com.renrolia.mobile.account.AccountTest.text;
import static com.renrolia.mobile.account.AccountTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.dalredex.lib.app.RatingHelper;
import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.HomeActivity;

import org.junit.Test;

/** Help from the home screen's Help section, and the rating prompt at launch. */
public class HelpTest extends AppTestCase {

    @Test
    public void helpOpensItsPagesAndLinks() throws Exception {
        HomeActivity home = home();
        // Index 2 is the help section; SearchJobsTest shows the same index yielding the fragment
        // tagged "help", with 1 for myAccount and 0 for search.
        View help = section(home, 2);

        click(help, R.id.faqView);
        // The FAQ row starts a WebViewActivity; web is given the intent home started next, along
        // with the expected title resource and FAQ URL.
        WebViewActivity faq = web(next(home), R.string.faqTitle, HelpFragment.FAQ_URL);
        WebView page = (WebView) faq.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The client callbacks are fired by hand in the order a real failed load produces them:
        // start, host-lookup error, finish. The activity must then show the load-error alert.
        client.onPageStarted(page, HelpFragment.FAQ_URL, null);
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", HelpFragment.FAQ_URL);
        client.onPageFinished(page, HelpFragment.FAQ_URL);
        assertEquals(faq.getString(R.string.webViewLoadError), alert(faq));

        click(help, R.id.iconGuideView);
        GridView icons = (GridView) start(IconGuideActivity.class, next(home)).findViewById(R.id.iconsGrid);
        // The grid is compared with two parallel arrays: descriptions give the count and text of
        // each cell, and images give the resource id at the same index.
        String[] descriptions = context().getResources().getStringArray(R.array.rateTagDescriptions);
        TypedArray images = context().getResources().obtainTypedArray(R.array.rateTagImageResIds);
        assertEquals(descriptions.length, icons.getCount());
        for (int i = 0; i < descriptions.length; i++) {
            TextView item = (TextView) icons.getAdapter().getView(i, null, icons);
            assertEquals(descriptions[i], item.getText().toString());
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 0
            // is the icon drawn to the left of the text.
            assertNotNull(item.getCompoundDrawables()[0]);
            assertEquals(images.getResourceId(i, 0),
                    ((IconGuideAdapter) icons.getAdapter()).getItem(i).getImageResourceId());
        }

        click(help, R.id.contactUsView);
        ContactUsActivity contact = start(ContactUsActivity.class, next(home));
        assertEquals("Version 1.0", text(contact.getWindow().getDecorView(), R.id.aboutText));
        click(help, R.id.licensesView);
        start(LicensesActivity.class, next(home));

        click(help, R.id.facebookView);
        // The social rows leave the app: each sends an ACTION_VIEW intent with a fixed web URI
        // rather than starting one of its activities.
        Intent view = next(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/ExampleTeeTimes"), view.getData());
        click(help, R.id.twitterView);
        assertEquals(Uri.parse("https://twitter.com/exampleteetimes"), next(home).getData());

        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent. The help screen is expected to catch this and show helpActionError rather
        // than crash.
        shadowOf(app()).checkActivities(true);
        for (int link : new int[] {R.id.facebookView, R.id.twitterView}) {
            click(help, link);
            assertEquals(home.getString(R.string.helpActionError), alert(home));
        }
    }

    @Test
    public void ratingDialogAtLaunchRemembersTheAnswer() throws Exception {
        SharedPreferences rating = context().getSharedPreferences("rating", Context.MODE_PRIVATE);
        // Starting the count at 3 means the next launches are the 4th and 5th, which the comment
        // below relies on.
        rating.edit().putInt("launchCount", 3).commit();
        // The 4th launch does not prompt; the 5th, the restart, does.
        assertFalse(new RatingHelper(context()).promptOnThisLaunch());
        restart();
        // The neutral button leaves the prompt on for the next launch, while negative and positive
        // turn it off, as the parallel promptNextLaunch array records.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        boolean[] promptNextLaunch = {true, false, false};
        for (int i = 0; i < buttons.length; i++) {
            HomeActivity home = home();
            AlertDialog dialog = dialog(home.getSupportFragmentManager(), "ratingDialog");
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            // Idling lets the click's dismissal and any intent it starts run before the dialog and
            // preferences are checked.
            idle();
            assertFalse(dialog.isShowing());
            assertEquals(promptNextLaunch[i], new RatingHelper(context()).promptOnThisLaunch());
            // next returns null when the answer started no activity. Only the positive answer must
            // send a store intent for this package.
            Intent store = next(home);
            if (buttons[i] == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Uri.parse("market://details?id=com.renrolia.mobile"), store.getData());
            } else {
                assertNull(store);
            }
            // Removing "declined" after each answer keeps a refusal from suppressing the dialog at
            // the next iteration's launch.
            rating.edit().remove("declined").commit();
        }
        // A version rated before this one prompts again.
        rating.edit().putInt("ratedVersionCode", 0).commit();
        assertTrue(new RatingHelper(context()).promptOnThisLaunch());
    }

}
