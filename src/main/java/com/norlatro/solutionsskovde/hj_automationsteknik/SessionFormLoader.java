package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

public class SessionFormLoader {

    /**
     * These file names are storage keys; renaming either one loses the previously saved selection
     * and form data.
     */
    public static final String PREF_MACHINE = "NEW_SESSION_SHARED_PREFERENCES";
    public static final String PREF_FORM ="NEW_SESSION_XML_FORM_SHARED_DATA";

    public static Machine loadIntoView(Context context, View rootView) {
        // Load what was last used
        Machine machine = Machine.fromCode(context.getSharedPreferences(PREF_MACHINE, Context.MODE_PRIVATE)
                .getString("machine_code", null));

        // Apply to the Spinner
        Spinner spinner = rootView.findViewById(R.id.machine_spinner);

        // Layouts without the spinner still get their form state restored, and the stored machine
        // is still returned.
        if (spinner != null) {
            Machine.setupSpinner(context, spinner);
            Machine.applyMachineSelection(spinner, machine);
        }

        // Restore the saved state of the form for the user convenience
        FormStateManager.load(rootView, context.getSharedPreferences(PREF_FORM, Context.MODE_PRIVATE));

        return machine;
    }
}
