/*
 * Shows the account screen: the customer's name, a sign-in or sign-out button, and links to
 * booking history, the privacy policy and the terms of use. configureSignInDisplay decides the
 * signed-in state from the shared GolfEngine each time the fragment starts and again after a
 * confirmed sign-out. When the engine has no authenticated customer but holds stored credentials,
 * the screen is shown as signed in at once and autoLoginTask fills in the name if the background
 * login returns a customer. SignOutDialogFragment reaches back into its parent fragment to log out
 * and refresh the display.
 */
package com.renrolia.mobile.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.StyledDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.Customer;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.booking.HistoryActivity;
import com.renrolia.mobile.help.WebViewActivity;

public class MyAccountFragment extends Fragment {

	public static final String PRIVACY_POLICY_URL = "http://privacy.example/mobile-apps/";
	public static final String TERMS_OF_USE_URL = "http://help.example/terms-and-conditions.html";

	private static final String TAG = "MyAccountFragment";

	private TextView customerNameView;
	private Button signInButton;
	private Button signOutButton;

	/**
	 * Set in onCreate from the application object and used by configureSignInDisplay,
	 * autoLoginTask and, through the parent fragment, by SignOutDialogFragment.
	 */
	private GolfEngine golfEngine;

	private View.OnClickListener bookingHistoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), HistoryActivity.class));
		}
	};

	private View.OnClickListener privacyPolicyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.privacyPolicyTitle));
			intent.putExtra(WebViewActivity.EXTRA_URL, PRIVACY_POLICY_URL);
			intent.putExtra(WebViewActivity.EXTRA_TRACKING_ACTION, "ViewPrivacyPolicy");
			startActivity(intent);
		}
	};

	private View.OnClickListener termsOfUseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.termsOfUseTitle));
			intent.putExtra(WebViewActivity.EXTRA_URL, TERMS_OF_USE_URL);
			intent.putExtra(WebViewActivity.EXTRA_TRACKING_ACTION, "ViewTermsOfUse");
			startActivity(intent);
		}
	};

	private View.OnClickListener signInButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	};

	private View.OnClickListener signOutButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new SignOutDialogFragment().show(getChildFragmentManager(), "SignOutDialog");
		}
	};

	/**
	 * One instance is created with the fragment and executed by configureSignInDisplay whenever
	 * stored credentials exist without an authenticated customer.
	 */
	private BackgroundTask<Customer> autoLoginTask = new BackgroundTask<Customer>() {
		@Override
		public Customer runBackgroundTask() throws Exception {
			return golfEngine.autoLoginCustomer();
		}

		@Override
		public void onSuccess(Customer customer) {
			// A null customer leaves the name blank. Errors and cancellation are only logged, so
			// the screen stays in its signed-in layout with no name shown.
			if (customer != null) {
				customerNameView.setText(customer.getFullName());
			}
		}

		@Override
		public void onError(Exception e) {
			Log.w(TAG, "Auto login failed", e);
		}

		@Override
		public void onCancel() {
			Log.i(TAG, "Auto login cancelled");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the hosting application to be RenroLiaApp; the engine is fetched once
		// here, before onCreateView and onStart use it.
		golfEngine = ((RenroLiaApp) getActivity().getApplication()).getGolfEngine();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.my_account, parent, false);
		customerNameView = (TextView) view.findViewById(R.id.customerName);
		signInButton = (Button) view.findViewById(R.id.signInButton);
		signInButton.setOnClickListener(signInButtonClickListener);
		signOutButton = (Button) view.findViewById(R.id.signOutButton);
		signOutButton.setOnClickListener(signOutButtonClickListener);
		view.findViewById(R.id.bookingHistory).setOnClickListener(bookingHistoryClickListener);
		view.findViewById(R.id.privacyPolicy).setOnClickListener(privacyPolicyClickListener);
		view.findViewById(R.id.termsOfUse).setOnClickListener(termsOfUseClickListener);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		configureSignInDisplay();
		Tracker.trackEvent("ViewMyAccount");
	}

	/**
	 * Authenticated customer: signed in, name shown. Stored credentials only: signed in, name
	 * blank until auto login answers. Neither: only the sign-in button shows.
	 */
	private void configureSignInDisplay() {
		boolean signedIn = false;
		String customerName = "";

		Customer customer = golfEngine.getAuthenticatedCustomer();
		if (customer != null) {
			signedIn = true;
			customerName = customer.getFullName();
		} else if (golfEngine.hasStoredCustomerCredentials()) {
			signedIn = true;
			autoLoginTask.execute();
		}

		// Exactly one of the two buttons is visible in each state.
		signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		customerNameView.setText(customerName);
	}

	public static class SignOutDialogFragment extends StyledDialogFragment {
		@Override
		public Dialog createCustomDialog(Bundle savedInstanceState) {
			// The cast only holds when the dialog is shown through MyAccountFragment's child
			// fragment manager, as the sign-out click listener does.
			final MyAccountFragment parentFragment = (MyAccountFragment) getParentFragment();
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.signOutConfirmationMessage)
					.setPositiveButton(R.string.signOut, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The display is recomputed right after logout so that the sign-in
							// button reappears without restarting the fragment.
							parentFragment.golfEngine.logoutCustomer();
							parentFragment.configureSignInDisplay();
							Tracker.trackEvent("SignOut");
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}
	}
}
