/*
 * Collects an email and password, checks that the email is not blank, and signs the customer in or
 * sends a password reset through the application's shared GolfEngine on a background task with a
 * progress dialog. A successful sign-in, or a new account reported back by CreateAccountActivity,
 * ends this screen with RESULT_OK for the caller. The soft keyboard is raised on the email field
 * whenever the screen starts and is hidden on stop and before each button action, so it never
 * covers dialogs or the next screen.
 */
package com.renrolia.mobile.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.engine.GolfServiceException;
import com.dalredex.lib.model.Credentials;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.util.StringUtil;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.help.WebViewActivity;

public class LoginActivity extends FragmentActivity {

	private static final String TAG = "LoginActivity";
	/**
	 * Passed to startActivityForResult for account creation; onActivityResult compares against it
	 * so that only a RESULT_OK from that screen closes this one.
	 */
	private static final int CREATE_ACCOUNT_REQUEST_CODE = 1;

	private EditText emailField;
	private EditText passwordField;
	private CheckBox keepSignedInBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		keepSignedInBox = (CheckBox) findViewById(R.id.keepSignedIn);
		// Show the password field in the default typeface instead of a monospaced one
		passwordField.setTypeface(Typeface.DEFAULT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewLogin");
		// Runs on every start, including a return from help or account creation, so focus goes
		// back to the email field each time.
		showKeyboard(emailField);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
		hideKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If a new account was created, finish the login activity and return a result code of RESULT_OK to the calling
		// activity
		if (requestCode == CREATE_ACCOUNT_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onEmailClick(View view) {
		showKeyboard(emailField);
	}

	public void onPasswordClick(View view) {
		showKeyboard(passwordField);
	}

	public void onKeepSignedInClick(View view) {
		hideKeyboard();
		// The checked state is flipped here in code, after the keyboard is dismissed.
		keepSignedInBox.toggle();
	}

	public void onAccountHelpClick(View view) {
		hideKeyboard();
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.accountHelpTitle));
		intent.putExtra(WebViewActivity.EXTRA_URL, "http://help.example/partners.html");
		intent.putExtra(WebViewActivity.EXTRA_TRACKING_ACTION, "ViewAccountHelp");
		startActivity(intent);
	}

	/**
	 * Only the email is checked before the request; the password text is sent as typed, even if
	 * empty, and the server's answer decides.
	 */
	public void onSignInButtonClick(View view) {
		hideKeyboard();
		String email = validateEmailField();
		// An empty result means validateEmailField has already shown its alert, so nothing more is
		// done.
		if (email.length() > 0) {
			Credentials credentials = new Credentials();
			credentials.setLoginId(email);
			credentials.setPassword(passwordField.getText().toString());
			signIn(credentials, keepSignedInBox.isChecked());
		}
	}

	public void onCreateAccountButtonClick(View view) {
		hideKeyboard();
		startActivityForResult(new Intent(this, CreateAccountActivity.class), CREATE_ACCOUNT_REQUEST_CODE);
	}

	public void onForgotPasswordClick(View view) {
		hideKeyboard();
		String email = validateEmailField();
		if (email.length() > 0) {
			forgotPassword(email);
		}
	}

	/**
	 * Returns the email text after StringUtil.trimSafe, showing the required-field alert when that
	 * comes back empty. Callers test the length of the returned string to decide whether to go on,
	 * so the alert and the empty return always come together.
	 */
	private String validateEmailField() {
		String email = StringUtil.trimSafe(emailField.getText().toString());
		if (email.length() == 0) {
			AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.signInEmailRequiredTitle),
					getString(R.string.signInEmailRequiredMessage));
		}
		return email;
	}

	private void showKeyboard(EditText field) {
		// The field must hold focus before showSoftInput, which opens the keyboard for that view.
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void hideKeyboard() {
		// The window token is taken from whatever view currently has focus; with no focused view
		// there is nothing to hide and the method does nothing.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			view.clearFocus();
		}
	}

	/**
	 * The login call runs in runBackgroundTask; keepSignedIn is passed to the engine and also
	 * reported in the tracking event once sign-in succeeds.
	 */
	private void signIn(final Credentials credentials, final boolean keepSignedIn) {
		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
		new ProgressDialogTask<Customer>(this, getString(R.string.loading), true) {
			@Override
			public Customer runBackgroundTask() {
				return golfEngine.loginCustomer(credentials, keepSignedIn);
			}

			@Override
			public void processResult(Customer customer) {
				Tracker.trackEvent("SignInManual", "KeepSignedIn", Tracker.toParamString(keepSignedIn));
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onError(Exception e) {
				// An authentication error code gets its own sign-in alert after the progress
				// dialog is closed; any other failure goes to the base task's error handling. Both
				// paths record the error.
				if (e instanceof GolfServiceException && ((GolfServiceException) e).isCustomerAuthErrorCode()) {
					closeDialog();
					AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.signInErrorTitle),
							getString(R.string.signInErrorMessage));
				} else {
					super.onError(e);
				}
				Tracker.trackError("ErrorSignInManual", e);
			}
		}.execute();
	}

	/**
	 * Asks the engine to send a reset for the given, already validated email; the confirmation
	 * alert is shown in onSuccess, which is why processResult is left empty.
	 */
	private void forgotPassword(final String email) {
		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
		new ProgressDialogTask<Void>(this, getString(R.string.loading), true) {
			@Override
			public Void runBackgroundTask() {
				golfEngine.forgotPassword(email);
				return null;
			}

			@Override
			public void processResult(Void result) {
			}

			@Override
			public void onSuccess(Void result) {
				closeDialog();
				AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.forgotPasswordSentTitle),
						getString(R.string.forgotPasswordSentMessage));
				Tracker.trackEvent("ForgotPassword");
			}

			@Override
			public void onError(Exception e) {
				// RESOURCE_UNAVAILABLE gets a dedicated alert; every other error falls back to the
				// base task's handling, and all are tracked.
				if (e instanceof GolfServiceException
						&& ((GolfServiceException) e).getErrorCode() == GolfServiceException.ErrorCode.RESOURCE_UNAVAILABLE) {
					closeDialog();
					AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.forgotPasswordErrorTitle),
							getString(R.string.forgotPasswordErrorMessage));
				} else {
					super.onError(e);
				}
				Tracker.trackOtherError("ForgotPassword", e);
			}
		}.execute();
	}
}
