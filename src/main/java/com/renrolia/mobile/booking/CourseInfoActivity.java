/*
 * Shows one facility's details. onCreate hides the main panel and reads the facility id. For a
 * non-negative id it looks the facility up through a progress-dialog task. When a facility comes
 * back, the text, address, phone, map and course statistics are bound, a separate image download
 * starts, and the panel is revealed. The directions button later reads the same stored facility to
 * launch a Maps navigation intent.
 */
package com.renrolia.mobile.booking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.CourseStatistics;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.util.StreamUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class CourseInfoActivity extends BaseDetailsActivity {
	private static final String TAG = "CourseInfoActivity";
	/**
	 * Prefixed to the relative image path the facility supplies.
	 */
	private static final String IMAGE_URL_BASE = "http://";
	
	public static final String EXTRA_FACILITY_ID = "courseId";
	
	private Facility facility;
	
	/**
	 * Stays invisible if the id extra is missing or the lookup returns no facility.
	 */
	private View mainPanel;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_info);
		
		mainPanel = findViewById(R.id.mainPanel);
		
		// -1 is returned when the extra is absent, which the check below treats as nothing to
		// load.
		long facilityId = getIntent().getLongExtra(EXTRA_FACILITY_ID, -1L);
		
		// Hide panel until content can be loaded
		mainPanel.setVisibility(View.INVISIBLE);
		
		if(facilityId >= 0) {
			loadCourseInfo(facilityId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewCourseInfo");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	public void onCourseDirectionsClick(View v) {
		// facility is set only by the load result. A facility without coordinates is logged and no
		// intent is sent.
		Coordinates coords = facility.getCoordinates();
		
		if(coords == null) {
			Log.i(TAG, "No coordinates for facility: " + facility.getName());
		} else {
			String facilityName = null;
			
			try {
				// Encoding keeps spaces and symbols in the name from breaking the query string.
				// UTF-8 is a charset every Java platform must support.
				facilityName = URLEncoder.encode(facility.getName(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "Failed to encode facility name", e);
				return;
			}
			
			// The destination is the encoded name followed by @latitude,longitude. %f prints six
			// decimals with a point in any locale, so 33.5 becomes 33.500000.
			String navigateUri = String.format(Locale.US, "http://maps.google.com/maps?f=d&daddr=%s@%f,%f",
					facilityName, coords.getLatitude(), coords.getLongitude());
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigateUri));
			// Naming the class sends the intent straight to the Maps activity rather than letting
			// the system choose a handler.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
			
			Tracker.trackEvent("LaunchCourseDrivingDirections");
		}
	}

	private void loadCourseInfo(final long facilityId) {
		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();

		// findFacilityById runs in runBackgroundTask and its result goes to processResult. Only a
		// non-null facility is bound and revealed, so a null result leaves the screen blank.
		// Errors are reported to Tracker under "CourseInfo" before the default error handling
		// runs.
		new ProgressDialogTask<Facility>(this, getString(R.string.loading), true) {
			@Override
			public Facility runBackgroundTask() {
				return golfEngine.findFacilityById(facilityId);
			}

			@Override
			public void processResult(Facility result) {
				facility = result;
				
				if(facility != null) {
					bindCourseInfo();
					mainPanel.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onError(Exception error) {
				Tracker.trackOtherError("CourseInfo", error);
				super.onError(error);
			}
		}.execute();	
	}
	
	private void bindCourseInfo() {
		// The download starts before the other views are bound, so it overlaps with that work.
		loadCourseImageAsync(facility.getImageUrl());
		
		bindFacility(facility, true, true);
		
		Coordinates coords = facility.getCoordinates();
		if(coords != null) {
			bindMapView(coords.getLatitude(), coords.getLongitude());
		}
		
		CourseStatistics stats = facility.getCourseStatistics();
		
		// Statistics are optional; without them the layout's own text stays. Rating uses
		// Double.toString, so 72 shows as "72.0" and 72.5 as "72.5".
		if(stats != null) {
			bindTextField(R.id.par, Integer.toString(stats.getPar()));
			bindTextField(R.id.holes, Integer.toString(stats.getHoles()));
			bindTextField(R.id.yardage, Integer.toString(stats.getYardage()));
			bindTextField(R.id.slope, Integer.toString(stats.getSlope()));
			bindTextField(R.id.rating, Double.toString(stats.getRating()));
		}
	}

	private void bindTextField(int id, String value) {
		((TextView) findViewById(id)).setText(value);
	}

	private void bindMapView(double latitude, double longitude) {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap can return null, in which case the map is left as it is.
		GoogleMap map = mapFragment.getMap();
		
		if (map != null) {
			LatLng latLng = new LatLng(latitude, longitude);
			// newLatLng centres on the point without changing zoom, and a marker is added at the
			// same point.
			CameraUpdate camera = CameraUpdateFactory.newLatLng(latLng);
			map.moveCamera(camera);
			map.addMarker(new MarkerOptions().position(latLng));
		}
	}

	private void loadCourseImageAsync(final String relativeUrl) {
		// A null or empty path makes no request, so the image view keeps its layout content.
		if(relativeUrl == null || relativeUrl.length() == 0) {
			return;
		}

		BackgroundTask<Bitmap> task = new BackgroundTask<Bitmap>() {
			@Override
			public Bitmap runBackgroundTask() throws Exception {
				InputStream in = null;
				Bitmap image = null;
				
				try {
					// The relative path is appended directly to the base, with no separator added.
					URL url = new URL(IMAGE_URL_BASE + relativeUrl);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("User-Agent", "TeeTimes");
					in = StreamUtil.buffer(conn.getInputStream());
					
					byte[] bytes = StreamUtil.toByteArray(in);
					// The whole response is read into memory before decoding. Undecodable data
					// gives null, and a null bitmap passed to setImageBitmap clears the image. Any
					// exception is logged and goes on to onError.
					image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (Exception e) {
					Log.w(TAG, "Failed to load course image", e);
					throw e;
				} finally {
					// The stream is closed even when the request fails; it is still null if the
					// failure came before it was opened.
					StreamUtil.close(in);
				}

				return image;
			}

			@Override
			public void onSuccess(Bitmap result) {
				ImageView image = (ImageView) findViewById(R.id.courseImage);
				image.setImageBitmap(result);
			}

			// Cancellation and errors are ignored, so a failed image load leaves the rest of the
			// screen unaffected.
			@Override
			public void onCancel() {
				// ignore
			}

			@Override
			public void onError(Exception error) {
				// ignore
			}
		};
		
		task.execute();
	}
}
