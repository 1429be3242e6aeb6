/*
 * Screen for creating a new cable or editing an existing one; it returns the result to the
 * launching activity through setResult. On start it reads an optional CableItem and index from the
 * Intent and attaches a TextWatcher to every EditText under main_content. When editing, it then
 * fills the form from the cable. Each keystroke reruns the check that enables the save buttons
 * only while the four required fields are non-blank. Saving builds a fresh CableItem from the
 * eight inputs and returns it with "itemIndex", where -1 means add and any other value means
 * replace at that position.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Aktivitet för att skapa eller redigera en kabel.
 * Denna sida hanterar logiken som behövs för redigering eller skapande av kabel.
 *
 * Funktioner som ingår:
 * - onCreate: Starts the UI for the activity
 * - saveButton(boolean) -> Uppdaterar kabel/skapar ny kabel baserat på redigerat innehåll. Ny/ersätter gammal
 */
public class CreateEditCable extends BaseActivity {
    private Button _saveButton = null;
    private Button _saveAsCopyButton = null;
    private final List<EditText> _inputFields = new ArrayList<>();
    private CableItem _cableToEdit = null;
    /**
     * Stays -1 when the Intent carries no index, which the caller treats as adding a new cable.
     */
    private int editingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_edit_cable);

        // Sätt helt entydig fokus
        View title = findViewById(R.id.activity_title);
        // Giving the title focus keeps the initial focus off the input fields.
        title.requestFocus();

        _saveButton = findViewById(R.id.save_create_edit);
        _saveAsCopyButton = findViewById(R.id.save_as_copy_create_edit);

        Intent intent = getIntent();
        _cableToEdit = intent.getParcelableExtra("cableItem");
        editingIndex = intent.getIntExtra("itemIndex", -1);

        // Hitta root container
        ViewGroup root = findViewById(R.id.main_content);

        if (root != null) {
            // Watchers are attached before completeFields, so filling the fields when editing
            // already triggers the required-field check.
            fillEditTextsRecursively(root);
        }

        // Fyll EdittextFälten om kabel inte är null
        if (_cableToEdit != null) {
            // The copy button appears only when an existing cable is edited; for a new cable both
            // buttons would add, so only the plain save button is offered.
            _saveAsCopyButton.setVisibility(View.VISIBLE);
            _saveAsCopyButton.setOnClickListener(v -> saveButton(true));
            completeFields();
        } else {
            _saveAsCopyButton.setVisibility(View.GONE);
        }

        findViewById(R.id.cancel_create_edit).setOnClickListener(v -> cancelButton());
        _saveButton.setOnClickListener(v -> saveButton(false));

        // Needed for a new cable, where no text change fires at start; blank required fields are
        // highlighted and both buttons begin disabled.
        updateSaveButtonState();
    }

    private void saveButton(boolean saveAsCopyPressed) {
        // instantVisual is true, so both buttons turn grey and stay unclickable until finish()
        // closes the screen, which blocks a second save.
        clickEffect(findViewById(R.id.save_create_edit), true, true);
        clickEffect(findViewById(R.id.save_as_copy_create_edit), true, true);

        CableItem newCableItem = generateCableItemFromUI();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("cableItem", newCableItem);

        // editingIndex = -1 (gör add)
        // saveAsCopyPressed == true (gör add)
        // annars (gör replace)
        resultIntent.putExtra("itemIndex", saveAsCopyPressed ? -1 : editingIndex);

        // With copy pressed the index is forced to -1 so the caller adds. Otherwise editingIndex
        // is passed through, which is also -1 when creating.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private CableItem generateCableItemFromUI() {
        // Array positions must match the column order of the CableItem array constructor. Blank
        // optional fields are stored as empty strings, which the cable's float getters later
        // report as -999.9.
        String[] outFieldTexts = new String[8];
        outFieldTexts[0] = ((EditText) findViewById(R.id.hersteller_input)).getText().toString();
        outFieldTexts[1] = ((EditText) findViewById(R.id.kabeltyp_input)).getText().toString();
        outFieldTexts[2] = ((EditText) findViewById(R.id.fibercount_input)).getText().toString();
        outFieldTexts[3] = ((EditText) findViewById(R.id.diameter_input)).getText().toString();
        outFieldTexts[4] = ((EditText) findViewById(R.id.temperature_minimum_input)).getText().toString();
        outFieldTexts[5] = ((EditText) findViewById(R.id.temperature_maximum_input)).getText().toString();
        outFieldTexts[6] = ((EditText) findViewById(R.id.schubkraft_maximum_input)).getText().toString();
        outFieldTexts[7] = ((EditText) findViewById(R.id.einblasdruck_maximum_input)).getText().toString();

        return new CableItem(outFieldTexts, this);
    }

    // Rekursiv hjälpmetod
    private void fillEditTextsRecursively(ViewGroup parent) {
        // Depth-first walk, so EditTexts nested inside any layout level are also collected and
        // watched.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof EditText editText) {
                editText.addTextChangedListener(textWatcher);
                _inputFields.add(editText);
            } else if (child instanceof ViewGroup) {
                fillEditTextsRecursively((ViewGroup) child);
            }
        }
    }

    // ------------------ Check if required fields are correctly filled in UI
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private void updateSaveButtonState() {
        boolean allFilled = true;

        // Only these four fields are required; the temperature and limit fields may be left blank.
        int[] requiredIds = { R.id.hersteller_input, R.id.kabeltyp_input, R.id.fibercount_input, R.id.diameter_input };

        for (int id : requiredIds) {
            EditText editText = findViewById(id);
            if (editText != null) {
                String text = editText.getText().toString().trim();
                if (text.isEmpty()) {
                    allFilled = false;
                    // Blank required fields get a translucent highlight; filled ones get their
                    // normal background drawable back.
                    editText.setBackgroundColor(Color.argb(100, 255, 220, 88));
                } else {
                    editText.setBackgroundResource(R.drawable.edit_text_bg);
                }
            }
        }

        _saveButton.setEnabled(allFilled);
        _saveAsCopyButton.setEnabled(allFilled);
        int enabledColor = allFilled ? Color.GREEN : Color.LTGRAY;
        _saveButton.setBackgroundTintList(ColorStateList.valueOf(enabledColor));
        // The copy button is tinted only when visible, so it keeps its hidden state untouched for
        // new cables.
        if (_saveAsCopyButton.getVisibility() == View.VISIBLE)
            _saveAsCopyButton.setBackgroundTintList(ColorStateList.valueOf(enabledColor));
    }
    // ------------------------------------------------------------------------

    private void completeFields() {
        ((EditText) findViewById(R.id.hersteller_input)).setText(_cableToEdit.getManufacturer());
        ((EditText) findViewById(R.id.kabeltyp_input)).setText(_cableToEdit.getType());
        ((EditText) findViewById(R.id.fibercount_input)).setText(Integer.toString(_cableToEdit.getFiberCount()));
        ((EditText) findViewById(R.id.diameter_input)).setText(_cableToEdit.getDiameter());
        ((EditText) findViewById(R.id.temperature_minimum_input)).setText(ItemBase.precisionFormat(_cableToEdit.getMinTemperature()));
        ((EditText) findViewById(R.id.temperature_maximum_input)).setText(ItemBase.precisionFormat(_cableToEdit.getMaxTemperature()));
        ((EditText) findViewById(R.id.schubkraft_maximum_input)).setText(ItemBase.precisionFormat(_cableToEdit.getMaxSchubkraft()));
        ((EditText) findViewById(R.id.einblasdruck_maximum_input)).setText(ItemBase.precisionFormat(_cableToEdit.getMaxEinblasdruk()));
    }

    /**
     * No setResult call here, so the caller receives Android's default RESULT_CANCELED and nothing
     * is saved.
     */
    private void cancelButton() {
        clickEffect(findViewById(R.id.cancel_create_edit), false, true);
        finish();
    }

    /**
     * Greys out and disables v at once. When instantVisual is false, after 250 ms it restores a
     * green or light grey tint, chosen by isSave, and makes v clickable again.
     */
    void clickEffect(View v, boolean isSave, boolean instantVisual) {
        // disable button immediately to prevent double taps
        v.setBackgroundColor(Color.GRAY); // immediate color change
        v.setClickable(false);

        if (instantVisual) return; // skip to allow unhindered execution

        new Handler().postDelayed(() -> {
            // re-enable button after animation
            int color = isSave ? Color.GREEN : Color.LTGRAY;
            v.setBackgroundTintList(ColorStateList.valueOf(color));
            v.setClickable(true);
        }, 250);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes resources resolved through this activity follow
        // LocalizationWrapper. This includes the labels CableItem reads when it builds the
        // identifier.
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }
}
