/*
 * Runs the app's start screen, which links a shared jetting service, a license check, language and
 * unit settings, and the menu buttons that open the other screens. Permission grants lead to
 * starting the service and checking that Bluetooth is on, and only then does a BLE connect start;
 * each step waits for the result of the previous one. Service events reach the screen through a
 * listener that is registered between onStart and onStop, and onResume pulls the current link
 * state so the screen matches the service. Language and unit choices share one preferences file
 * whose editor is created in onCreate, so every method that saves them must run after that point.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

// Main Activity for the Jetting App
public class MainActivity extends BaseActivity
{

    // Preferences for language
    static final String HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES = "HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES";
    /**
     * Key in the language preferences file that holds the chosen language code. When the key is
     * absent, onCreate falls back to "EN".
     */
    static final String HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS = "HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS";

    // Preferences for metric
    static final String HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC = "HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC";

    // Intent flags
    static final String EXTRA_CLEAR_SELECTION = "clearSelection";


    /**
     * Flag views, assigned in setupLanguageButtons; each may be null if the layout lacks it, so
     * every use is null-checked.
     */
    private ImageView _flagGB = null;
    private ImageView _flagDE = null;
    private ImageView _flagSP = null;
    private ImageView _flagFR = null;
    private ImageView _flagKZ = null;

    /**
     * Metric toggle button; its image always reflects the current ImperialMetric state through
     * setMetricButton.
     */
    private ImageView bt_metric = null;

    /**
     * Shows only the latest service log message, because onLog replaces the text rather than
     * appending to it.
     */
    private TextView tvConsoleLog;

    private ImperialMetric _imperialMetric = null;

    /**
     * Created in onCreate after the click listeners are set. setLanguage and setMetric write
     * through it, so they must not be called before that assignment.
     */
    private SharedPreferences.Editor _languagePreferencesEditor = null;

    VideoSyncManager videoSyncManager;

    private LicenseManager licenseManager;


    /**
     * Visible only while the license is not approved; a tap on it reruns the authorization check.
     */
    private Button btnLicense = null;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED. Only an explicit TRUE counts as a grant. A
     * permission missing from the result map counts as denied, so an empty result (for example a
     * dismissed request) takes the denied branch.
     */
    private final ActivityResultLauncher<String[]> requestAllPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                // Check if essential permissions are granted
                String[] required = JettingServiceManager.get().getRequiredPermissionsList();
                // Starts true and is cleared by any required permission that is not granted. The
                // loop does not stop early, so every denied permission is logged.
                boolean ok = true;
                for (String p : required) {
                    Boolean granted = grants.get(p);
                    if (!Boolean.TRUE.equals(granted)) {
                        Log.d("APP", "Permission denied: " + p);
                        ok = false;
                    }
                }
                if (ok) {
                    Log.d("APP", "Essential permissions granted");
                    // SKICKA IN TILLÅTELSE TILL SERVICE OCH STARTA SÖKNING
                    JettingServiceManager.get().start();
                    // Optionally, check again for Bluetooth enablement after permissions are granted
                    checkBluetoothAndPermissions();
                } else {
                    Toast.makeText(this, "Location and Bluetooth permissions are required.", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Acts only on approval and moves the work to the UI thread, because it changes a view's
     * visibility. A rejection leaves the button as it is.
     */
    private final LicenseManager.LicenseListener licenseListener = isApproved -> runOnUiThread(() -> {
        if (isApproved) {
            updateLicenseButtonVisibility();
        }
    });

    /**
     * Result of the system "turn on Bluetooth" request. Only RESULT_OK goes on to connect, so a
     * user who declines gets a message and no connection attempt.
     */
    private final ActivityResultLauncher<Intent> enableBtLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Bluetooth enabled, now try to connect
                    JettingServiceManager.get().connectBle();
                } else {
                    // Bluetooth not enabled, inform user
                    Toast.makeText(this, "Bluetooth is required for machine connection.", Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Connects at once unless the adapter exists and is off. A device with no Bluetooth manager or
     * adapter still reaches connectBle. Permissions are assumed to be granted already, because
     * both callers check them first.
     */
    private void checkBluetoothAndPermissions() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled, request to enable it
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtLauncher.launch(enableBtIntent);
                // The connect call is skipped here; enableBtLauncher makes it once the user
                // accepts.
                return; // Wait for user response
            }
        }
        // If Bluetooth is enabled and permissions are granted (checked in requestAllPermissionsLauncher callback)
        JettingServiceManager.get().connectBle();
    }

    // Listener for service events
    private final JettingLinkService.Listener listener = new JettingLinkService.Listener() {
        @Override
        public void onBleStateChanged(LinkState state) {
            // Each callback moves its work onto the UI thread before it touches views, because the
            // thread that calls it is not guaranteed to be the main one.
            runOnUiThread(() -> {
                // Update the BLE button icon
                ImageButton btnBle = findViewById(R.id.btnBle);
                BleButtonHelper.updateButton(btnBle, state);
                
                // Losing either link, BLE or USB, hides the machine info box, since that info came
                // from the machine that is no longer connected.
                if (state == LinkState.DISCONNECTED) {
                     updateMachineInfoUI(null);
                }
            });
        }

        @Override
        public void onUsbStateChanged(LinkState state) {
            runOnUiThread(() -> {
                updateUsbStatusUI(state);
                if (state == LinkState.DISCONNECTED) {
                     updateMachineInfoUI(null);
                }
            });
        }

        // Received lines are ignored on this screen.
        @Override public void onLineRx(String line) {}
        @Override public void onLog(String msg) {
            runOnUiThread(() -> {
                if (tvConsoleLog != null) {
                    tvConsoleLog.setText(msg);
                }
            });
        }
        @Override public void onMachineInfoReceived(com.norlatro.solutionsskovde.hj_automationsteknik.MachineInfo info) {
            runOnUiThread(() -> updateMachineInfoUI(info));
        }
    };

    /**
     * Registers for service and license events only while the activity is visible. This relies on
     * licenseManager having been created in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        JettingServiceManager.get().addListener(listener);
        licenseManager.addListener(licenseListener);
    }

    /**
     * Unregisters before super.onStop so that no callback reaches views of a stopped activity.
     */
    @Override
    protected void onStop() {
        JettingServiceManager.get().removeListener(listener); 
        licenseManager.removeListener(licenseListener);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // CrashHandler is set up before super.onCreate so that a crash during the rest of startup
        // can still be handled by it.
        Log.d("APP", "MainActivity onCreate");
        CrashHandler.init(getApplicationContext());
        super.onCreate(savedInstanceState);

        // Check if this is the correct Root Task. 
        // If we are not at the root of this task, it's a 'zombie' activity.
        if (!isTaskRoot()) {
            // A second instance that is not the task root closes at once, and none of the setup
            // below runs for it.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Checked right after the layout is set, because the crash dialogs need a window to attach
        // to.
        checkForCrashReport();

        // Initialize the modular jetting service
        JettingServiceManager.get().init(getApplicationContext());
        // The service manager must be initialized before the permission check, because the check
        // asks it for the required permission list.
        checkAndRequestPermissions();

        // Created before the license button and the version label are set up, because both depend
        // on it.
        licenseManager = new LicenseManager(this);
        
        licenseManager.authorizationCheck(this);

        btnLicense = findViewById(R.id.btn_license);
        if (btnLicense != null) {
            btnLicense.setOnClickListener(v -> {
                licenseManager.authorizationCheck(this);
            });
        }
        
        // Sets the first state of the license button; later changes arrive through
        // licenseListener.
        updateLicenseButtonVisibility();

        tvConsoleLog = findViewById(R.id.tvConsoleLog);

        // Apply brand background color
        int brand_background_color = ContextCompat.getColor(this, R.color.brand_background_color);
        View appBarLayout = findViewById(R.id.appBar);
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(brand_background_color);
        }

        // Initialize the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(brand_background_color); // Set appBar background color
            setSupportActionBar(toolbar); // Set Toolbar as the ActionBar for the Activity
        }

        TextView versionNumber = findViewById(R.id.versionNumber);
        String v = licenseManager.getAppVersionName();
        // Prefixes the version name with "V", so a version name of 2.3 is shown as V2.3.
        versionNumber.setText(String.format("V%s", v));

        // Set up button click listeners
        findViewById(R.id.crashTestSession).setOnClickListener(view -> openCrashSessionActivity());
        // Each of these handlers greys out its own button before it opens a screen, and onResume
        // makes the buttons clickable again.
        findViewById(R.id.new_session_button).setOnClickListener(view -> openNewSessionActivity());
        findViewById(R.id.old_sessions_button).setOnClickListener(view -> openOldSessionsActivity());
        findViewById(R.id.add_cable_button).setOnClickListener(view -> openCableActivity());
        findViewById(R.id.add_pipe_button).setOnClickListener(view -> openPipeActivity());
        findViewById(R.id.newEmptySession).setOnClickListener(view -> openEmptyNewSessionActivity());
        
        // BLE Button
        ImageButton btnBle = findViewById(R.id.btnBle);
        if (btnBle != null) {
            btnBle.setOnClickListener(view -> {
                // If permissions are missing, a tap first asks for them; the grant callback then
                // checks Bluetooth and connects, so one tap can lead to a full connection.
                if (!JettingServiceManager.get().hasAllRequiredPermissions(this)) {
                    requestAllPermissionsLauncher.launch(JettingServiceManager.get().getRequiredPermissionsList());
                } else {
                    checkBluetoothAndPermissions();
                }
            });
        }

        View btnUsb = findViewById(R.id.ivUsbStatus);
        if (btnUsb != null) {
            // The USB icon is hidden here but is still updated by updateUsbStatusUI. That method
            // also decides whether the BLE button is enabled.
            btnUsb.setVisibility(View.GONE);
        }

        _imperialMetric = ImperialMetric.getInstance();

        // Metric button
        bt_metric = findViewById(R.id.bt_metric);
        // Flips the current unit setting. setMetric saves it, which relies on the editor assigned
        // further down in onCreate.
        bt_metric.setOnClickListener(view -> setMetric(!_imperialMetric.getMetric()));

        setupLanguageButtons();

        videoSyncManager = new VideoSyncManager(this);

        Button videoButton = findViewById(R.id.video_button);

        if (videoButton != null) {
            videoButton.setOnClickListener(view -> {
                videoSyncManager.showVideoPopup();
            });
        }

        // Load the stored language (English by default) and unit preferences
        SharedPreferences sharedPreferences = getSharedPreferences(HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES, MODE_PRIVATE);
        // The editor is created before the stored language is applied, because setLanguage writes
        // the chosen code straight back through it.
        _languagePreferencesEditor = sharedPreferences.edit();
        // If lookupByCode returns null for an unknown stored code, setLanguage falls back to
        // English.
        setLanguage(languages.lookupByCode(
                sharedPreferences.getString(HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, "EN")));
        // Units default to metric when nothing has been saved yet.
        _imperialMetric.setMetric(sharedPreferences.getBoolean(HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC, true));
        setMetricButton();

        // The update_button view is passed in so the version check can use it.
        VersionChecker.checkForUpdate(this, BuildConfig.VERSION_CODE, false, findViewById(R.id.update_button));

        // *** Check for stored graph data and show dialog ***
        if(ChartHelper.hasSavedChartData(getApplicationContext())) {
            // If data exists, show the dialog when the activity starts
            showChartRestoreDialog();
        }

        // Disable back button on MainActivity
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Consumes every back press, so this screen cannot be left with the back button.
            @Override
            public void handleOnBackPressed() {
                // Do nothing to disable back button
            }
        });
    }


        /**
         * Shows a stored crash log once. The user can view it in a smaller font or share it as
         * plain text through the system chooser.
         */
        private void checkForCrashReport() {
            SharedPreferences prefs = getSharedPreferences("CRASH_REPORTS", MODE_PRIVATE);
            String crashLog = prefs.getString("last_crash", null);

            if (crashLog != null) {
                // The dialog is shown without waiting, and the stored log is removed right after,
                // so the report is offered only once even if the user ignores it. The button
                // handlers still work because they hold their own reference to crashLog.
                new AlertDialog.Builder(this)
                        .setTitle("App crashed last time")
                        .setMessage("The app crashed unexpectedly. Do you want to see the report?")
                        .setPositiveButton("Show report", (dialog, which) -> {
                            // Visa en dialog med crashloggen
                            android.widget.TextView tv = new AlertDialog.Builder(this)
                                    .setTitle("Crash Report")
                                    .setMessage(crashLog)
                                    .setPositiveButton("Close", null)
                                    .setNeutralButton("Share", (d, w) -> {
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, crashLog);
                                        shareIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(shareIntent, "Share report via"));
                                    })
                                    .show()
                                    .findViewById(android.R.id.message);
                            // The message view is looked up after show(), because the dialog
                            // builds its views only when it is shown.
                            if (tv != null) tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 10);
                        })
                        .setNegativeButton("Ignore", null)
                        .show();

                // Rensa loggen efter visning
                prefs.edit().remove("last_crash").apply();
            }
        }

    /**
     * Does nothing when either the button or the manager is missing. Otherwise an approved license
     * hides the button and any other state shows it.
     */
    private void updateLicenseButtonVisibility() {
        if (btnLicense != null && licenseManager != null) {
            boolean approved = licenseManager.isApproved();
            btnLicense.setVisibility(approved ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Finds each flag view and binds it to its language. Each view is null-checked because the
     * layout may not contain it.
     */
    private void setupLanguageButtons() {
        _flagGB = findViewById(R.id.gb_flag_button);
        _flagDE = findViewById(R.id.de_flag_button);
        _flagSP = findViewById(R.id.sp_flag_button);
        _flagFR = findViewById(R.id.fr_flag_button);
        _flagKZ = findViewById(R.id.kz_flag_button);

        if (_flagGB != null) _flagGB.setOnClickListener(view -> setLanguage(languages.ENGLISH));
        if (_flagDE != null) _flagDE.setOnClickListener(view -> setLanguage(languages.GERMAN));
        if (_flagSP != null) _flagSP.setOnClickListener(view -> setLanguage(languages.SPANISH));
        if (_flagFR != null) _flagFR.setOnClickListener(view -> setLanguage(languages.FRANCE));
        // The KASAKSTAN flag is bound but hidden, so it cannot be tapped. That language can still
        // be applied from a stored code.
        if (_flagKZ != null) {
            _flagKZ.setOnClickListener(view -> setLanguage(languages.KASAKSTAN));
            _flagKZ.setVisibility(View.GONE);
        }
    }

    /**
     * Requests only when something is missing. When all permissions are already granted, nothing
     * starts here; the BLE button then goes straight to the Bluetooth check.
     */
    void checkAndRequestPermissions() {
        if (!JettingServiceManager.get().hasAllRequiredPermissions(this)) {
            // Launch the permission request for all necessary permissions
            requestAllPermissionsLauncher.launch(JettingServiceManager.get().getRequiredPermissionsList());
        }
    }

    /**
     * Makes the six menu buttons clickable again, undoing clickableOff from whichever one opened
     * the screen the user is returning from.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clickableOn(findViewById(R.id.crashTestSession)); // Enable crash test button
        clickableOn(findViewById(R.id.new_session_button));
        clickableOn(findViewById(R.id.old_sessions_button));
        clickableOn(findViewById(R.id.add_cable_button));
        clickableOn(findViewById(R.id.add_pipe_button));
        clickableOn(findViewById(R.id.newEmptySession)); // Enable new empty session button

        // Sync UI with current connection state from the shared service
        com.norlatro.solutionsskovde.hj_automationsteknik.JettingLinkService service = JettingServiceManager.get().getService();
        // Syncs the link state directly from the service, because events that arrived while the
        // listener was unregistered were never delivered to this screen.
        if (service != null) {
            ImageButton btnBle = findViewById(R.id.btnBle);
            BleButtonHelper.updateButton(btnBle, service.getBleState());
            updateUsbStatusUI(service.getUsbState());
            
            // Sync machine info if present
            updateMachineInfoUI(service.getMachineInfo());
        }
    }

    /**
     * Every context this activity uses is wrapped by LocalizationWrapper, so resources are loaded
     * for the language it sets.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }


    /**
     * Applies the unit setting, refreshes the button image, and saves the value through the shared
     * editor. apply() writes in the background.
     */
    public void setMetric(boolean metric) {
        _imperialMetric.setMetric(metric);
        setMetricButton();
        _languagePreferencesEditor.putBoolean(HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC, _imperialMetric.getMetric());
        _languagePreferencesEditor.apply(); // Save the metric preference
    }

    /**
     * Shows the metric image when metric is on and the imperial image when it is off.
     */
    private void setMetricButton() {
        if (bt_metric != null) {
            bt_metric.setImageResource(_imperialMetric.getMetric() ? R.drawable.metric_option : R.drawable.imperial_option);
        }
    }


    /**
     * Offered only when saved chart data exists. It cannot be cancelled, so the user must either
     * restore or delete.
     */
    private void showChartRestoreDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Restore session?")
                .setMessage("Stored session found. Restore or start from new ?")
                .setPositiveButton("Restore", (dialog, which) -> {
                    // Restoring opens a normal new session, with both session flags set to false.
                    openNewSessionActivity();
                })
                .setNegativeButton("New", (dialog, which) -> {
                    // Choosing New deletes the stored chart data, so this dialog will not appear
                    // again on the next start.
                    ChartHelper.clearSavedGraph(getApplicationContext());
                    Toast.makeText(this, "Stored sesson deleted", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
    }

    // Disable click and set gray background
    void clickableOff(View view)
    {
        // Grey background plus no clicks marks a button that has just opened its screen, which
        // stops a second tap from opening it twice.
        if(view != null) {
            view.setBackgroundColor(Color.GRAY);
            view.setClickable(false);
        }
    }

    /**
     * Light grey marks the enabled state, and onResume applies it to all six menu buttons.
     */
    void clickableOn(View view)
    {
        if(view != null) {
            view.setBackgroundColor(Color.LTGRAY);
            view.setClickable(true);
        }
    }

    /**
     * Does nothing when the license is not approved; the button then stays enabled and no flags
     * are written.
     */
    void openCrashSessionActivity() {
        if (!licenseManager.isApproved()) {
            return;
        }

        // Disable the crash test session button
        clickableOff(findViewById(R.id.crashTestSession));

        // Set the crash session flag in SharedPreferences.
        getSharedPreferences("NewSession", MODE_PRIVATE)
                .edit()
                .putBoolean("crash_session", true) // Store the crash test flag
                .putBoolean("empty_session", true)
                .apply();

        // Start the new session activity for a crash test.
        startActivity(new Intent(this, NewSessionActivity.class));
    }

    /**
     * Flags false/false mean a regular session. Both flags are always written, so values left from
     * an earlier crash or empty session cannot carry over.
     */
    private void openNewSessionActivity()
    {
        clickableOff(findViewById(R.id.new_session_button));
        // Ensure crash session flag is false when starting a regular new session
        getSharedPreferences("NewSession", MODE_PRIVATE)
                .edit()
                .putBoolean("crash_session", false) // Store the crash test flag
                .putBoolean("empty_session", false)
                .apply();

        startActivity(new Intent(this, NewSessionActivity.class));
    }

    /**
     * Flags false/true mean an empty session. The crash test sets true/true and the regular
     * session false/false, all in the NewSession file.
     */
    void openEmptyNewSessionActivity()
    {
        clickableOff(findViewById(R.id.newEmptySession));
        // Ensure empty session flag is true when starting an empty new session
        // Crash test is also set to FALSE here
        getSharedPreferences("NewSession", MODE_PRIVATE)
                .edit()
                .putBoolean("crash_session", false) // Store the crash test flag
                .putBoolean("empty_session", true) // Set to true for empty session
                .apply();

        startActivity(new Intent(this, NewSessionActivity.class));
    }

    /**
     * Always asks the old sessions screen to clear its selection.
     */
    private void openOldSessionsActivity()
    {
        clickableOff(findViewById(R.id.old_sessions_button));

        Intent intent = new Intent(this, OldSessionsActivity.class);
        // Pass the intent to clear selections, if needed
        intent.putExtra(EXTRA_CLEAR_SELECTION, true);
        startActivity(intent);
    }

    /**
     * Saves the language code, resets every flag to its plain image, marks the chosen one and
     * applies the locale. Saving happens first, so the stored code always matches the last choice.
     */
    private void setLanguage(languages language)
    {
        // A null language, for example from an unknown stored code, becomes English.
        if (language == null) {
            language = languages.ENGLISH;
        }
        _languagePreferencesEditor.putString(HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, language.getCode()).apply();
        // Every flag is reset first, so that only one flag shows as selected after the switch.
        if (_flagGB != null) _flagGB.setImageResource(R.drawable.gb_flag);
        if (_flagSP != null) _flagSP.setImageResource(R.drawable.spanish_flag);
        if (_flagDE != null) _flagDE.setImageResource(R.drawable.germany_flag);
        if (_flagFR != null) _flagFR.setImageResource(R.drawable.french_flag);
        if (_flagKZ != null) _flagKZ.setImageResource(R.drawable.kazakhstan_flag);
        // For example, GERMAN marks the German flag and calls setLanguageGerman, while the other
        // flags stay plain.
        switch (language) {
            case GERMAN -> {
                if (_flagDE != null) _flagDE.setImageResource(R.drawable.germany_flag_selected);
                LocalizationWrapper.setLanguageGerman(this);
            }
            case SPANISH -> {
                if (_flagSP != null) _flagSP.setImageResource(R.drawable.spanish_flag_selected);
                LocalizationWrapper.setLanguageSpanish(this);
            }
            case FRANCE -> {
                if (_flagFR != null) _flagFR.setImageResource(R.drawable.french_flag_selected);
                LocalizationWrapper.setLanguageFrench(this);
            }
            case KASAKSTAN -> {
                if (_flagKZ != null) _flagKZ.setImageResource(R.drawable.kazakhstan_flag_selected);
                LocalizationWrapper.setLanguageKazakhstan(this);
            }
            // The default branch covers ENGLISH and any language without its own case.
            default -> {
                if (_flagGB != null) _flagGB.setImageResource(R.drawable.gb_flag_selected);
                LocalizationWrapper.setLanguageEnglish(this);
            }
        }
    }

    // New activity for adding a cable
    private void openCableActivity()
    {
        clickableOff(findViewById(R.id.add_cable_button));

        Intent intent = new Intent(this, PipeCableMenuActivity.class);
        // The same screen serves cables and pipes; the "CABLE" or "PIPE" extra tells it which one.
        intent.putExtra(com.norlatro.solutionsskovde.hj_automationsteknik.PipeCableMenuActivity.CABLE_OR_PIPE_EXTRA, "CABLE");
        startActivity(intent);
    }

    // New activity for adding a pipe
    private void openPipeActivity()
    {
        clickableOff(findViewById(R.id.add_pipe_button));

        Intent intent = new Intent(this, PipeCableMenuActivity.class);
        intent.putExtra(PipeCableMenuActivity.CABLE_OR_PIPE_EXTRA, "PIPE");
        startActivity(intent);
    }

    /**
     * A null info hides the box, and a non-null info fills in model, ID, version and total.
     */
    private void updateMachineInfoUI(com.norlatro.solutionsskovde.hj_automationsteknik.MachineInfo info) {
        View box = findViewById(R.id.machineInfoBox);
        if (box == null) return;

        // INVISIBLE keeps the box's space in the layout, so the rest of the screen does not shift
        // when a machine connects or disconnects.
        if (info == null) {
            box.setVisibility(View.INVISIBLE);
        } else {
            box.setVisibility(View.VISIBLE);
            TextView tvModel = findViewById(R.id.tvMachineModel);
            TextView tvId = findViewById(R.id.tvMachineID);
            TextView tvVer = findViewById(R.id.tvMachineVersion);
            TextView tvTotal = findViewById(R.id.tvMachineTotal);

            tvModel.setText("Model: " + info.model);
            tvId.setText("ID: " + info.machineID);
            tvVer.setText("Ver: " + info.version);
            // The total field is optional in the layout, so it is filled only when present.
            if (tvTotal != null) tvTotal.setText("Total: " + info.total);
        }
    }

    /**
     * A USB connection takes priority over BLE: while USB is connected, the BLE button is disabled
     * and dimmed to half opacity.
     */
    private void updateUsbStatusUI(LinkState state) {
        ImageView iv = findViewById(R.id.ivUsbStatus);
        View btnBle = findViewById(R.id.btnBle);
        if (iv == null) return;

        // Only CONNECTED counts as a USB connection; every other state shows the disconnected icon
        // and re-enables BLE.
        switch (state) {
            case CONNECTED:
                iv.setImageResource(R.drawable.ic_usb_connected);
                iv.setAlpha(1.0f);
                if (btnBle != null) {
                    btnBle.setEnabled(false);
                    btnBle.setAlpha(0.5f);
                }
                break;
            default:
                iv.setImageResource(R.drawable.ic_usb_disconnected);
                iv.setAlpha(0.5f);
                if (btnBle != null) {
                    btnBle.setEnabled(true);
                    btnBle.setAlpha(1.0f);
                }
                break;
        }
    }
}
