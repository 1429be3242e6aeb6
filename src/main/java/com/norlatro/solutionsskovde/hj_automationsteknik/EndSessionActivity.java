/*
 * Presents the saved session form as a read-only end-of-session screen where only the remarks and
 * the kabel_meterzahlen_ende_input value stay editable, and finishes the session by saving a PDF
 * report, saving and emailing it, or deleting it. onCreate first converts the layout, then loads
 * the saved form, which sets selectedMachine. That value and crashSession, read from preferences,
 * decide whether the end value is required and how the buttons are colored. Both save paths
 * validate, disable the buttons and show a progress dialog; after 500 ms they store the editable
 * fields, render a landscape copy of the form to a bitmap for PdfTools and generate the PDF.
 * Afterwards the user lands in MainActivity with the task cleared, either directly or, when
 * emailing, once the chooser returns.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class EndSessionActivity extends BaseActivity implements CustomKeyboard.CustomKeyboardListener {

    /**
     * Identifies the email chooser result in onActivityResult; any result carrying this code,
     * whatever its resultCode, ends in a restart of MainActivity.
     */
    private static final int EMAIL_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Kept as a field because the text watcher in onCreate recolors it and both save paths disable
     * it.
     */
    Button _saveAndSendButton = null;
    private ImperialMetric _imperialMetric = null;
    /**
     * Null until loadData runs; PRESSURE_TESTER lifts the end-value requirement, disables that
     * field, blanks the computed length and switches PDF generation to its pressure-tester
     * variant.
     */
    Machine selectedMachine = null;


    LicenseManager licenseManager;
    /**
     * Read once in onCreate from the "NewSession" preferences key "crash_session", default false;
     * when true the end value is optional and the crash-test protocol title is shown.
     */
    boolean crashSession;
    private int spinnerTextID;

    private EditText kabel_meterzahlen_ende_input; // The input for  Aktuelle Kabellängen(Ende) in Meterzahlen
    private CustomKeyboard customKeyboard; // Declare the custom keyboard

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_session);
        View parentView = findViewById(R.id.end_session_parent);
        // Must precede the button lookups below, because it replaces the contents of buttonsField
        // with the end_session_buttons layout that holds those buttons.
        convertNewSessionLayoutToEndLayout(parentView);

        licenseManager = new LicenseManager(this);
        licenseManager.authorizationCheck(this);


        _imperialMetric = ImperialMetric.getInstance();



        // Must run before the machine check further down, since it is what sets selectedMachine.
        loadData();


        // Initialize UI buttons
        _saveAndSendButton = findViewById(R.id.save_and_send_button);
        _saveAndSendButton.setOnClickListener(v -> saveAndSend());

        View saveAndBackButton = findViewById(R.id.save_and_back_button);
        saveAndBackButton.setOnClickListener(v -> saveAndBack());

        View deleteButton = findViewById(R.id.delete_this_session_button);
        deleteButton.setOnClickListener(v -> deleteSession());

        SharedPreferences prefs = getSharedPreferences("NewSession", Context.MODE_PRIVATE);

        crashSession = prefs.getBoolean("crash_session", false);


        getIntent();



        kabel_meterzahlen_ende_input = findViewById(R.id.kabel_meterzahlen_ende_input);
        // The translucent yellow (alpha 100 of 255) marks the required end value as still empty;
        // it is cleared once text is entered or when the field is not required.
        kabel_meterzahlen_ende_input.setBackgroundColor(Color.argb(100, 255, 220, 88));
        kabel_meterzahlen_ende_input.setFocusable(true);
        kabel_meterzahlen_ende_input.setFocusableInTouchMode(true);
        kabel_meterzahlen_ende_input.setCursorVisible(true);
        kabel_meterzahlen_ende_input.setClickable(true);
        kabel_meterzahlen_ende_input.setLongClickable(true);



        customKeyboard = new CustomKeyboard(this, this); // First parameter is the activity, second is the listener
        // Only this field is registered with the custom keyboard in this activity, so the keyboard
        // callbacks below receive it. The setup that follows has three exclusive cases, checked in
        // order: a pressure tester, then a crash session, then the regular case that waits for an
        // end value.
        customKeyboard.addField(kabel_meterzahlen_ende_input, false);
            //Set pressure tester buttons to green
            if (selectedMachine == Machine.PRESSURE_TESTER) {
                // Pressure tester: no end value is needed, so the field is disabled and the save
                // buttons turn green at once.
                View back = findViewById(R.id.save_and_back_button);

                back.setBackgroundColor(Color.GREEN);

                kabel_meterzahlen_ende_input.setBackgroundColor(Color.argb(0, 0, 0, 0));
                kabel_meterzahlen_ende_input.setEnabled(false);

                _saveAndSendButton.setBackgroundColor(Color.GREEN);

            } else if (crashSession == true) {

                // Crash session: the title switches to the crash-test protocol and the crash,
                // safety shutdown and schubkraft inputs with their labels are hidden; INVISIBLE
                // keeps their space, so the rest of the form does not shift.
                TextView textView = findViewById(R.id.einblas_protokoll);
                textView.setText(R.string.new_session_crash_test_protocol);


                View back = findViewById(R.id.save_and_back_button);
                back.setBackgroundColor(Color.GREEN);
                View deleteSession = findViewById(R.id.delete_this_session_button);
                deleteSession.setBackgroundColor(Color.RED);

                _saveAndSendButton.setBackgroundColor(Color.GREEN);

                kabel_meterzahlen_ende_input.setBackgroundColor(Color.argb(0, 0, 0, 0));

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

            } else {
                // Regular case: the buttons follow the end field's content on every change; until
                // the first change they keep their layout colors.
                kabel_meterzahlen_ende_input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Non-empty text turns both save buttons green and delete red, clears the
                        // highlight and recomputes strecke_input; typing "4" then "45" recomputes
                        // twice.
                        if ((s.length() > 0) || crashSession) {
                            View back = findViewById(R.id.save_and_back_button);

                            back.setBackgroundColor(Color.GREEN);
                            View deleteSession = findViewById(R.id.delete_this_session_button);
                            deleteSession.setBackgroundColor(Color.RED);

                            _saveAndSendButton.setBackgroundColor(Color.GREEN);

                            kabel_meterzahlen_ende_input.setBackgroundColor(Color.argb(0, 0, 0, 0));

                            calcAndUpdateTotalLength();
                        } else {
                            // Gray out the buttons while the end value is empty
                            kabel_meterzahlen_ende_input.setBackgroundColor(Color.argb(100, 255, 220, 88));

                            View back = findViewById(R.id.save_and_back_button);
                            back.setBackgroundColor(Color.LTGRAY);

                            View deleteSession = findViewById(R.id.delete_this_session_button);
                            deleteSession.setBackgroundColor(Color.LTGRAY);

                            _saveAndSendButton.setBackgroundColor(Color.LTGRAY);

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }






        findViewById(R.id.GPS_ort_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this fixed map URL with ACTION_VIEW in whichever installed app handles it;
                // no session location is appended.
                String url = "https://www.google.se/maps/@";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

        // Replaces the default back behavior, since the callback is enabled from creation: back
        // leaves for MainActivity with CLEAR_TASK and NEW_TASK, discarding this task without
        // running any save step.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button press
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context returned by
        // LocalizationWrapper.wrap.
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so both sending and cancelling in the chooser lead back to
        // MainActivity.
        if (requestCode == EMAIL_ACTIVITY_REQUEST_CODE) {
            Toast.makeText(EndSessionActivity.this, R.string.saving_pdf, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(EndSessionActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }




    private void saveAndBack() {
        // Saving is blocked only when all three hold: the machine is not a pressure tester, the
        // end field is empty and this is not a crash session, so a crash session with an empty end
        // field passes. saveAndSend uses the same test, and in both it runs before the license
        // check, so a missing value is reported first.
        if (selectedMachine != Machine.PRESSURE_TESTER && (kabel_meterzahlen_ende_input.getText().toString().length() <= 0) && !(crashSession == true)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EndSessionActivity.this);

            alertDialogBuilder.setMessage(R.string.missing_value_warning);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // Showing Alert Message
            alertDialog.show();
        } else if (!licenseManager.isApproved()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EndSessionActivity.this);

            alertDialogBuilder.setMessage("License required");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // Showing Alert Message
            alertDialog.show();
        } else {

            // Disabling all three buttons stops a second tap from queueing another save or a
            // delete while the delayed work below is pending.
            findViewById(R.id.save_and_back_button).setEnabled(false);

            findViewById(R.id.delete_this_session_button).setEnabled(false);

            _saveAndSendButton.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(EndSessionActivity.this);
            builder.setTitle(R.string.saving_pdf);
            builder.setMessage(" ");
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            dialog.show();
            // new Handler() binds to this thread's looper, so the task runs on the UI thread after
            // 500 ms, giving the progress dialog time to show before the blocking save and render
            // steps.
            new Handler().postDelayed(() -> {

                // saveToImage stores the bitmap and session fields with PdfTools before
                // generatePDFForCurrentSession runs; its argument is true only for a pressure
                // tester.
                saveData();
                saveToImage();
                File generatedfile = PdfTools.getInstance(EndSessionActivity.this).generatePDFForCurrentSession(selectedMachine == Machine.PRESSURE_TESTER);
                dialog.dismiss();
                // A null or zero-length file counts as failure; both outcomes wait another 1000
                // ms, show a toast, release the PdfTools instance and restart MainActivity in a
                // cleared task.
                if ((generatedfile != null) && (generatedfile.length() != 0)) {
                    new Handler().postDelayed(() -> {
                        Toast.makeText(EndSessionActivity.this, EndSessionActivity.this.getResources().getString(R.string.saved_pdf), Toast.LENGTH_SHORT).show();
                        PdfTools.removeInstance();
                        Intent intent = new Intent(EndSessionActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }, 1000);
                } else {
                    new Handler().postDelayed(() -> {
                        Toast.makeText(EndSessionActivity.this, "An error occurred during Saving pdf", Toast.LENGTH_LONG).show();
                        PdfTools.removeInstance();
                        Intent intent = new Intent(EndSessionActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }, 1000);
                }

            }, 500);

        }
    }


    /**
     * Grays the delete button while the confirmation is open; "no" restores it to red, and "yes"
     * drops the PdfTools instance and saved graph and returns to MainActivity. The dialog cannot
     * be dismissed without choosing.
     */
    private void deleteSession() {
        View deleteButton = findViewById(R.id.delete_this_session_button);
        deleteButton.setBackgroundColor(Color.GRAY);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EndSessionActivity.this);

        alertDialogBuilder.setMessage(R.string.end_session_delete_question);
        alertDialogBuilder.setCancelable(false);

        // setting "no" button
        alertDialogBuilder.setNegativeButton(String.format(getResources().getString(R.string.delete_old_session_no)), (dialog, id) -> {
            dialog.cancel();
            View deleteButton2 = findViewById(R.id.delete_this_session_button);
            deleteButton2.setBackgroundColor(Color.RED);
        });

        // setting "yes" button
        alertDialogBuilder.setPositiveButton(String.format(getResources().getString(R.string.delete_old_session_yes)), (dialog, id) -> {
            // Makes all three buttons unclickable so nothing else starts while the activity is
            // being left.
            clickEffect(findViewById(R.id.delete_this_session_button));


            // Clear the graph if deleting a session
            PdfTools.removeInstance();

            ChartHelper.clearSavedGraph(getApplicationContext());

            Intent intent = new Intent(EndSessionActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Same validation as saveAndBack, but the orientation is locked during generation and the
     * progress dialog closes before the PDF is built rather than after. On success it opens the
     * email chooser instead of going home, and MainActivity is then reached through
     * onActivityResult.
     */
    private void saveAndSend() {

        if (selectedMachine != Machine.PRESSURE_TESTER && (kabel_meterzahlen_ende_input.getText().toString().length() <= 0) && !(crashSession == true)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EndSessionActivity.this);

            alertDialogBuilder.setMessage(R.string.missing_value_warning);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // Showing Alert Message
            alertDialog.show();
        } else if (!licenseManager.isApproved()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EndSessionActivity.this);

            alertDialogBuilder.setMessage("License required");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton("OK", (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // Showing Alert Message
            alertDialog.show();
        } else {
            // Lock the current orientation while the PDF is generated
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            findViewById(R.id.save_and_back_button).setEnabled(false);
            findViewById(R.id.delete_this_session_button).setEnabled(false);
            _saveAndSendButton.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(EndSessionActivity.this);
            builder.setTitle(R.string.saving_pdf);
            builder.setMessage(" ");
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            dialog.show();


            new Handler().postDelayed(() -> {
                saveData();
                saveToImage();



                dialog.dismiss();
                File generatedfile = PdfTools.getInstance(EndSessionActivity.this).generatePDFForCurrentSession(selectedMachine == Machine.PRESSURE_TESTER);
                if ((generatedfile != null) && (generatedfile.length() != 0)) {
                    PdfTools.removeInstance();
                    // Releases the orientation lock before handing over to the email app.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    sendEmail(generatedfile);
                } else {
                    // The failure path matches saveAndBack: a toast after 1000 ms and a restart of
                    // MainActivity.
                    new Handler().postDelayed(() -> {
                        Toast.makeText(EndSessionActivity.this, "An error occurred during Saving pdf", Toast.LENGTH_LONG).show();
                        PdfTools.removeInstance();
                        Intent intent = new Intent(EndSessionActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    }, 1000);
                }

            }, 500);
        }
    }

    /**
     * Only clickability changes here; the enabled state and the colors of the other buttons are
     * left as they are.
     */
    void clickEffect(View view) {
        View sendSave = findViewById(R.id.save_and_send_button);
        sendSave.setClickable(false);
        View save = findViewById(R.id.save_and_back_button);
        save.setClickable(false);

        View delete = findViewById(R.id.delete_this_session_button);
        delete.setClickable(false);

        view.setBackgroundColor(Color.GRAY);
    }



    /**
     * Inflates the new session layout in a fixed landscape configuration,
     * fills it with the saved session data and prepares it for PDF rendering.
     *
     * @return the prepared view without the session buttons
     */
    private View buildPdfView() {
        // Copying the current configuration keeps the locale and other settings, then size and
        // density are overridden. 960 by 576 dp at DENSITY_XHIGH (320 dpi, two pixels per dp)
        // gives 1920 by 1152 px, the same 1920 that saveToImage passes to layoutToBitmap, and
        // fontScale 1.0 keeps the user's font size setting out of the report.
        Configuration cfg = new Configuration(getResources().getConfiguration());
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        cfg.smallestScreenWidthDp = 600;
        cfg.screenWidthDp = 960;
        cfg.screenHeightDp = 576;
        cfg.densityDpi = DisplayMetrics.DENSITY_XHIGH;
        cfg.fontScale = 1.0f;

        LayoutInflater factory = LayoutInflater.from(createConfigurationContext(cfg));
        // Inflated without a parent from the overridden context, so the report layout does not
        // depend on this screen's size or rotation.
        View layout = factory.inflate(R.layout.activity_new_session, null);

        // Fill the form with the saved session data
        SessionFormLoader.loadIntoView(this, layout);
        // The end-session buttons added here come from an inflater on the activity context, not
        // the overridden one; they are hidden just below anyway.
        convertNewSessionLayoutToEndLayout(layout);
        Machine.replaceSpinnersForPdf(layout);
        PdfTools.replaceCheckboxesForPdf(layout);
        PdfTools.forceStateTextBlack(layout);

        // GONE rather than INVISIBLE, so the hidden buttons take no space in the rendered bitmap.
        layout.findViewById(R.id.save_and_send_button).setVisibility(View.GONE);
        layout.findViewById(R.id.save_and_back_button).setVisibility(View.GONE);
        layout.findViewById(R.id.delete_this_session_button).setVisibility(View.GONE);

        return layout;
    }

    /**
     * Writes the editable end-session fields to preferences first, ahead of buildPdfView, which
     * refills a fresh layout from saved session data. The rendered bitmap is then stored as the
     * END_SESSION_VIEW image, together with the firma and address text read from the on-screen
     * views, the session date and the crash flag.
     */
    private void saveToImage() {
        saveEndSessionData();

        View PdfReportView = buildPdfView();
        Bitmap bitmap = PdfTools.getInstance(EndSessionActivity.this).layoutToBitmap(PdfReportView, 1920);
        PdfTools.getInstance(EndSessionActivity.this).saveBitmapForCurrentSession(bitmap, PdfTools.SessionType.END_SESSION_VIEW);
        PdfTools.getInstance(EndSessionActivity.this).saveFirmaForCurrentSession(((TextView) findViewById(R.id.firma_input)).getText().toString());
        PdfTools.getInstance(EndSessionActivity.this).saveStreckenForCurrentSession(((TextView) findViewById(R.id.address_input)).getText().toString());

        SharedPreferences sharedPreferences  = getSharedPreferences("NEW_SESSION_SHARED_PREFERENCES", Context.MODE_PRIVATE);

        // When no date was stored, the literal placeholder "yyyy-mm-dd" is passed on to the PDF.
        String date = sharedPreferences.getString("date", "yyyy-mm-dd");
        PdfTools.getInstance(this).saveDateForPdf(date);

        PdfTools.getInstance(EndSessionActivity.this).saveCrashTestForCurrentSession(crashSession);

    }

    /**
     * Builds an ACTION_SEND intent with the PDF attached and starts it through a chooser for a
     * result, which onActivityResult matches by EMAIL_ACTIVITY_REQUEST_CODE; a null file returns
     * without starting anything.
     */
    private void sendEmail(File attachment) {

        if (attachment == null) return;

        //Set email as subject
        String subject = String.format("%s", "session");

        //Set email as message
        String message = "Session message.";

        //Intent to send email
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // Grants the receiving app read access to the content URI attached below; without it the
        // chosen app could not open the PDF.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built with no detections, replacing whatever StrictMode VM policy
        // the process had.
        StrictMode.setVmPolicy(builder.build());

        // FileProvider turns the file into a content URI. The authority is the package name plus
        // ".provider" and must match a FileProvider declared for the app, with the file inside its
        // configured paths, or getUriForFile throws IllegalArgumentException.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", attachment));
        // The message/rfc822 type limits the chooser to apps that register for email messages.
        emailIntent.setType("message/rfc822");

        PdfTools.removeInstance();

        // Set email as an email clients
        String EMAIL_CHOOSER_STRING = "Choose an email client";

        startActivityForResult(Intent.createChooser(emailIntent, EMAIL_CHOOSER_STRING), EMAIL_ACTIVITY_REQUEST_CODE);

    }

    /**
     * Only clears the saved graph through ChartHelper; the form values are stored separately by
     * saveEndSessionData.
     */
    private void saveData() {
        //Clear the graph
        ChartHelper.clearSavedGraph(getApplicationContext());

    }

    /**
     * Writes the absolute difference between the start and end meter readings into strecke_input:
     * start "120" and end "450" give "330", and start "450" with end "120" also gives "330". With
     * only an end value it shows that value normalized, so "075" becomes "75". For a pressure
     * tester, or when the end field is empty, the result is empty text.
     */
    void calcAndUpdateTotalLength() {

        String start = ((TextView) findViewById(R.id.kabel_meterzahlen_start_input)).getText().toString();

        String end = ((TextView) findViewById(R.id.kabel_meterzahlen_ende_input)).getText().toString();

        String text = "";
        if(selectedMachine==Machine.PRESSURE_TESTER){
            text ="";
        } else if (!start.isEmpty() && !end.isEmpty()){
            // Both fields must hold plain decimal integers within int range; Integer.valueOf
            // throws NumberFormatException otherwise, and nothing here catches it.
            int end_num = Integer.valueOf(end);
            int start_num = Integer.valueOf(start);
            System.out.println(end_num);
            System.out.println(start_num);
            int result = Math.abs(end_num - start_num);
            text =result + "";

            System.out.println(result);


        } else if (!end.isEmpty()){
            text =Integer.valueOf(end) + "";
        }



        ((TextView) findViewById(R.id.strecke_input)).setText(text);
    }


    /**
     * SessionFormLoader fills the form inside new_session_parent and returns the machine it
     * selected, which becomes selectedMachine.
     */
    private void loadData() {
        selectedMachine = SessionFormLoader.loadIntoView(this, findViewById(R.id.new_session_parent));
    }

    /**
     * Stores only the remarks, the end value and the computed strecke_input under
     * FormStateManager's "view_" keys in the "NEW_SESSION_XML_FORM_SHARED_DATA" file; the
     * read-only fields are not rewritten.
     */
    private void saveEndSessionData() {
        SharedPreferences sharedPreferences = getSharedPreferences("NEW_SESSION_XML_FORM_SHARED_DATA", Context.MODE_PRIVATE);
        FormStateManager.saveSelectedFields(findViewById(R.id.end_session_parent), sharedPreferences, R.id.bemerkungen_input, R.id.kabel_meterzahlen_ende_input, R.id.strecke_input);
    }

    /**
     * Sets the keyboard header for the focused field: the end-value label for
     * kabel_meterzahlen_ende_input, otherwise the fallback "input number".
     */
    @Override
    public void onUpdateHeader(EditText editText) {
        String headerText = "input number";
        int viewId = editText.getId();

        if (viewId == R.id.kabel_meterzahlen_ende_input) {
            headerText = getString(R.string.new_session_end);
        }

        customKeyboard.updateHeaderText(headerText);
    }

    @Override
    public void onToggle(EditText editText) {

    }

    /**
     * Moves to the next registered field, wrapping at the end. With three fields, index 2 goes to
     * (2+1)%3 = 0; with one field it stays on itself; a field missing from the list (index -1)
     * leads to the first. allFields must not be empty, since modulo by zero throws
     * ArithmeticException.
     */
    @Override
    public void onTabClick(EditText activeField, List<EditText> allFields, View currentView) {
        int currentIndex = allFields.indexOf(activeField);
        int nextIndex = (currentIndex + 1) % allFields.size();
        EditText nextField = allFields.get(nextIndex);

        customKeyboard.setActiveField(nextField, currentView);
    }

    /**
     * Makes the form read-only, then swaps the contents of buttonsField for the
     * end_session_buttons layout and locks the machine spinner. The walk comes first so the
     * freshly added buttons, which are TextViews, keep their clickability. findViewById also
     * matches the view it is called on, and a null result makes the walk a no-op because null
     * fails every instanceof test. buttonsField must exist in parent.
     */
    private void convertNewSessionLayoutToEndLayout(View parent) {

        convertEditToView(parent.findViewById(R.id.end_session_parent));

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout container = parent.findViewById(R.id.buttonsField);

        container.removeAllViews();

        View buttons = inflater.inflate(R.layout.end_session_buttons, container, false);

        container.addView(buttons);

        Spinner spinner = parent.findViewById(R.id.machine_spinner);
        View arrow = parent.findViewById(R.id.spinner_arrow);
        Machine.lockSpinner(spinner, arrow);
    }

    /**
     * Walks the tree depth first; a ViewGroup only passes the call on to its children. EditText
     * and CheckBox are tested before TextView because both are TextView subclasses and would
     * otherwise land in the generic branch.
     */
    private void convertEditToView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                convertEditToView(group.getChildAt(i));
            }
            return;
        }

        if (view instanceof EditText) {
            EditText editText = (EditText) view;

            // The remarks and the end value stay editable
            if (editText.getId() == R.id.bemerkungen_input || editText.getId() == R.id.kabel_meterzahlen_ende_input) {
                return;
            }

            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setClickable(false);
            editText.setLongClickable(false);
            editText.setCursorVisible(false);
            editText.setTextIsSelectable(false);
            editText.setHint(null);
            // TYPE_NULL keeps the soft keyboard from opening for the locked fields.
            editText.setInputType(InputType.TYPE_NULL);
            editText.clearFocus();
            return;
        }

        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            checkBox.setEnabled(false);
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setLongClickable(false);
            return;
        }

        // Plain labels, and any Button, which is also a TextView, lose click and long-click
        // handling here.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setClickable(false);
            textView.setLongClickable(false);
        }
    }




}
