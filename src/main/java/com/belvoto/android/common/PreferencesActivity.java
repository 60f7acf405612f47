/*
 * Shows a settings screen where the user enters a mobile number and its re-entry, picks an email
 * from the device accounts and fills a token, keeps each field's summary and the default shared
 * preferences in step, and opens MainActivity once the values validate. On Android M and later,
 * onCreate reads a stored permission flag; if it is unset, the missing runtime permissions are
 * requested. The screen is then built by processFurther, either at once or from
 * onRequestPermissionsResult once every requested permission is granted. processFurther loads the
 * preference XML, fills summaries through initSummary and updatePreferences, and builds the email
 * list from AccountManager. When the stored registration status equals the registered value, it
 * also disables the mobile, status and OTP fields. Edits reach updatePreferences through
 * onSharedPreferenceChanged while the listener is registered, and both the login menu item and the
 * "login" preference run validateFields before starting MainActivity.
 */
package com.belvoto.android.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.belvoto.android.util.BelvotoConstants;
import com.belvoto.android.util.ValidationUtil;
import com.belvoto.bots.aibot.MainActivity;
import com.belvoto.bots.aibot.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Listens on the default shared preferences so that each saved edit is written back into the
 * matching preference's summary.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PreferencesActivity.class.getSimpleName();

    private DatabaseReference mFirebaseDatabaseReference;

    /**
     * Email-shaped account names gathered in processFurther, kept without duplicates; as an
     * instance field it starts empty for each activity instance.
     */
    List<String> emailList = new ArrayList<String>();
    /**
     * Array copy of emailList, used as both the entries and the entry values of the primary_email
     * list, so the value stored is the address itself.
     */
    String[] emailAsStringArray = null;
    private ValidationUtil validationUtil = ValidationUtil.getInstance();

    private String mobileNumber;
    private String email;
    private String connectionStatus;
    private String appVersionName = "";
    /**
     * Read once in processFurther; while it trims to the registered value, the mobile, status and
     * OTP fields are locked and re-marked on resume and pause.
     */
    private String mobileRegistrationStatus;
    private String otpEntered;

    private ProgressDialog loginDialog = null;
    private String action;
    private SharedPreferences pageInstructionsPref = null;
    /**
     * Set only in processFurther, and it points at the same default preferences as
     * accountPreferences.
     */
    private SharedPreferences prefManagerPref = null;

    private EditTextPreference mobileNumberView;
    private EditTextPreference mobileRegistrationStatusView;
    private EditTextPreference otpTextView;
    private EditTextPreference latitudeView;
    private EditTextPreference longitudeView;
    /**
     * Default preferences, assigned first thing in onCreate because the permission check, the
     * field values and the login marker all live here.
     */
    SharedPreferences accountPreferences = null;
    int rowIndicator = 1;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code fall through the switch and are ignored.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Loaded from the stored flag on M and later, then recomputed from the grant results when the
     * user answers the prompt.
     */
    boolean isPermisionSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ProgressDialog is created before anything else so onPause can always dismiss it, and
        // accountPreferences must be set before the flag is read. Below M, permissions are granted
        // at install time, so the screen is built straight away.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: Start");
        loginDialog = new ProgressDialog(this);
        accountPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Build.VERSION.SDK_INT >= 23->Marshmallow");
            isPermisionSuccess = accountPreferences.getBoolean(BelvotoConstants.permissionStatus, false);
            Log.i(TAG, "isPermisionSuccess: " + isPermisionSuccess);
            if (!isPermisionSuccess) {
                Log.i(TAG, "onCreate: Start");
                // With nothing missing the screen is built here. Otherwise processFurther runs
                // from onRequestPermissionsResult after the user answers the prompt.
                if (checkAndRequestPermissions()) {
                    processFurther();
                }
            } else {
                processFurther();
            }
        } else {
            Log.i(TAG, "Build.VERSION.SDK_INT < Marshmallow");
            processFurther();
        }
        // Registered here and again in onResume, while onPause unregisters it, so edits made while
        // paused do not reach updatePreferences.
        accountPreferences.registerOnSharedPreferenceChangeListener(this);
        Log.i(TAG, "onCreate: End");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult:Start");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of any of the four known permissions sets the flag, then the second loop clears
        // it on any denial. For example, results {GRANTED, DENIED} give true and then false, so
        // the toast shows and the activity finishes. An empty result array, as from a cancelled
        // prompt, leaves the flag false on this path.
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG, "accounts granted");
                                isPermisionSuccess = true;
                            }

                        } else if (permissions[i].equals(Manifest.permission.ACCESS_NETWORK_STATE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG, "ACCESS_NETWORK_STATE granted");
                                isPermisionSuccess = true;
                            }

                        } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG, "RECORD_AUDIO granted");
                                isPermisionSuccess = true;
                            }

                        } else if (permissions[i].equals(Manifest.permission.INTERNET)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Log.i(TAG, "INTERNET granted");
                                isPermisionSuccess = true;
                            }

                        }
                    }
                    // One denial leaves the flag false, so the next launch asks again for what is missing.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isPermisionSuccess = false;
                        }
                    }
                }
                //handle the outcome
                if (isPermisionSuccess) {
                    Log.i(TAG, "All access are provided. Continue processing");
                    // Persisting the flag lets later launches skip the check in onCreate and build
                    // the screen directly.
                    accountPreferences.edit().putBoolean(BelvotoConstants.permissionStatus, true).apply();
                    processFurther();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permissions_denied_closing_app, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            break;
        }
        Log.i(TAG, "onRequestPermissionsResult:End");
    }

    /**
     * Collects each of the four permissions not yet granted and requests them together in one
     * call. It returns true only when none is missing, and false while the prompt is pending. For
     * example, with only RECORD_AUDIO denied, the request array holds just that one permission.
     */
    private boolean checkAndRequestPermissions() {
        Log.i(TAG, "checkAndRequestPermissions:Start");
        int accountsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS);
        int networkStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE);
        int recordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int internetPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (accountsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (networkStatePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        Log.i(TAG, "checkAndRequestPermissions:Start");
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preferences_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected: Start");
        // The marker is a non-blank string written after a successful login validation, so any
        // non-blank value counts as logged in.
        String loginClickedAlready = accountPreferences.getString("isLoginClickedAlready", "");
        Log.i(TAG, "loginClickedAlready: " + loginClickedAlready);

        boolean loginClicked = false;
        Log.i(TAG, "loginClicked:boolean value: " + loginClicked);
        loginClicked = !loginClickedAlready.trim().equals("");
        Log.i(TAG, "loginClicked:boolean value:after reading from accountPreferences: " + loginClicked);

        Intent mainPageIntent = new Intent(getApplicationContext(), MainActivity.class);

        // main_menu opens MainActivity only when the marker is present, and otherwise shows a
        // toast. The method returns true for every item id, so any item counts as handled.
        switch (item.getItemId()) {
            case R.id.firebase_login:
                Log.i(TAG, "firebase_login is clicked");
                if (validateFields()) {
                    Log.i(TAG, "Calling MainActivity");
                    // The marker is stored before MainActivity starts so that later main_menu taps
                    // can open it without validating again.
                    prefManagerPref.edit().putString("isLoginClickedAlready", "isLoginClickedAlready").apply();
                    Log.i(TAG, "loginClicked: " + loginClicked);
                    startActivity(mainPageIntent);

                }
                break;

            case R.id.main_menu:
                Log.i(TAG, "main_menu");
                Log.i(TAG, "calling MainActivityOld");
                if (loginClicked) {
                    startActivity(mainPageIntent);
                } else {
                    Toast.makeText(this, R.string.login_and_try, Toast.LENGTH_LONG).show();
                }
                break;
        }
        Log.i(TAG, "onOptionsItemSelected: Start");
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the listener dropped in onPause; when the stored status is registered,
        // setShouldDisableView is applied again to the status and OTP views.
        accountPreferences.registerOnSharedPreferenceChangeListener(this);
        if (mobileRegistrationStatus != null
                && (mobileRegistrationStatus.trim().equals(BelvotoConstants.otpStatusRegistered))) {
            mobileRegistrationStatusView.setShouldDisableView(true);
            otpTextView.setShouldDisableView(true);

        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:start");
        super.onPause();
        // The progress dialog is dismissed here so it does not outlive the window that owns it.
        if (loginDialog != null)
            loginDialog.dismiss();


        accountPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (mobileRegistrationStatus != null
                && (mobileRegistrationStatus.trim().equals(BelvotoConstants.otpStatusRegistered))) {
            mobileRegistrationStatusView.setShouldDisableView(true);
            otpTextView.setShouldDisableView(true);
        }
        Log.i(TAG, "onPause:end");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i(TAG, "onSharedPreferenceChanged: Start");
        // The key is looked up on this screen. Keys with no preference here, such as the login
        // marker, give null, which updatePreferences passes over because null matches neither
        // instanceof test. Categories are skipped since they hold no value.
        Preference pref = findPreference(key);
        if (!(pref instanceof PreferenceCategory)) {
            updatePreferences(pref);
        }
        Log.i(TAG, "onSharedPreferenceChanged: End");
    }

    /**
     * Walks nested categories depth first so every leaf preference, however deep, gets its summary
     * and stored value set once when the screen is built.
     */
    private void initSummary(Preference p) {
        Log.i(TAG, "initSummary: Start");
        if (p instanceof PreferenceCategory) {
            Log.i(TAG, "Inside PreferenceCategory");
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePreferences(p);
        }
        Log.i(TAG, "initSummary: End");
    }

    /**
     * For text and list preferences, takes the trimmed current value, shows it as the summary and
     * writes it back under the preference key; any other type passes through untouched. For
     * example, text " 98765 " becomes the summary and stored value "98765". A null text or value
     * stays null for both.
     */
    private void updatePreferences(Preference pref) {
        Log.i(TAG, "updatePreferences: Start");
        String keyValue = null;
        Log.i(TAG, "Updating defaultSharedPreferences");
        SharedPreferences.Editor editor = accountPreferences.edit();
        if (pref instanceof EditTextPreference) {
            Log.i(TAG, "Iterating EditTextPreference");
            EditTextPreference editTextPref = (EditTextPreference) pref;
            String keyTitle = editTextPref.getTitle().toString();
            Log.i(TAG, "keyTitle: " + keyTitle);

            // The status field is matched by its title rather than its key. When the status is
            // already registered, its text is forced to the registered value and the view is
            // marked to disable.
            if (keyTitle.equals(BelvotoConstants.mobileVerificationStatusTag)) {
                Log.i(TAG,"mobileRegistrationStatus is being set");
                if ((mobileRegistrationStatus != null) && mobileRegistrationStatus.trim().equals(BelvotoConstants.otpStatusRegistered)) {
                    Log.i(TAG, "mobileRegistrationStatus is already verified, so disabling the view");
                    editTextPref.setText(BelvotoConstants.otpStatusRegistered);
                    editTextPref.setShouldDisableView(true);
                }
            }

            String keyName = editTextPref.getKey();
            Log.i(TAG, "keyName: " + keyName);
            if (editTextPref.getText() != null) {
                keyValue = editTextPref.getText().trim();
                Log.i(TAG, "keyValue: " + keyValue);
            }
            pref.setSummary(keyValue);
            editor.putString(keyName, keyValue);
            editor.apply();
        }
        if (pref instanceof ListPreference) {
            Log.i(TAG, "Iterating ListPreference");
            ListPreference listPref = (ListPreference) pref;
            String keyTitle = listPref.getTitle().toString();
            Log.i(TAG, "keyTitle: " + keyTitle);

            String keyName = listPref.getKey();
            Log.i(TAG, "keyName: " + keyName);

            if (listPref.getValue() != null) {
                keyValue = listPref.getValue().trim();
                Log.i(TAG, "keyValue: " + keyValue);
            }
            pref.setSummary(keyValue);
            editor.putString(keyName, keyValue);
            editor.apply();
        }
        Log.i(TAG, "updatePreferences: End");
    }


    /**
     * Checks the four stored fields in order through ValidationUtil and stops at the first failure
     * with that field's toast. Only when all four pass are the two mobile numbers parsed as longs
     * and compared. Because they compare as numbers, "0123" and "123" match, while a value with
     * letters or too many digits for a long throws NumberFormatException and fails.
     */
    private boolean validateFields() {
        Log.i(TAG, "validateFields:Start");
        boolean result = false;
        if (!validationUtil.isFieldValueCorrect("mobile_number", accountPreferences.getString("mobile_number", ""))) {
            Toast.makeText(this, R.string.enter_mobile_number, Toast.LENGTH_SHORT).show();
        } else if (!validationUtil.isFieldValueCorrect("primary_email", accountPreferences.getString("primary_email", ""))) {
            Toast.makeText(this, R.string.select_email, Toast.LENGTH_SHORT).show();
        } else if (!validationUtil.isFieldValueCorrect("reenter_mobile_number", accountPreferences.getString("reenter_mobile_number", ""))) {
            Toast.makeText(this, R.string.enter_mobile_number, Toast.LENGTH_SHORT).show();
        } else if (!validationUtil.isFieldValueCorrect("api_ai_token", accountPreferences.getString("api_ai_token", ""))) {
            Toast.makeText(this, R.string.enter_mobile_number, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
            try {
                long mobileNumber = Long.parseLong(accountPreferences.getString("mobile_number", ""));
                Log.i(TAG, "mobileNumber: " + mobileNumber);

                long reEntryMobileNumber = Long.parseLong(accountPreferences.getString("reenter_mobile_number", ""));
                Log.i(TAG, "reEntryMobileNumber: " + reEntryMobileNumber);
                // Equal numbers keep result true; a mismatch sets it false and asks the user to
                // verify the number.
                if (mobileNumber == reEntryMobileNumber) {
                    Log.i(TAG, "Inside equal check:In if loop");
                    result = true;
                } else {
                    Log.i(TAG, "Inside equal check:In else loop");
                    result = false;
                    Toast.makeText(this, R.string.verify_mobile_number, Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException nfe) {
                Log.i(TAG, "Inside NumberFormatException");
                result = false;
                Toast.makeText(this, R.string.verify_mobile_number, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.w(TAG, "Exception: " + e.toString());
            }
        }


        Log.i(TAG, "validateFields:End");
        return result;
    }


    /**
     * Runs only after permissions are settled, since it reads device accounts through
     * AccountManager. The XML must be added first because every findPreference lookup below
     * depends on it.
     */
    private void processFurther(){
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.layout.preferences);

        Intent intent = getIntent();
        action = intent.getStringExtra(BelvotoConstants.ACTION);
        Log.i(TAG, "action: " + action);

        // Both are read here, once the preference XML has been added.
        pageInstructionsPref = getSharedPreferences(BelvotoConstants.pageInstructionsPref, MODE_PRIVATE);
        prefManagerPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mobileNumber = prefManagerPref.getString("mobile_number", "");
        Log.i(TAG, "mobileNumber: " + mobileNumber);

        prefManagerPref.getString(BelvotoConstants.appVersionName, appVersionName);
        Log.i(TAG, "appVersionName: " + appVersionName);

        email = prefManagerPref.getString("primary_email", "");
        Log.i(TAG, "usersEmail: " + email);
        mobileRegistrationStatus = prefManagerPref.getString(BelvotoConstants.mobileRegistrationStatusOfClient, "");
        Log.i(TAG, "mobileRegistrationStatus from defaultSharedPreferences: " + mobileRegistrationStatus);

        // Reads the stored version name; an empty string is the fallback when none has been
        // stored.
        appVersionName = prefManagerPref.getString(BelvotoConstants.appVersionName, "");
        Log.d(TAG, "appVersionName: " + appVersionName);

        // Summaries come from the stored values, so they are filled before the email list receives
        // its entries.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(getPreferenceScreen().getPreference(i));
        }

        ListPreference emailListPref = (ListPreference) getPreferenceScreen().findPreference("primary_email");
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        // Only account names matching the email pattern are kept, and a name shared by several
        // accounts is added once. With no such accounts, the list preference gets empty entry
        // arrays.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                Log.i(TAG, "possibleEmail: " + possibleEmail);
                if (!emailList.contains(possibleEmail)) {
                    emailList.add(possibleEmail);
                }
            }
        }
        // The array is sized from the list and filled in list order, so entries keep the order in
        // which AccountManager returned the accounts.
        emailAsStringArray = new String[emailList.size()];
        int elementNum = 0;
        for (String str : emailList) {
            Log.i(TAG, "Adding usersEmail to emailAsStringArray: " + str);
            emailAsStringArray[elementNum] = str;
            elementNum++;
        }

        emailListPref.setEntries(emailAsStringArray);
        emailListPref.setEntryValues(emailAsStringArray);
        Log.i(TAG, "onCreate: End");

        otpTextView = (EditTextPreference) getPreferenceScreen().findPreference(BelvotoConstants.otpTopElement);
        mobileNumberView = (EditTextPreference) getPreferenceScreen().findPreference("mobile_number");
        mobileRegistrationStatusView = (EditTextPreference) getPreferenceScreen().findPreference(BelvotoConstants.mobileVerificationStatusTag);
        // Once registered, the mobile number, status and OTP fields are disabled so that a
        // verified number cannot be edited.
        if (mobileRegistrationStatus != null
                && (mobileRegistrationStatus.trim().equals(BelvotoConstants.otpStatusRegistered))) {
            mobileRegistrationStatusView.setEnabled(false);
            otpTextView.setEnabled(false);
            mobileNumberView.setEnabled(false);
        }

        // Latitude and longitude views are looked up by their constant keys.
        latitudeView = (EditTextPreference) getPreferenceScreen().findPreference(BelvotoConstants.latitude);
        longitudeView = (EditTextPreference) getPreferenceScreen().findPreference(BelvotoConstants.longitude);

        // The click handler is attached here, where the screen is built.
        Preference pref = findPreference("login");
        Log.i(TAG, "pref of login texxt: " + pref);
        // The listener is attached only when the XML defines a "login" preference.
        if (pref != null) {
            Log.e(TAG, "pref of login text is NULL. FIRST TIME LOGIN");
            // Returning false leaves the default click handling in place; MainActivity opens only
            // when validateFields passes.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (validateFields()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    }
                    return false;
                }
            });
        }
    }



}
