/*
 * Collects sign-up details on a form, validates them in a fixed order and, on success, creates the
 * customer and signs them in on a background task. Tapping a row either focuses an edit field and
 * shows the soft keyboard or opens a picker dialog. The nested dialog fragments write the chosen
 * gender, billing country or region straight into the activity's selected fields and refresh its
 * views. The selected billing country drives the state row: updateBillingCountry switches between
 * a read-only picker and free-text entry and clears any earlier region. buildValidatedCustomer
 * stops at the first failing check and shows one alert, and createAccount then calls the engine,
 * tracks the event and finishes with RESULT_OK.
 */
package com.renrolia.mobile.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.dialog.DateDialogFragment;
import com.dalredex.lib.dialog.StyledDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.engine.GolfServiceException;
import com.dalredex.lib.model.BillingCountry;
import com.dalredex.lib.model.Credentials;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.State;
import com.dalredex.lib.util.DateUtil;
import com.dalredex.lib.util.StringUtil;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CreateAccountActivity extends FragmentActivity implements DateDialogFragment.DateDialogFragmentListener {
    private static final String TAG = "CreateAccountActivity";

    /**
     * Formats the chosen birth date for display with a full month name, day and four-digit year,
     * such as "March 5, 1990", in the default locale.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");

    /**
     * Lists two choices whose positions must match the cases in onClick: index 0 is male and index
     * 1 is female.
     */
    public static class GenderDialogFragment extends StyledDialogFragment implements
            DialogInterface.OnClickListener {
        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            String[] values = {
                    this.getString(R.string.male),
                    this.getString(R.string.female)
            };

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
                    R.layout.list_item, values);
            return new AlertDialog.Builder(this.getActivity()).
                    setTitle(R.string.gender).
                    setAdapter(adapter, this).
                    create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Casts the host to CreateAccountActivity and writes its private fields directly,
            // which the nested class is allowed to do.
            CreateAccountActivity activity = (CreateAccountActivity)getActivity();

            // Any index other than 0 or 1 leaves the current selection and text unchanged.
            switch (which) {
                case 0:
                    activity.selectedGender = Customer.Gender.MALE;
                    activity.genderField.setText(R.string.male);
                    break;

                case 1:
                    activity.selectedGender = Customer.Gender.FEMALE;
                    activity.genderField.setText(R.string.female);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Keeps its own list of billing countries, so the index passed to onClick refers to the same
     * list the adapter displays.
     */
    public static class BillingCountryDialogFragment extends StyledDialogFragment implements
            DialogInterface.OnClickListener {
        private final List<BillingCountry> billingCountries = BillingCountry.allBillingCountries();

        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            ArrayAdapter<BillingCountry> adapter = new ArrayAdapter<BillingCountry>(this.getActivity(),
                    R.layout.list_item, this.billingCountries);

            return new AlertDialog.Builder(this.getActivity()).
                    setTitle(R.string.country).
                    setAdapter(adapter, this).
                    create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CreateAccountActivity activity = (CreateAccountActivity)getActivity();
            BillingCountry value = this.billingCountries.get(which);

            // Picking the country that is already selected does nothing, so the chosen region
            // survives. A different country goes through updateBillingCountry, which resets the
            // state row.
            if (!value.equals(activity.selectedBillingCountry)) {
                activity.selectedBillingCountry = value;
                activity.updateBillingCountry();
            }
        }
    }

    /**
     * Lists the regions of the selected country. onStateClick opens it only when that country is
     * non-null and has regions.
     */
    public static class StateDialogFragment extends StyledDialogFragment implements
            DialogInterface.OnClickListener {
        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            CreateAccountActivity activity = (CreateAccountActivity)getActivity();
            // Both createCustomDialog and onClick read getRegions from the same selected country,
            // so the tapped index lines up with the displayed list.
            List<State> regions = activity.selectedBillingCountry.getRegions();

            ArrayAdapter<State> adapter = new ArrayAdapter<State>(activity,
                    R.layout.list_item, regions);
            // Uses the state label's current text as the title, so it reads State, Province or
            // County as set by updateBillingCountry.
            return new AlertDialog.Builder(activity).
                    setTitle(activity.stateLabel.getText()).
                    setAdapter(adapter, this).
                    create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CreateAccountActivity activity = (CreateAccountActivity)getActivity();
            List<State> regions = activity.selectedBillingCountry.getRegions();

            activity.selectedState = regions.get(which);
            // Only the read-only view is refreshed, because regions are picked only when the
            // country has them.
            activity.updateStateReadOnly();
        }
    }

    /**
     * These views are bound once in onCreate and then read by validation and written by the nested
     * dialogs.
     */
    private EditText emailField;
    private EditText verifyEmailField;
    private EditText passwordField;
    private EditText verifyPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private TextView genderField;
    private TextView birthDateField;
    private EditText address1Field;
    private EditText address2Field;
    private TextView countryField;
    private EditText cityField;
    /**
     * This label also serves as the state picker's title.
     */
    private TextView stateLabel;
    /**
     * Exactly one of the next two views is visible at a time, as set by updateBillingCountry: the
     * read-only picker for STATE, PROVINCE or COUNTY, and the editable field otherwise.
     */
    private TextView stateFieldReadOnly;
    private EditText stateFieldEditable;
    private EditText postalCodeField;
    private EditText phoneField;
    private CheckBox keepSignedInBox;

    /**
     * Picker choices are kept outside the views, with null meaning not chosen yet. Validation
     * rejects a null gender, birth date or country.
     */
    private Customer.Gender selectedGender;
    private Date selectedBirthDate;
    private BillingCountry selectedBillingCountry;
    private State selectedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.create_account);

        this.emailField = (EditText)this.findViewById(R.id.email);
        this.verifyEmailField = (EditText)this.findViewById(R.id.verifyEmail);
        this.passwordField = (EditText)this.findViewById(R.id.password);
        this.verifyPasswordField = (EditText)this.findViewById(R.id.verifyPassword);
        this.firstNameField = (EditText)this.findViewById(R.id.firstName);
        this.lastNameField = (EditText)this.findViewById(R.id.lastName);
        this.genderField = (TextView)this.findViewById(R.id.gender);
        this.birthDateField = (TextView)this.findViewById(R.id.birthDate);
        this.address1Field = (EditText)this.findViewById(R.id.address1);
        this.address2Field = (EditText)this.findViewById(R.id.address2);
        this.countryField = (TextView)this.findViewById(R.id.country);
        this.cityField = (EditText)this.findViewById(R.id.city);
        this.stateLabel = (TextView)this.findViewById(R.id.stateLabel);
        this.stateFieldReadOnly = (TextView)this.findViewById(R.id.stateReadOnly);
        this.stateFieldEditable = (EditText)this.findViewById(R.id.stateEditable);
        this.postalCodeField = (EditText)this.findViewById(R.id.postalCode);
        this.phoneField = (EditText)this.findViewById(R.id.phone);
        this.keepSignedInBox = (CheckBox)this.findViewById(R.id.keepSignedIn);

        // Sets the default typeface on both password fields so they use the same font as the other
        // fields.
        this.passwordField.setTypeface(Typeface.DEFAULT);
        this.verifyPasswordField.setTypeface(Typeface.DEFAULT);

        // Starts with the country whose id is "US", then calls updateBillingCountry so the country
        // text and state row match it before any tap.
        this.selectedBillingCountry = BillingCountry.findBillingCountryById("US");
        this.updateBillingCountry();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports the screen under the name "ViewCreateAccount" each time the activity starts. The
        // matching onActivityStop call is made in onStop.
        Tracker.onActivityStart(this, "ViewCreateAccount");
        // Focuses the email field and raises the keyboard on every start, not only the first.
        this.showKeyboard(this.emailField);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Tracker.onActivityStop(this);
        this.hideKeyboard();
    }

    /**
     * Each single-field handler like this one focuses its field and shows the keyboard.
     */
    public void onEmailClick(View v) {
        this.showKeyboard(this.emailField);
    }

    public void onPasswordClick(View v) {
        this.showKeyboard(this.passwordField);
    }

    public void onVerifyEmailClick(View v) {
        this.showKeyboard(this.verifyEmailField);
    }

    public void onVerifyPasswordClick(View v) {
        this.showKeyboard(this.verifyPasswordField);
    }

    public void onFirstNameClick(View v) {
        this.showKeyboard(this.firstNameField);
    }

    public void onLastNameClick(View v) {
        this.showKeyboard(this.lastNameField);
    }

    public void onGenderClick(View v) {
        this.showDialogFragment(new GenderDialogFragment(), "gender");
    }

    public void onBirthDateClick(View v) {
        // Computes the birth-date limit from today with offsets (-18, 0, 0). The picker opens on
        // the earlier choice if there is one, otherwise on that limit, and passes null for the
        // other bound.
        Date maxDate = DateUtil.dayFromDateWithOffsets(new Date(), -18, 0, 0);
        DateDialogFragment dialog = DateDialogFragment.newInstance(this.selectedBirthDate != null ?
                        this.selectedBirthDate : maxDate, null, maxDate);
        dialog.show(this.getSupportFragmentManager());
    }

    public void onAddress1Click(View v) {
        this.showKeyboard(this.address1Field);
    }

    public void onAddress2Click(View v) {
        this.showKeyboard(this.address2Field);
    }

    public void onCountryClick(View v) {
        this.showDialogFragment(new BillingCountryDialogFragment(), "country");
    }

    public void onCityClick(View v) {
        this.showKeyboard(this.cityField);
    }

    /**
     * A null country, or one without regions, falls back to typing into the editable state field.
     */
    public void onStateClick(View v) {
        if (this.selectedBillingCountry != null && this.selectedBillingCountry.hasRegions()) {
            StateDialogFragment dialog = new StateDialogFragment();
            this.showDialogFragment(dialog, "state");
        }
        else {
            this.showKeyboard(this.stateFieldEditable);
        }
    }

    public void onPostalCodeClick(View v) {
        this.showKeyboard(this.postalCodeField);
    }

    public void onPhoneClick(View v) {
        this.showKeyboard(this.phoneField);
    }

    /**
     * Closes any open keyboard, then flips the checkbox in code.
     */
    public void onKeepSignedInClick(View v) {
        this.hideKeyboard();
        this.keepSignedInBox.toggle();
    }

    /**
     * Validation returns null after alerting on the first failing field, so only a complete
     * customer is submitted, together with the keep-signed-in choice.
     */
    public void onCreateAccountButtonClick(View v) {
        this.hideKeyboard();

        Customer customer = this.buildValidatedCustomer();
        if (customer != null) {
            this.createAccount(customer, this.keepSignedInBox.isChecked());
        }
    }

    /**
     * Receives the date from DateDialogFragment, stores it and shows it formatted, such as "June
     * 1, 1990".
     */
    @Override
    public void dateDialogDateSet(Date date) {
        this.selectedBirthDate = date;
        this.birthDateField.setText(DATE_FORMAT.format(this.selectedBirthDate));
    }

    /**
     * Syncs the country text and state row with selectedBillingCountry. STATE, PROVINCE and COUNTY
     * get the read-only picker with a matching label and hint. Any other type, including UNKNOWN
     * for a null country, gets the editable field under a combined label.
     */
    private void updateBillingCountry() {
        String countryName = this.selectedBillingCountry != null ?
                this.selectedBillingCountry.getName() : null;
        this.countryField.setText(countryName);

        boolean hasRegions = false;
        switch (this.getCountryRegionType()) {
            case STATE:
                hasRegions = true;
                this.stateLabel.setText(R.string.state);
                this.stateFieldReadOnly.setHint(R.string.stateHint);
                break;

            case PROVINCE:
                hasRegions = true;
                this.stateLabel.setText(R.string.province);
                this.stateFieldReadOnly.setHint(R.string.provinceHint);
                break;

            case COUNTY:
                hasRegions = true;
                this.stateLabel.setText(R.string.county);
                this.stateFieldReadOnly.setHint(R.string.countyHint);
                break;

            default:
                this.stateLabel.setText(R.string.stateProvinceCounty);
                break;
        }

        this.stateFieldReadOnly.setVisibility(hasRegions ?
                TextView.VISIBLE : TextView.GONE);
        this.stateFieldEditable.setVisibility(hasRegions ?
                TextView.GONE : TextView.VISIBLE);

        // Clears both the picked region and the typed text, so a region from the previous country
        // cannot be submitted with the new one.
        this.selectedState = null;
        this.updateStateReadOnly();
        this.stateFieldEditable.setText(null);
    }

    /**
     * Shows the chosen region's name. When nothing is chosen it sets the text to null, which
     * leaves the hint showing.
     */
    private void updateStateReadOnly() {
        this.stateFieldReadOnly.setText(this.selectedState != null ?
                this.selectedState.getName() : null);
    }

    /**
     * Reads every field and trims all of them except the two password fields, which are compared
     * and sent exactly as typed. It then runs the checks and returns a filled Customer, or null if
     * any check fails.
     */
    private Customer buildValidatedCustomer() {
        Customer customer = null;

        String email = StringUtil.trimSafe(this.emailField.getText().toString());
        String verifyEmail = StringUtil.trimSafe(this.verifyEmailField.getText().toString());
        String password = this.passwordField.getText().toString();
        String verifyPassword = this.verifyPasswordField.getText().toString();
        String firstName = StringUtil.trimSafe(this.firstNameField.getText().toString());
        String lastName = StringUtil.trimSafe(this.lastNameField.getText().toString());
        String address1 = StringUtil.trimSafe(this.address1Field.getText().toString());
        String address2 = StringUtil.trimSafe(this.address2Field.getText().toString());
        String city = StringUtil.trimSafe(this.cityField.getText().toString());
        String postalCode = StringUtil.trimSafe(this.postalCodeField.getText().toString());
        String phone = StringUtil.trimSafe(this.phoneField.getText().toString());

        // Order here is significant.
        if (this.validateRequired(email, R.string.emailRequired) &&
                this.validateEqual(email, verifyEmail, R.string.emailMismatch) &&
                this.validateRequired(password, R.string.passwordRequired) &&
                this.validateEqual(password, verifyPassword, R.string.passwordMismatch) &&
                this.validateRequired(firstName, R.string.firstNameRequired) &&
                this.validateRequired(lastName, R.string.lastNameRequired) &&
                this.validateRequired(this.selectedGender, R.string.genderRequired) &&
                this.validateRequired(this.selectedBirthDate, R.string.birthDateRequired) &&
                this.validateRequired(address1, R.string.streetAddressRequired) &&
                this.validateRequired(this.selectedBillingCountry, R.string.countryRequired) &&
                this.validateRequired(city, R.string.cityRequired) &&
                this.validateState() &&
                this.validatePostalCode(postalCode, R.string.postalCodeRequired) &&
                this.validateRequired(phone, R.string.phoneRequired)) {
            // Reached only when the whole && chain passes. The chain short-circuits, so only the
            // first failure shows an alert: a blank email combined with mismatched passwords
            // reports only emailRequired.
            customer = new Customer();
            customer.setEmail(email);
            customer.setPassword(password);
            customer.setFirstName(firstName);
            customer.setLastName(lastName);
            customer.setGender(this.selectedGender);
            customer.setBirthDate(this.selectedBirthDate);
            customer.setAddress1(address1);
            customer.setAddress2(address2);
            // Uses the country's id as the code, which is "US" for the default selection.
            customer.setCountryCode(this.selectedBillingCountry.getId());
            customer.setCity(city);
            // Stores the picked region's id for countries with regions, or the trimmed typed text
            // otherwise.
            customer.setState(this.getStateValue());
            customer.setPostalCode(postalCode);
            customer.setPhone(phone);
        }

        return customer;
    }

    /**
     * Maps a null country to UNKNOWN, so callers never dereference null and fall back to free-text
     * state entry.
     */
    private BillingCountry.RegionType getCountryRegionType() {
        return this.selectedBillingCountry != null ? this.selectedBillingCountry.getRegionType() :
                BillingCountry.RegionType.UNKNOWN;
    }

    /**
     * For UNKNOWN the value is the trimmed editable text. For any other type it is the picked
     * region's id, or null when none is picked, which validateState then rejects.
     */
    private String getStateValue() {
        return this.getCountryRegionType() == BillingCountry.RegionType.UNKNOWN ?
                StringUtil.trimSafe(this.stateFieldEditable.getText().toString()) :
                this.selectedState != null ? this.selectedState.getId() : null;
    }

    /**
     * Chooses the error text that matches the region type. UNKNOWN and any other type have no
     * case, so they keep the combined state/province/county message.
     */
    private boolean validateState() {
        int errorMessage = R.string.stateProvinceCountyRequired;
        switch (this.getCountryRegionType()) {
            case STATE:
                errorMessage = R.string.stateRequired;
                break;

            case PROVINCE:
                errorMessage = R.string.provinceRequired;
                break;

            case COUNTY:
                errorMessage = R.string.countyRequired;
                break;
        }

        return this.validateRequired(this.getStateValue(), errorMessage);
    }

    /**
     * Passes without an alert when there is no country or the country does not require a postal
     * code. Otherwise the code must be non-empty.
     */
    private boolean validatePostalCode(String postalCode, int errorMessage) {
        return this.selectedBillingCountry == null ||
                !this.selectedBillingCountry.isPostalCodeRequired() ||
                this.validateRequired(postalCode, errorMessage);
    }

    /**
     * Rejects null and empty values. Callers pass trimmed text, so input made only of spaces
     * fails, except for passwords, which are not trimmed.
     */
    private boolean validateRequired(String value, int errorMessage) {
        boolean valid = value != null && value.length() > 0;
        if (!valid) {
            this.showAlertDialog(errorMessage);
        }
        return valid;
    }

    /**
     * Overload resolution picks this version for non-String arguments such as the picker
     * selections, where only null is invalid.
     */
    private boolean validateRequired(Object value, int errorMessage) {
        boolean valid = value != null;
        if (!valid) {
            this.showAlertDialog(errorMessage);
        }
        return valid;
    }

    private boolean validateEqual(String value1, String value2, int errorMessage) {
        boolean valid = value1 != null && value1.equals(value2);
        if (!valid) {
            this.showAlertDialog(errorMessage);
        }
        return valid;
    }

    /**
     * Hides the keyboard before showing a picker, and registers the picker under the given tag.
     */
    private void showDialogFragment(DialogFragment dialog, String name) {
        this.hideKeyboard();
        dialog.show(this.getSupportFragmentManager(), name);
    }

    /**
     * Shows an alert with a message and a null title. Each failing validation calls this once.
     */
    private void showAlertDialog(int message) {
        AlertDialogFragment.show(this.getSupportFragmentManager(), null,
                this.getString(message));
    }

    /**
     * Focuses the field first so showSoftInput targets the focused view. SHOW_IMPLICIT is a
     * request that the system may decline.
     */
    private void showKeyboard(EditText edit) {
        edit.requestFocus();

        InputMethodManager service =
                (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service != null) {
            service.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Acts only when some view has focus: it hides the keyboard using that view's window token,
     * then clears that view's focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager service =
                    (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service != null) {
                service.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            view.clearFocus();
        }
    }

    /**
     * Runs account creation and then login in a background progress-dialog task, and an exception
     * from either call goes to onError. processResult receives the Customer returned by
     * loginCustomer, not the object that was submitted.
     */
    private void createAccount(final Customer customer, final boolean keepSignedIn) {
        final RenroLiaApp app = (RenroLiaApp)this.getApplication();
        final GolfEngine golfEngine = app.getGolfEngine();

        new ProgressDialogTask<Customer>(this, this.getString(R.string.loading), true) {
            @Override
            public Customer runBackgroundTask() {
                // Ignores the result of the creation call. Login reuses the email and password
                // just submitted, so the new account is signed in at once with the keep-signed-in
                // choice.
                golfEngine.createCustomer(customer);

                Credentials credentials = new Credentials();
                credentials.setLoginId(customer.getEmail());
                credentials.setPassword(customer.getPassword());
                return golfEngine.loginCustomer(credentials, keepSignedIn);
            }

            @Override
            public void processResult(Customer customer) {
                // Tracks the new account's country code and keep-signed-in flag as the two event
                // parameters.
                HashMap<String, String> params = new HashMap<String, String>(2);
                params.put("Country", customer.getCountryCode());
                params.put("KeepSignedIn", Tracker.toParamString(keepSignedIn));
                Tracker.trackEvent("CreateAccount", params);

		// Reports the registration to the Fiksu tracking library before finishing.
		FiksuTrackingManager.uploadRegistrationEvent(CreateAccountActivity.this, "");

                // Returns RESULT_OK to the launching activity only after both creation and login
                // have succeeded.
                CreateAccountActivity.this.setResult(Activity.RESULT_OK);
                CreateAccountActivity.this.finish();
            }

            @Override
            public void onError(Exception exception) {
                // An engine exception carrying a customer-auth error code closes the progress
                // dialog, shows a sign-in error alert and finishes the activity. Every other
                // exception is tracked and passed to the base class's handling.
                if (exception instanceof GolfServiceException &&
                        ((GolfServiceException) exception).isCustomerAuthErrorCode()) {
                    this.closeDialog();

                    AlertDialogFragment.show(CreateAccountActivity.this.getSupportFragmentManager(),
                            CreateAccountActivity.this.getString(R.string.signInErrorTitle),
                            CreateAccountActivity.this.getString(R.string.signInErrorMessage));
                    // Finishes without calling setResult, so the caller gets the default cancelled
                    // result.
                    CreateAccountActivity.this.finish();

                    Tracker.trackOtherError("CreateAccountSignIn", exception);
                }
                else{
                    Tracker.trackError("ErrorCreateAccount", exception);
                    super.onError(exception);
                }
            }
        }.execute();
    }
}
