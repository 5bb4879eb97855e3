/*
 * Formats a play position given in milliseconds as mm:ss, or as hh:mm:ss once it reaches an hour,
 * with each field zero-padded to two digits.
 */
package formatting

import java.util.Locale

/**
 * Play positions as text: 65000 ms gives "01:05", 3725000 ms gives "01:02:05".
 */
object TimeFormatter {

    fun format(millis: Long): String {
        // Negative input counts as zero and leftover milliseconds are dropped, so -5 and 999 both
        // give "00:00".
        val totalSeconds = (if (millis < 0) 0 else millis) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }
}
