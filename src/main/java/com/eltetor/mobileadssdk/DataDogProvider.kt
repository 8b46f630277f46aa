/*
 * Uses a ContentProvider only as a start-up hook. When the system creates the provider, onCreate
 * logs the SDK version and initializes the Datadog library: logs, traces and crash reports are on,
 * RUM is off, the EU1 site is used, and tracking consent is granted. All of the data operations
 * are stubs.
 */
package com.eltetor.mobileadssdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.ErrorCode
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

class DataDogProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        try {
            BMALog.i("BMAS", "Eltetor Mobile Ads 2.1.1")
            // If the provider has no context, Datadog is not initialized and the run branch logs a
            // warning instead.
            context?.let { context ->
                val configuration = Configuration.Builder(
                    logsEnabled = true,
                    tracesEnabled = true,
                    crashReportsEnabled = true,
                    rumEnabled = false
                ).useSite(DatadogSite.EU1).build()
                Datadog.initialize(
                    context,
                    Credentials("<DATADOG_CLIENT_TOKEN>", "release", "", ""),
                    configuration, TrackingConsent.GRANTED
                )
                BMALog.i("BMAS", "DataDog initialized")
            } ?: run {
                BMALog.w("BMAS", ErrorCode.DATADOG_NOT_INITIALIZED.message)
            }

        } catch (e: Exception) {
            // Any exception from building the configuration or from initializing is caught and
            // logged as a warning, so it does not propagate out of onCreate.
            BMALog.w("BMAS", ErrorCode.DATADOG_NOT_INITIALIZED.message, e)
        }
        return false
    }

    /**
     * The provider serves no data: query, insert and getType return null, and update and delete
     * report zero affected rows.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?,
        selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
