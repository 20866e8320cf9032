package com.renrolia.mobile;

import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.standin.StandInService;

/**
 * The app as tests run it: the stand-in services start, and the settings point at them, before
 * the app creates its service client.
 */
public class StandInApp extends RenroLiaApp {
    @Override
    public void onCreate() {
        try {
            StandInService.shared();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
