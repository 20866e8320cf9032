/*
 * Drives the checkout screen for a held tee time. It reads the held tee time and customer from the
 * launching intent and fills the form. The user can apply or remove a promo code, then book with
 * either the saved card or a card entered and validated on the form. The promo lookup and the
 * booking each run in a ProgressDialogTask against the application's GolfEngine; a customer-auth
 * error from either opens LoginActivity, and a successful login repeats the same action through
 * onActivityResult. The promoRate field decides, via currentHeldTeeTime, which rate and invoice
 * are shown and booked, while the nested dialog fragments write the chosen expiration date and
 * billing country straight into this activity's fields for validation to read.
 */
package com.renrolia.mobile.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.dialog.StyledDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.engine.GolfPromoCodeException;
import com.dalredex.lib.engine.GolfServiceException;
import com.dalredex.lib.list.AdapterUtil;
import com.dalredex.lib.list.NumericOption;
import com.dalredex.lib.model.BillingCountry;
import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.PromoRate;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.dalredex.lib.util.DateUtil;
import com.dalredex.lib.util.DebugUtil;
import com.dalredex.lib.util.StringUtil;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.LoginActivity;
import com.renrolia.mobile.app.RenroLiaApp;
import com.millennialmedia.conversiontracking.MMSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the editor-action listener so that one onEditorAction handles the IME Go and Next
 * keys for the promo field and for each billing text field.
 */
public class CheckoutActivity extends BaseDetailsActivity implements TextView.OnEditorActionListener {
    /**
     * Intent extra key for the required HeldTeeTime; onCreate throws if the extra is missing.
     */
    public static final String EXTRA_HELD_TEE_TIME = "heldTeeTime";
    /**
     * Intent extra key for the required Customer, whose details and saved card prefill the form.
     */
    public static final String EXTRA_CUSTOMER = "customer";

    /**
     * Action sent once a booking succeeds; it is built on the app-wide broadcast prefix so that
     * other screens can react.
     */
    public static final String BROADCAST_BOOKING_COMPLETED = RenroLiaApp.BROADCAST_PREFIX +
            "BOOKING_COMPLETED";

    private static final String TAG = "CheckoutActivity";

    /**
     * These request codes tell onActivityResult which interrupted action to repeat after a
     * successful login: 1 reruns the promo lookup, and 2 reruns validation and booking.
     */
    private static final int PROMO_LOGIN_REQUEST_CODE = 1;
    private static final int BOOKING_LOGIN_REQUEST_CODE = 2;

    /**
     * The tee time as it was held, with its original rate and invoice. It is never replaced, so
     * removing a promo code falls straight back to it.
     */
    private HeldTeeTime heldTeeTime;

    private TextView promoCodeLink;
    private EditText promoCodeField;
    private Button promoCodeButton;
    private CheckBox agreeToTermsBox;
    private CheckBox useCardOnFileBox;
    private CheckBox saveCardBox;

    private View paymentInfoSection;
    private View saveCardSection;

    private TextView cardNumberField;
    private TextView firstNameField;
    private TextView lastNameField;
    private TextView addressField;
    private TextView postalCodeField;

    private ImageView cardTypeVisa;
    private ImageView cardTypeMastercard;
    private ImageView cardTypeAmex;
    private ImageView cardTypeDiscover;

    /**
     * Set from the customer's country in bindCustomer and from BillingCountryDialogFragment. It
     * may be null, and both updateBillingCountry and validatePostalCode handle that case.
     */
    private BillingCountry selectedBillingCountry;

    /**
     * The month value is a zero-based index into the months array, which buildValidatedCreditCard
     * shifts up by one; the year value is the calendar year itself. Both stay null until the
     * picker's OK button is pressed.
     */
    private NumericOption selectedExpirationMonth;
    private NumericOption selectedExpirationYear;
    /**
     * Number of consecutive years offered in the year spinner, starting at the current year; for a
     * current year Y the choices run from Y through Y+18.
     */
    private static final int NUM_EXPIRATION_YEARS = 19;

    /**
     * Non-null only after a promo lookup succeeds. It switches the shared button to Remove, feeds
     * currentHeldTeeTime, and makes bookTeeTime send the code.
     */
    private PromoRate promoRate;

    /*
     * Overrides
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout);

        // extract the passed in objects
        heldTeeTime = (HeldTeeTime) getIntent().getSerializableExtra(EXTRA_HELD_TEE_TIME);
        // Fails fast, because every later binding and booking step dereferences the held tee time
        // and the customer.
        if (heldTeeTime == null) {
            throw new RuntimeException("Held tee time must be set");
        }

        Customer customer = (Customer) getIntent().getSerializableExtra(EXTRA_CUSTOMER);
        if (customer == null) {
            throw new RuntimeException("Customer must be set");
        }

        // retrieve the relevant controls
        promoCodeLink = (TextView) findViewById(R.id.promoCodeLink);
        promoCodeField = (EditText) findViewById(R.id.promoCodeField);
        promoCodeButton = (Button) findViewById(R.id.promoCodeButton);
        // The promo field and the billing fields below all route their IME actions to
        // onEditorAction.
        promoCodeField.setOnEditorActionListener(this);

        agreeToTermsBox = (CheckBox) findViewById(R.id.agreeToTerms);
        useCardOnFileBox = (CheckBox) findViewById(R.id.useCardOnFile);
        saveCardBox = (CheckBox) findViewById(R.id.saveCard);
        paymentInfoSection = findViewById(R.id.paymentInfoSection);
        saveCardSection = findViewById(R.id.saveCardSection);

        cardNumberField = (TextView) findViewById(R.id.cardNumber);
        firstNameField = (TextView) findViewById(R.id.firstName);
        lastNameField = (TextView) findViewById(R.id.lastName);
        addressField = (TextView) findViewById(R.id.streetAddress);
        postalCodeField = (TextView) findViewById(R.id.postalCode);

        cardNumberField.setOnEditorActionListener(this);
        firstNameField.setOnEditorActionListener(this);
        lastNameField.setOnEditorActionListener(this);
        addressField.setOnEditorActionListener(this);
        postalCodeField.setOnEditorActionListener(this);

        // Re-evaluates the card brand on every edit so that the logo row dims the brands that do
        // not match.
        cardNumberField.addTextChangedListener(cardNumberTextWatcher);

        // locate the card type images
        cardTypeVisa = (ImageView) findViewById(R.id.cardTypeVisa);
        cardTypeMastercard = (ImageView) findViewById(R.id.cardTypeMastercard);
        cardTypeAmex = (ImageView) findViewById(R.id.cardTypeAmex);
        cardTypeDiscover = (ImageView) findViewById(R.id.cardTypeDiscover);

        // add the terms & conditions link
        String terms = getString(R.string.termsAndConditionsLink);
        SpannableString termsSpannable = new SpannableString(terms);
        // Underlines the whole terms string, from index 0 to its length, so it reads as a link;
        // taps are handled by onTermsAndConditionsClick.
        termsSpannable.setSpan(new UnderlineSpan(), 0, terms.length(), 0);
        TextView termsView = (TextView) findViewById(R.id.termsAndConditionsLink);
        termsView.setText(termsSpannable);

        // display the customer info
        bindCustomer(customer);

        // display the tee time info
        bindHeldTeeTime();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start and stop calls tie this screen's analytics session to the activity's visible
        // lifetime.
        Tracker.onActivityStart(this, "ViewCheckout");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login repeats the action; a cancelled login leaves the form as it was.
        // Any other request code falls through the switch untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PROMO_LOGIN_REQUEST_CODE:
                    applyPromoCode();
                    break;
                case BOOKING_LOGIN_REQUEST_CODE:
                    validateInputAndBookTeeTime();
                    break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Log.d(TAG, "DEBUG: onEditorAction start");
        // Go on the promo field submits the code. It is checked first, so that field never reaches
        // the Next handling below.
        boolean isPromoCode = (view == promoCodeField && actionId == EditorInfo.IME_ACTION_GO);
        if (isPromoCode) {
            Log.d(TAG, "DEBUG: onEditorAction isPromoCode");
            applyPromoCode();
            hideKeyboard();
            return true;
        }

        // Next moves through the billing form in layout order. The expiration date and country are
        // picker dialogs, not text fields, so Next on the card number and on the address opens
        // those dialogs instead of moving focus.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (view == cardNumberField) {
                showExpirationDatePicker();
                return true;
            } else if (view == firstNameField) {
                lastNameField.requestFocus();
                return true;
            } else if (view == lastNameField) {
                addressField.requestFocus();
                return true;
            } else if (view == addressField) {
                showCountryPicker();
                return true;
            }
        }

        // Returning false for any other view or action, including Next on the postal code, leaves
        // the platform's default handling in place.
        return false;
    }

    /*
     * Listeners
     */

    public void onPromoCodeLinkClick(View view) {
        // Swaps the link for the field and button, then focuses the field and asks for the soft
        // keyboard.
        setPromoCodeInputEnabled(true);
        showKeyboard(promoCodeField);
    }

    public void onPromoCodeButtonClick(View view) {
        hideKeyboard();
        // One button serves both actions, and its label is switched between apply and remove in
        // step with promoRate.
        if (promoRate == null) {
            applyPromoCode();
        } else {
            removePromoCode();
        }
    }

    public void onTermsAndConditionsClick(View view) {
        hideKeyboard();
        Intent intent = new Intent(this, PolicyActivity.class);
        // Hands the invoice's terms text to PolicyActivity for display.
        intent.putExtra(PolicyActivity.EXTRA_POLICY, heldTeeTime.getInvoice().getTermsAndConditions());
        startActivity(intent);
    }

    public void onUseCardOnFileClick(View view) {
        // The checkbox has already toggled when this runs, so the sections follow its new state.
        updatePaymentSections();
    }

    public void onExpirationDateClick(View view) {
        showExpirationDatePicker();
    }

    public void onCountryClick(View view) {
        showCountryPicker();
    }

    public void onSaveCardClick(View view) {
        hideKeyboard();
        // The whole save-card row toggles the checkbox, not only the box itself.
        saveCardBox.toggle();
    }

    public void onBuyButtonClick(View view) {
        hideKeyboard();
        // A code that was typed but never applied raises a warning instead of booking; the
        // warning's book button then proceeds without the discount. Whitespace-only text counts as
        // empty here.
        if (StringUtil.trimSafe(promoCodeField.getText().toString()).length() > 0 && promoRate == null) {
            showDialogFragment(new PromoWarningDialogFragment(), "promoWarning");
            Tracker.trackEvent("PromoWarnNotApplied");
        } else {
            validateInputAndBookTeeTime();
        }
    }

    /**
     * Watches the card number field and leaves only the logo of the detected brand at full
     * opacity.
     */
    private TextWatcher cardNumberTextWatcher = new TextWatcher() {
        // Alpha values for ImageView.setAlpha on a 0–255 scale: 0x33 is 51, roughly a fifth
        // opaque, and 0xff is fully opaque.
        private static final int CARD_IMAGE_ALPHA_DISABLED = 0x33;
        private static final int CARD_IMAGE_ALPHA_ENABLED = 0xff;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The whole current text is re-checked on each change, not just the edited part.
            applyTypeForCardNumber(s.toString());
        }

        private void applyTypeForCardNumber(String cardNumber) {
            CreditCard.CardType cardType = CreditCard.autoDetectTypeOfCardNumber(cardNumber);
            // While no brand can be detected, for example for an empty or too-short number, all
            // four logos stay fully visible.
            if (cardType == null) {
                enableCardTypes(true, true, true, true);
                return;
            }

            switch (cardType) {
                case VISA:
                    enableCardTypes(true, false, false, false);
                    break;
                case MASTERCARD:
                    enableCardTypes(false, true, false, false);
                    break;
                case AMEX:
                    enableCardTypes(false, false, true, false);
                    break;
                case DISCOVER:
                    enableCardTypes(false, false, false, true);
                    break;
            }
        }

        // Sets all four logos together so that no logo keeps an alpha left over from an earlier
        // number.
        private void enableCardTypes(boolean visa, boolean mastercard, boolean amex, boolean discover) {
            cardTypeVisa.setAlpha(visa ? CARD_IMAGE_ALPHA_ENABLED : CARD_IMAGE_ALPHA_DISABLED);
            cardTypeMastercard.setAlpha(mastercard ? CARD_IMAGE_ALPHA_ENABLED : CARD_IMAGE_ALPHA_DISABLED);
            cardTypeAmex.setAlpha(amex ? CARD_IMAGE_ALPHA_ENABLED : CARD_IMAGE_ALPHA_DISABLED);
            cardTypeDiscover.setAlpha(discover ? CARD_IMAGE_ALPHA_ENABLED : CARD_IMAGE_ALPHA_DISABLED);
        }
    };

    /*
     * Helpers
     */

    private void setPromoCodeInputEnabled(boolean enabled) {
        // The link and the field-plus-button pair are mutually exclusive: when one is visible, the
        // other is gone.
        if (enabled) {
            promoCodeLink.setVisibility(View.GONE);
            promoCodeField.setVisibility(View.VISIBLE);
            promoCodeButton.setVisibility(View.VISIBLE);
        } else {
            promoCodeLink.setVisibility(View.VISIBLE);
            promoCodeField.setVisibility(View.GONE);
            promoCodeButton.setVisibility(View.GONE);
        }
    }

    private void applyPromoCode() {
        String promoCode = promoCodeField.getText().toString();
        // Only a completely empty field is rejected locally; any other text is sent to the service
        // untrimmed.
        if (promoCode == null || promoCode.length() == 0) {
            showAlertDialog(R.string.missingPromoCode);
            Tracker.trackEvent("PromoFieldEmpty");
            return;
        }

        final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
        new ProgressDialogTask<PromoRate>(this, getString(R.string.loading), true) {
            @Override
            public PromoRate runBackgroundTask() {
                // Runs off the UI thread. A code the service rejects comes back as
                // GolfPromoCodeException in onError.
                return golfEngine.getPromoRate(heldTeeTime, promoCode);
            }

            @Override
            public void processResult(PromoRate discountedRate) {
                // Stores the promo result, then locks the field so the applied code cannot be
                // edited away from the stored promoRate, and re-renders the fees from the promo
                // invoice.
                promoRate = discountedRate;
                promoCodeField.setEnabled(false);
                // TYPE_NULL keeps the soft keyboard from opening for the locked field.
                promoCodeField.setInputType(InputType.TYPE_NULL);
                promoCodeButton.setText(R.string.remove);
                bindFees();
                Tracker.trackEvent("PromoSuccess");
            }

            @Override
            public void onError(Exception e) {
                // There are three outcomes. A rejected code shows the service's own message. A
                // customer-auth error closes the progress dialog and opens login. Anything else is
                // logged and passed to the task's default error handling.
                if (e instanceof GolfPromoCodeException) {
                    closeDialog();
                    showAlertDialog(e.getMessage());
                    Tracker.trackEvent("PromoFailure");
                } else if (e instanceof GolfServiceException && ((GolfServiceException) e).isCustomerAuthErrorCode()) {
                    closeDialog();
                    Intent loginIntent = new Intent(CheckoutActivity.this, LoginActivity.class);
                    // The lookup is not retried here; onActivityResult reruns it once login
                    // returns RESULT_OK.
                    CheckoutActivity.this.startActivityForResult(loginIntent, PROMO_LOGIN_REQUEST_CODE);
                } else {
                    Tracker.trackError("ErrorGetPromoRate", e);
                    super.onError(e);
                }
            }
        }.execute();
        // Recorded right after execute() is called, apart from the callbacks, so it counts
        // attempts rather than successes.
        Tracker.trackEvent("PromoApply");
    }

    private void removePromoCode() {
        // Clearing promoRate first makes the bindFees call at the end fall back to the held
        // invoice.
        promoRate = null;
        promoCodeField.setText(null);
        promoCodeField.setEnabled(true);
        // Restores the editable input type that applyPromoCode replaced with TYPE_NULL, then hides
        // the field behind the link again.
        promoCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        promoCodeButton.setText(R.string.apply);
        setPromoCodeInputEnabled(false);
        bindFees();
        Tracker.trackEvent("PromoRemove");
    }

    private void validateInputAndBookTeeTime() {
        // Agreement is checked before anything else, so an unchecked box blocks booking even when
        // the card details are valid.
        if (!agreeToTermsBox.isChecked()) {
            showAlertDialog(R.string.agreementRequired);
            return;
        }

        // A null card tells bookTeeTime to use the card on file. Otherwise booking happens only if
        // every form field passed validation.
        if (useCardOnFileBox.isChecked()) {
            bookTeeTime(null);
        } else {
            CreditCard creditCard = buildValidatedCreditCard();
            // A null result means an alert has already been shown for the first failing field.
            if (creditCard != null) {
                bookTeeTime(creditCard);
            }
        }
    }

    // returns the POPULATED credit card or null if the validation fails
    private CreditCard buildValidatedCreditCard() {
        CreditCard creditCard = null;

        // Each text value is trimmed first, so blank or whitespace-only input counts as missing.
        String cardNumber = StringUtil.trimSafe(cardNumberField.getText().toString());
        CreditCard.CardType cardType = CreditCard.autoDetectTypeOfCardNumber(cardNumber);
        String firstName = StringUtil.trimSafe(firstNameField.getText().toString());
        String lastName = StringUtil.trimSafe(lastNameField.getText().toString());
        String address = StringUtil.trimSafe(addressField.getText().toString());
        String postalCode = StringUtil.trimSafe(postalCodeField.getText().toString());

        // NOTE: IMPORTANT! use short-circuit && to validate in sequence
        if (validateRequired(cardNumber, R.string.cardNumberRequired)
                && validateRequired(cardType, R.string.cardTypeInvalid)
                && validateRequired(selectedExpirationMonth, R.string.expirationDateRequired)
                && validateRequired(selectedExpirationYear, R.string.expirationDateRequired)
                && validateRequired(firstName, R.string.firstNameRequired)
                && validateRequired(lastName, R.string.lastNameRequired)
                && validateRequired(address, R.string.streetAddressRequired)
                && validateRequired(selectedBillingCountry, R.string.countryRequired)
                && validatePostalCode(postalCode, R.string.postalCodeRequired)) {
            // Reached only when every check passed. The && chain stops at the first failure, so
            // the user sees exactly one alert, for the earliest missing item in form order.
            creditCard = new CreditCard();
            creditCard.setCardNumber(cardNumber);
            creditCard.setCardType(cardType);
            // The month option holds a zero-based index, so the third month in the list (value 2)
            // is stored as 3.
            creditCard.setExpirationMonth(selectedExpirationMonth.getValue() + 1);
            creditCard.setExpirationYear(selectedExpirationYear.getValue());
            creditCard.setBillingName(firstName + " " + lastName);
            creditCard.setBillingAddress(address);
            creditCard.setBillingPostalCode(postalCode);
            // The country is stored by its id, the same code that bindCustomer used for the
            // lookup.
            creditCard.setBillingCountryCode(selectedBillingCountry.getId());
            creditCard.setSavedInAccount(saveCardBox.isChecked());
        }

        return creditCard;
    }

    /**
     * Passes when no country is chosen or the chosen country does not require a postal code; only
     * in those cases is an empty code accepted. In the validation chain the country check runs
     * first, so the null branch is not reached from there.
     */
    private boolean validatePostalCode(String postalCode, int errorResId) {
        // don't bother validating unless the postal code is required
        return (selectedBillingCountry == null) || !selectedBillingCountry.isPostalCodeRequired()
                || validateRequired(postalCode, errorResId);
    }

    /**
     * String overload: null or empty fails and shows the given alert. Java picks this overload for
     * String arguments and the Object overload below for the card type, the picker options and the
     * country.
     */
    private boolean validateRequired(String value, int errorResId) {
        boolean valid = (value != null && value.length() > 0);
        if (!valid) {
            showAlertDialog(errorResId);
        }
        return valid;
    }

    /**
     * Only null fails here; it is used for the detected card type and the picker selections.
     */
    private boolean validateRequired(Object value, int errorResId) {
        boolean valid = (value != null);
        if (!valid) {
            showAlertDialog(errorResId);
        }
        return valid;
    }

    private void showExpirationDatePicker() {
        showDialogFragment(new ExpirationDateDialogFragment(), "expirationDate");
    }

    private void showCountryPicker() {
        showDialogFragment(new BillingCountryDialogFragment(), "country");
    }

    private void bindCustomer(Customer customer) {
        firstNameField.setText(customer.getFirstName());
        lastNameField.setText(customer.getLastName());
        addressField.setText(customer.getAddress1());
        postalCodeField.setText(customer.getPostalCode());

        String countryCode = customer.getCountryCode();
        // A missing or empty country code falls back to "US", so the country row and postal-code
        // label start out filled in.
        if (countryCode == null || countryCode.length() == 0) {
            // default to USA
            countryCode = "US";
        }
        // The lookup result goes straight into selectedBillingCountry, and updateBillingCountry
        // copes if it is null.
        selectedBillingCountry = BillingCountry.findBillingCountryById(countryCode);
        updateBillingCountry();

        CreditCard savedCard = customer.getSavedCreditCard();
        View cardOnFileSection = findViewById(R.id.cardOnFileSection);
        // With a saved card, its brand and last four digits are shown and using it becomes the
        // default, which hides the entry form. Without one, the card-on-file row is hidden and the
        // form is shown.
        if (savedCard != null) {
            bindTextView(R.id.cardOnFileType, cardTypeToString(savedCard.getCardType()));
            bindTextView(R.id.cardOnFileNumber, getString(R.string.cardOnFileNumber, savedCard.last4Digits()));
            cardOnFileSection.setVisibility(View.VISIBLE);

            useCardOnFileBox.setChecked(true);
        } else {
            cardOnFileSection.setVisibility(View.GONE);

            useCardOnFileBox.setChecked(false);
        }
        // Must follow the setChecked calls above, since setChecked does not go through
        // onUseCardOnFileClick.
        updatePaymentSections();
    }

    private void bindHeldTeeTime() {
        TeeTime teeTime = heldTeeTime.getTeeTime();
        bindDateTime(teeTime.getDateTime());
        bindFacility(teeTime.getFacility(), false, false);
        // The player count comes from the held invoice; only the fees are re-rendered when a promo
        // code changes.
        bindReservationCount(heldTeeTime.getInvoice().getPlayerCount());
        bindRateTagCodes(heldTeeTime.getSelectedRate().getRateTagCodes());
        // Fees depend on promoRate, so they go through bindFees, which applyPromoCode and
        // removePromoCode also call.
        bindFees();
    }

    private void bindFees() {
        HeldTeeTime teeTime = currentHeldTeeTime();
        bindTotalFees(teeTime.getInvoice(), teeTime, true, true);
    }

    /**
     * The held tee time at the applied promo code's rate and invoice, or as held without a code.
     */
    private HeldTeeTime currentHeldTeeTime() {
        if (promoRate == null) {
            return heldTeeTime;
        }
        // A fresh object is built on each call so heldTeeTime itself is never modified. Only the
        // tee time is shared; the rate and invoice come from the promo response.
        HeldTeeTime promoTeeTime = new HeldTeeTime();
        promoTeeTime.setTeeTime(heldTeeTime.getTeeTime());
        promoTeeTime.setSelectedRate(promoRate.getRate());
        promoTeeTime.setInvoice(promoRate.getInvoice());
        return promoTeeTime;
    }

    private void updatePaymentSections() {
        // The entry form and the save-card option are shown exactly when the saved card is not in
        // use.
        int visibility = (useCardOnFileBox.isChecked() ? View.GONE : View.VISIBLE);

        paymentInfoSection.setVisibility(visibility);
        saveCardSection.setVisibility(visibility);
    }

    private void updateExpirationDate() {
        String value;
        // The field stays blank until both the month and the year have been picked.
        if (selectedExpirationMonth != null && selectedExpirationYear != null) {
            // The month value doubles as an index into monthsAbbreviated, so a value of 0 shows
            // the first abbreviation; that array has to line up with the months array the picker
            // builds from.
            int index = selectedExpirationMonth.getValue();
            String monthAbbreviated = getResources().getStringArray(R.array.monthsAbbreviated)[index];
            value = getString(R.string.expirationDateValue, monthAbbreviated, selectedExpirationYear.getValue());
        } else {
            value = "";
        }
        bindTextView(R.id.expirationDate, value);
    }

    private void updateBillingCountry() {
        final String countryName;
        final boolean postalCodeRequired;
        if (selectedBillingCountry != null) {
            countryName = selectedBillingCountry.getName();
            postalCodeRequired = selectedBillingCountry.isPostalCodeRequired();
        } else {
            countryName = "";
            postalCodeRequired = false;
        }
        bindTextView(R.id.country, countryName);
        // The label switches between required and optional wording, following the same rule that
        // validatePostalCode applies.
        bindTextView(R.id.postalCodeLabel, postalCodeRequired ? R.string.checkoutPostalCode : R.string.checkoutPostalCodeOpt);
    }

    private String cardTypeToString(CreditCard.CardType cardType) {
        String ret;
        // The default branch logs and yields an empty label for any type not listed.
        switch (cardType) {
            case VISA:
                ret = getString(R.string.cardTypeVisa);
                break;
            case MASTERCARD:
                ret = getString(R.string.cardTypeMasterCard);
                break;
            case AMEX:
                ret = getString(R.string.cardTypeAmex);
                break;
            case DISCOVER:
                ret = getString(R.string.cardTypeDiscover);
                break;
            default:
                Log.w(TAG, "Unknown credit card type: " + cardType);
                ret = "";
                break;
        }
        return ret;
    }

    private void bookTeeTime(final CreditCard creditCard) {
        final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
        // The code is sent only when a lookup has succeeded; text left in the field without being
        // applied is not sent.
        String promoCode = promoRate != null ? promoCodeField.getText().toString() : null;
        // Taken once, before the task starts, so the booking uses the rate and invoice that were
        // on screen when booking began.
        final HeldTeeTime teeTime = currentHeldTeeTime();
        new ProgressDialogTask<BookedTeeTime>(this, getString(R.string.bookingProgress), false) {
            @Override
            public BookedTeeTime runBackgroundTask() {
                // creditCard is null when the card on file was chosen.
                return golfEngine.bookTeeTime(teeTime, creditCard, promoCode);
            }

            @Override
            public void processResult(BookedTeeTime bookedTeeTime) {
                // Tracking runs first, while promoRate can still be read for the UsingPromoCode
                // parameter.
                trackBookedTeeTime(bookedTeeTime);

                // launch the confirmation activity
                Intent intent = new Intent(CheckoutActivity.this, ConfirmationActivity.class);
                intent.putExtra(ConfirmationActivity.EXTRA_BOOKED_TEE_TIME, bookedTeeTime);
                // promoRate is null here when no code was applied.
                intent.putExtra(ConfirmationActivity.EXTRA_PROMO_RATE, promoRate);
                CheckoutActivity.this.startActivity(intent);
                // Finishing removes checkout from the back stack, so Back from the confirmation
                // does not return to a form for a time that is already booked.
                CheckoutActivity.this.finish();

                // let the home screen and other screens know that a booking was completed
                CheckoutActivity.this.sendBroadcast(new Intent(BROADCAST_BOOKING_COMPLETED));

                // reload the customer in a background thread so that the app isn't blocked waiting for
                // this response
                reloadEngineUserAsync();
            }

            @Override
            public void onError(Exception e) {
                // Follows the same login-and-retry path as the promo lookup, but with
                // BOOKING_LOGIN_REQUEST_CODE, so after login the validation and booking run again
                // from the current form.
                if (e instanceof GolfServiceException && ((GolfServiceException) e).isCustomerAuthErrorCode()) {
                    closeDialog();
                    Intent loginIntent = new Intent(CheckoutActivity.this, LoginActivity.class);
                    CheckoutActivity.this.startActivityForResult(loginIntent, BOOKING_LOGIN_REQUEST_CODE);
                } else {
                    Tracker.trackError("ErrorBook", e);
                    super.onError(e);
                }
            }
        }.execute();
    }

    /**
     * Collects booking analytics: course, fees, player count, how many days ahead the tee time is
     * and how many searches led to the purchase. It then reports the invoice's total course fee in
     * the tee time's currency and a conversion to the ad SDKs, and finally resets the search count
     * so the next booking counts only later searches.
     */
    private void trackBookedTeeTime(BookedTeeTime bookedTeeTime) {
        RenroLiaApp app = (RenroLiaApp) getApplication();
        Invoice invoice = bookedTeeTime.getInvoice();
        TeeTime teeTime = bookedTeeTime.getTeeTime();
        TeeTimeRate selectedRate = bookedTeeTime.getSelectedRate();
        Facility facility = teeTime.getFacility();
        // Whole days from now until the tee time, as computed by DateUtil.
        int daysInAdvance = DateUtil.dayDiffExact(new Date(), teeTime.getDateTime());

        // Initial capacity 10 covers the nine parameters put below.
        HashMap<String, String> params = new HashMap<String, String>(10);
        params.put("CourseID", Long.toString(facility.getId()));
        params.put("CourseName", facility.getName());
        params.put("CourseFee", Double.toString(selectedRate.getCourseFee()));
        params.put("TaxesAndFees", Double.toString(selectedRate.getTaxesAndFees()));
        params.put("IsTradeTime", Tracker.toParamString(selectedRate.isTradeTime()));
        params.put("PlayerCount", Integer.toString(invoice.getPlayerCount()));
        params.put("DaysInAdvance", Integer.toString(daysInAdvance));
        params.put("SearchCount", Integer.toString(app.getSearchCount()));
        // Sends "1" when a promo code was applied to this booking and "0" otherwise.
        params.put("UsingPromoCode", promoRate != null ? "1" : "0");

        Tracker.trackEvent("BookTeeTime", params);

        // fiksu
        FiksuTrackingManager.uploadPurchaseEvent(this, "", invoice.getTotalCourseFee(), teeTime.getCurrencyCode());
        
        // millennial media
        MMSDK.trackConversion(this, "MM_CONVERSION_GOAL_ID");

        // reset the search count for the purchase analytics
        app.resetSearchCount();
    }
    
    /**
     * Re-fetch the authenticated customer from the service.  This call will return
     * immediately and runs in the background, so the update is not guaranteed to be
     * complete before any subsequent calls.
     */
    private void reloadEngineUserAsync() {
    	// Runs refreshAuthenticatedCustomer in a BackgroundTask. Each outcome is only logged, and
    	// only in debuggable builds, so a failure never reaches the user.
    	final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
    	new BackgroundTask<Void>() {
			@Override
			public Void runBackgroundTask() throws Exception {
				golfEngine.refreshAuthenticatedCustomer();
				return null;
			}
			
			@Override
			public void onSuccess(Void result) {
				// Logging in these callbacks is limited to debuggable builds.
				if (DebugUtil.isDebuggable(CheckoutActivity.this)) {
	        		Log.i(TAG, "Successfully reloaded the authenticated customer from the service");
				}
			}
			
			@Override
			public void onError(Exception e) {
				if (DebugUtil.isDebuggable(CheckoutActivity.this)) {
					Log.w(TAG, "Failed to reload the authenticated customer from the service", e);
				}
			}
			
			@Override
			public void onCancel() {
				if (DebugUtil.isDebuggable(CheckoutActivity.this)) {
					Log.d(TAG, "Cancelled reloading of the authenticated customer from the service");
				}
			}
		}.execute();
    }

    /**
     * Hides the keyboard so it does not cover the dialog; the tag names the fragment in the
     * support fragment manager.
     */
    private void showDialogFragment(DialogFragment dialogFragment, String tag) {
        hideKeyboard();
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    private void showAlertDialog(int messageResId) {
        showAlertDialog(getString(messageResId));
    }

    private void showAlertDialog(String message) {
        // Shown with a null title, so only the message appears.
        AlertDialogFragment.show(getSupportFragmentManager(), null, message);
    }

    private void showKeyboard(EditText field) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case the keyboard request is skipped and only
        // the focus change remains.
        if (imm != null) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard against, so nothing
        // is done.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Clears focus so that the field no longer holds the cursor once the keyboard is gone.
            currentFocus.clearFocus();
        }
    }

    /**
     * A dialog with month and year spinners. OK copies both selections into the hosting activity
     * and refreshes the displayed date, while Cancel changes nothing. It casts getActivity() to
     * CheckoutActivity, so it works only when hosted by that activity.
     */
    public static class ExpirationDateDialogFragment extends StyledDialogFragment {
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            View pickerView = getActivity().getLayoutInflater().inflate(R.layout.month_year_picker, null);
            final Spinner monthSpinner = (Spinner) pickerView.findViewById(R.id.monthSpinner);
            prepareExpirationMonthSpinner(monthSpinner);
            final Spinner yearSpinner = (Spinner) pickerView.findViewById(R.id.yearSpinner);
            prepareExpirationYearSpinner(yearSpinner);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.expirationDateTitle)
                    .setView(pickerView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheckoutActivity activity = (CheckoutActivity) getActivity();
                            // The spinners hold NumericOption items, so the selected items cast
                            // directly into the activity's fields.
                            activity.selectedExpirationMonth = (NumericOption) monthSpinner.getSelectedItem();
                            activity.selectedExpirationYear = (NumericOption) yearSpinner.getSelectedItem();
                            activity.updateExpirationDate();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        /**
         * Builds one option per entry of the months array, with the index as the value. It
         * preselects the previously chosen month, or the first month when none has been chosen
         * yet.
         */
        private void prepareExpirationMonthSpinner(Spinner spinner) {
            CheckoutActivity activity = (CheckoutActivity) getActivity();
            String[] months = getResources().getStringArray(R.array.months);
            int count = months.length;
            int selectedIndex = 0;
            NumericOption[] options = new NumericOption[count];
            for (int i = 0; i < count; i++) {
                options[i] = new NumericOption(i, months[i]);
                if (activity.selectedExpirationMonth != null && i == activity.selectedExpirationMonth.getValue()) {
                    selectedIndex = i;
                }
            }
            spinner.setAdapter(AdapterUtil.buildNumericOptionAdapter(options, getActivity()));
            spinner.setSelection(selectedIndex);
        }

        /**
         * Offers NUM_EXPIRATION_YEARS consecutive years starting at the current calendar year. It
         * preselects the earlier choice if that year is still in range, and otherwise the current
         * year at index 0.
         */
        private void prepareExpirationYearSpinner(Spinner spinner) {
            CheckoutActivity activity = (CheckoutActivity) getActivity();
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int selectedIndex = 0;
            NumericOption[] options = new NumericOption[NUM_EXPIRATION_YEARS];
            for (int i = 0; i < NUM_EXPIRATION_YEARS; i++) {
                options[i] = new NumericOption(year);
                if (activity.selectedExpirationYear != null && year == activity.selectedExpirationYear.getValue()) {
                    selectedIndex = i;
                }
                year++;
            }
            spinner.setAdapter(AdapterUtil.buildNumericOptionAdapter(options, getActivity()));
            spinner.setSelection(selectedIndex);
        }
    }

    /**
     * Lists every billing country. A tap stores the country at the tapped position, which matches
     * the adapter because both read the same list.
     */
    public static class BillingCountryDialogFragment extends StyledDialogFragment implements DialogInterface.OnClickListener {
        /**
         * Loaded once for each fragment instance.
         */
        private final List<BillingCountry> billingCountries = BillingCountry.allBillingCountries();

        public Dialog createCustomDialog(Bundle savedInstanceState) {
            ArrayAdapter<BillingCountry> adapter = new ArrayAdapter<BillingCountry>(getActivity(), R.layout.list_item, billingCountries);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.checkoutCountryHeader)
                    .setAdapter(adapter, this)
                    .create();
        }

        public void onClick(DialogInterface dialog, int index) {
            CheckoutActivity activity = (CheckoutActivity) getActivity();
            activity.selectedBillingCountry = billingCountries.get(index);
            activity.updateBillingCountry();
        }
    }

    /**
     * Shown from onBuyButtonClick when a code was typed but not applied. Book now goes on to
     * validation and booking without the code, and Go back just closes the dialog.
     */
    public static class PromoWarningDialogFragment extends StyledDialogFragment {
        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.promoCodeNotApplied)
                    .setPositiveButton(R.string.bookNow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckoutActivity activity = (CheckoutActivity) getActivity();
                            activity.validateInputAndBookTeeTime();
                        }
                    })
                    .setNegativeButton(R.string.goBack, null)
                    .create();
        }
    }

    private enum StorageOption {
        SAVE,
        DELETE,
        NO_CHANGE
    }
}
