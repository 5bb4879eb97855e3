// Stand-in for a TV's DLNA AVTransport service (the TV can't be had): keeps the URL it was given,
// the transport state and a play position that runs while playing.
package standin.dlna

import org.jupnp.binding.annotations.UpnpAction
import org.jupnp.binding.annotations.UpnpInputArgument
import org.jupnp.binding.annotations.UpnpOutputArgument
import org.jupnp.binding.annotations.UpnpService
import org.jupnp.binding.annotations.UpnpServiceId
import org.jupnp.binding.annotations.UpnpServiceType
import org.jupnp.binding.annotations.UpnpStateVariable
import org.jupnp.model.types.UnsignedIntegerFourBytes

/**
 * Only five actions are offered, whereas AVTransport:1 also requires GetMediaInfo,
 * GetTransportSettings, GetDeviceCapabilities, Seek, Next and Previous, so a control point calling
 * one of those gets an error here.
 */
@UpnpService(
    serviceId = UpnpServiceId("AVTransport"),
    serviceType = UpnpServiceType(value = "AVTransport", version = 1)
)
class StandInAVTransport {

    @field:UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false)
    private var instanceId = UnsignedIntegerFourBytes(0)

    @field:UpnpStateVariable(name = "AVTransportURI", datatype = "string", sendEvents = false)
    private var transportUri: String = ""

    @field:UpnpStateVariable(name = "AVTransportURIMetaData", datatype = "string", sendEvents = false)
    private var transportUriMetaData: String = ""

    @field:UpnpStateVariable(name = "TransportPlaySpeed", datatype = "string", sendEvents = false)
    private var playSpeed: String = "1"

    /**
     * No LastChange variable is declared, so subscribers get no state events, whereas a standard
     * renderer reports transport changes through LastChange.
     */
    @field:UpnpStateVariable(name = "TransportState", datatype = "string", sendEvents = false)
    private var transportState: String = NO_MEDIA

    @field:UpnpStateVariable(name = "CurrentTrack", datatype = "ui4", sendEvents = false)
    private var track = UnsignedIntegerFourBytes(0)

    /**
     * Never updated, so GetPositionInfo reports a zero duration where a real renderer gives the
     * media's length.
     */
    @field:UpnpStateVariable(name = "CurrentTrackDuration", datatype = "string", sendEvents = false)
    private var trackDuration: String = "00:00:00"

    @field:UpnpStateVariable(name = "RelativeTimePosition", datatype = "string", sendEvents = false)
    private var relativeTime: String = "00:00:00"

    private var playedMillis = 0L
    private var playingSince = 0L

    /** Every URL the renderer was given, in order. */
    val receivedUrls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val currentUrl: String?
        get() = transportUri.ifEmpty { null }

    val state: String
        @Synchronized get() = transportState

    @Synchronized
    fun positionMillis(): Long {
        return playedMillis + if (transportState == PLAYING) System.currentTimeMillis() - playingSince else 0L
    }

    @UpnpAction(name = "SetAVTransportURI")
    @Synchronized
    fun setAVTransportURI(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes,
        @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") uri: String,
        @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") metaData: String?
    ) {
        transportUri = uri
        transportUriMetaData = metaData ?: ""
        receivedUrls.add(uri)
        track = UnsignedIntegerFourBytes(1)
        playedMillis = 0L
        transportState = STOPPED
    }

    @UpnpAction(name = "Play")
    @Synchronized
    fun play(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes,
        @UpnpInputArgument(name = "Speed", stateVariable = "TransportPlaySpeed") speed: String
    ) {
        // Play with no URI set returns normally, whereas the standard answers with error 701,
        // transition not available.
        if (transportUri.isEmpty()) return
        if (transportState != PLAYING) {
            playingSince = System.currentTimeMillis()
            transportState = PLAYING
        }
        playSpeed = speed
    }

    @UpnpAction(name = "Pause")
    @Synchronized
    fun pause(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes
    ) {
        // Pause when not playing is ignored rather than answered with error 701.
        if (transportState == PLAYING) {
            playedMillis = positionMillis()
            transportState = PAUSED
        }
    }

    @UpnpAction(name = "Stop")
    @Synchronized
    fun stop(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes
    ) {
        playedMillis = 0L
        transportState = if (transportUri.isEmpty()) NO_MEDIA else STOPPED
    }

    @UpnpAction(
        name = "GetPositionInfo",
        out = [
            UpnpOutputArgument(name = "Track", stateVariable = "CurrentTrack", getterName = "getTrack"),
            UpnpOutputArgument(name = "TrackDuration", stateVariable = "CurrentTrackDuration", getterName = "getTrackDuration"),
            UpnpOutputArgument(name = "TrackURI", stateVariable = "AVTransportURI", getterName = "getTrackUri"),
            UpnpOutputArgument(name = "RelTime", stateVariable = "RelativeTimePosition", getterName = "getRelTime")
        ]
    )
    fun getPositionInfo(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes
    ) {
        relativeTime = format(positionMillis())
    }

    @UpnpAction(
        name = "GetTransportInfo",
        out = [
            UpnpOutputArgument(name = "CurrentTransportState", stateVariable = "TransportState", getterName = "getState"),
            UpnpOutputArgument(name = "CurrentSpeed", stateVariable = "TransportPlaySpeed", getterName = "getPlaySpeed")
        ]
    )
    fun getTransportInfo(
        @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") id: UnsignedIntegerFourBytes
    ) {
    }

    fun getTrack(): UnsignedIntegerFourBytes = track

    fun getTrackDuration(): String = trackDuration

    fun getTrackUri(): String = transportUri

    fun getRelTime(): String = relativeTime

    fun getPlaySpeed(): String = playSpeed

    private fun format(millis: Long): String {
        val seconds = millis / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    companion object {
        const val NO_MEDIA = "NO_MEDIA_PRESENT"
        const val STOPPED = "STOPPED"
        const val PLAYING = "PLAYING"
        const val PAUSED = "PAUSED_PLAYBACK"
    }
}
