/*
 * Copies form values between a view tree and SharedPreferences under keys made of "view_" plus the
 * view's resource entry name. save and load walk the whole tree depth first but touch only views
 * that have an id and the String tag "state"; saveSelectedFields writes the given ids whatever
 * their tag. EditText and other TextView values are stored as strings and CheckBox values as
 * booleans, and writes go through commit, which blocks until the data is written.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class FormStateManager {

    private static final String TAG_STATE = "state";

    private FormStateManager() {
    }

    /**
     * Matches only a String tag equal to "state"; other tag objects, or no tag, are ignored.
     */
    private static boolean isStateView(View view) {
        Object tag = view.getTag();
        return tag instanceof String && TAG_STATE.equals(tag);
    }

    public static void save(View root, SharedPreferences prefs) {
        // A null root or preferences object makes save and load do nothing.
        if (root == null || prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        saveRecursive(root, editor);


        editor.commit();
    }


    public static void load(View root, SharedPreferences prefs) {
        if (root == null || prefs == null) return;

        loadRecursive(root, prefs);
    }

    /**
     * Ids not found under root are skipped; unlike save, there is no null check on root or prefs
     * and no tag requirement.
     */
    public static void saveSelectedFields(View root, SharedPreferences prefs, int... viewIds) {
        SharedPreferences.Editor editor = prefs.edit();

        for (int viewId : viewIds) {
            View view = root.findViewById(viewId);
            if (view == null) continue;

            String key = buildKey(view);

            // CheckBox and EditText are tested before TextView because both are TextView
            // subclasses.
            if (view instanceof EditText) {
                editor.putString(key, ((EditText) view).getText().toString());
            } else if (view instanceof CheckBox) {
                editor.putBoolean(key, ((CheckBox) view).isChecked());
            } else if (view instanceof TextView) {
                editor.putString(key, ((TextView) view).getText().toString());
            }
        }

        editor.commit();
    }

    /**
     * Children are handled before the view itself; a ViewGroup never matches a value type, so only
     * leaf views are written.
     */
    private static void saveRecursive(View view, SharedPreferences.Editor editor) {

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                saveRecursive(group.getChildAt(i), editor);
            }
        }

        if (!isStateView(view)) return;
        // Views without an id are skipped because the key is built from the id.
        if (view.getId() == View.NO_ID) return;

        String key = buildKey(view);

        if (view instanceof EditText) {
            editor.putString(key, ((EditText) view).getText().toString());
        } else if (view instanceof CheckBox) {
            editor.putBoolean(key, ((CheckBox) view).isChecked());
        } else if (view instanceof TextView) {
            editor.putString(key, ((TextView) view).getText().toString());
        }
    }


    private static void loadRecursive(View view, SharedPreferences prefs) {

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                loadRecursive(group.getChildAt(i), prefs);
            }
        }

        if (!isStateView(view)) return;
        if (view.getId() == View.NO_ID) return;

        String key = buildKey(view);

        if (view instanceof EditText) {
            try {
                // Without a stored key the view keeps its current value. A key stored with another
                // type, such as a boolean read as a string, raises ClassCastException, which is
                // logged and leaves the view unchanged.
                if (prefs.contains(key)) {
                    String text = prefs.getString(key, "");
                    ((EditText) view).setText(text);
                }
            } catch (ClassCastException e) {
                Log.e("FormStateManager", "Type mismatch for key: " + key);
            }
        } else if (view instanceof CheckBox) {
            try {
                if (prefs.contains(key)) {
                    boolean checked = prefs.getBoolean(key, false);
                    ((CheckBox) view).setChecked(checked);
                }
            } catch (ClassCastException e) {
                Log.e("FormStateManager", "Type mismatch for key: " + key);
            }
        } else if (view instanceof TextView) {
            try {
                if (prefs.contains(key)) {
                    String text = prefs.getString(key, "");
                    ((TextView) view).setText(text);
                }
            } catch (ClassCastException e) {
                Log.e("FormStateManager", "Type mismatch for key: " + key);
            }
        }
    }

    /**
     * A view with id firma_input gets "view_firma_input"; if the id has no resource name, the
     * numeric id is used instead, as in "view_1234".
     */
    private static String buildKey(View view) {
        try {
            String viewName = view.getResources().getResourceEntryName(view.getId());
            return "view_" + viewName;
        } catch (Exception e) {
            return "view_" + view.getId();
        }
    }
}
