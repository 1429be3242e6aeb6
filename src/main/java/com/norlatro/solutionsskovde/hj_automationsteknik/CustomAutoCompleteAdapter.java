/*
 * Drop-down adapter that filters a fixed list of strings by case-insensitive substring and colours
 * each row. The first `cut` entries of the original list count as valid and are drawn black; all
 * others are drawn light grey. Because filtering keeps list order, valid matches stay at the top,
 * and tempValids records how many of them the shown list starts with.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {
    private final List<String> stringListFull;
    /**
     * validCount is the number of leading valid entries in the full list. tempValids is the same
     * count for the list currently shown.
     */
    public int validCount, tempValids;
    // Counted while filtering and copied to tempValids together with the list it belongs to.
    private int nextValids;

    public CustomAutoCompleteAdapter(Context context, List<String> typeList, int cut) {
        // ArrayAdapter uses typeList as its backing list, so clear and addAll during filtering
        // change it; stringListFull keeps an unfiltered copy to filter from.
        super(context, 0, typeList);
        stringListFull = new ArrayList<>(typeList);
        validCount = cut;
        tempValids = cut;
    }

    @Override
    public Filter getFilter() {
        return customFilter;
    }

    private final Filter customFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<String> suggestions = new ArrayList<>();
            // An empty or null constraint restores the full list with all validCount entries
            // marked valid.
            if (constraint == null || constraint.length() == 0) {
                suggestions.addAll(stringListFull);
                nextValids = validCount;
            } else {
                // Only the pattern is trimmed; items are lower-cased but matched untrimmed.
                String filterPattern = constraint.toString().toLowerCase().trim();
                nextValids = 0;

                int i = 0;
                for (String item : stringListFull) {
                    // i is the 1-based position in the full list, so i <= validCount marks an
                    // entry among the first cut.
                    i++;
                    if(item.toLowerCase().contains(filterPattern)) {
                        suggestions.add(item);
                        // Matches keep list order, so valid matches always come first in
                        // suggestions. For example, with cut 3, list [a, ab, c, abc] and filter
                        // "a", the suggestions are a, ab, abc and tempValids becomes 2.
                        if (i <= validCount) {
                            nextValids++;
                        }
                    }
                }
            }
            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            //noinspection unchecked
            addAll((List<String>) results.values);
            // Filter runs performFiltering off the UI thread and publishResults on it, so the
            // count is handed over here, together with the list it describes.
            tempValids = nextValids;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) resultValue;
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.generic_autocomplete_row, parent, false);
        }

        TextView tv = convertView.findViewById(R.id.generic_autocomplete_row);
        String item = getItem(position);

        if (item != null) {
            tv.setText(item);
            // Positions below tempValids are the valid matches at the top and are drawn black; the
            // rest are drawn light grey.
            if(tempValids > position) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(Color.LTGRAY);
            }
        }

        return convertView;
    }
}
