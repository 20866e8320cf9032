package com.renrolia.mobile.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.engine.GolfServiceException;
import com.dalredex.lib.list.AdapterUtil;
import com.dalredex.lib.list.NumericOption;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.dalredex.lib.util.DateUtil;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.LoginActivity;
import com.renrolia.mobile.app.RenroLiaApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity for viewing the details of a selected tee time, including the fees
 * associated with it. The invoice for the tee time is loaded from the API
 * whenever the activity starts or the player count changes.
 */
public class DetailsActivity extends BaseDetailsActivity {

	/**
	 * Request code for logging in within the activity.
	 * 
	 * {@value #LOGIN_REQUEST_CODE}
	 */
	private static final int LOGIN_REQUEST_CODE = 1;
	/**
	 * Dialog ID for the dialog that displays when the user has not specified
	 * the players.
	 * 
	 * {@value #DIALOG_PLAYERS_REQUIRED}
	 */
	private static final int DIALOG_PLAYERS_REQUIRED = 1;
	/**
	 * Value for the {@linkplain Intent} of the activity which passes the
	 * selected tee time.
	 * <p>
	 * Type: {@link SelectedTeeTime}
	 * </p>
	 * 
	 * {@value #EXTRA_SELECTED_TEE_TIME}
	 */
	public static final String EXTRA_SELECTED_TEE_TIME = "selectedTeeTime";
	/**
	 * Sent after a hold is requested.
	 * 
	 * {@value #BROADCAST_HOLD_REQUESTED}
	 */
	public static final String BROADCAST_HOLD_REQUESTED = RenroLiaApp.BROADCAST_PREFIX
			+ "HOLD_REQUESTED";

	/**
	 * True from a player-count change until that reload finishes, fails or is cancelled. While
	 * set, loads use the inline progress bar, and a failure rolls the spinner back.
	 */
	private boolean reloadingPlayerFees;
	/**
	 * Spinner position the current invoice was loaded for. A failed or cancelled reload restores
	 * the spinner to this position.
	 */
	private int resettablePlayerIndex;
	private SelectedTeeTime selectedTeeTime;
	private ProgressBar progressBar;
	private Spinner playersSpinner;
	private AdapterView.OnItemSelectedListener playersSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Selecting the position the current invoice already reflects does nothing. This stops
			// the rollback in resetPlayerIndexIfApplicable from starting another load.
			if (resettablePlayerIndex != position) {
				reloadPlayerFees();
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			// Having nothing selected counts as position 0, the "select" placeholder.
			if (resettablePlayerIndex != 0) {
				reloadPlayerFees();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details);

		// The tee time extra is required. Without it the activity fails at creation rather than
		// later on a null dereference.
		selectedTeeTime = (SelectedTeeTime) getIntent().getSerializableExtra(EXTRA_SELECTED_TEE_TIME);
		if (selectedTeeTime == null) {
			throw new RuntimeException("Selected tee time must not be null");
		}

		playersSpinner = (Spinner) findViewById(R.id.playersSpinner);
		playersSpinner.setSelection(0);
		playersSpinner.setOnItemSelectedListener(playersSelectedListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Main views stay hidden until the first invoice is bound in processInvoice.
		hideMainViews(true);
		loadTeeTimeInvoice();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewTeeTimeDetails");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login, retry the hold with whatever player count is selected now.
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
			validatePlayersAndHoldTeeTime();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PLAYERS_REQUIRED:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.playersRequired)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							/*
							 * User clicked OK dismiss dialog
							 */
							dialog.dismiss();
						}
					}).create();
		}
		return dialog;
	}

	/**
	 * Click handler the "Course Info" button.
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	public void onCourseInfoClick(final View view) {
		Facility courseFacility = selectedTeeTime.getTeeTime().getFacility();
		if (courseFacility != null) {
			Intent intent = new Intent(this, CourseInfoActivity.class);
			intent.putExtra(CourseInfoActivity.EXTRA_FACILITY_ID, courseFacility.getId());
			startActivity(intent);
		}
	}

	/**
	 * Click handler for the "Continue" button.
	 * 
	 * @param view
	 *            the button that was clicked
	 */
	public void onContinueButtonClick(final View view) {
		validatePlayersAndHoldTeeTime();
	}

	/**
	 * INVISIBLE rather than GONE, so the hidden views keep their layout space.
	 */
	private void hideMainViews(final boolean hide) {
		int visibility = View.VISIBLE;
		if (hide) {
			visibility = View.INVISIBLE;
		}
		findViewById(R.id.scrollView).setVisibility(visibility);
		findViewById(R.id.continueButton).setVisibility(visibility);
	}

	private void bindTeeTimeInvoice(final Invoice invoice) {
		RenroLiaApp app = (RenroLiaApp) getApplication();
		TeeTime teeTime = selectedTeeTime.getTeeTime();
		TeeTimeRate selectedRate = selectedTeeTime.getSelectedRate();

		bindDateTime(teeTime.getDateTime());

		bindRateTagCodes(selectedRate.getRateTagCodes());

		Facility facility = teeTime.getFacility();
		if (facility != null) {
			((TextView) findViewById(R.id.courseText)).setText(facility.getName());
		}

		bindTextView(R.id.rateText, selectedRate.getName());
		bindTotalFees(invoice, selectedTeeTime, false, false);
		// The spinner is built only on the first load, when it has no options yet. A reload keeps
		// the user's choice, even when an earlier reload has already cleared the flag.
		if (playersSpinner.getAdapter() == null) {
			int players = app.getCurrentSearch().getPlayers();
			configurePlayersSpinner(players, teeTime.getPlayersAllowed());
		}

		// tee time notes are delivered as HTML
		String description = invoice.getTeeTimeNotes();

		// Tee time notes arrive as HTML, so they are rendered as styled text.
		Spanned formatted = Html.fromHtml(description);
		((TextView) findViewById(R.id.infoText)).setText(formatted);
	}

	private void loadTeeTimeInvoice() {
		// determine if we are reloading an existing invoice for updated player
		// counts
		final int playerIndex = playersSpinner.getSelectedItemPosition();
		// The item is null when the spinner has no options yet, as on the first load. The position
		// above is captured now, so the result is recorded against the position it was requested
		// for.
		NumericOption item = (NumericOption) playersSpinner.getSelectedItem();
		// Final so the anonymous task classes can capture it.
		final int players;

		if (item == null) {
			// if no player is selected use the minimum allowed, but use 1 if nothing is known
			TeeTime teeTime = selectedTeeTime.getTeeTime();
			TeeTime.PlayersAllowed playersAllowed = teeTime.getPlayersAllowed();
			if (playersAllowed != null) {
				// A minimum of 0 still prices 1 player; a minimum of 2 prices 2.
				players = Math.max(playersAllowed.getMinimum(), 1);
			}
			else {
				players = 1;
			}
		}
		else {
			// The placeholder option has value 0. Choosing it still prices 1 player.
			players = Math.max(item.getValue().intValue(), 1); // ensure players is minimum of 1
		}
		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
		BackgroundTask<Invoice> task = null;
		// A reload shows the inline progress bar. The first load blocks with a progress dialog
		// instead.
		if (reloadingPlayerFees) {
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
			task = new BackgroundTask<Invoice>() {
				public Invoice runBackgroundTask() throws Exception {
					return golfEngine.getInvoiceForSelectedTeeTime(selectedTeeTime, players);
				}

				@Override
				public void onSuccess(final Invoice invoice) {
					processInvoice(invoice, playerIndex);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onError(final Exception ex) {
					final String title = getString(R.string.defaultErrorTitle);
					String message = getString(R.string.defaultErrorMessage);
					// Service exceptions show their own message; any other error gets the generic
					// message.
					if (ex instanceof GolfServiceException) {
						message = ex.getMessage();
					}
					AlertDialogFragment.show(getSupportFragmentManager(), title, message);
					invoiceLoadFailed(ex);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onCancel() {
					invoiceLoadCancelled();
					progressBar.setVisibility(View.GONE);
				}
			};
		}
		else {
			task = new ProgressDialogTask<Invoice>(this, getString(R.string.loading), true) {
				public Invoice runBackgroundTask() {
					return golfEngine.getInvoiceForSelectedTeeTime(selectedTeeTime, players);
				}

				@Override
				public void processResult(final Invoice invoice) {
					processInvoice(invoice, playerIndex);
				}

				@Override
				public void onError(final Exception ex) {
					invoiceLoadFailed(ex);
					super.onError(ex);
				}

				@Override
				public void onCancel() {
					invoiceLoadCancelled();
					super.onCancel();
				}
			};
		}
		task.execute();
	}

	/**
	 * The loaded position is recorded before the flag is cleared.
	 */
	private void processInvoice(final Invoice invoice, final int playerIndex) {
		bindTeeTimeInvoice(invoice);
		hideMainViews(false);
		resettablePlayerIndex = playerIndex;
		reloadingPlayerFees = false;

		TeeTime teeTime = selectedTeeTime.getTeeTime();
		TeeTimeRate selectedRate = selectedTeeTime.getSelectedRate();
		Facility facility = teeTime.getFacility();
		HashMap<String, String> trackedParams = new HashMap<String, String>(6);
		if (facility != null) {
			trackedParams.put("CourseID", Long.toString(facility.getId()));
			trackedParams.put("CourseName", facility.getName());
		}
		trackedParams.put("CourseFee", Double.toString(selectedRate.getCourseFee()));
		trackedParams.put("TaxesAndFees", Double.toString(selectedRate.getTaxesAndFees()));
		trackedParams.put("IsTradeTime", Tracker.toParamString(selectedRate.isTradeTime()));
		Tracker.trackEvent("GetTeeTimeInvoice", trackedParams);
	}

	private void invoiceLoadFailed(final Exception ex) {
		resetPlayerIndexIfApplicable();
		Tracker.trackError("ErrorGetTeeTimeInvoice", ex);
	}

	private void invoiceLoadCancelled() {
		resetPlayerIndexIfApplicable();
	}

	/**
	 * Only a failed reload rolls back; a failed first load leaves the spinner alone. The position
	 * matches resettablePlayerIndex, so the listener will not reload again.
	 */
	private void resetPlayerIndexIfApplicable() {
		if (reloadingPlayerFees) {
			playersSpinner.setSelection(resettablePlayerIndex);
			reloadingPlayerFees = false;
		}
	}

	private void reloadPlayerFees() {
		reloadingPlayerFees = true;
		loadTeeTimeInvoice();
	}

	private void validatePlayersAndHoldTeeTime() {
		NumericOption item = (NumericOption) playersSpinner.getSelectedItem();
		int players = 0;
		if (item != null) {
			players = item.getValue().intValue();
		}

		// A value of 0 means the placeholder or no selection. The hold is refused and a dialog
		// asks for players.
		if (players == 0) {
			showDialog(DIALOG_PLAYERS_REQUIRED);
		}
		else {
			holdTeeTime(players);
		}
	}

	private void holdTeeTime(final int numPlayers) {
		// announce that a hold was requested
		sendBroadcast(new Intent(BROADCAST_HOLD_REQUESTED));

		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
		new ProgressDialogTask<HeldTeeTime>(this, getString(R.string.loading), true) {
			public HeldTeeTime runBackgroundTask() {
				Invoice invoice = golfEngine.getInvoiceForCustomer(selectedTeeTime, numPlayers);
				HeldTeeTime result = null;
				if (invoice != null) {
					HeldTeeTime teeTime = new HeldTeeTime();
					teeTime.setInvoice(invoice);
					teeTime.setTeeTime(selectedTeeTime.getTeeTime());
					teeTime.setSelectedRate(selectedTeeTime.getSelectedRate());
					result = teeTime;
				}
				return result;
			}

			@Override
			public void processResult(final HeldTeeTime heldTeeTime) {
				// No invoice means nothing was held, so checkout does not open.
				if (heldTeeTime == null) {
					return;
				}
				trackHeldTeeTime(heldTeeTime);
				Intent intent = new Intent(DetailsActivity.this, CheckoutActivity.class);
				intent.putExtra(CheckoutActivity.EXTRA_HELD_TEE_TIME, heldTeeTime);
				intent.putExtra(CheckoutActivity.EXTRA_CUSTOMER, golfEngine.getAuthenticatedCustomer());
				startActivity(intent);
				// The activity finishes, so going back from checkout skips this screen.
				finish(); // kill the activity
			}

			@Override
			public void onError(final Exception ex) {
				// A customer auth error opens login instead of an error dialog. A successful login
				// retries the hold through onActivityResult.
				if (ex instanceof GolfServiceException && ((GolfServiceException) ex).isCustomerAuthErrorCode()) {
					closeDialog();
					// show the login screen
					Intent loginIntent = new Intent(DetailsActivity.this, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
				}
				else {
					Tracker.trackError("ErrorHold", ex);
					super.onError(ex);
				}
			}
		}.execute();
	}

	private void trackHeldTeeTime(final HeldTeeTime heldTeeTime) {
		Invoice invoice = heldTeeTime.getInvoice();
		TeeTime teeTime = heldTeeTime.getTeeTime();
		TeeTimeRate selectedRate = heldTeeTime.getSelectedRate();
		Facility facility = teeTime.getFacility();
		// DaysInAdvance is measured from now to the tee time.
		int daysInAdvance = DateUtil.dayDiffExact(new Date(), teeTime.getDateTime());

		HashMap<String, String> trackedParams = new HashMap<String, String>(8);
		trackedParams.put("CourseID", Long.toString(facility.getId()));
		trackedParams.put("CourseName", facility.getName());
		trackedParams.put("CourseFee", Double.toString(selectedRate.getCourseFee()));
		trackedParams.put("TaxesAndFees", Double.toString(selectedRate.getTaxesAndFees()));
		trackedParams.put("IsTradeTime", Tracker.toParamString(selectedRate.isTradeTime()));
		trackedParams.put("PlayerCount", Integer.toString(invoice.getPlayerCount()));
		trackedParams.put("DaysInAdvance", Integer.toString(daysInAdvance));
		Tracker.trackEvent("HoldTeeTime", trackedParams);
	}

	/**
	 * Option 0 is the placeholder with value 0, followed by each count from 1 to 4 that
	 * playersAllowed accepts. Example: allowed 2-4 and playersSelected 3 gives [select, 2, 3, 4]
	 * with index 2 selected. If playersSelected is not offered, the placeholder stays selected.
	 * Unknown playersAllowed offers every count from 1 to 4.
	 */
	private void configurePlayersSpinner(final int playersSelected, final TeeTime.PlayersAllowed playersAllowed) {
		Resources resources = getResources();
		int selectedOption = 0;

		ArrayList<NumericOption> ungroupedOptions = new ArrayList<NumericOption>(5);
		ungroupedOptions.add(new NumericOption(0, getString(R.string.selectOption)));
		NumericOption currentOption;

		// Counts above 4 are never offered.
		for (int opCount = 1; opCount <= 4; opCount++) {
			if (playersAllowed == null || playersAllowed.check(opCount)) {
				currentOption = new NumericOption(opCount, resources.getQuantityString(
						R.plurals.playersOption, opCount, opCount));
				ungroupedOptions.add(currentOption);
				if (opCount == playersSelected) {
					selectedOption = ungroupedOptions.size() - 1;
				}
			}
		}

		ArrayAdapter<NumericOption> adapter = AdapterUtil.buildArrayAdapter(ungroupedOptions, this);
		playersSpinner.setAdapter(adapter);
		playersSpinner.setSelection(selectedOption);
	}

}
