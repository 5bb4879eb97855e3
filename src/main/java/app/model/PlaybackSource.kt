/*
 * Immutable value pairing a source type, an optional title and a playback mode.
 */
package app.model

import app.contract.PlaybackMode
import app.contract.SourceType

data class PlaybackSource(
    val type: SourceType,
    val title: String?,
    val mode: PlaybackMode
) : PlaybackBase()
