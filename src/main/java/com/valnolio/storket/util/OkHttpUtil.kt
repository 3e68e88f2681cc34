/*
 * Reads an OkHttp response's Date header as epoch milliseconds, or null when it is absent or
 * unparsable.
 */
package com.valnolio.storket.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Response

object OkHttpUtil {

    val Response.dateHeader: Long?
        get() {
            return try {
                // Locale.US keeps the English day and month names parseable whatever the device
                // locale is.
                val sdf = SimpleDateFormat(DEFAULT_DATE_FORMAT_PATTERN, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // A missing header becomes an empty string, which makes parse throw, so the result
                // is null.
                sdf.parse(header(DATE_HEADER) ?: "")?.time
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    private const val DEFAULT_DATE_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z"
    private const val DATE_HEADER = "Date"

}
