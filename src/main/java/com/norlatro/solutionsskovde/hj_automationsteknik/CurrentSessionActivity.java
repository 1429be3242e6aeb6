/*
 * Shows a live jetting session. Lines from the link service are parsed into readings and converted
 * to the chosen units. Each reading updates a header of large value cells, is plotted on a
 * three-axis chart, and is added both to a rolling table and to saved chart data. On creation the
 * screen reads session settings from shared preferences and intent extras, builds the table header
 * and chart axes, and replays saved readings so a recreated screen resumes the plot and meter
 * position. A one-second watchdog enables ending the session, which stops the machine, hands
 * images and table data to PdfTools and opens EndSessionActivity.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.helper.widget.Flow;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class CurrentSessionActivity extends BaseActivity
{
	/**
	 * Modes for SetInfoHeader. ON_START_UP shows dashes in every cell. ON_START_UP_WITH_LENGTH
	 * shows only the distance. ON_RUN shows all values. ON_STOP matches no distance branch, so it
	 * dashes every other cell and leaves the distance text as it was.
	 */
	private static final int ON_START_UP = 0;
	private static final int ON_START_UP_WITH_LENGTH = 1;
	private static final int ON_RUN = 2;
	private static final int ON_STOP = 3;
	/**
	 * Relative size passed to formatDisplayValue, so each header value renders twice as large as
	 * its label and unit.
	 */
	private static final float scalValue = 2.0f;

	private final boolean bound = false;

	/**
	 * Set to true inside the delayed end-session task, just before the stop command is sent.
	 */
	boolean leftPage = false;

	/**
	 * Last hh:mm:ss duration written to the table; the end-session task stores it as
	 * "zeit_dauer_input" only when it is not empty.
	 */
	String lastTime = "";

	float multiplier = 1.0f;

	private ImperialMetric _imperialMetric;
	/**
	 * Keeps limit dialogs from stacking: set before the dialog is posted, cleared by its OK button
	 * or when the activity is already finishing.
	 */
	private boolean limitDialogShowing = false;
	Machine selectedMachine = null;
	/**
	 * Reset to 0 when the pushing-force limit dialog is dismissed.
	 */
	float lastSpeedValue = 0;
	/**
	 * Air temperature from the "SENSOR_ADDRESS" preferences; generatInfo writes it into every
	 * reading when the machine is the pressure tester.
	 */
	float blueSensorTemp = 0;
	/**
	 * Time of the last parsed reading or runStatus message; updateEndSessionButton treats more
	 * than five seconds since then as a timeout.
	 */
	private Instant lastDataTime = Instant.now();
	/**
	 * Speed of the last reading or runStatus message; exactly 0 counts as stopped and enables the
	 * end-session button, which also holds before any data arrives.
	 */
	private float lastSpeed = 0;
	private final Handler watchdog = new Handler(Looper.getMainLooper());
	private Button endSessionButton;
	Handler _delayedHandler = new Handler(Looper.getMainLooper());

	// makes sure, max schubkraft is used
	int _nrOfRows = 4;
	/**
	 * Pushing force limit in N from the "_cableCustomSchubkraft" extra; a missing or unparsable
	 * extra gives 0, and any value below 1 turns the check in isValid off.
	 */
	float shubkraftLimit = 0;
	/**
	 * From the "view_crashYesBox" preference; only when true does isValid compare pushing force
	 * with shubkraftLimit.
	 */
	boolean usingSchubBreak = false;
	private Button _linkStatusButton = null;


	//list of all rows added
	List<TableRow> _tableRows = new ArrayList<>(_nrOfRows);

	// makes sure, whole table data is saved
	List<ReceivedInfo> _tableInformation = new ArrayList<>();

	// stuff for graph
	JettingChartView _currentSessionGraph;

	/**
	 * Chart series created by createMergedGraph on the UI thread; they stay null until that posted
	 * runnable has run, and addInfoToGraph appends points to their data lists.
	 */
	JettingChartView.ChartDataSet _speedDataSet;
	JettingChartView.ChartDataSet _ductPressureDataSet;
	JettingChartView.ChartDataSet _pushingForceDataSet;
	/**
	 * addInfoToGraph null-checks these two series before adding motor temperature points.
	 */
	JettingChartView.ChartDataSet _setMotorTempLine;
	JettingChartView.ChartDataSet _setMotorElectronicsTempLine;

	/**
	 * Axis maxima grow in addInfoToGraph whenever a value reaches 95 % of the current maximum.
	 */
	JettingChartView.ChartAxis _speedAxis;
	JettingChartView.ChartAxis _pressureAxis;
	JettingChartView.ChartAxis _forceAxis;

	/**
	 * Visible only for the V4 machine; while checked, readings are flagged V4GearLow and their
	 * pushing force is doubled.
	 */
	ToggleButton _tbV4Gear;

	TableLayout _visualisationTable;

	/**
	 * True when CsvFileHandler.isTest accepts the "view_address_input" preference; together with
	 * the V0_7_5 machine it reveals the motor temperature cells.
	 */
	private boolean isTest = false;
	private LicenseManager licenseManager;



	/**
	 * Every callback is forwarded through runOnUiThread, so link status and incoming lines touch
	 * views only on the main thread; log messages are dropped.
	 */
	private final JettingLinkService.Listener listener = new JettingLinkService.Listener()
	{
		@Override
		public void onBleStateChanged(LinkState s)
		{runOnUiThread(() -> updateLinkStatusUI());}
		@Override
		public void onUsbStateChanged(LinkState s) { runOnUiThread(() -> updateLinkStatusUI()); }
		@Override
		public void onLineRx(String line) { runOnUiThread(() -> handleIncomingLine(line)); }
		@Override
		public void onLog(String s) {}
	};

	/**
	 * Re-posts itself every second while the screen is resumed, so the end-session button and the
	 * timeout clearing of header values refresh even when no data arrives.
	 */
	Runnable watchdogTask = new Runnable()
	{
		@Override
		public void run()
		{
			updateEndSessionButton();

			// wieder nach 1 Sekunde ausführen
			watchdog.postDelayed(this, 1000);
		}
	};

	/**
	 * Starting the watchdog here and removing it in onPause limits the one-second checks to the
	 * time the screen is in the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		watchdog.post(watchdogTask);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		watchdog.removeCallbacks(watchdogTask);
	}

	/**
	 * The listener is added in onStart and removed in onStop, so link events reach this screen
	 * only while it is started.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		JettingServiceManager.get().addListener(listener);
	}

	@Override
	protected void onStop()
	{
		JettingServiceManager.get().removeListener(listener);
		super.onStop();
	}

	/**
	 * selectedMachine must be read before CreateTableTitleRow, FillInTableRow and
	 * createMergedGraph use it, and the gear toggle must be found before saved readings set its
	 * checked state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_current_session);
		_imperialMetric = ImperialMetric.getInstance();
		endSessionButton = findViewById(R.id.end_session_button);
		updateEndSessionButton();

		licenseManager = new LicenseManager(this);
		licenseManager.authorizationCheck(this);
		SharedPreferences prefsXMLForm = getSharedPreferences("NEW_SESSION_XML_FORM_SHARED_DATA", Context.MODE_PRIVATE);
		usingSchubBreak = prefsXMLForm.getBoolean("view_crashYesBox", false);

		SharedPreferences prefs = getSharedPreferences("NEW_SESSION_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String code = prefs.getString("machine_code", null);
		selectedMachine = Machine.fromCode(code);

		SharedPreferences prefsSensor = getSharedPreferences("SENSOR_ADDRESS", Context.MODE_PRIVATE);
		blueSensorTemp = prefsSensor.getFloat("sensor_temperature", 0);

		_linkStatusButton = findViewById(R.id.connect);

		_visualisationTable = findViewById(R.id.Visualisation_Table);
		_currentSessionGraph = findViewById(R.id.current_session_graph);

		// marks the graph as unlicensed
		if(!licenseManager.isApproved())
		{
			_currentSessionGraph.setNoLicense(true);
		}

		_tbV4Gear = findViewById(R.id.bt_V4_gear_toggle);
		Intent myintent = getIntent();

		// Lets the intent's extras unpack CableItem parcelables with the app's class loader.
		myintent.setExtrasClassLoader(CableItem.class.getClassLoader());

		// For example, "1500" gives a 1500 N limit, while "abc" throws NumberFormatException and
		// leaves the limit at 0, which disables the check.
		String sk = myintent.getStringExtra("_cableCustomSchubkraft");
		if (sk != null)
		{
			try
			{
				shubkraftLimit = Float.parseFloat(sk);
			}
			catch (NumberFormatException ignored)
			{
				shubkraftLimit = 0;
			}
		}
		else
		{
			shubkraftLimit = 0;
		}

		_tbV4Gear.setVisibility((selectedMachine == Machine.V4) ? View.VISIBLE : View.GONE);

		// creates table
		CreateTableTitleRow();

		isTest = CsvFileHandler.isTest(prefsXMLForm.getString("view_address_input", ""));

		// show/hide motor temperature cells based on machine
		TextView motorTempView = findViewById(R.id.cell_motorTemp);
		TextView motorElectronicsTempView = findViewById(R.id.cell_motorElectronicsTemp);
		Flow flowBoxes = findViewById(R.id.flow_boxes);

		// A test session on V0_7_5 shows both temperature cells and lets the Flow wrap after three
		// boxes; otherwise the cells are GONE and it wraps after two.
		if (isTest && selectedMachine == Machine.V0_7_5)
		{
			if (motorTempView != null)
			{
				motorTempView.setVisibility(View.VISIBLE);
			}
			if (motorElectronicsTempView != null)
			{
				motorElectronicsTempView.setVisibility(View.VISIBLE);
			}

			if (flowBoxes != null)
				flowBoxes.setMaxElementsWrap(3);
		}
		else
		{
			if (motorTempView != null)
			{
				motorTempView.setVisibility(View.GONE);
			}
			if (motorElectronicsTempView != null)
			{
				motorElectronicsTempView.setVisibility(View.GONE);
			}

			if (flowBoxes != null)
				flowBoxes.setMaxElementsWrap(2);
		}

		endSessionButton.setOnClickListener(v -> endSessionButtonOnClick());
		_linkStatusButton.setOnClickListener(v -> toggleLink());
		_linkStatusButton.setText(R.string.current_session_disconnected);

		// These gauge views are fields declared further down; they must be found before
		// updateBatteryLevel(-1f) blanks the gauge.
		batteryLevelPercent = findViewById(R.id.batteryLevelPercent);
		batteryLevelFill = findViewById(R.id.batteryLevelFill);
		batteryLevelInside = findViewById(R.id.batteryLevelInside);

		updateBatteryLevel(-1f);

		createMergedGraph();
		JettingLinkService service = JettingServiceManager.get().getService();
		if (service != null)
		{
			// The buffer activated here is read by handleIncomingLine and is deactivated again in
			// the end-session task.
			service.aktivateLineBuffer();
		}

		// One-element arrays let the lambda passed to streamSavedReceivedInfo update them; after
		// the stream they hold the last saved reading's position and gear flag.
		float[] lastMeterPosition = {0f};

		boolean[] lastV4GearLow = {false};

		if (ChartHelper.hasSavedChartData(this))
		{
			ChartHelper.streamSavedReceivedInfo(this, (info) ->
			{
				lastMeterPosition[0] = info._metersPosition;
				addInfoToGraph(info);
				lastV4GearLow[0] = info.V4GearLow;
			});

			JettingLinkService link = JettingLinkService.getInstance();
			if (link != null)
			{link.setlastMeterPosition(lastMeterPosition[0]);}

			// The link service gets the last replayed position, and the header shows it as
			// distance while the other cells keep dashes.
			SetInfoHeader(ON_START_UP_WITH_LENGTH, lastMeterPosition[0], 0f, 0f, 0f, 0f, 0f);
			_tbV4Gear.setChecked(lastV4GearLow[0]);
		}
		else
		{
			SetInfoHeader(ON_START_UP, 0f, 0f, 0f, 0f, 0f, 0f);
			// With no saved data the flag is still false, so the gear toggle starts unchecked.
			_tbV4Gear.setChecked(lastV4GearLow[0]);
		}

		// An enabled callback with an empty body swallows back presses, so the end-session button
		// is the way to leave this screen.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
			}
		});
	}

	// connects BLE unless already connected
	private void toggleLink()
	{
		JettingLinkService service = JettingServiceManager.get().getService();
		if (service == null) return;

		if (service.getBleState() != LinkState.CONNECTED)
		{
			service.connectBle();
		}
	}

	/**
	 * Turns one buffered line into a reading; lines that parseOrNull rejects return early and
	 * leave the timeout state untouched. Accepted readings get unit conversion, gear scaling,
	 * elapsed time and the force-limit check, and are then shown, plotted and saved.
	 */
	private void generatInfo(LogLine logLine)
	{
		ReceivedInfo info = ReceivedInfo.parseOrNull(logLine.line, logLine.timeInstant);
		if (info == null) return;

		lastDataTime = Instant.now();
		lastSpeed = info._geschwindigkeit;
		updateEndSessionButton();

		// The sensor temperature is substituted before the unit conversion, so in imperial mode it
		// is converted along with the other values.
		if(selectedMachine == Machine.PRESSURE_TESTER)
			info._luftTemperatur = blueSensorTemp;

		// In imperial mode position and speed go through convertMeters and air temperature through
		// convertTemperature; pressure stays in bar and force in N.
		if (!_imperialMetric.getMetric())
		{
			info._metersPosition = _imperialMetric.convertMeters(info._metersPosition);
			info._luftTemperatur = _imperialMetric.convertTemperature(info._luftTemperatur);
			info._geschwindigkeit = _imperialMetric.convertMeters(info._geschwindigkeit);
		}
		// Reset for every reading, so only a V4 with the toggle checked is flagged as low gear.
		info.V4GearLow = false;

		if (selectedMachine == Machine.V4 && _tbV4Gear.isChecked())
		{
			info.V4GearLow = true;
			// Scaling by 286/143 doubles the value, e.g. 500 N becomes 1000 N.
			info._pushingForce = (info._pushingForce / 143.0f) * 286.0f;
		}

		// Elapsed time is measured from the first reading kept in _tableInformation; for the first
		// reading itself the start equals its own timestamp, giving 00:00:00.
		List<ReceivedInfo> lst = _tableInformation;
		Instant start = (lst != null && !lst.isEmpty() && lst.get(0).timeStamp != null)
				? lst.get(0).timeStamp : (info.timeStamp != null ? info.timeStamp : Instant.now());

		// Example: a reading 90 s after the first one gets "00:01:30" and durationInMinutes 1.5.
		Duration duration = Duration.between(start, info.timeStamp);
		info._zeit_dauer = formatDuration(duration);
		info.durationInMinutes = duration.toMillis() / 60000f;

		// pressures below 1 bar are shown as 0
		if (info._ductPressure < 1.0f)
		{
			info._ductPressure = 0f;
		}

		SetInfoHeader(ON_RUN, info._metersPosition, info._pushingForce, info._ductPressure, info._geschwindigkeit, info._motorTemp, info._motorTempElectronics);

		// show overlay once activity is alive
		if (!isFinishing() && !isDestroyed())
		{
			View overlay = findViewById(R.id.valueRowOverlay);
			if (overlay != null) overlay.setVisibility(View.VISIBLE);
		}

		// Each reading above the limit sends the stop command again, but the reading is still
		// plotted, tabled and saved.
		if (!isValid(info))
		{
			stopMachine();
		}

		addInfoToGraph(info);

		// The reading is stored after unit conversion and gear scaling, which is why onCreate
		// replays saved readings straight into addInfoToGraph.
		ChartHelper.appendReceivedInfo(this, info);
	}


	/**
	 * The received line is first checked for a runStatus message. Then every buffer entry after
	 * service.lastSeq and before the write sequence becomes a reading, and lastSeq advances after
	 * each one so the next call resumes there. Example: lastSeq 7 and write sequence 10 process
	 * entries 8 and 9 and leave lastSeq at 9.
	 */
	private void handleIncomingLine(String line)
	{
		checkRunStatus(line);
		JettingLinkService service = JettingServiceManager.get().getService();
		if (service == null) return;

		LockFreeLineBuffer buffer = service.getLineBuffer();
		if (buffer == null) return;

		long lastSeq = service.lastSeq;
		long newSeq = buffer.getWriteSequence();

		for (long seq = lastSeq + 1; seq < newSeq; seq++)
		{
			LogLine logLine = service.getLineBuffer().get(seq);
			generatInfo(logLine);
			service.lastSeq = seq;
		}
	}

	/**
	 * Only lines starting with "{" whose "type" is "runStatus" are used. A parse error or missing
	 * field is caught and ignored, leaving the display unchanged. These values update the header,
	 * battery gauge and timeout state but are not plotted or tabled. Distance, temperature and
	 * speed are converted, while force and pressure are used as received.
	 */
	private void checkRunStatus(String line)
	{
		try
		{
			if (line.trim().startsWith("{"))
			{
				JsonObject json = JsonParser.parseString(line).getAsJsonObject();
				if (json.has("type") && "runStatus".equals(json.get("type").getAsString()))
				{
					float posMeters = _imperialMetric.convertMeters(json.get("actDist").getAsFloat());
					float ductTempC = _imperialMetric.convertTemperature(json.get("ductTemp").getAsFloat());
					float motorForce = json.get("motorForce").getAsFloat();
					float pressure = json.get("ductPressure").getAsFloat();
					float speed = _imperialMetric.convertMeters(json.get("actSpeed").getAsFloat());
					float batteryPercent = json.get("battPercent").getAsFloat();

					lastDataTime = Instant.now();
					lastSpeed = speed;
					updateEndSessionButton();

					runOnUiThread(() ->
					{
						// The motor temperatures are passed as 0 because this message carries
						// none.
						SetInfoHeader(ON_RUN, posMeters, motorForce, pressure, speed, 0, 0);
						findViewById(R.id.valueRowOverlay).setVisibility(View.VISIBLE);
						updateBatteryLevel(batteryPercent);
					});
				}
			}
		}
		catch (Exception ignore)
		{
		}

	}

	/**
	 * Battery gauge views found in onCreate; while batteryLevelInside is null, updateBatteryLevel
	 * does nothing.
	 */
	TextView batteryLevelPercent;
	View batteryLevelFill;
	TextView batteryLevelInside;

	/**
	 * A negative percent means no value: the inside text is cleared and the fill collapses to
	 * height 0. Otherwise the fill is that share of 64 dp, e.g. 50 % gives 32 dp converted to
	 * pixels. It is red below 15 %, orange below 30 % and green above that, and the outside label
	 * turns red below 15 %.
	 */
	private void updateBatteryLevel(float batteryPercent)
	{
		if (batteryLevelInside == null)
		{
			return;
		}

		boolean hasValue = batteryPercent >= 0f;
		if (hasValue)
		{
			String percentText = String.format("%.0f%%", batteryPercent);

			batteryLevelInside.setText(percentText);

			float maxHeightDp = 64f;
			int fillHeightPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					maxHeightDp * (batteryPercent / 100f),
					getResources().getDisplayMetrics()
			);
			ViewGroup.LayoutParams fillLp = batteryLevelFill.getLayoutParams();
			fillLp.height = fillHeightPx;
			batteryLevelFill.setLayoutParams(fillLp);


			int fillColor;
			if (batteryPercent < 15f)
				fillColor = Color.RED;
			else if (batteryPercent < 30f)
				fillColor = Color.rgb(255, 165, 0);
			else
				fillColor = Color.rgb(0, 200, 0);
			batteryLevelFill.setBackgroundColor(fillColor);

			if (batteryLevelPercent != null)
			{
				batteryLevelPercent.setText(percentText);
				int textColor = (batteryPercent < 15f) ? Color.RED : Color.BLACK;
				batteryLevelPercent.setTextColor(textColor);
			}
		}
		else
		{
			batteryLevelInside.setText("");
			ViewGroup.LayoutParams fillLp = batteryLevelFill.getLayoutParams();
			fillLp.height = 0;
			batteryLevelFill.setLayoutParams(fillLp);
		}
	}

	/**
	 * USB and BLE connected both show green. Connecting or scanning shows yellow, and anything
	 * else shows red; both of those cases also reset the header through clearInfoData.
	 */
	private void updateLinkStatusUI()
	{
		JettingLinkService s = JettingServiceManager.get().getService();
		if (s == null)
		{
			return;
		}

		LinkState usb = s.getUsbState();
		LinkState bt = s.getBleState();

		if (usb == LinkState.CONNECTED)
		{
			updateLinkButton(Color.rgb(0, 155, 0), R.string.current_session_connected);
		}
		else if (bt == LinkState.CONNECTED)
		{
			updateLinkButton(Color.rgb(0, 155, 0), R.string.current_session_connected);
		}
		else if (usb == LinkState.CONNECTING || bt == LinkState.CONNECTING || bt == LinkState.SCANNING)
		{
			updateLinkButton(Color.YELLOW, R.string.current_session_connecting);
			clearInfoData();
		}
		else
		{
			updateLinkButton(Color.RED, R.string.current_session_disconnected);
			clearInfoData();
		}
	}

	private void updateLinkButton(int color, int textResId)
	{
		_linkStatusButton.setBackgroundColor(color);
		_linkStatusButton.setText(textResId);
	}

	/**
	 * Rebuilds each header cell as label, enlarged monospace value and unit. The fixed format
	 * widths keep digits in place as values change, and the dash placeholders have matching
	 * widths. Motor temperature cells are only written when the layout contains them.
	 */
	private void SetInfoHeader(int mode, float _metersPosition, float _pushingForce, float _ductPressure, float _geschwindigkeit, float _motorTemp, float _motorTempElectronics)
	{
		TextView distanceView = findViewById(R.id.cell_distance);
		TextView forceView = findViewById(R.id.cell_force);
		TextView pressureView = findViewById(R.id.cell_pressure);
		TextView speedView = findViewById(R.id.cell_speed);
		TextView motorTempView = findViewById(R.id.cell_motorTemp);
		TextView motorElectronicsTempView = findViewById(R.id.cell_motorElectronicsTemp);

		// Distance
		if (mode == ON_RUN || mode == ON_START_UP_WITH_LENGTH)
		{
			// "%5.0f" rounds and pads to five characters, e.g. 123.4 becomes "  123", the same
			// width as the "    -" placeholder.
			String meters = String.format("%5.0f", _metersPosition);
			String label = getString(R.string.current_session_distance);
			String unit = _imperialMetric.getLengthUnit();
			distanceView.setText(formatDisplayValue(label, meters, unit, scalValue));
		}
		else if (mode == ON_START_UP)
		{
			String label = getString(R.string.current_session_distance);
			String meters = "    -";
			String unit = _imperialMetric.getLengthUnit();
			distanceView.setText(formatDisplayValue(label, meters, unit, scalValue));
		}

		// Pushing
		if (mode == ON_RUN)
		{
			String force = String.format("%3.0f", _pushingForce);
			String label = getString(R.string.current_session_pushing_force);
			String unit = "N";
			forceView.setText(formatDisplayValue(label, force, unit, scalValue));
		}
		else
		{
			String label = getString(R.string.current_session_pushing_force);
			String force = "  -";
			String unit = "N";
			forceView.setText(formatDisplayValue(label, force, unit, scalValue));
		}

		// Pressure
		if (mode == ON_RUN)
		{
			String pressure = String.format("%4.1f", _ductPressure);
			String label = getString(R.string.current_session_air_pressure);
			String unit = "bar";
			pressureView.setText(formatDisplayValue(label, pressure, unit, scalValue));
		}
		else
		{
			String label = getString(R.string.current_session_air_pressure);
			String pressure = " -.-";
			String unit = "bar";
			pressureView.setText(formatDisplayValue(label, pressure, unit, scalValue));
		}

		// Speed
		if (mode == ON_RUN)
		{
			String speed = String.format("%3.0f", _geschwindigkeit);
			String label = getString(R.string.current_session_speed_short);
			String unit = _imperialMetric.getLengthUnit() + "/Min";
			speedView.setText(formatDisplayValue(label, speed, unit, scalValue));
		}
		else
		{
			String label = getString(R.string.current_session_speed_short);
			String speed = "  -";
			String unit = _imperialMetric.getLengthUnit() + "/Min";
			speedView.setText(formatDisplayValue(label, speed, unit, scalValue));
		}

		if (motorTempView != null)
		{
			if (mode == ON_RUN)
			{
				String temp = String.format("%5.1f", _motorTemp);
				String label = getString(R.string.current_session_motor_temp_short);
				String unit = _imperialMetric.getTempUnit();
				motorTempView.setText(formatDisplayValue(label, temp, unit, scalValue));
			}
			else
			{
				String label = getString(R.string.current_session_motor_temp_short);
				String temp = "  -.-";
				String unit = _imperialMetric.getTempUnit();
				motorTempView.setText(formatDisplayValue(label, temp, unit, scalValue));
			}
		}

		if (motorElectronicsTempView != null)
		{
			if (mode == ON_RUN)
			{
				String temp = String.format("%5.1f", _motorTempElectronics);
				// The electronics temperature label is the motor temperature label with "E"
				// appended.
				String label = getString(R.string.current_session_motor_temp_short) + "E";
				String unit = _imperialMetric.getTempUnit();
				motorElectronicsTempView.setText(formatDisplayValue(label, temp, unit, scalValue));
			}
			else
			{
				String label = getString(R.string.current_session_motor_temp_short) + "E";
				String temp = "  -.-";
				String unit = _imperialMetric.getTempUnit();
				motorElectronicsTempView.setText(formatDisplayValue(label, temp, unit, scalValue));
			}
		}

	}



	/**
	 * Sends the line "n" to the link service; does nothing without a service. Used when the force
	 * limit is exceeded and when the session ends.
	 */
	private void stopMachine()
	{
		JettingLinkService service = JettingServiceManager.get().getService();
		if (service != null)
			service.sendLine("n");
	}

	// Builds the title line followed by the enlarged monospace value and its unit
	private CharSequence formatDisplayValue(String title, String value, String unit, float unitScale)
	{
		String t = title.replace(' ', '\u00A0');
		String v = value.replace(' ', '\u00A0');
		String u = unit.replace(' ', '\u00A0');

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(t).append('\n');

		int valueStart = sb.length();
		sb.append(v);
		int valueEnd = sb.length();

		if (!u.isEmpty())
		{
			sb.append(' ').append(u);
		}

		sb.setSpan(new TypefaceSpan("monospace"), valueStart, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(unitScale), valueStart, valueEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * A limit below 1, including the 0 from a missing extra, always passes. Otherwise a reading
	 * fails only when the limit check is on and force is strictly above the limit, e.g. 1500.1 N
	 * against 1500. The dialog is shown only while none is open.
	 */
	private boolean isValid(ReceivedInfo info)
	{
		if (shubkraftLimit < 1)
			return true;

		if (usingSchubBreak)
		{
			if (info._pushingForce > shubkraftLimit)
			{
				if (!limitDialogShowing)
				{
					showLimitDialog();
				}
				return false;
			}
		}
		return true;

	}

	/**
	 * The flag is set before posting, so readings that arrive before the dialog appears do not
	 * queue another one. The dialog cannot be cancelled, so only OK clears the flag.
	 */
	private void showLimitDialog()
	{
		if (limitDialogShowing) return;
		limitDialogShowing = true;

		runOnUiThread(() ->
		{
			if (isFinishing() || isDestroyed())
			{
				limitDialogShowing = false;
				return;
			}

			new AlertDialog.Builder(CurrentSessionActivity.this)
					.setMessage(getString(R.string.current_session_max_pushing_force_reached) + ": " + (shubkraftLimit) + " N.")
					.setCancelable(false)
					.setPositiveButton("OK", (d, w) ->
					{
						lastSpeedValue = 0;
						limitDialogShowing = false;
					})
					.show();
		});
	}

	/**
	 * The button is greyed out and made unclickable at once, and the work runs 500 ms later on the
	 * main looper. The order inside is: stop the machine, save the duration, render the chart and
	 * table to images, pass the table data, deactivate the line buffer, then open the end screen.
	 */
	private void endSessionButtonOnClick()
	{
		// Disable the button so it can't be pressed multiple times.
		endSessionButton.setBackgroundColor(Color.GRAY);
		endSessionButton.setClickable(false);
		_delayedHandler.postDelayed(() ->
		{
			leftPage = true;
			// Stopt machine
			stopMachine();

			// Saves the last time
			if (lastTime.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("NEW_SESSION_SHARED_PREFERENCES", Context.MODE_PRIVATE);
				prefs.edit().putString("zeit_dauer_input", lastTime).apply();
			}


			PdfTools pdfTools =
					PdfTools.getInstance(getApplicationContext());

			// renders the graph as bitmap
			Bitmap chartBitmap = _currentSessionGraph.renderToBitmap(
					1920,  // breite
					1080   // höhe
			);

			pdfTools.saveBitmapForCurrentSession(
					chartBitmap,
					PdfTools.SessionType.GRAPH_VIEW
			);
			// Save the table view as an image for the current session
			pdfTools.saveLayoutAsImageForCurrentSession(
					findViewById(R.id.Visualisation_Table),
					PdfTools.SessionType.TABLE_VIEW
			);

			// give data table to the pdf generator
			pdfTools.passTableInformation(_tableInformation);
			JettingLinkService service = JettingServiceManager.get().getService();
			if (service != null)
			{
				service.deaktivateLineBuffer();
			}

			// Open the end session screen in a fresh task
			Intent intent = new Intent(this, EndSessionActivity.class);
			// CLEAR_TASK with NEW_TASK removes this screen and earlier ones from the task, so back
			// from the end screen cannot return to the live session.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			},
			500
		);
	}

	/**
	 * The title row uses the same layout as the data rows so columns line up. For the pressure
	 * tester the distance, force and speed cells are INVISIBLE, so they keep their space. The row
	 * is not added to _tableRows, so pruning in DisplayInfoInTable never removes it.
	 */
	private void CreateTableTitleRow()
	{
		LayoutInflater inflater = getLayoutInflater();

		TableRow tableRow = (TableRow) inflater.inflate(R.layout.visualisation_table_row, _visualisationTable, false);

		if(selectedMachine != Machine.PRESSURE_TESTER)
		{
			SetText(tableRow.findViewById(R.id.Lange_Entry),
					getResources().getString(R.string.current_session_distance) + "\n[" + _imperialMetric.getLengthUnit() + "]",
					true);
			SetText(tableRow.findViewById(R.id.Lufttemperatur_Entry),
					getResources().getString(R.string.current_session_air_temperature) + "\n[" + _imperialMetric.getTempUnit() + "]",
					true);
			SetText(tableRow.findViewById(R.id.Schubkraft_Entry),
					getResources().getString(R.string.current_session_pushing_force) + "\n[N]",
					true);
			SetText(tableRow.findViewById(R.id.Einblasdruk_Entry),
					getResources().getString(R.string.current_session_air_pressure) + "\n[bar]",
					true);
			SetText(tableRow.findViewById(R.id.Geschwindigkeit_Entry),
					getResources().getString(R.string.current_session_speed_short) + "\n[" + _imperialMetric.getLengthUnit() + "/min]",
					true);
			SetText(tableRow.findViewById(R.id.Zeit_Dauer_Entry),
					getResources().getString(R.string.current_session_time_duration) + "\n[hh:mm:ss]",
					true);
		}
		else
		{
			tableRow.findViewById(R.id.Lange_Entry).setVisibility(View.INVISIBLE);
			SetText(tableRow.findViewById(R.id.Lufttemperatur_Entry),
					getResources().getString(R.string.current_session_air_temperature) + "\n[" + _imperialMetric.getTempUnit() + "]",
					true);
			tableRow.findViewById(R.id.Schubkraft_Entry).setVisibility(View.INVISIBLE);
			SetText(tableRow.findViewById(R.id.Einblasdruk_Entry),
					getResources().getString(R.string.current_session_air_pressure) + "\n[bar]",
					true);
			tableRow.findViewById(R.id.Geschwindigkeit_Entry).setVisibility(View.INVISIBLE);
			SetText(tableRow.findViewById(R.id.Zeit_Dauer_Entry),
					getResources().getString(R.string.current_session_time_duration) + "\n[hh:mm:ss]",
					true);
		}

		_visualisationTable.addView(tableRow);
	}

	private TableRow CreateAndDisplayTableRow()
	{
		LayoutInflater inflater = getLayoutInflater();
		TableRow tableRow = (TableRow) inflater.inflate(R.layout.visualisation_table_row, _visualisationTable, false);

		_visualisationTable.addView(tableRow);

		return tableRow;
	}

	/**
	 * Shows at most _nrOfRows rows, removing the oldest first; a reading with extraText needs a
	 * second row. Example: four rows shown and a reading with text removes the two oldest. Every
	 * reading is still kept in _tableInformation, which the PDF step receives.
	 */
	private void DisplayInfoInTable(ReceivedInfo info)
	{
		lastTime = info._zeit_dauer;

		// 1) How many rows does this need?
		boolean hasText = info.extraText != null && !info.extraText.trim().isEmpty();
		int rowsNeeded = 1 + (hasText ? 1 : 0);

		// 2) Ensure there's room
		while (_tableRows.size() + rowsNeeded > _nrOfRows)
		{
			TableRow oldest = _tableRows.remove(0);
			_visualisationTable.removeView(oldest);
		}

		// 3) Add the main data row
		TableRow row = CreateAndDisplayTableRow();   // cheap inflate + addView
		FillInTableRow(row, info);
		_tableRows.add(row);

		// 4) Add the extra text row, if present
		if (hasText)
		{
			// The text row spans as many columns as the data row has cells and is inserted
			// directly after it.
			TableRow textRow = createExtraTextRow(info.extraText.trim(), row.getChildCount());
			// Insert right under the data row
			int idx = _visualisationTable.indexOfChild(row);
			_visualisationTable.addView(textRow, idx + 1);
			_tableRows.add(textRow);
		}

		_tableInformation.add(info);
	}

	private TableRow createExtraTextRow(String text, int spanCols)
	{
		TableRow row = new TableRow(this);
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setSingleLine(false);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f);
		tv.setTypeface(android.graphics.Typeface.MONOSPACE);
		tv.setTextColor(Color.DKGRAY);
		tv.setPadding(8, 2, 8, 6);

		TableRow.LayoutParams lp =
				new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT
				);
		// Make it stretch across as many columns as your table has
		lp.span = Math.max(1, spanCols);
		tv.setLayoutParams(lp);

		row.addView(tv);
		return row;
	}

	/**
	 * The collected cells must follow the column order of TableRows.schema for the machine. For
	 * the pressure tester only air temperature, pressure and duration are collected, so cols()[0]
	 * goes to air temperature. Colored cells get a ColorDrawable layered under their existing
	 * background, and others get R.drawable.border.
	 */
	private void FillInTableRow(TableRow row, ReceivedInfo receivedInfo)
	{
		TableRows.RenderRow rr = TableRows.dataRow(receivedInfo, TableRows.schema(this, selectedMachine), selectedMachine);

		List<TextView> tv = new ArrayList<>();

		if(selectedMachine != Machine.PRESSURE_TESTER)
			tv.add(row.findViewById(R.id.Lange_Entry));
		
		tv.add(row.findViewById(R.id.Lufttemperatur_Entry));

		if(selectedMachine != Machine.PRESSURE_TESTER)
		{
			tv.add(row.findViewById(R.id.Schubkraft_Entry));
		}
		tv.add(row.findViewById(R.id.Einblasdruk_Entry));
		
		if(selectedMachine != Machine.PRESSURE_TESTER)
		{
			tv.add(row.findViewById(R.id.Geschwindigkeit_Entry));
		}
		tv.add(row.findViewById(R.id.Zeit_Dauer_Entry));

		for (int i = 0; i < tv.size(); i++)
		{
			TextView cell = tv.get(i);
			// A missing cell is skipped, but i still advances, so later cells keep their matching
			// columns.
			if (cell == null) continue;

			cell.setText(rr.cols()[i]);

			// -1 means no highlight color for this cell
			if (rr.bgColor()[i] != -1)
			{
				ColorDrawable bg = new ColorDrawable(rr.bgColor()[i]);
				Drawable border = cell.getBackground();      // the border XML you set on create
				LayerDrawable layered = new LayerDrawable(new Drawable[]{bg, border});
				cell.setBackground(layered);
			}
			else
			{
				cell.setBackgroundResource(R.drawable.border);
			}
		}
	}


	// sets a cell text, optionally bold
	private void SetText(View view, String contents, boolean bold)
	{
		// The cast requires a TextView; bold uses the default font family in bold style.
		TextView tv = (TextView) view;
		tv.setText(contents);

		if (bold)
			tv.setTypeface(null, Typeface.BOLD);
	}

	// creates the merged graph
	private void createMergedGraph()
	{
		// Run in background thread to avoid blocking the UI
		new Thread(() ->
		{
			int colorSpeed    = Color.rgb(10, 127, 35);
			int colorPressure = Color.rgb(66, 134, 244);
			int colorForce    = Color.rgb(193, 34, 34);

			// Switch back to the UI thread for any UI updates
			runOnUiThread(() ->
			{
				_currentSessionGraph.setXRange(0f, 100f);
				setXStepSize();
				_currentSessionGraph.setYSteps(5);

				float maxSpeed = selectedMachine.getMaxSpeed();
				float maxForce = selectedMachine.getMaxForce();

				// --- Umrechnung in imperiale Werte, falls gewünscht ---
				if (!_imperialMetric.getMetric() && selectedMachine != Machine.PRESSURE_TESTER)
					maxSpeed = maxSpeed * _imperialMetric.getImperialMetricMultiplier();

				_speedAxis = _currentSessionGraph.addAxis(JettingChartView.Side.LEFT, 0f, maxSpeed,
						_imperialMetric.getLengthUnit() + "/min", colorSpeed);
				_pressureAxis = _currentSessionGraph.addAxis(JettingChartView.Side.RIGHT, 0f, 10f,
						"bar", colorPressure);
				_forceAxis = _currentSessionGraph.addAxis(JettingChartView.Side.RIGHT, 0f, maxForce,
						"N", colorForce);

				_speedDataSet = _currentSessionGraph.addDataSet(_speedAxis,
						getString(R.string.current_session_speed), colorSpeed);
				_ductPressureDataSet = _currentSessionGraph.addDataSet(_pressureAxis,
						getString(R.string.current_session_air_pressure), colorPressure);
				_pushingForceDataSet = _currentSessionGraph.addDataSet(_forceAxis,
						getString(R.string.current_session_pushing_force), colorForce);

				String xTitle;
				if (selectedMachine == Machine.PRESSURE_TESTER)
				{
					xTitle = getString(R.string.current_session_time_m);
				}
				else
				{
					xTitle = getString(R.string.current_session_distance) + " [" + _imperialMetric.getLengthUnit() + "]";
				}
				_currentSessionGraph.setXAxisTitle(xTitle);

				_currentSessionGraph.invalidate();
			});
		}).start();
	}

	/**
	 * Builds an MPAndroidChart legend entry with a square swatch in the given color and the given
	 * label.
	 */
	private LegendEntry makeLegendEntry(int color, String title)
	{
		LegendEntry entry = new LegendEntry();
		entry.formColor = color; // The color for the legend indicator
		entry.form = Legend.LegendForm.SQUARE;
		entry.label = title;
		return entry;
	}

	/**
	 * Aims for about ten x ticks: xMax 150 gives raw 15, and niceStep turns that into 20.
	 */
	void setXStepSize() {
		float xMax = _currentSessionGraph.getXMax();
		float raw = xMax / 10f;
		float niceStep = niceStep(raw); // rundet auf 1-2-5-10 × 10^n

		_currentSessionGraph.setXStep(niceStep);
	}



	/**
	 * The first call adds a copy at x 0 with speed 0 and duration 0 so the lines start at the
	 * origin; the flag is cleared before the recursive call, so recursion stops after one level.
	 * Each point is posted 100 ms later on infoHandler, the zero point first. The x value is meter
	 * position, or minutes for the pressure tester.
	 */
	private void addInfoToGraph(ReceivedInfo receivedInfo)
	{
		// On the very first data point, add a zero point
		if (firstInsertData)
		{
			firstInsertData = false;
			// Create a copy of the original info but override X and others to 0
			ReceivedInfo zeroInfo = receivedInfo.copy();
			zeroInfo._metersPosition = 0f;
			zeroInfo._geschwindigkeit = 0f;
			zeroInfo.durationInMinutes = 0f;
			// Call this method recursively to add the zero point
			addInfoToGraph(zeroInfo);
		}

		infoHandler.postDelayed(() -> {
			updateBatteryLevel(receivedInfo._battery);

			if(selectedMachine != Machine.PRESSURE_TESTER)
			{
				_speedDataSet.data.add(new Entry(receivedInfo._metersPosition, receivedInfo._geschwindigkeit));
				_pushingForceDataSet.data.add(new Entry(receivedInfo._metersPosition, receivedInfo._pushingForce));
				_ductPressureDataSet.data.add(new Entry(receivedInfo._metersPosition, receivedInfo._ductPressure));
				if (_setMotorTempLine != null) _setMotorTempLine.data.add(new Entry(receivedInfo._metersPosition, receivedInfo._motorTemp));
				if (_setMotorElectronicsTempLine != null) _setMotorElectronicsTempLine.data.add(new Entry(receivedInfo._metersPosition, receivedInfo._motorTempElectronics));
			}
			else
			{
				_ductPressureDataSet.data.add(new Entry(receivedInfo.durationInMinutes, receivedInfo._ductPressure));
			}

			// X-axis dynamics
			float pressureX = _ductPressureDataSet.data.get(_ductPressureDataSet.data.size() - 1).getX();
			// X-Änderung
			float boundsX = _currentSessionGraph.getXMax();
			if (pressureX >= boundsX)
			{
				// e.g. Pressure Tester = 1 minute
				float step = (selectedMachine == Machine.PRESSURE_TESTER) ? 1f : 50f;
				_currentSessionGraph.setXRange(0f, boundsX + step);
				setXStepSize();
			}

			// Example: speed 45 on a 40 axis reaches 38, and niceStepUp(45) raises the maximum to
			// 50.
			if (receivedInfo._geschwindigkeit >= _speedAxis.max * 0.95f)
			{
				_speedAxis.max = niceStepUp(receivedInfo._geschwindigkeit);
				_currentSessionGraph.invalidate();
			}

			if (receivedInfo._ductPressure >= _pressureAxis.max * 0.95f)
			{
				// Pressure grows in fixed 2 bar steps, e.g. 9.6 bar on a 10 bar axis raises it to
				// 12.
				_pressureAxis.max += 2f;

				_currentSessionGraph.invalidate();
			}

			if (receivedInfo._pushingForce >= _forceAxis.max * 0.95f)
			{
				_forceAxis.max = niceStepUp(receivedInfo._pushingForce);
				_currentSessionGraph.invalidate();
			}

			// Zeichnen
			_currentSessionGraph.invalidate();
			// Force is rounded to one decimal after plotting and before tabling, e.g. 123.46
			// becomes 123.5; the same object also goes into _tableInformation.
			receivedInfo._pushingForce = Math.round(receivedInfo._pushingForce * 10f) / 10f;
			DisplayInfoInTable(receivedInfo);
		}, 100);
	}

	private boolean firstInsertData = true;

	/**
	 * Created while the activity is constructed, so it posts graph and table updates to that
	 * thread's looper.
	 */
	Handler infoHandler = new Handler();

	// formats a duration as hh:mm:ss
	private String formatDuration(Duration d)
	{
		long s = Math.abs(d.getSeconds());
		long h = s / 3600;
		long m = (s % 3600) / 60;
		long sec = s % 60;
		return String.format("%s%02d:%02d:%02d", d.isNegative() ? "-" : "", h, m, sec);
	}

	/**
	 * Rounds up to 1, 1.5, 2, 3, 4, 5, 7 or 10 times a power of ten: 230 has n 2.3 and gives 300.
	 * Zero or negative input gives 1.
	 */
	private float niceStepUp(float value) {
		if (value <= 0f) return 1f;
		double exp = Math.floor(Math.log10(value));
		double pow = Math.pow(10, exp);
		double n = value / pow;
		double nice;

		if (n <= 1)       nice = 1;
		else if (n <= 1.5)nice = 1.5;
		else if (n <= 2)  nice = 2;
		else if (n <= 3)  nice = 3;
		else if (n <= 4)  nice = 4;
		else if (n <= 5)  nice = 5;
		else if (n <= 7)  nice = 7;
		else              nice = 10;

		return (float)(nice * pow);
	}

	/**
	 * Snaps to 1, 2, 5 or 10 times a power of ten: 15 gives 20, 4 gives 5, 0.9 gives 1. Zero or
	 * negative input gives 1.
	 */
	private float niceStep(float value) {
		if (value <= 0f) return 1f;
		double exp = Math.floor(Math.log10(value));
		double pow = Math.pow(10, exp);
		double n = value / pow;  // rand auf 1-10

		double nice;
		if (n < 1.5) nice = 1;
		else if (n < 3) nice = 2;
		else if (n < 7) nice = 5;
		else nice = 10;

		return (float)(nice * pow);
	}

	private void updateEndSessionButton()
	{
		if (lastDataTime == null) lastDataTime = Instant.now();

		// toSeconds truncates, so 5.9 s is not yet a timeout; the first timeout tick comes at six
		// whole seconds.
		long dataSeconds = Duration.between(lastDataTime, Instant.now()).toSeconds();
		boolean timeout = dataSeconds > 5;

		boolean stopped = (lastSpeed == 0f);
		boolean enable = timeout || stopped;

		if (timeout)
		{
			// While timed out, every watchdog tick resets the header cells to dashes.
			clearInfoData();
		}

		endSessionButton.setEnabled(enable);
		if (enable)
		{
			endSessionButton.setBackgroundColor(Color.RED);
		}
		else
		{
			endSessionButton.setBackgroundColor(Color.GRAY);
		}
	}

	/**
	 * Uses ON_STOP, which dashes force, pressure, speed and temperatures but leaves the distance
	 * showing.
	 */
	private void clearInfoData()
	{
		SetInfoHeader(ON_STOP, 0f, 0f, 0f, 0f, 0f, 0f);
	}

}
