package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Compile time list of available machine models.
 * Use {@link #setupSpinner setupSpinner} as well as
 * {@link #applyMachineSelection applyMachineSelection}
 * to help ease the burden of using these.
 */
public enum Machine {
    /**
     * The code strings are what fromCode matches and what toString returns. Renaming one makes
     * earlier stored values resolve to UNKNOWN. The match is case-sensitive, so "TriggAir" must
     * keep its casing.
     */
    UNKNOWN(      "unknown",      R.string.machine_unknown),
    V0(           "v0",           R.string.machine_v0),
    V0_HD(        "v0_hd",        R.string.machine_v0_hd),
    V0_7_5(       "v0_7_5",       R.string.machine_v0_7_5),
    V2(           "v2",           R.string.machine_v2),
    V3(           "v3",           R.string.machine_v3),
    V4(           "v4",           R.string.machine_v4),
    Trigger(      "TriggAir",     R.string.machine_triggAir),
    PRESSURE_TESTER("pressure_tester", R.string.PressureTester);

    public final String code;
    public final int label;

    Machine(
            String code,
            int label
    ) {
        this.code = code;
        this.label = label;
    }

    /**
     * UNKNOWN and PRESSURE_TESTER fall through to the default of 100.
     */
    public float getMaxForce() {
        switch (this) {
            case V0:     return  15f;
            case V0_HD:  return 200f;
            case V0_7_5: return 300f;
            case V2:     return 460f;
            case V3:     return 460f;
            case V4:     return 1000f;
            case Trigger: return 30f;
            default:     return 100f;
        }
    }

    /**
     * V2 and V3 share 115 by falling through.
     */
    public float getMaxSpeed() {
        switch (this) {
            case V0:     return 300f;
            case V0_HD:  return 110f;
            case V0_7_5: return 120f;
            case V2:
            case V3:     return 115f;
            case V4:     return 110f;
            case Trigger: return 150f;
            default:     return 100f;
        }
    }

    /**
     * Never returns null. A null or unmatched code gives UNKNOWN.
     */
    public static Machine fromCode(String code) {
        if (code == null) return UNKNOWN;
        for (Machine m : Machine.values()) if (m.code.equals(code)) return m;
        return UNKNOWN;
    }

    public boolean isPressureTester() {
        return this == PRESSURE_TESTER;
    }

    /**
     * ArrayAdapter displays toString() by default. The adapter below overrides both views to show
     * the localized label instead of this code.
     */
    @Override
    public String toString() { return code; }

    public static void setupSpinner(Context ctx, Spinner spinner) {
        if (spinner == null) return;

        // The full list includes UNKNOWN at index 0.
        setupSpinner(ctx, spinner, values());
    }

    /**
     * Will replace any content already in the spinner passed.
     * The spinner will have it's adapter replaced and selections
     * made simply resolve to a convenient enum value of machine.
     * */
    public static void setupSpinner(Context ctx, Spinner spinner, Machine[] options) {
        // With no options, the spinner keeps whatever adapter it already had.
        if (spinner == null || ctx == null || options == null || options.length == 0) {
            // If there are NO options or no context, do not
            // even try to set the adapter.
            return;
        }

        ArrayAdapter<Machine> adapter = new ArrayAdapter<Machine>(
                ctx,
                android.R.layout.simple_spinner_item,
                options
        ) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // closed field
                TextView tv = (TextView) super.getView(position, convertView, parent);
                Machine m = getItem(position);
                tv.setText(m != null ? ctx.getString(m.label) : "");
                // The closed field uses 20sp and one ellipsized line, while dropdown rows use 18sp
                // and may wrap.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tv.setTextColor(Color.BLACK);
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // dropdown list
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                Machine m = getItem(position);
                tv.setText(m != null ? ctx.getString(m.label) : "");
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTextColor(Color.BLACK);
                return tv;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Will attempt to find the machine specified in the spinners list of
     * options. If no such machine is found a defensive measure will be taken,
     * and the first or second option in the list will be selected. Note that
     * enum constants are used, not strings.
     *
     * @return The newly assigned value if any, and UNKNOWN if no selection was made.
     */
    public static Machine applyMachineSelection(Spinner spinner, Machine machine) {
        if (spinner == null) return UNKNOWN;

        SpinnerAdapter sa = spinner.getAdapter();
        // For any other adapter the first item is selected. The result is UNKNOWN unless that item
        // is a Machine.
        if (!(sa instanceof ArrayAdapter<?>)) {
            spinner.setSelection(0);
            return getSelected(spinner);
        }

        ArrayAdapter<?> adapter = (ArrayAdapter<?>) sa;
        int count = adapter.getCount();

        // An empty adapter leaves the current selection untouched.
        if (count <= 0) {
            return UNKNOWN;
        }

        for (int i = 0; i < count; i++) {
            Object it = adapter.getItem(i);
            // enum constants are compared by instance identity
            if (it == machine) {
                spinner.setSelection(i);
                return machine;
            }
        }

        // Not found, select the second entry if there is one, otherwise the first
        spinner.setSelection(count > 1 ? 1 : 0);
        // With the full values() list, index 0 is UNKNOWN and index 1 is V0, so a missing machine
        // selects V0. The returned value is what was actually selected, not the machine asked for.
        return getSelected(spinner);
    }

    public static Machine getSelected(@Nullable Spinner spinner) {
        if (spinner == null) return UNKNOWN;
        Object val = spinner.getSelectedItem();
        return (val instanceof Machine) ? (Machine)val : UNKNOWN;
    }

    public static void lockSpinner(Spinner spinner, @Nullable View arrowText) {
        if (spinner == null) return;

        spinner.setEnabled(false);
        spinner.setClickable(false);
        spinner.setFocusable(false);
        // The listener consumes every touch, so the dropdown stays closed even if the spinner is
        // re-enabled elsewhere. showSpinner removes it.
        spinner.setOnTouchListener((v, event) -> true);
        if (arrowText != null) arrowText.setVisibility(View.GONE);
    }

    public static void showSpinner(Spinner spinner) {
        if (spinner == null) return;

        spinner.setEnabled(true);
        spinner.setClickable(true);
        spinner.setFocusable(true);
        spinner.setOnTouchListener(null);
    }

    public static void disableAllBut(@NonNull Machine m, @Nullable Spinner spinner) {
        // @NonNull is not enforced at runtime, hence the explicit null check.
        if (spinner == null || m == null) return;

        // The adapter is replaced by a one-item list. The earlier options are gone until
        // setupSpinner is called again.
        setupSpinner(spinner.getContext(), spinner, new Machine[]{m});
        spinner.setSelection(0);
        spinner.setEnabled(false);
    }

    /**
     * Permanently rewrites the view tree. Every Spinner under v becomes a static TextView showing
     * the current selection.
     */
    public static void replaceSpinnersForPdf(View v) {
        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;

            TextView tv = new TextView(v.getContext());
            tv.setLayoutParams(spinner.getLayoutParams());

            Object selected = spinner.getSelectedItem();
            if (selected instanceof Machine) {
                tv.setText(v.getContext().getString(((Machine) selected).label));
            } else {
                tv.setText(selected != null ? selected.toString() : "");
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The tag is copied so that lookups by tag find the replacement view.
            tv.setTag(spinner.getTag());
            tv.setGravity(Gravity.CENTER_VERTICAL);

            ViewGroup parent = (ViewGroup) spinner.getParent();
            // A detached spinner is left in place and nothing is swapped.
            if (parent == null) return;
            int index = parent.indexOfChild(spinner);
            parent.removeView(spinner);
            // Inserting at the same index keeps the sibling order.
            parent.addView(tv, index);

        } else if (v instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup)v;
            // Each swap keeps the child count unchanged, so the index loop stays valid while
            // children are replaced.
            for (int i = 0; i < vg.getChildCount(); i++) {
                replaceSpinnersForPdf(vg.getChildAt(i));
            }
        }
    }
}
