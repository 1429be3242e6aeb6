/*
 * Form for creating a new pipe record or editing an existing one, returning the result to the
 * calling activity. The caller may pass a PipeItem as "pipeItem" and its list position as
 * "itemIndex"; with a pipe present, the fields are pre-filled and a save-as-copy button appears.
 * One shared TextWatcher on every EditText, plus the two checkbox listeners, re-run the
 * required-field check on each change, which highlights gaps and enables or greys out both save
 * buttons. Saving turns the form back into a PipeItem and returns it with RESULT_OK, along with
 * the index to overwrite, or -1 to append.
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
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class CreateEditPipe extends BaseActivity {

    private Button _saveButton = null;
    private Button _saveAsCopyButton = null;
    private final List<EditText> _inputFields = new ArrayList<>();
    private PipeItem _pipeToEdit = null;
    private int editingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_edit_pipe);

        // Gives the title the initial focus, if it is focusable, instead of the first input field.
        findViewById(R.id.activity_title).requestFocus();
        _saveButton = findViewById(R.id.save_create_edit);
        _saveAsCopyButton = findViewById(R.id.save_as_copy_create_edit);

        Intent intent = getIntent();
        _pipeToEdit = intent.getParcelableExtra("pipeItem");
        // -1 when no index extra is passed, which is the case for a brand-new pipe.
        editingIndex = intent.getIntExtra("itemIndex", -1);

        ViewGroup contentView = findViewById(R.id.main_content);
        // Watchers are attached before completeFields runs, so each pre-filled setText already
        // triggers a state update; the buttons it touches are assigned above.
        if(contentView != null) {
            fillEditTextsRecursively(contentView);
        }

        if(_pipeToEdit != null) {
            // The copy button exists only in edit mode; when hidden it is still enabled or
            // disabled, but its tint is left alone.
            _saveAsCopyButton.setVisibility(View.VISIBLE);
            _saveAsCopyButton.setOnClickListener(view -> saveButton(true));
            completeFields();
        } else {
            _saveAsCopyButton.setVisibility(View.GONE);
        }

        findViewById(R.id.cancel_create_edit).setOnClickListener(view -> cancelButton());
        _saveButton.setOnClickListener(view -> saveButton(false));

        // Checkbox listeners are attached after completeFields, so the box it ticks fires no
        // listener; the explicit update on the next line covers that state.
        addListeners();
        updateSaveButtonState();
    }

    /**
     * Keeps the gerieft and glatt boxes mutually exclusive: ticking one unticks the other, which
     * fires that box's listener with isChecked false and only refreshes the state. The user can
     * still untick both.
     */
    void addListeners() {
        CheckBox smoothCheck = findViewById(R.id.glatt_checkBox);
        smoothCheck.setOnCheckedChangeListener((checkBox, isChecked) -> {
            if(isChecked) {
                CheckBox riffleCheckBox = findViewById(R.id.gerieft_checkBox);
                riffleCheckBox.setChecked(false);
            }
            updateSaveButtonState();
        });

        CheckBox riffleCheck = findViewById(R.id.gerieft_checkBox);
        riffleCheck.setOnCheckedChangeListener((checkBox, isChecked) -> {
            if(isChecked) {
                CheckBox smoothCheckBox = findViewById(R.id.glatt_checkBox);
                smoothCheckBox.setChecked(false);
            }
            updateSaveButtonState();
        });
    }

    /**
     * A save is allowed only when the four text fields listed here are non-blank after trimming
     * and one of the two checkboxes is ticked. Each empty field is tinted with a translucent
     * highlight, and a filled field gets its normal background back. For example, a manufacturer
     * of "  " counts as empty and keeps both save buttons disabled. Temperature, schubkraft and
     * einblasdruck are optional.
     */
    private void updateSaveButtonState() {
        boolean allFilled = true;

        int[] obligatoryFields = {R.id.hersteller_input,
                                  R.id.rohrtyp_input,
                                  R.id.diameter_inner_input,
                                  R.id.diameter_outer_input,
                                };

        for(int id : obligatoryFields) {
            EditText field = findViewById(id);
            if(field != null) {
                if(field.getText().toString().trim().isEmpty()) {
                    field.setBackgroundColor(Color.argb(100, 0xFF , 0xDC , 0x58));
                    allFilled = false;
                } else {
                    field.setBackgroundResource(R.drawable.edit_text_bg);
                }
            }
        }

        CheckBox gCheck = findViewById(R.id.gerieft_checkBox);
        CheckBox glCheck = findViewById(R.id.glatt_checkBox);
        // Both boxes share one highlight, because either one satisfies the requirement.
        if(gCheck.isChecked() || glCheck.isChecked()) {
            findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.gerieft_checkBox).setBackgroundColor(Color.argb(100, 0xFF , 0xDC , 0x58));
            findViewById(R.id.glatt_checkBox).setBackgroundColor(Color.argb(100, 0xFF , 0xDC , 0x58));
            allFilled = false;
        }

        _saveButton.setEnabled(allFilled);
        _saveAsCopyButton.setEnabled(allFilled);
        int tint = allFilled ? Color.GREEN : Color.LTGRAY;
        _saveButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        if(_saveAsCopyButton.getVisibility() == View.VISIBLE) {
            _saveAsCopyButton.setBackgroundTintList(ColorStateList.valueOf(tint));
        }
    }

    /**
     * Requires _pipeToEdit to be non-null. Numeric values go through ItemBase.precisionFormat
     * before display.
     */
    private void completeFields() {
        ((EditText)findViewById(R.id.hersteller_input)).setText(_pipeToEdit.getManufacturer());
        ((EditText)findViewById(R.id.rohrtyp_input)).setText(_pipeToEdit.getType());
        ((EditText)findViewById(R.id.diameter_inner_input)).setText(_pipeToEdit.getInnerDiameter());
        ((EditText)findViewById(R.id.diameter_outer_input)).setText(_pipeToEdit.getOuterDiameter());
        ((EditText)findViewById(R.id.temperature_minimum_input)).setText(ItemBase.precisionFormat(_pipeToEdit.getMinTemperature()));
        ((EditText)findViewById(R.id.temperature_maximum_input)).setText(ItemBase.precisionFormat(_pipeToEdit.getMaxTemperature()));
        ((EditText)findViewById(R.id.schubkraft_maximum_input)).setText(ItemBase.precisionFormat(_pipeToEdit.getMaxSchubkraft()));
        ((EditText)findViewById(R.id.einblasdruck_maximum_input)).setText(ItemBase.precisionFormat(_pipeToEdit.getMaxEinblasdruk()));
        // Exactly one box ends up ticked, chosen by getGerieft.
        if(_pipeToEdit.getGerieft()) {
            ((CheckBox)findViewById(R.id.gerieft_checkBox)).setChecked(true);
        } else {
            ((CheckBox)findViewById(R.id.glatt_checkBox)).setChecked(true);
        }
    }

    /**
     * Both buttons are greyed and made unclickable, so a second tap cannot send another result
     * before finish takes effect. A copy returns index -1 so the caller appends it. Otherwise it
     * returns editingIndex, which is also -1 for a new pipe.
     */
    private void saveButton(boolean asCopy) {
        clickEffect(findViewById(R.id.save_create_edit), true, true);
        clickEffect(findViewById(R.id.save_as_copy_create_edit), true, true);
        PipeItem newPipeItem = generatePipeItemFromUI();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("pipeItem", newPipeItem);
        returnIntent.putExtra("itemIndex", (asCopy ? -1 : editingIndex));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * One instance is shared by all fields, so an edit in any field, optional ones included,
     * re-evaluates the whole form.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButtonState();
        }

        @Override public void afterTextChanged(Editable s) {}
    };

    /**
     * Builds the same ten-string record shape that CsvFileHandler passes to the PipeItem
     * constructor when reading a CSV row. Text is taken untrimmed. Slot 8 holds "X" when glatt is
     * ticked, slot 9 holds "X" when gerieft is ticked, and each holds "" otherwise.
     */
    private PipeItem generatePipeItemFromUI() {
        String[] infoStrings = new String[10];
        infoStrings[0] = ((EditText) findViewById(R.id.hersteller_input)).getText().toString();
        infoStrings[1] = ((EditText) findViewById(R.id.rohrtyp_input)).getText().toString();
        infoStrings[2] = ((EditText) findViewById(R.id.diameter_inner_input)).getText().toString();
        infoStrings[3] = ((EditText) findViewById(R.id.diameter_outer_input)).getText().toString();
        infoStrings[4] = ((EditText) findViewById(R.id.temperature_minimum_input)).getText().toString();
        infoStrings[5] = ((EditText) findViewById(R.id.temperature_maximum_input)).getText().toString();
        infoStrings[6] = ((EditText) findViewById(R.id.schubkraft_maximum_input)).getText().toString();
        infoStrings[7] = ((EditText) findViewById(R.id.einblasdruck_maximum_input)).getText().toString();
        boolean riffled = ((CheckBox) findViewById(R.id.gerieft_checkBox)).isChecked();
        infoStrings[8] = ((CheckBox) findViewById(R.id.glatt_checkBox)).isChecked() ? "X" : "";
        infoStrings[9] = riffled ? "X" : "";
        return new PipeItem(infoStrings, this);
    }

    /**
     * Walks the view tree depth-first, registering the shared watcher on every EditText at any
     * nesting level and collecting it in _inputFields.
     */
    private void fillEditTextsRecursively(ViewGroup parentView) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View child = parentView.getChildAt(i);

            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.addTextChangedListener(textWatcher);
                _inputFields.add(editText);
            }

            if (child instanceof ViewGroup) {
                fillEditTextsRecursively((ViewGroup) child);
            }
        }
    }

    /**
     * No result is set, so the caller receives Android's default RESULT_CANCELED and nothing is
     * saved.
     */
    private void cancelButton() {
        clickEffect(findViewById(R.id.cancel_create_edit), false, true);
        finish();
    }

    /**
     * Greys the view and blocks clicks. Only when fastEffect is false does it restore a green or
     * light-grey tint, based on isEnabled, and clickability after 250 ms. Every call in this class
     * passes true, so the view stays disabled until the activity finishes.
     */
    void clickEffect(View view, boolean isEnabled, boolean fastEffect) {
        /* Grey out */
        view.setBackgroundColor(Color.GRAY);
        view.setClickable(false);

        if(!fastEffect) {
            new Handler().postDelayed(() -> {
                ColorStateList tint = ColorStateList.valueOf(isEnabled ? Color.GREEN : Color.LTGRAY);
                view.setBackgroundTintList(tint);
                view.setClickable(true);
            }, 250);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes the base context through LocalizationWrapper.wrap, so the activity resolves its
        // resources from the wrapped context.
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }
}
