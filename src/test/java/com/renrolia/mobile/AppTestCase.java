package com.renrolia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.dalredex.lib.engine.CypressGolfServiceClient;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.model.SavedSettings;
import com.renrolia.standin.StandInService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app runs against the stand-in services (StandInApp), and statics
 * and stand-in state that outlive a test are reset before each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public abstract class AppTestCase {
    /** Near the stand-in's courses. */
    public static final double LATITUDE = 33.49;
    public static final double LONGITUDE = -111.93;

    protected static StandInService service() throws Exception {
        return StandInService.shared();
    }

    @Before
    public void resetStatics() throws Exception {
        reloadSavedSettings();
        CypressGolfServiceClient.setInTestServerMode(false);
        service().reset();
    }

    /** Drops the settings held in memory, so that the next use reads them back from storage. */
    protected static void reloadSavedSettings() throws Exception {
        Field instance = SavedSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static RenroLiaApp app() {
        return (RenroLiaApp) context();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the GPS provider on, with a fresh accurate fix at the coordinates when given. */
    protected static void setLocation(Double latitude, Double longitude) {
        ShadowLocationManager locationManager =
                shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (latitude != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the activity's window into target/NAME.png. */
    protected static void savePng(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
