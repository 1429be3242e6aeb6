/*
 * Lists the PDF files from PdfTools' folder, sorted by file name, with a check box on each row.
 * Tapping a name opens that PDF in a viewer, and the send and delete buttons act on the checked
 * files. The file list backs the adapter directly, so showReports refills the list and then
 * notifies the adapter. The checked files are kept in a set apart from the rows, so the selection
 * survives row recycling, and files leave the app as FileProvider content URIs with read
 * permission granted.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The saved sessions: the PDF reports in PdfTools' folder. Tapping a name opens the report; the
 * check boxes select reports to send or delete. The selection starts empty.
 */
public class OldSessionsActivity extends BaseActivity {
    /**
     * This same list object is given to the ArrayAdapter, so changing it and then calling
     * notifyDataSetChanged is how the rows change.
     */
    private final List<File> reports = new ArrayList<>();
    /**
     * File equality is by path, so a File reloaded for the same path still matches an entry here.
     */
    private final Set<File> selected = new HashSet<>();
    private ArrayAdapter<File> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_sessions);

        adapter = new ArrayAdapter<>(this, R.layout.old_sessions_row, reports) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.old_sessions_row, parent, false);
                File report = reports.get(position);
                CheckBox check = row.findViewById(R.id.old_session_check);
                // The listener is cleared first because a recycled row still carries the previous
                // report's listener, and setChecked would fire it and add or remove the wrong
                // file.
                check.setOnCheckedChangeListener(null);
                check.setChecked(selected.contains(report));
                check.setOnCheckedChangeListener((box, isChecked) -> {
                    if (isChecked) selected.add(report);
                    else selected.remove(report);
                });
                TextView name = row.findViewById(R.id.old_session_name);
                name.setText(report.getName());
                name.setOnClickListener(v -> openReport(report));
                return row;
            }
        };
        ((ListView) findViewById(R.id.old_sessions_list)).setAdapter(adapter);
        // showReports calls into the adapter, so it can run only after the adapter exists.
        showReports();

        findViewById(R.id.send_button).setOnClickListener(v -> sendSelected());
        findViewById(R.id.delete_button).setOnClickListener(v -> askDeleteSelected());
    }

    private void showReports() {
        reports.clear();
        // RetrieveExistingPDFs gives null while the folder is missing.
        File[] files = PdfTools.getInstance(this).RetrieveExistingPDFs();
        if (files != null) {
            reports.addAll(Arrays.asList(files));
            reports.sort(Comparator.comparing(File::getName));
        }
        // Drops checked files that are no longer in the folder, so send and delete never act on a
        // file that has gone.
        selected.retainAll(reports);
        adapter.notifyDataSetChanged();
    }

    private Uri uriFor(File report) {
        // The authority is the package name plus ".provider" and must match the app's FileProvider
        // declaration; a file outside the provider's configured paths makes getUriForFile throw
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", report);
    }

    private void openReport(File report) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriFor(report), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void sendSelected() {
        if (selected.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // Walking reports rather than the HashSet keeps the URIs in the list's name order.
        for (File report : reports) {
            if (selected.contains(report)) uris.add(uriFor(report));
        }
        Intent intent;
        // One file goes as a single EXTRA_STREAM with ACTION_SEND; two or more need
        // ACTION_SEND_MULTIPLE with a list of URIs.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.send)));
    }

    private void askDeleteSelected() {
        if (selected.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_reports_question)
                .setPositiveButton(R.string.delete_old_session_yes, (dialog, which) -> {
                    for (File report : selected) {
                        report.delete();
                    }
                    selected.clear();
                    // Reloading from the folder afterwards makes the rows show what the folder
                    // holds after the deletes.
                    showReports();
                })
                .setNegativeButton(R.string.delete_old_session_no, null)
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocalizationWrapper.wrap, so this activity's resources
        // follow the language that class holds.
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }
}
