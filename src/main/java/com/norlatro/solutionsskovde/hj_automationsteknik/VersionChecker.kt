/*
 * Fetches a JSON version descriptor from the chosen update server on a background coroutine,
 * compares its versionCode with the running one, then switches to the main thread to show a
 * dialog, a toast or a download button. The skipped version lives in private shared preferences:
 * the dialog's skip button writes it and checkForUpdate reads it, so a skipped release stops
 * prompting only on automatic checks. The download link is the server base URL joined with the
 * apkUrl from the JSON.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VersionChecker {

    const val DEFAULT_BASE_URL = "https://files.example/updates/"
    const val BETA_BASE_URL = "https://beta.example/updates_test/"

    /**
     * Keeps the base URL that answered, so the dialog can tell beta from default and build the
     * download link against the same server.
     */
    data class RemoteVersionInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val usedBaseUrl: String // a base URL actually used for download
    )

    @JvmStatic
    @JvmOverloads
    fun checkForUpdate(
        context: Context,
        currentVersionCode: Int,
        manualCheck: Boolean = false,
        button: Button? = null,
        baseUrl: String = DEFAULT_BASE_URL // pick which server to check
    ) {
        /**
         * The -1 default means that, until something is skipped, no remote code matches the
         * skipped value.
         */
        val prefs = context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
        val skippedVersion = prefs.getInt("skipped_version", -1)
        /**
         * Plain concatenation, so baseUrl must end with a slash, as both constants do.
         */
        val versionUrl = "$baseUrl" + "latest_version.json"

        /**
         * Hidden before the fetch and shown again only when a newer version is found, so it
         * disappears when up to date or when the check fails.
         */
        button?.visibility = View.GONE

        // A screen's own scope is cancelled when it is destroyed, so no dialog outlives it.
        ((context as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.IO)).launch(Dispatchers.IO) {
            try {
                val json = URL(versionUrl).readText()
                val jo = JSONObject(json)

                // A missing key or wrong type throws JSONException, which the catch below handles
                // like a network failure.
                val remoteVersionCode = jo.getInt("versionCode")
                val remoteVersionName = jo.getString("versionName")
                val apkUrl = jo.getString("apkUrl")

                val remote = RemoteVersionInfo(
                    versionCode = remoteVersionCode,
                    versionName = remoteVersionName,
                    apkUrl = apkUrl,
                    usedBaseUrl = baseUrl
                )

                val isBeta = baseUrl == BETA_BASE_URL
                val isNewVersion = remoteVersionCode > currentVersionCode
                // Example: current 10, remote 12, skipped 12 gives no dialog on an automatic check
                // but a dialog on a manual one.
                val shouldShowDialog = isNewVersion && (manualCheck || remoteVersionCode != skippedVersion)

                // On the beta server a manual check opens the dialog even when the remote code is
                // not newer, such as remote 9 against current 10.
                if (shouldShowDialog || (manualCheck && isBeta)) {
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(context, remote, prefs)
                    }
                } else if (manualCheck) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.no_update_available),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Show update button if newer version
                if (isNewVersion) {
                    withContext(Dispatchers.Main) {
                        button?.apply {
                            text = "V${remote.versionName}⬇️"
                            visibility = View.VISIBLE
                            setOnClickListener {
                                // Reruns as a manual check, so a skipped version still opens the
                                // dialog when the button is tapped.
                                checkForUpdate(context, currentVersionCode, true, button, baseUrl)
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // Automatic checks only log the failure; the user sees a toast only on a manual
                // check.
                Log.e("Updater", "Error reading version info from $versionUrl", e)
                if (manualCheck) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.failed_to_check_update),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog, so it must run on the main thread; checkForUpdate calls it inside a Main
     * context.
     */
    internal fun showUpdateDialog(context: Context, info: RemoteVersionInfo, prefs: SharedPreferences) {
        val isBeta = info.usedBaseUrl == BETA_BASE_URL
        val title = if (isBeta) "Beta Update Available (V${info.versionName})" else context.getString(R.string.update_available_title, info.versionName)

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(context.getString(R.string.update_available_message))
            .setPositiveButton(R.string.update_now) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(info.usedBaseUrl + info.apkUrl)
                }
                context.startActivity(intent)
            }
            .setNegativeButton(R.string.skip_this_version) { _, _ ->
                prefs.edit().putInt("skipped_version", info.versionCode).apply()
            }
            .setNeutralButton(R.string.later, null)
            .show()
    }
}
