package io.tormera.sdk

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The ISO 8601 UTC form of event timestamps, as Iso8601Formatter writes them below API 26.
 */
internal object DateFormats {
    val isoFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
}
