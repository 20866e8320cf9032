/*
 * Drives the app's launch path under Robolectric with native graphics. A fixed location is set,
 * and the splash activity is built and checked for its loading text. The main looper is then
 * advanced so the splash can start the home activity and finish, and home is built from the very
 * intent the splash started. The test waits for the search list to fill before saving a
 * screenshot.
 */
package com.renrolia.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.R;
import com.renrolia.mobile.search.SearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The start: the launcher splash opens the home screen, whose Search section lists the stand-in's
 * tee times near the location fix. It also saves the screen as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void splashOpensHomeShowingSearchResults() throws Exception {
        // The location is set before any activity is built, so the search that home runs can
        // already use it.
        setLocation(LATITUDE, LONGITUDE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView status = (TextView) splash.findViewById(R.id.loadingStatus);
        assertEquals(splash.getString(R.string.loading), status.getText().toString());
        // Advances the main looper clock by 500 ms so that posted and delayed splash work runs;
        // the read of the next started activity depends on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building home from the captured intent carries over whatever extras the splash put on
        // it.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Fragment search = home.getSupportFragmentManager().findFragmentByTag("search");
        assertTrue(search instanceof SearchFragment);
        final ListView results = (ListView) search.getView().findViewById(android.R.id.list);
        // Results load in the background, so the wait ends only when the loading dialog is gone
        // and the list has at least one row, and the screenshot below shows results.
        waitFor(() -> !home.isShowingLoadingDialog() && results.getCount() > 0);
        assertFalse(search.isHidden());
        savePng(home, "home");
    }
}
