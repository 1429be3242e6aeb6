/*
 * Collects the setup form for a new blowing or pressure-test session and keeps the start button
 * gated until every required entry is filled. Each required field adds its label to
 * neededInputFields through text watchers and checkbox handlers, and CheckStartOk paints the start
 * button green only when that list is empty. The form is restored from preferences in onCreate,
 * saved in onStop, and wiped when a session starts; the selected machine decides which fields are
 * greyed out as not needed. Sensor broadcasts and a shared link service feed temperature,
 * humidity, GPS and machine data into the form, and starting launches CurrentSessionActivity after
 * a short delay.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewSessionActivity extends BaseActivity implements CustomKeyboard.CustomKeyboardListener {

/**
 * Set once the activity is being left, by a back press or a session start. Text watchers and
 * testTexField check it and stop updating highlights and the required list after that point, so
 * late text changes during teardown do nothing.
 */
boolean leftActivity = false;

/**
 * Read from the "NewSession" preferences in onCreate. When true, addListeners hides the crash and
 * safety controls, and handleTextListner never requires the cable start meter or the pushing
 * force.
 */
boolean crashSession = false;
boolean pressedBack = false;

/**
 * Filled in onCreate with the fine and coarse location permissions; any that is not granted is
 * requested under LOCATION_PERMISSION_ALL.
 */
String[] requiredPermissions = null;

static final int LOCATION_PERMISSION_ALL = 1;
/**
 * onActivityResult uses these request codes to tell a pipe pick from a cable pick made in
 * PipeCableMenuActivity.
 */
private static final int REQUEST_CODE_SELECT_PIPE = 1001;
private static final int REQUEST_CODE_SELECT_CABLE = 1002;
static final int REQUEST_ENABLE_BT = 1004;

/**
 * Put back into _cableCustomSchubkraft whenever the crash "No" box is checked, so a pushing force
 * entered earlier is not carried into the session.
 */
private static final String defaultCustomSchubkraft = "-900";

/**
 * Holds field labels rather than view ids, so two checkboxes that share a label count as one
 * missing entry. addToNeededInputFields keeps it free of duplicates, and both CheckStartOk and the
 * start dialog read it.
 */
List<String> neededInputFields = new ArrayList<>();

PipeItem _selectedPipe = null;
CableItem _selectedCable = null;
/**
 * Passed to CurrentSessionActivity as an extra and, for non-pressure-test machines, copied into
 * the selected cable. schubkraftSafetySet overwrites it with the pushing-force text when a session
 * starts.
 */
String _cableCustomSchubkraft = defaultCustomSchubkraft;

Machine selectedMachine = null;
Spinner machineSpinner = null;

private CsvFileHandler csvFileHandler;  // Handles fetching data from CSV files for pipes and cables

private EditText currentActiveEditText;
private CustomKeyboard customKeyboard;
String dataHumid;
String dataTemp;
private Spinner deviceSpinner;
private TextView popupHeader;
TextView popupInputPreview;

private ImperialMetric _imperialMetric = null;

/**
 * Posts the delayed launch of CurrentSessionActivity. The posted task first clears every other
 * pending callback on this handler, so a second start inside the delay still ends in a single
 * launch.
 */
private final Handler _delayedHandler = new Handler();

// Updated from the sensor broadcasts
TextView _temperatureTextView;
TextView _humidityTextView;

/**
 * Registered in onResume and unregistered in onPause, so readings reach the form only while it is
 * in the foreground. Only the data-update action is acted on, and an intent without a parcel is
 * ignored.
 */
private final BroadcastReceiver _sensorReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Handle sensor data update
    if ("com.norlatro.solutionsskovde.hj_automationsteknik.SOLUTIONS_DATA_UPDATED".equals(action)) {
      final PuckSensorData data = intent.getParcelableExtra("SOLUTIONS_DATA");

      if (data == null) return;

      runOnUiThread(() -> {
        // Update temperature and humidity values on the UI
        _temperatureTextView.setText(String.format(
            "%.1f%s",
            _imperialMetric.convertTemperature(data.TemperatureC),
            _imperialMetric.getTempUnit()
        ));
        // Humidity is always shown as a percentage with one decimal, while the temperature is
        // converted to the unit chosen through ImperialMetric and shows that unit's suffix.
        _humidityTextView.setText(String.format("%.1f %%", data.Humidity));
        // A transparent background removes the required highlight once a reading arrives.
        _temperatureTextView.setBackgroundColor(Color.TRANSPARENT);
        _humidityTextView.setBackgroundColor(Color.TRANSPARENT);

        // Save temperature in SharedPreferences
        SharedPreferences prefs = getSharedPreferences("SENSOR_ADDRESS", MODE_PRIVATE);
        // The stored value is the raw Celsius reading, whatever unit the text view shows.
        prefs.edit().putFloat("sensor_temperature", data.TemperatureC).apply();

        // Show the sensor name on the button (if button exists)
        Button b = findViewById(R.id.reconnect_sensor);
        // The button lookup can fail when it is absent from the layout, and a reading without a
        // sensor name leaves the button text unchanged.
        if (b != null && data.name != null) {
          b.setText("Sensor: " + data.name);
          b.setTextColor(Color.BLUE);
        }
      });
    }

  }
};

private final Machine[] machines = Machine.values();  // Array of available machines

// Field label built from one or more string resources
class classFieldText {
  public Integer[] string_ids;

  classFieldText(Integer[] string_ids) {
    this.string_ids = string_ids;
  }

  /**
   * Resolves each resource id on every call and joins the texts with single spaces, so the current
   * locale applies. For example, ids {cables, new_session_manufacturer} give "<cables text>
   * <manufacturer text>". This string is the key used in neededInputFields.
   */
  public String FieldText() {
    StringBuilder appendText = new StringBuilder();
    for (Integer string_id : string_ids) {
      // A space goes only before the second and later parts, so a single id yields its text with
      // no leading space.
      if (!String.valueOf(appendText).equals("")) appendText.append(" ");
      appendText.append(getResources().getString(string_id));
    }
    return String.valueOf(appendText);
  }
}

// Map to store fields and their associated text/IDs
private final Map<Integer, classFieldText> FiledTextMap = new HashMap<>();

/**
 * Semi-transparent grey background that marks a field as not needed for the chosen machine.
 * Handlers paint it after removing the field's label from the required list.
 */
int greyNotNeededField = Color.argb(99, 128, 128, 128);

// Fields that are not needed for pressure testing
private final Integer[] NotNeededOnPressureTest = {R.id.kabel_hersteller, R.id.kabel_typ,
    R.id.kabel_diameter, R.id.kabel_faseranzahl, R.id.kabel_temperatur_input,
    R.id.kompressor_einblaskappe_checkboxJa, R.id.kompressor_einblaskappe_checkboxNein,
    R.id.kabel_meterzahlen_start_input, R.id.gleitmittel_input, R.id.kompressor_type_input,
    R.id.crashNoBox, R.id.crashYesBox, R.id.schubkraft_input,
    R.id.safetyShutDownBoxYes, R.id.safetyShutDownBoxNo};

@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_new_session);

  requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  // Initialize the CsvFileHandler instance
  csvFileHandler = CsvFileHandler.getInstance(this);

  // The "NewSession" preferences carry two flags: crash_session switches the form into crash-test
  // mode, and empty_session skips both restoring and saving of form contents.
  SharedPreferences pref = this.getSharedPreferences("NewSession", MODE_PRIVATE);
  crashSession = pref.getBoolean("crash_session", false);

  _imperialMetric = ImperialMetric.getInstance();

  pressedBack = false;

  machineSpinner = findViewById(R.id.machine_spinner);
  Machine.setupSpinner(this, machineSpinner);

  // The labels registered here are the strings placed into neededInputFields. Paired yes/no boxes
  // share one label, so they form one required entry. Every id in NotNeededOnPressureTest must
  // appear here, because the spinner listener looks each one up.
  FiledTextMap.put(R.id.kabel_hersteller, new classFieldText(new Integer[]{R.string.cables, R.string.new_session_manufacturer}));
  FiledTextMap.put(R.id.kabel_typ, new classFieldText(new Integer[]{R.string.new_session_cable_type}));
  FiledTextMap.put(R.id.kabel_diameter, new classFieldText(new Integer[]{R.string.new_session_cable_dia}));
  FiledTextMap.put(R.id.kabel_faseranzahl, new classFieldText(new Integer[]{R.string.new_session_fiber_count}));
  FiledTextMap.put(R.id.kabel_temperatur_input, new classFieldText(new Integer[]{R.string.new_session_cable_temperature}));
  FiledTextMap.put(R.id.kompressor_einblaskappe_checkboxJa, new classFieldText(new Integer[]{R.string.new_session_cable_tip}));
  FiledTextMap.put(R.id.kompressor_einblaskappe_checkboxNein, new classFieldText(new Integer[]{R.string.new_session_cable_tip}));
  FiledTextMap.put(R.id.gleitmittel_input, new classFieldText(new Integer[]{R.string.new_session_lubricant}));
  FiledTextMap.put(R.id.kompressor_type_input, new classFieldText(new Integer[]{R.string.new_session_compressor}));
  FiledTextMap.put(R.id.crashYesBox, new classFieldText(new Integer[]{R.string.new_session_crach_test}));
  FiledTextMap.put(R.id.crashNoBox, new classFieldText(new Integer[]{R.string.new_session_crach_test}));
  FiledTextMap.put(R.id.schubkraft_input, new classFieldText(new Integer[]{R.string.new_session_max_pushing_force}));
  FiledTextMap.put(R.id.safetyShutDownBoxYes, new classFieldText(new Integer[]{R.string.new_session_safety_shutdown}));
  FiledTextMap.put(R.id.safetyShutDownBoxNo, new classFieldText(new Integer[]{R.string.new_session_safety_shutdown}));
  FiledTextMap.put(R.id.bauvorhaben_nr_input, new classFieldText(new Integer[]{R.string.new_session_project}));
  FiledTextMap.put(R.id.firma_input, new classFieldText(new Integer[]{R.string.new_session_company}));
  FiledTextMap.put(R.id.kabel_meterzahlen_start_input, new classFieldText(new Integer[]{R.string.new_session_start}));

  // Initialize machine code
  selectedMachine = Machine.UNKNOWN;

  // When the session is not marked empty, the last saved form is restored. Per-run values (end
  // meter, distance, ambient readings, date, GPS) are then blanked so they are measured afresh for
  // this session.
  if(!pref.getBoolean("empty_session",false)) {
    loadData();
    clearTextField(R.id.kabel_meterzahlen_ende_input);
    clearTextField(R.id.strecke_input);
    clearTextField(R.id.umgebungsluft_input);
    clearTextField(R.id.humidity_input);
    clearTextField(R.id.datum_text);
    clearTextField(R.id.GPS_ort);
    // Reset Bluetooth sensor button to initial search state
    Button resetButton = findViewById(R.id.reconnect_sensor);
    if (resetButton != null) {
      // The sensor button goes back to its searching text because any restored sensor name belongs
      // to an earlier connection; the receiver renames it when data arrives.
      resetButton.setText(R.string.new_session_searching_for_bluesensor);
    }

    // Special handling for test mode
    if(CsvFileHandler.isTest(((EditText)findViewById(R.id.address_input)).getText().toString())) {
      // test mode - keep fields intact
    }
    else {
      // Outside test mode the operator, pipe colour and temperatures, cable temperature, start and
      // end meters and pushing force are blanked as well. A test address keeps them so repeated
      // test runs need no retyping.
      clearTextField(R.id.einblaser_input);
      clearTextField(R.id.rohr_farbe_input);
      clearTextField(R.id.rohr_temperatur_input);
      clearTextField(R.id.verlegungsart_input);
      clearTextField(R.id.kabel_temperatur_input);
      clearTextField(R.id.kabel_meterzahlen_start_input);
      clearTextField(R.id.kabel_meterzahlen_ende_input);
      clearTextField(R.id.schubkraft_input);
    }
  }

  // The spinner is first limited to the Trigger machine, which becomes the default.
  // updateSelectedMashineFromDeviceState may then replace it with the machine reported by a
  // connected device.
  Machine.disableAllBut(Machine.Trigger, machineSpinner);
  selectedMachine = Machine.Trigger;

  // addListeners runs after loadData, so its first checks (the checkbox handlers and the immediate
  // test in addTextViewListener) see restored values rather than an empty form.
  addListeners();
  updateSelectedMashineFromDeviceState();

  // Initialize humidity and temperature text view fields
  _humidityTextView = findViewById(R.id.humidity_input);
  // Both views must be assigned before onResume registers the sensor receiver, because the
  // receiver writes to them without a null check.
  _temperatureTextView = findViewById(R.id.umgebungsluft_input);

  updateDateText();  // Update the displayed date
  // The last picked pipe and cable are filled in after the watchers exist, so setting their texts
  // also updates their required state.
  if( !pref.getBoolean("empty_session",false) )
    loadPreviousData();

  // Request permissions if they haven't been granted yet
  if (!hasPermissions(this, requiredPermissions)) {
    ActivityCompat.requestPermissions(this, requiredPermissions, LOCATION_PERMISSION_ALL);
  }

  // If chart data is available, resume the session
  if (ChartHelper.hasSavedChartData(getApplicationContext())) {
    startCurrentSessionActivity(true);
  }

  // Handle back button press
  getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      leftActivity = true;  // Set the flag to true so any delayed callbacks know this activity is finished

      // Finish the activity
      finish();
    }
  });
}

@Override
protected void onResume() {
  super.onResume();

  // Clear focus from input fields so text is not blue when starting
  View parentLayout = findViewById(R.id.new_session_parent);
  parentLayout.requestFocus();

  // Register sensor broadcast receiver
  IntentFilter filter = new IntentFilter();
  filter.addAction("com.norlatro.solutionsskovde.hj_automationsteknik.SOLUTIONS_DATA_UPDATED");
  filter.addAction("com.norlatro.solutionsskovde.hj_automationsteknik.ACTION_SENSOR_FOUND");
  // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
  ContextCompat.registerReceiver(
      this, _sensorReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
  );

  // Restart the puck scan and GPS on the shared service
  JettingLinkService svc = JettingServiceManager.get().getService();
  // If the shared service is not available yet, scanning and GPS are not restarted here, and the
  // form simply gets no readings.
  if (svc != null) {
    svc.startPuckScan();
    svc.startGps();
  }
}

@Override
protected void onPause() {
  super.onPause();
  // Unregister sensor broadcast receiver
  try {
    unregisterReceiver(_sensorReceiver);
  } catch (Exception e) {
    // Receiver not registered - ignore
  }
}

@Override
protected void onStop() {
  // Stop listening to the service; do NOT disconnect it.
  JettingServiceManager.get().removeListener(serviceListener);
  super.onStop();
  SharedPreferences pref = this.getSharedPreferences("NewSession", MODE_PRIVATE);
  // The form is saved on every stop unless the session is marked empty; loadData restores this
  // state in the next onCreate.
  if(!pref.getBoolean("empty_session",false))
    saveData(false);
}

@Override
protected void onStart() {
  super.onStart();
  JettingServiceManager.get().addListener(serviceListener);
}

@Override
protected void attachBaseContext(Context newBase) {
  // Apply the language wrapper to ensure correct locale is used
  super.attachBaseContext(LocalizationWrapper.wrap(newBase));
}

/**
 * Handle the result from child activities (e.g., selected pipe or cable).
 *
 * @param requestCode The request code for the activity.
 * @param resultCode The result code from the child activity.
 * @param data The intent containing the result data.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);

  // Cancelled picks and results without data are ignored. An index that csvFileHandler cannot
  // resolve gives a null item, which also leaves the form untouched.
  if (resultCode == RESULT_OK && data != null) {
    if (requestCode == REQUEST_CODE_SELECT_PIPE) {
      int selectedItem = data.getIntExtra("selectedItem", -1);
      PipeItem pipe = csvFileHandler.getPipeItem(selectedItem);
      if (pipe != null) {
        fillInPipe(pipe);
        // Storing the identifier lets loadPreviousData preselect the same pipe the next time the
        // form opens.
        csvFileHandler.savePrefsLastPipe(pipe._identifier, this);
      }
    } else if (requestCode == REQUEST_CODE_SELECT_CABLE) {
      int selectedItem = data.getIntExtra("selectedItem", -1);
      CableItem cable = csvFileHandler.getCableItem(selectedItem);
      if (cable != null) {
        _selectedCable = cable;
        fillInCable();
        csvFileHandler.savePrefsLastCable(cable._identifier, this);
      }
    }
  }
}

/**
 * Hide the keyboard from the screen.
 *
 * @param context The context to access system services.
 * @param view The view to detach the keyboard from.
 */
public static void hideKeyboardFrom(Context context, View view) {
  // The keyboard is hidden for the window that holds the given view, so any view in the activity
  // can be passed.
  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
}

/**
 * Handle the checkbox for Jetlube (Yes).
 */
void handleJetlube_checkboxJa() {
  CheckBox ja = findViewById(R.id.jetlube_checkbox_ja);
  // The lubricant boxes only exclude each other. Neither one takes part in the required-field list
  // or the start check.
  if(ja.isChecked()) {
    CheckBox nein = findViewById(R.id.jetlube_checkbox_nej);
    nein.setChecked(false);
  }
}

/**
 * Handle the checkbox for Jetlube (No).
 */
void handleJetlube_checkboxNej() {
  CheckBox nein = findViewById(R.id.jetlube_checkbox_nej);
  if(nein.isChecked()) {
    CheckBox ja = findViewById(R.id.jetlube_checkbox_ja);
    ja.setChecked(false);
  }
}

/**
 * Handle the checkbox for Kompressor Einblaskappe (Yes).*/
void handleKompressor_einblaskappe_checkboxJa()
{
  CheckBox einblaskappeJa = findViewById(R.id.kompressor_einblaskappe_checkboxJa);
  boolean Ja = einblaskappeJa.isChecked();
  String einbl = FiledTextMap.get(R.id.kompressor_einblaskappe_checkboxJa).FieldText();
  // Checking this box unchecks its partner, which fires the partner's listener and handler as
  // well. The two boxes share one label, so the entry is required exactly while neither box is
  // checked.
  if(Ja)
  {
    CheckBox einblaskappeNein  = findViewById(R.id.kompressor_einblaskappe_checkboxNein );
    einblaskappeNein.setChecked(false);
  }
  // With neither box checked, both get the required highlight and the label is added; otherwise
  // the highlight and the label are removed.
  if(!Ja && !((CheckBox)findViewById(R.id.kompressor_einblaskappe_checkboxNein)).isChecked()) {
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(Color.argb(100, 255, 220, 88));
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(Color.argb(100, 255, 220, 88));
    addToNeededInputFields(einbl);
  }
  else
  {
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(Color.argb(0, 0, 0, 0));
    neededInputFields.remove(einbl);
  }

  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester()) {
    removeFromNeededInputFields(einbl);
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(greyNotNeededField);
  }

  CheckStartOk();
}

/**
 * Update the selected machine based on the device state.
 */
private void updateSelectedMashineFromDeviceState() {
  // Does nothing until the service exists and the device has reported machine info. Otherwise the
  // reported model code is mapped to a Machine, the spinner is moved to it, and whatever
  // applyMachineSelection returns becomes the selection.
  JettingLinkService svc = JettingServiceManager.get().getService();
  if (svc == null) return;
  DeviceState deviceState = svc.getDeviceState();
  if (deviceState == null || deviceState.machineInfo == null) return;

  Machine machine = selectedMachine = Machine.fromCode(deviceState.machineInfo.model);
  selectedMachine = Machine.applyMachineSelection(machineSpinner, machine);
}

/**
 * Handle the checkbox for Kompressor Einblaskappe (No).*/
void handleKompressor_einblaskappe_checkboxNein()
{
  CheckBox einblaskappe  = findViewById(R.id.kompressor_einblaskappe_checkboxNein );
  boolean Nein = einblaskappe.isChecked();
  String einbl = FiledTextMap.get(R.id.kompressor_einblaskappe_checkboxNein).FieldText();
  // Mirrors the "Yes" handler: checking "No" unchecks "Yes", and the shared label stays required
  // only while neither box is checked.
  if(Nein)
  {
    CheckBox einblaskappeJa = findViewById(R.id.kompressor_einblaskappe_checkboxJa);
    einblaskappeJa.setChecked(false);
  }
  if(!Nein && !((CheckBox)findViewById(R.id.kompressor_einblaskappe_checkboxJa)).isChecked()) {
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(Color.argb(100, 255, 220, 88));
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(Color.argb(100, 255, 220, 88));
    addToNeededInputFields(einbl);
  }
  else
  {
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(Color.argb(0, 0, 0, 0));
    neededInputFields.remove(einbl);
  }
  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester()) {
    removeFromNeededInputFields(einbl);
    findViewById(R.id.kompressor_einblaskappe_checkboxJa).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.kompressor_einblaskappe_checkboxNein).setBackgroundColor(greyNotNeededField);
  }

  CheckStartOk();
}

/**
 * Handle the checkbox for crash yes*/
void handleCrashYesBox(boolean crashYSchub)
{
  // crashYSchub is true when the user toggles the box, and then checking "Yes" empties the pushing
  // force for new input. addListeners and the spinner listener pass false, so a restored value
  // survives their refresh.
  boolean crashYes = ((CheckBox)findViewById(R.id.crashYesBox)).isChecked();
  boolean crashNo = ((CheckBox)findViewById(R.id.crashNoBox)).isChecked();
  String crash = FiledTextMap.get(R.id.crashYesBox).FieldText();
  // Neither answer given outside a crash session: both boxes are flagged, and the pushing force is
  // emptied and disabled, because it only applies after answering "Yes".
  if(!crashYes && !crashNo && !crashSession)
  {
    findViewById(R.id.crashNoBox).setBackgroundColor(Color.argb(100,255, 220, 88));
    findViewById(R.id.crashYesBox).setBackgroundColor(Color.argb(100,255, 220, 88));
    ((TextView)findViewById(R.id.schubkraft_input)).setText("");
    findViewById(R.id.schubkraft_input).setEnabled(false);
    findViewById(R.id.schubkraft_input).setBackgroundColor(Color.argb(0,0,0,0));
    addToNeededInputFields(crash);
  }
  else
  {
    neededInputFields.remove(crash);
    findViewById(R.id.crashNoBox).setBackgroundColor(Color.argb(0,0,0,0));
    findViewById(R.id.crashYesBox).setBackgroundColor(Color.argb(0,0,0,0));
    // Answering "Yes" enables the pushing force and highlights it as expected input. Outside crash
    // sessions it also unlocks the safety shutdown boxes that answering "No" had locked.
    if(crashYes) {
      if(crashNo)
      {
        ((CheckBox)findViewById(R.id.crashNoBox)).setChecked(false);
      }
      findViewById(R.id.schubkraft_input).setEnabled(true);
      if(crashYSchub)
      {
        ((TextView)findViewById(R.id.schubkraft_input)).setText("");
      }
      findViewById(R.id.schubkraft_input).setBackgroundColor(Color.argb(100,255, 220, 88));

      if(!crashSession) {
        findViewById(R.id.safetyShutDownBoxYes).setEnabled(true);
        findViewById(R.id.safetyShutDownBoxNo).setEnabled(true);
      }
    }

  }

  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester()) {
    removeFromNeededInputFields(crash);
    findViewById(R.id.schubkraft_input).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.crashYesBox).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.crashNoBox).setBackgroundColor(greyNotNeededField);
  }

  CheckStartOk();
}

/**
 * Handle the checkbox for crash no*/
void handleCrashNoBox(boolean crashNSchub)
{
  boolean crashNo = ((CheckBox)findViewById(R.id.crashNoBox)).isChecked();
  boolean crashYes = ((CheckBox)findViewById(R.id.crashYesBox)).isChecked();
  String crash = FiledTextMap.get(R.id.crashNoBox).FieldText();
  // Same flagging as in handleCrashYesBox when neither box is checked, except that the
  // pushing-force text is left as it is.
  if(!crashNo && !crashYes && !crashSession)
  {
    findViewById(R.id.schubkraft_input).setEnabled(false);
    findViewById(R.id.crashYesBox).setBackgroundColor(Color.argb(100,255, 220, 88));
    findViewById(R.id.crashNoBox).setBackgroundColor(Color.argb(100,255, 220, 88));
    addToNeededInputFields(crash);
  }
  else
  {
    removeFromNeededInputFields(crash);
    findViewById(R.id.crashYesBox).setBackgroundColor(Color.argb(0,0,0,0));
    findViewById(R.id.crashNoBox).setBackgroundColor(Color.argb(0,0,0,0));
    // Answering "No" forces safety shutdown to "No" and locks both safety boxes. It also empties
    // and disables the pushing force and resets the stored pushing force to its default.
    if(crashNo) {
      if(crashYes)
      {
        ((CheckBox)findViewById(R.id.crashYesBox)).setChecked(false);
      }
      CheckBox nein  = findViewById(R.id.safetyShutDownBoxNo);
      nein.setChecked(true);
      findViewById(R.id.safetyShutDownBoxYes).setEnabled(false);
      findViewById(R.id.safetyShutDownBoxNo).setEnabled(false);

      ((TextView)findViewById(R.id.schubkraft_input)).setText("");
      findViewById(R.id.schubkraft_input).setBackgroundColor(Color.argb(0,0,0,0));
      findViewById(R.id.schubkraft_input).setEnabled(false);
      _cableCustomSchubkraft = defaultCustomSchubkraft;
    }

  }

  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester() || crashSession) {
    removeFromNeededInputFields(crash);
    findViewById(R.id.schubkraft_input).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.crashYesBox).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.crashNoBox).setBackgroundColor(greyNotNeededField);
  }

  CheckStartOk();
}

void handleSafetyShutDownBoxYes() {
  CheckBox safetyShutDownBoxYes = findViewById(R.id.safetyShutDownBoxYes);
  boolean Ja = safetyShutDownBoxYes.isChecked();

  String safety = FiledTextMap.get(R.id.safetyShutDownBoxYes).FieldText();

  if(Ja)
  {
    CheckBox safetyShutDownBoxNo  = findViewById(R.id.safetyShutDownBoxNo);
    safetyShutDownBoxNo.setChecked(false);
  }
  // Crash sessions skip the required highlight because their safety boxes are hidden and disabled.
  if(!Ja && !((CheckBox)findViewById(R.id.safetyShutDownBoxNo)).isChecked() && !crashSession) {
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(Color.argb(100, 255, 220, 88));
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(Color.argb(100, 255, 220, 88));
    addToNeededInputFields(safety);
  }
  else
  {
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(Color.argb(0, 0, 0, 0));
    removeFromNeededInputFields(safety);
  }

  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester() || selectedMachine == Machine.Trigger) {
    removeFromNeededInputFields(safety);
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(greyNotNeededField);
    ((CheckBox) findViewById(R.id.safetyShutDownBoxNo)).setChecked(false);
    ((CheckBox) findViewById(R.id.safetyShutDownBoxYes)).setChecked(false);
  }

  CheckStartOk();
}

void handleSafetyShutDownBoxNo() {
  CheckBox safetyShutDownBoxNo = findViewById(R.id.safetyShutDownBoxNo);
  boolean Nein = safetyShutDownBoxNo.isChecked();

  String safety = FiledTextMap.get(R.id.safetyShutDownBoxNo).FieldText();

  if(Nein)
  {
    CheckBox safetyShutDownBoxYes  = findViewById(R.id.safetyShutDownBoxYes);
    safetyShutDownBoxYes.setChecked(false);
  }

  // The label used here is the same resource string that FiledTextMap holds for both safety boxes,
  // so add and remove act on the same entry as in the "Yes" handler.
  if(!Nein && !((CheckBox)findViewById(R.id.safetyShutDownBoxYes)).isChecked() && !crashSession) {
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(Color.argb(100, 255, 220, 88));
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(Color.argb(100, 255, 220, 88));
    addToNeededInputFields(getResources().getString(R.string.new_session_safety_shutdown));
  }
  else
  {
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(Color.argb(0, 0, 0, 0));
    removeFromNeededInputFields(getResources().getString(R.string.new_session_safety_shutdown));
  }

  // No need if protocol is for pressure test
  if(selectedMachine.isPressureTester() || selectedMachine == Machine.Trigger) {
    removeFromNeededInputFields(safety);
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(greyNotNeededField);
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(greyNotNeededField);
    ((CheckBox)findViewById(R.id.safetyShutDownBoxNo)).setChecked(false);
    ((CheckBox)findViewById(R.id.safetyShutDownBoxYes)).setChecked(false);
  }

  CheckStartOk();
}

void CheckStartOk()
{
  // Only the tint changes; the button stays clickable in both states. startCurrentSessionActivity
  // checks the list again and shows what is missing.
  View startButton = findViewById(R.id.start_session_button);
  if (neededInputFields.isEmpty()) {
    startButton.setBackgroundTintList(ColorStateList.valueOf(Color.GREEN));
  } else {
    startButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
  }
}

/**
 * Add listeners to UI elements for interaction.*/
void addListeners () {
  leftActivity = false; // Reset the leftActivity flag when listeners are added

  // set default
  handleKompressor_einblaskappe_checkboxJa();
  handleKompressor_einblaskappe_checkboxNein();
  handleCrashNoBox(false);
  handleCrashYesBox(false);
  handleSafetyShutDownBoxYes();
  handleSafetyShutDownBoxNo();

  // Start session button listener
  findViewById(R.id.start_session_button).setOnClickListener(v -> startCurrentSessionActivity(false));
  // GPS location title listener
  findViewById(R.id.GPS_ort_title).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("https://www.google.se/maps/@"));
      startActivity(i);
    }
  });

  // With no machine chosen yet and a real choice available, the spinner starts with the required
  // highlight.
  int initialSelectedPosition = machineSpinner.getSelectedItemPosition();
  if(initialSelectedPosition == 0 && machineSpinner.getCount() > 1) {
    machineSpinner.setBackgroundColor(Color.argb(100, 255, 220, 88));
  }
  // The separate arrow view opens the same dropdown as tapping the spinner.
  findViewById(R.id.spinner_arrow).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      machineSpinner.performClick();
    }
  });
  machineSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
      Object selectedItem = parent.getItemAtPosition(position);
      if (selectedItem instanceof Machine) {
        selectedMachine = (Machine) selectedItem;
      } else {
        selectedMachine = Machine.UNKNOWN;
      }

      // reset
      findViewById(R.id.crashYesBox).setClickable(true);
      findViewById(R.id.crashNoBox).setClickable(true);
      // Pressure testers need no crash answer. "No" is checked, which runs handleCrashNoBox
      // through its listener, and both boxes are locked; the safety handler then greys the safety
      // boxes.
      if(selectedMachine.isPressureTester())
      {
        ((CheckBox) findViewById(R.id.crashNoBox)).setChecked(true);
        findViewById(R.id.crashNoBox).setClickable(false);
        findViewById(R.id.crashYesBox).setClickable(false);
        handleSafetyShutDownBoxNo();
      }

      // set grey
      for (Integer key : NotNeededOnPressureTest) {
        View view_ = findViewById(key);
        String text = FiledTextMap.get(key).FieldText();
        if(key == R.id.kompressor_einblaskappe_checkboxJa)
          handleKompressor_einblaskappe_checkboxJa();
        else if(key == R.id.kompressor_einblaskappe_checkboxNein)
          handleKompressor_einblaskappe_checkboxNein();
        else if(key == R.id.crashNoBox)
          handleCrashNoBox(false);
        else if(key == R.id.crashYesBox)
          handleCrashYesBox(false);
        else if(key == R.id.safetyShutDownBoxYes)
          handleSafetyShutDownBoxYes();
        else if(key == R.id.safetyShutDownBoxNo)
          handleSafetyShutDownBoxNo();
        else if(view_ instanceof TextView) handleTextListner(((TextView)view_), text, true);
        else {
          addToNeededInputFields(text);
          view_.setBackgroundColor(Color.argb(100, 255, 220, 88));
        }
      }

      // Position 0 means no machine has been picked, unless it is the only entry. In that case the
      // machine label becomes required and the spinner is highlighted.
      if(position <= 0 && machineSpinner.getCount() != 1) {// No selection
        machineSpinner.setBackgroundColor(Color.argb(99, 255, 220, 88));
        addToNeededInputFields(getResources().getString(R.string.new_session_fiber_blowing_machine));
      } else {
        machineSpinner.setBackgroundColor(Color.argb(0, 0, 0, 0));
        removeFromNeededInputFields(getResources().getString(R.string.new_session_fiber_blowing_machine));
      }

      CheckStartOk();
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
      // The previous selection is not kept: any later check sees UNKNOWN until an item is picked
      // again.
      selectedMachine = Machine.UNKNOWN;
    }
  });

  CheckBox glattCheckBox = findViewById(R.id.glatt_checkBox);
  // The smooth and grooved pipe-wall boxes exclude each other and are highlighted while neither is
  // set. They are never added to the required list.
  glattCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if(isChecked)  {
        CheckBox gerieftCheckBox = findViewById(R.id.gerieft_checkBox);
        gerieftCheckBox.setChecked(false);
      }
      if(!isChecked && !((CheckBox)findViewById(R.id.gerieft_checkBox)).isChecked()) {
        findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(100, 255, 220, 88));
        findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(100, 255, 220, 88));
      }
      else
      {
        findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
        findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
      }
    }
  });

  CheckBox gerieftCheckBox = findViewById(R.id.gerieft_checkBox);
  gerieftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if(isChecked)  {
        CheckBox glattCheckBox = findViewById(R.id.glatt_checkBox);
        glattCheckBox.setChecked(false);
      }

      if(!isChecked && !((CheckBox)findViewById(R.id.glatt_checkBox)).isChecked())
      {
        findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(100, 255, 220, 88));
        findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(100, 255, 220, 88));
      }
      else
      {
        findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
        findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
      }
    }
  });

  CheckBox crashCheckNo = findViewById(R.id.crashNoBox);
  crashCheckNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // true is passed so that a user toggle of either crash box applies the pushing-force reset
      // in the handler.
      handleCrashNoBox(true);
    }
  });
  CheckBox crashCheckYes = findViewById(R.id.crashYesBox);
  crashCheckYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleCrashYesBox(true);
    }
  });

  CheckBox jetLubeCheckBox = findViewById(R.id.jetlube_checkbox_ja);
  jetLubeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleJetlube_checkboxJa();
    }
  });

  CheckBox jetLubeNejCheckBox = findViewById(R.id.jetlube_checkbox_nej);
  jetLubeNejCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleJetlube_checkboxNej();
    }
  });
  CheckBox kompressor_einblaskappe_checkboxJa = findViewById(R.id.kompressor_einblaskappe_checkboxJa);
  kompressor_einblaskappe_checkboxJa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleKompressor_einblaskappe_checkboxJa();
    }
  });
  CheckBox kompressor_einblaskappe_checkboxNein = findViewById(R.id.kompressor_einblaskappe_checkboxNein);
  kompressor_einblaskappe_checkboxNein.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleKompressor_einblaskappe_checkboxNein();
    }
  });

  CheckBox safetyShutDownBoxYes = findViewById(R.id.safetyShutDownBoxYes);
  safetyShutDownBoxYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleSafetyShutDownBoxYes();
    }
  });
  CheckBox safetyShutDownBoxNo= findViewById(R.id.safetyShutDownBoxNo);
  safetyShutDownBoxNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      handleSafetyShutDownBoxNo();
    }
  });

  // Set up listeners for various text fields
  if(crashSession){
    ((TextView)findViewById(R.id.einblas_protokoll)).setText(getResources().getString(R.string.new_session_crash_test_protocol));
    findViewById(R.id.bauvorhaben_nr_input).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.firma_input).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.kabel_meterzahlen_start_input).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.gleitmittel_input).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.kompressor_type_input).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.safetyShutDownBoxYes).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.safetyShutDownBoxNo).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.safetyShutDownBoxYes).setEnabled(false);
    findViewById(R.id.safetyShutDownBoxNo).setEnabled(false);
    findViewById(R.id.crashNoBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.crashYesBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
    findViewById(R.id.crashNoBox).setEnabled(false);
    findViewById(R.id.crashYesBox).setEnabled(false);
    findViewById(R.id.ermiTitle).setVisibility(View.INVISIBLE);
    findViewById(R.id.crashBoxTextYes).setVisibility(View.INVISIBLE);
    findViewById(R.id.crashNoBox).setVisibility(View.INVISIBLE);
    findViewById(R.id.crashBoxTextNo).setVisibility(View.INVISIBLE);
    findViewById(R.id.crashYesBox).setVisibility(View.INVISIBLE);
    findViewById(R.id.schubkraft_input).setVisibility(View.INVISIBLE);
    findViewById(R.id.textView7).setVisibility(View.INVISIBLE);
    findViewById(R.id.safetyShutDownBoxTextYes).setVisibility(View.INVISIBLE);
    findViewById(R.id.safetyShutDownBoxTextNo).setVisibility(View.INVISIBLE);
    findViewById(R.id.safetyShutDownBoxNo).setVisibility(View.INVISIBLE);
    findViewById(R.id.safetyShutDownBoxYes).setVisibility(View.INVISIBLE);
  }
  else{
    // In normal sessions these three fields become required, and their current text is tested at
    // once.
    addTextViewListener(findViewById(R.id.bauvorhaben_nr_input), getResources().getString(R.string.new_session_project));
    addTextViewListener(findViewById(R.id.firma_input), getResources().getString(R.string.new_session_company));
    addTextViewListener(findViewById(R.id.kabel_meterzahlen_start_input), FiledTextMap.get(R.id.kabel_meterzahlen_start_input).FieldText());

    // Safety shutdown and crash answer are added back here, after the first handler run. They
    // leave the list only when a later handler call, such as a box toggle or the spinner refresh,
    // sees a checked box.
    addToNeededInputFields(getResources().getString(R.string.new_session_safety_shutdown));
    addToNeededInputFields(getResources().getString(R.string.new_session_crach_test));
    addTextViewListenerNew(R.id.schubkraft_input);
  }
  // Lubricant and compressor are required in both session types; their labels stay listed until
  // their text changes.
  addTextViewListenerNew(R.id.gleitmittel_input);
  addTextViewListenerNew(R.id.kompressor_type_input);

  TextView addressInput = findViewById(R.id.address_input);
  addTextViewListener(addressInput, getResources().getString(R.string.new_session_address));
  // The address field is also where test values are entered: leaving it or sending an editor
  // action can trigger the autofill or other test actions.
  addressInput.setOnFocusChangeListener(validateOnBlur);
  addressInput.setOnEditorActionListener(validateOnIme);

  addTextViewListener(findViewById(R.id.einblaser_input), getResources().getString(R.string.new_session_operator));
  addTextViewListener(findViewById(R.id.rohr_hersteller), getResources().getString(R.string.pipes) + " " + getResources().getString(R.string.new_session_manufacturer));
  addTextViewListener(findViewById(R.id.rohr_typ), getResources().getString(R.string.new_session_duct_type));
  addTextViewListener(findViewById(R.id.rohr_farbe_input), getResources().getString(R.string.new_session_color_Description));
  addTextViewListener(findViewById(R.id.rohr_temperatur_input), getResources().getString(R.string.new_session_duct_temperature));

  // The custom keyboard serves the numeric fields added below and calls back into onUpdateHeader,
  // onTabClick and onToggle.
  customKeyboard = new CustomKeyboard(this, this);
  // Add fields to the CustomKeyboard
  customKeyboard.addField(findViewById(R.id.rohr_temperatur_input), true);
  customKeyboard.addField(findViewById(R.id.kabel_temperatur_input), true);
  customKeyboard.addField(findViewById(R.id.kabel_meterzahlen_start_input), true);
  customKeyboard.addField(findViewById(R.id.schubkraft_input), false);

  // Cable fields are usually filled by fillInCable, and that text change clears their labels
  // through these watchers.
  addTextViewListenerNew(R.id.kabel_hersteller);
  addTextViewListenerNew(R.id.kabel_typ);
  addTextViewListenerNew(R.id.kabel_diameter);
  addTextViewListenerNew(R.id.kabel_faseranzahl);
  addTextViewListenerNew(R.id.kabel_temperatur_input);
  // The cable tip answer is listed as required again. The Einblaskappe handlers remove it once
  // either box is checked.
  addToNeededInputFields(getResources().getString(R.string.new_session_cable_tip));

}

void updateTextViewIfEmpty(int viewId, String newValue) {
  View view = findViewById(viewId);
  // Only EditText views are touched, and only when they are empty, so autofill never overwrites
  // what the user typed.
  if (view instanceof EditText) {
    EditText et = ((EditText)view);
    String current = et.getText().toString();
    if (current.isEmpty()) {
      et.setText(newValue);
    }
  }
}

private void autofillMissingTestFields() {
  // Specific shortcut for "t"
  EditText addressInput = findViewById(R.id.address_input);
  if (addressInput.getText().toString().equals("t")) {
    addressInput.setText("Jetting Test");
  }

  // Each sample value is set only in an empty field, and setting it fires the field's watcher,
  // which removes the required label.
  updateTextViewIfEmpty(R.id.rohr_temperatur_input, "20");
  updateTextViewIfEmpty(R.id.kabel_temperatur_input, "20");
  updateTextViewIfEmpty(R.id.kabel_meterzahlen_start_input, "0");
  updateTextViewIfEmpty(R.id.bauvorhaben_nr_input, "Projekt");
  updateTextViewIfEmpty(R.id.firma_input, "Example AB");
  updateTextViewIfEmpty(R.id.einblaser_input, "1");

  // Position 1 is the first real machine. setSelection fires the spinner listener, which works out
  // the greying again for that machine.
  if (machineSpinner.getSelectedItemPosition() == 0 && machineSpinner.getCount() > 1) {
    machineSpinner.setSelection(1);
  }

  updateTextViewIfEmpty(R.id.rohr_farbe_input, "Black");
  updateTextViewIfEmpty(R.id.kompressor_type_input, "Example");
  updateTextViewIfEmpty(R.id.gleitmittel_input, "?");

  // Select first pipe and cable from CSV if not already set
  TextView pipeInput = findViewById(R.id.rohr_hersteller);
  // Falls back to the first pipe, and below the first cable, from the CSV data when the user has
  // picked none.
  if (pipeInput.getText().toString().isEmpty()) {
    _selectedPipe = csvFileHandler.getPipeItem(0);
    fillInPipe(_selectedPipe);
  }

  TextView cableInput = findViewById(R.id.kabel_hersteller);
  if (cableInput.getText().toString().isEmpty()) {
    _selectedCable = csvFileHandler.getCableItem(0);
    fillInCable();
  }

  // Set checkboxes
  CheckBox jl_ja = findViewById(R.id.jetlube_checkbox_ja);
  CheckBox jl_nej = findViewById(R.id.jetlube_checkbox_nej);
  // The lubricant and cap questions default to "No" only when unanswered, so an existing answer is
  // kept.
  if (!jl_ja.isChecked() && !jl_nej.isChecked()) {
    jl_nej.setChecked(true);
  }

  CheckBox kb_ja = findViewById(R.id.kompressor_einblaskappe_checkboxJa);
  CheckBox kb_nein = findViewById(R.id.kompressor_einblaskappe_checkboxNein);
  if (!kb_ja.isChecked() && !kb_nein.isChecked()) {
    kb_nein.setChecked(true);
  }

  // Assume crash no
  ((CheckBox) findViewById(R.id.crashNoBox)).setChecked(true);

  // Check if session can start or if input problem exists
  CheckStartOk();
}

private final TextView.OnEditorActionListener validateOnIme = (v, actionId, keyEvent) -> {
  // Reacts to Next, Done, or an Enter key-down. Returning false at the end lets the normal editor
  // behaviour, such as moving focus or hiding the keyboard, still happen.
  if ((actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
      (keyEvent != null && keyEvent.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == android.view.KeyEvent.ACTION_DOWN))) {

    if (v instanceof EditText) {
      EditText et = (EditText) v;
      String currentText = et.getText().toString();

      // The "updatebeta" keyword starts an update check, clears the field and consumes the action,
      // so no test checks run for it.
      if (currentText.equalsIgnoreCase("updatebeta")) {
        Toast.makeText(this, "Checking for Beta Update...", Toast.LENGTH_SHORT).show();
        com.norlatro.solutionsskovde.hj_automationsteknik.VersionChecker.checkForUpdate(this, 8, true, null, "https://updates.example/fiber_test/jetlogger_bt/");
        et.setText("");
        return true;
      }

      // isTest and isTestAll are checked separately, so text that matches both first autofills and
      // then rebuilds the spinner, rewrites the address and connects USB and GPS.
      if (CsvFileHandler.isTest(currentText)) {
        autofillMissingTestFields();
      }
      if (CsvFileHandler.isTestAll(currentText)) {
        // The spinner is rebuilt, which drops the earlier limit to the Trigger machine.
        Machine.setupSpinner(this, machineSpinner);
        et.setText("Jetting Test");
        // Connect USB and start GPS through the shared service in test-all mode
        JettingLinkService svc = JettingServiceManager.get().getService();
        if (svc != null) {
          svc.connectUsb();
          svc.startGps();
        }
      }
    }
  }
  return false; // Let the system handle the actual "Done" behavior/hide keyboard
};

private final View.OnFocusChangeListener validateOnBlur = (v, hasFocus) -> {
  // Test autofill also runs when the address field loses focus, so the form is completed even if
  // no editor action was sent.
  if (!hasFocus) {
    if (v instanceof EditText) {
      EditText et = (EditText) v;
      String currentText = et.getText().toString();
      if (CsvFileHandler.isTest(currentText)) {
        autofillMissingTestFields();
      }
    }
  }
};

void handleTextListner(TextView textView, String txt, boolean keepActive)
{
  CharSequence s = textView.getText();
  // Cases are tried in order. Pressure testers grey fields flagged by keepActive; any text clears
  // the flag; crash sessions never require start meter or pushing force; pushing force is not
  // required while crash "Yes" is unchecked; anything else is required. For example, an empty
  // pushing force becomes required and highlighted only after crash "Yes" is checked.
  if( selectedMachine.isPressureTester() && keepActive) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(greyNotNeededField);
  }else if( s.length() > 0) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(0,0,0,0));
  }
  else if(crashSession && (textView.getId() == R.id.kabel_meterzahlen_start_input || textView.getId() == R.id.schubkraft_input)) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(0,0,0,0));
  }
  else if( txt.equals(FiledTextMap.get(R.id.schubkraft_input).FieldText()) && !((CheckBox)findViewById(R.id.crashYesBox)).isChecked()) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(0,0,0,0));
  }
  else {
    addToNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(100,255, 220, 88));
  }

  CheckStartOk();
}

boolean integerInArray( Integer num , Integer numArray[])
{
  // Uses equals, so boxed ids above the Integer cache range still match by value.
  boolean result = false;

  for( Integer value : numArray )
  {
    if( value.equals(num) )
    {
      result = true;
      break;
    }
  }

  return result;
}

String GetNameFiledTextMap( Integer fieldId)
{
  String result = "##error";

  // The label returned here is the key that the field's watcher adds to and removes from
  // neededInputFields.
  if((FiledTextMap.get(fieldId)).FieldText() != null)
  {
    result = (FiledTextMap.get(fieldId)).FieldText();
  }

  return result;
}

void addTextViewListenerNew(Integer Fieldid) {
  TextView tv = findViewById(Fieldid);
  String txt = GetNameFiledTextMap(Fieldid);
  // Computed once at registration and passed as keepActive, so fields in NotNeededOnPressureTest
  // are greyed for pressure testers.
  boolean bFieldPressureTesterInvalid = integerInArray(Fieldid, NotNeededOnPressureTest);

  // The label is added without looking at the current text and is checked again only when the text
  // changes. Fills done later, and the spinner's refresh loop, are what clear it for prefilled
  // fields.
  addToNeededInputFields(txt);
  tv.addTextChangedListener(new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (leftActivity) { // Check if activity is finished
        return;
      }
      handleTextListner(tv, txt, bFieldPressureTesterInvalid );
    }

    @Override
    public void afterTextChanged(Editable s) {}
  });
}

void testTexField(TextView textView, String txt, CharSequence s)
{
  if (leftActivity) { // Check if activity is finished
    return;
  }

  // Same decision as in handleTextListner without the pressure-test and crash-session cases. It
  // does not call CheckStartOk; its callers must do that.
  if( s.length() > 0) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(0,0,0,0));
  }
  else if( txt.equals(FiledTextMap.get(R.id.schubkraft_input).FieldText()) && !((CheckBox)findViewById(R.id.crashYesBox)).isChecked()) {
    removeFromNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(0,0,0,0));
  }
  else {
    addToNeededInputFields(txt);
    textView.setBackgroundColor(Color.argb(100,255, 220, 88));
  }
}

void addTextViewListener(TextView tv, String txt )
{
  // Unlike addTextViewListenerNew, the current text is tested right after the watcher is attached,
  // so a restored value clears the label at once.
  addToNeededInputFields(txt);
  tv.addTextChangedListener(new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Each edit updates both the field highlight and the start button colour.
      testTexField(tv, txt, s);
      CheckStartOk();
    }

    @Override
    public void afterTextChanged(Editable s) {}
  });

  testTexField(tv, txt, tv.getText());
}

void addToNeededInputFields(String txt) {
  // The list stays free of duplicates, and removal still uses removeAll, so every copy of a label
  // is dropped in one call.
  if (!neededInputFields.contains(txt)) {
    neededInputFields.add(txt);
  }
}

void removeFromNeededInputFields(String txt) {
  neededInputFields.removeAll(Collections.singleton(txt));
}

private void updateDateText() {
  final Calendar c = Calendar.getInstance();
  Date date = c.getTime();
  // The single space between date and time is later turned into an underscore when the session ID
  // is built in startCurrentSessionActivity.
  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // Date format including time
  TextView textView = findViewById(R.id.datum_text);
  textView.setText(df.format(date));

  // Save date to shared preferences
  SharedPreferences prefs = getSharedPreferences("NEW_SESSION_SHARED_PREFERENCES", MODE_PRIVATE);
  SharedPreferences.Editor editor = prefs.edit();
  editor.putString("date", df.format(date));
  editor.apply();
}

private void fillInPipe(PipeItem pipe) {
  // Manufacturer and type go through fillInField and keep any "label:" prefix, while the diameters
  // replace the whole text.
  fillInField(findViewById(R.id.rohr_hersteller), pipe.getManufacturer());
  fillInField(findViewById(R.id.rohr_typ), pipe.getType());
  ((TextView)findViewById(R.id.rohr_outer_input)).setText(pipe.getOuterDiameter());
  ((TextView)findViewById(R.id.rohr_innenwand_input)).setText(pipe.getInnerDiameter());

  // Setting one wall box fires the wall listeners, which uncheck the other box.
  if(pipe._smooth) {
    ((CheckBox) findViewById(R.id.glatt_checkBox)).setChecked(true);
    ((CheckBox)findViewById(R.id.gerieft_checkBox)).setChecked(false);
  }
  else{
    ((CheckBox) findViewById(R.id.glatt_checkBox)).setChecked(false);
    ((CheckBox)findViewById(R.id.gerieft_checkBox)).setChecked(true);
  }

  // The highlight is cleared explicitly so both wall boxes end unflagged after a fill.
  findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));
  findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(0, 0, 0, 0));

  // Pipe comments from the CSV data are shown as a long toast; an empty or missing comment shows
  // nothing.
  if(pipe.getComments() != null && !pipe.getComments().isEmpty()) {
    Toast.makeText(this, pipe.getComments(), Toast.LENGTH_LONG).show();
  }
}

private void fillInCable() {
  // Reads _selectedCable, so callers must set it first; the fibre count is turned into text before
  // it is filled in.
  CableItem cable = _selectedCable;
  fillInField(findViewById(R.id.kabel_hersteller), cable.getManufacturer());
  fillInField(findViewById(R.id.kabel_typ), cable.getType());
  fillInField(findViewById(R.id.kabel_diameter), cable.getDiameter());
  fillInField(findViewById(R.id.kabel_faseranzahl), Integer.toString(cable.getFiberCount()));

  String comment = cable.getComments();
  if(comment != null && !comment.isEmpty()) {
    Toast.makeText(this, comment, Toast.LENGTH_LONG).show();
  }
}

private void fillInField(TextView editText, String text) {
  // Keeps everything up to the first colon and replaces the rest. For example, old text "Typ: A"
  // with new text "B" becomes "Typ: B", while text without a colon is replaced entirely.
  String oldText = editText.getText().toString();

  if(!oldText.contains(":")) {
    editText.setText(text);
  }
  else {
    // Find the position of ":" and extract the prefix
    int colonIndex = oldText.indexOf(':');
    String prefix = oldText.substring(0, colonIndex + 1);
    oldText = String.format("%s %s", prefix, text);
    editText.setText(oldText);
  }
}

// Button click to open pipe selection activity
public void openPipeActivityForSelection(View view) {
  // Opens the pipe list in selection mode; the chosen index comes back in onActivityResult under
  // REQUEST_CODE_SELECT_PIPE.
  Intent intent = new Intent(NewSessionActivity.this, PipeCableMenuActivity.class);
  intent.putExtra(PipeCableMenuActivity.CABLE_OR_PIPE_EXTRA, "PIPE");
  intent.putExtra("SELECT_MODE", true);
  startActivityForResult(intent, REQUEST_CODE_SELECT_PIPE);
}

// Button click to open cable selection activity
public void openCableActivityForSelection(View view) {
  // Same as the pipe picker, but the result comes back under REQUEST_CODE_SELECT_CABLE.
  Intent intent = new Intent(NewSessionActivity.this, PipeCableMenuActivity.class);
  intent.putExtra(PipeCableMenuActivity.CABLE_OR_PIPE_EXTRA, "CABLE");
  intent.putExtra("SELECT_MODE", true);
  startActivityForResult(intent, REQUEST_CODE_SELECT_CABLE);
}

// Save user input data via FormStateManager.
private void saveData(boolean clear) {
    SharedPreferences prefs = getSharedPreferences("NEW_SESSION_SHARED_PREFERENCES", MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    // The machine code is written with commit, so it is on disk before the form store below is
    // written.
    editor.putString("machine_code", selectedMachine.code);
    editor.commit();

    SharedPreferences pref = this.getSharedPreferences("NEW_SESSION_XML_FORM_SHARED_DATA", MODE_PRIVATE);

    // With clear set, the stored form is wiped before the current views are saved, so no values
    // remain from fields that are no longer saved.
    if(clear) pref.edit().clear().commit();
    FormStateManager.save(findViewById(R.id.new_session_parent), pref);
}

// Load user input data via SessionFormLoader.
private void loadData() {
    // The machine returned by the loader replaces the UNKNOWN default set in onCreate, before the
    // spinner is limited to the Trigger machine.
    selectedMachine = SessionFormLoader.loadIntoView(
        this, findViewById(R.id.new_session_parent));

    // Clear cable/pipe fields whose saved identifiers are no longer known
    TextView cable = findViewById(R.id.kabel_hersteller);
    String CablestringValue = cable.getText().toString();
    // Manufacturer texts are looked up as CSV identifiers, and an index below zero means the entry
    // is unknown, so the field is blanked.
    if(csvFileHandler.getIndexOfCableByIdentifier(CablestringValue) < 0) {
      cable.setText("");
    }
    TextView pipe = findViewById(R.id.rohr_hersteller);
    String pipe_identifier = pipe.getText().toString();
    if(csvFileHandler.getIndexOfPipeByIdentifier(pipe_identifier) < 0) {
      pipe.setText("");
    }

    // An empty pipe manufacturer after that check gets the first pipe from the CSV data.
    if(((TextView)findViewById(R.id.rohr_hersteller)).getText().toString().isEmpty()) {
      _selectedPipe = csvFileHandler.getPipeItem(0);
      fillInPipe(_selectedPipe);
    }
}

private void loadPreviousData() {
  // A null result means no earlier pick is stored, and the field keeps what loadData left there.
  PipeItem lastPipeItem = csvFileHandler.getLastePipeItem();
  if (lastPipeItem != null) {
    _selectedPipe = lastPipeItem;
    fillInPipe(_selectedPipe);
  }

  CableItem lastCableItem = csvFileHandler.getLastCableItem();
  if (lastCableItem != null) {
    _selectedCable = lastCableItem;
    fillInCable();
  }
}

// Apply click effect to disable button temporarily
void clickEffect(View v, boolean noEnable) {
  // The view turns grey and stops taking clicks. Unless noEnable is set, it returns to light grey
  // and becomes clickable again after 250 ms.
  v.setBackgroundColor(Color.GRAY);
  v.setClickable(false);

  if(!noEnable) {
    new Handler().postDelayed(() -> {
      v.setBackgroundColor(Color.argb(255, 211, 211, 211));
      v.setClickable(true);
    }, 250);
  }
}

// Start the current session and handle user inputs
public void startCurrentSessionActivity(Boolean testSession) {

  // If there are unfilled required fields
  if (!neededInputFields.isEmpty() && testSession == false) {
    // A blocked start still gives the brief click feedback, and the button becomes clickable
    // again.
    clickEffect(findViewById(R.id.start_session_button), false);  // Apply click effect to disable button temporarily
    // Show alert to user
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    // Set the message of the alert
    if(neededInputFields.size() > 3) {
      // At most three labels are listed, with "..." added when more remain. For example, five
      // missing entries show the first three followed by "...".
      alertDialog.setMessage(neededInputFields.get(0) + "\n" +
          neededInputFields.get(1)   + "\n" +
          neededInputFields.get(2)   + "\n...");
    }
    else if(neededInputFields.size() > 2) {
      alertDialog.setMessage(neededInputFields.get(0) + "\n" +
          neededInputFields.get(1)   + "\n" +
          neededInputFields.get(2));
    }
    else if(neededInputFields.size() > 1) {
      alertDialog.setMessage(neededInputFields.get(0) + "\n" +
          neededInputFields.get(1));
    }
    else if(neededInputFields.size() == 1) {
      alertDialog.setMessage(neededInputFields.get(0));
    }
    // Prevent the user from cancelling the alert
    alertDialog.setCancelable(false);
    alertDialog.setNegativeButton("OK", (dialog, id) -> { dialog.cancel(); });
    // Show the alert dialog
    AlertDialog alert = alertDialog.create();
    alert.show();
  }
  // If no humidity sensor data is available
  else if(((TextView)findViewById(R.id.humidity_input)).getText().length() <= 0 && !testSession) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(getResources().getString(R.string.new_session_bluSensorSkip));
    alertDialog.setCancelable(false);
    alertDialog.setNegativeButton(String.format(getResources().getString(R.string.new_session_cancelButton)), (dialog, id) -> {
      dialog.cancel();
    });
    alertDialog.setPositiveButton(String.format(getResources().getString(R.string.new_session_continueButton)), (dialog, id) -> {
      View focused = getCurrentFocus();
      // The focused view is disabled so it cannot be edited during the launch delay.
      if (focused != null) focused.setEnabled(false);
      leftActivity = true; // Set the flag to true when leaving the activity
      clickEffect(findViewById(R.id.start_session_button), true);

      String dateText = ((TextView)findViewById(R.id.datum_text)).getText().toString();
      schubkraftSafetySet();
      // The session ID is "PLACE_NAME_" followed by the date text, with each space (and a comma
      // right before it) replaced by an underscore, so "<date> <time>" gives
      // "PLACE_NAME_<date>_<time>".
      String csvHeader = "PLACE_NAME_" + dateText.replaceAll(",? ", "_");
      PdfTools.getInstance(getApplicationContext()).Session.ID = csvHeader;
      PdfTools.removeInstance();
      leftActivity = true; // Set the flag to true when leaving the activity
      // The stored form is cleared and then saved again from the current views before the session
      // starts.
      saveData(true);

      // Non-pressure-test sessions carry the entered pushing force into the selected cable, when
      // one was picked or restored.
      if(!selectedMachine.isPressureTester() && _selectedCable != null)
        _selectedCable._maxSchubkraft = _cableCustomSchubkraft;

      // The launch waits 1500 ms. The clear-task and new-task flags start CurrentSessionActivity
      // as the root of a fresh task, removing this screen from the back stack.
      _delayedHandler.postDelayed(() -> {
        _delayedHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(NewSessionActivity.this, CurrentSessionActivity.class);
        intent.putExtra("_cableCustomSchubkraft", _cableCustomSchubkraft);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }, 1500);
    });
    AlertDialog alert = alertDialog.create();
    alert.show();
  }
  else {
    // Clear focus from any currently focused field (e.g., EditText)
    View currentFocus = getCurrentFocus();
    // Focus is cleared so any pending focus-loss handling, such as test autofill on the address
    // field, runs before the values are read.
    if (currentFocus != null) {
      currentFocus.clearFocus();
    }
    leftActivity = true; // Set the flag to true when leaving the activity
    clickEffect(findViewById(R.id.start_session_button), true);

    String dateText = ((TextView)findViewById(R.id.datum_text)).getText().toString();
    schubkraftSafetySet();
    String csvHeader = "PLACE_NAME_" + dateText.replaceAll(",? ", "_");
    PdfTools.getInstance(getApplicationContext()).Session.ID = csvHeader;
    PdfTools.removeInstance();
    saveData(true);

    // The pushing force goes into the cable only when a cable exists and the machine is not a
    // pressure tester.
    if(!selectedMachine.isPressureTester() && _selectedCable != null)
      _selectedCable._maxSchubkraft = _cableCustomSchubkraft;

    _delayedHandler.postDelayed(() -> {
      _delayedHandler.removeCallbacksAndMessages(null);
      Intent intent = new Intent(NewSessionActivity.this, CurrentSessionActivity.class);
      intent.putExtra("_cableCustomSchubkraft", _cableCustomSchubkraft);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }, 1500);
  }
}

void schubkraftSafetySet()
{
  // Copies the raw field text, so an empty pushing force replaces the default value with an empty
  // string.
  _cableCustomSchubkraft = ((EditText) findViewById(R.id.schubkraft_input)).getText().toString();
}

public static boolean hasPermissions(Context context, String... permissions) {
  // Returns false at the first permission not granted; a null context or permission list, or an
  // empty list, gives true.
  if (context != null && permissions != null) {
    for (String permission : permissions) {
      if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
  }
  return true;
}

// Update the popup preview in real time
private void updatePopupInputPreview() {
  // Does nothing until both a field and a preview view are set.
  if (currentActiveEditText != null && popupInputPreview != null) {
    popupInputPreview.setText(currentActiveEditText.getText().toString());
  }
}

@Override
public void onUpdateHeader(EditText field) {
  int id = field.getId();
  // The header shows the label of the field the custom keyboard is editing, falling back to "input
  // number" for any other field.
  String headerText = id == R.id.rohr_temperatur_input ? getString(R.string.new_session_duct_temperature) :
                      id == R.id.kabel_temperatur_input ? getString(R.string.new_session_cable_temperature) :
                      id == R.id.kabel_meterzahlen_start_input ? getString(R.string.new_session_start) :
                      id == R.id.schubkraft_input ? getString(R.string.new_session_max_pushing_force) : "input number";
  customKeyboard.updateHeaderText(headerText);
}

@Override
public void onTabClick(EditText current, List<EditText> list, View view) {
  int currentIndex = list.indexOf(current);
  // Moves to the next keyboard field and wraps around at the end. The pushing force is skipped
  // while crash "Yes" is unchecked: with four fields and the pushing force at index 3, a tab from
  // index 2 goes to index 0.
  int nextIdx = (currentIndex + 1) % list.size();
  EditText prev = list.get(currentIndex);
  EditText nextField = list.get(nextIdx);

  if (nextField.getId() == R.id.schubkraft_input) {
    if (!((CheckBox) findViewById(R.id.crashYesBox)).isChecked()) {
      int finalIdx = (nextIdx + 1) % list.size();
      nextField = list.get(finalIdx);
    }
  } else if (prev.getId() == R.id.schubkraft_input) {
    // Commit the value when leaving Schubkraft
    current.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }

  customKeyboard.setActiveField(nextField, view);
}

@Override
public void onToggle(EditText current) {
  // Toggling the keyboard away from the pushing force sends Done, so the value is committed as it
  // is when leaving the field by tab.
  if (current != null && current.getId() == R.id.schubkraft_input) {
    current.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }
}

private void clearTextField(int viewId) {
  View v=findViewById(viewId);
  // A missing view is ignored. Any text view, editable or not, is emptied.
  if(v==null) return;
  if(v instanceof EditText) ((EditText)v).setText("");
  else if(v instanceof TextView) ((TextView)v).setText("");
}

private void updateGPSInfo(DeviceState state) {
  TextView gpsLocText = findViewById(R.id.GPS_ort);
  // %g prints latitude and longitude with six significant digits, and elevation is rounded to
  // whole metres; without a fix the text is emptied.
  gpsLocText.setText(state.hasGps() ? String.format("%g\u00b0 ; %g\u00b0 %1.0f m", state.gpsLat, state.gpsLon, state.gpsElevation) : "");
}

// Listener for device state updates (GPS + machine) from the shared link service
private final JettingLinkService.Listener serviceListener = new JettingLinkService.Listener() {
  @Override public void onLineRx(String line) { }
  // Each device update is handled on the UI thread: the GPS text is refreshed and the reported
  // machine is applied to the spinner again.
  @Override public void onDeviceStateChanged(DeviceState state) {
    runOnUiThread(() -> {
      updateGPSInfo(state);
      updateSelectedMashineFromDeviceState();
    });
  }
  @Override public void onUsbStateChanged(LinkState state) { }
  @Override public void onBleStateChanged(LinkState state) { }
  @Override public void onLog(String msg) { }
};
}
