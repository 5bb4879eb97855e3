package castcallback

import cast.CastDevice

interface DeviceSearchListener {
    /** All renderers found so far, on the main thread. */
    fun onSearchedDevices(devices: List<CastDevice>)
}
