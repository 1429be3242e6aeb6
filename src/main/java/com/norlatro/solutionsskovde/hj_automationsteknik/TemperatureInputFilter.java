/*
 * Checks each edit of a text field against the text it would produce and rejects edits that place
 * a minus sign anywhere but first or add a second minus or dot.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.text.InputFilter;
import android.text.Spanned;

// Allows at most one leading '-' and at most one '.'
public class TemperatureInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Create the modified string
        final String modified = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

        // indexOf is -1 without a minus, so this fails only for a later one: inserting "-" after
        // "12" gives "12-", index 2, and returning "" drops the insertion.
        if (!(modified.indexOf('-') <= 0)
                || (countOccurrences(modified, '-') > 1)
                || (countOccurrences(modified, '.') > 1)) {
            return "";
        }

        // Accept the input
        return null;
    }

    private int countOccurrences(String str, char c) {
        int count = 0;

        for (char ch : str.toCharArray()) {
            if (ch == c) {
                count++;
            }
        }
        return count;
    }
}
