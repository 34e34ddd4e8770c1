/*
 * Formats a Date as an ISO-8601 timestamp, using java.time from API 26 on and SimpleDateFormat
 * below that.
 */
package io.tormera.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object Iso8601Formatter {
    fun formatIso8601(date: Date): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // java.time is only available from API 26 on
            DateFormats.isoFormatter.format(date.toInstant())
        } else {
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // threads; the Z is a quoted literal, so only the UTC zone makes it accurate.
            SimpleDateFormat(
                ISO8601_PATTERN, Locale.ENGLISH
            ).apply { timeZone = TimeZone.getTimeZone(ISO8601_ZONE) }.format(date)
        }

    private const val ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    private const val ISO8601_ZONE = "UTC"
}
