/*
 * Shows the loading layout, then after half a second replaces itself with HomeActivity without a
 * transition animation. The delay runs through a Handler message that is posted in onCreate and
 * comes back to handleMessage. Start and stop of the screen are reported to Tracker.
 */
package com.renrolia.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalredex.lib.app.Tracker;
import com.renrolia.mobile.R;

public class SplashActivity extends Activity {
	private static final int MSG_SPLASH_DONE = 0;
	private static final long SPLASH_TIME = 500L;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

        // A Handler built without arguments uses the looper of the thread running onCreate, the
        // main thread, so handleMessage runs where starting activities is allowed.
        Handler splashHandler = new Handler() {
        	@Override
			public void handleMessage(Message msg) {
        		switch(msg.what) {
					case MSG_SPLASH_DONE:
						finishSplashScreen();
						break;
				}
        		
        		super.handleMessage( msg);
        	}
    	};
    	
    	Message msg = new Message();
		msg.what = MSG_SPLASH_DONE;
		splashHandler.sendMessageDelayed( msg, SPLASH_TIME);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	private void finishSplashScreen() {
		startActivity(new Intent(this, HomeActivity.class));
		// Passing 0 for both animations makes the switch from the loading screen look instant.
		overridePendingTransition(0, 0);
		// Finishing takes the splash out of the back stack, so Back from HomeActivity does not
		// return to it.
		finish();
	}
}
