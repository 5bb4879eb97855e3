// Stand-in for a DLNA TV on the network (can't be had): a local UPnP MediaRenderer on this
// machine, hosted by its own jupnp service, with an AVTransport that records the URL it was given
// and answers play, pause, stop and position.
package standin.dlna

import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpService
import org.jupnp.UpnpServiceImpl
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder
import org.jupnp.model.DefaultServiceManager
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.DeviceIdentity
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.LocalService
import org.jupnp.model.meta.ManufacturerDetails
import org.jupnp.model.meta.ModelDetails
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.transport.spi.NetworkAddressFactory
import org.jupnp.transport.spi.StreamClient
import org.jupnp.transport.spi.StreamServer
import transport.DlnaStreamClient
import java.util.UUID

class StandInRenderer(val name: String = "客厅电视") {

    val transport = StandInAVTransport()

    private var upnpService: UpnpService? = null

    val isRunning: Boolean
        get() = upnpService != null

    fun start(): StandInRenderer {
        if (upnpService != null) return this
        val service = upnpService(Configuration())
        service.registry.addDevice(createDevice())
        upnpService = service
        return this
    }

    fun stop() {
        upnpService?.shutdown()
        upnpService = null
    }

    private fun upnpService(configuration: Configuration): UpnpService {
        val service = UpnpServiceImpl(configuration)
        service.startup()
        return service
    }

    @Suppress("UNCHECKED_CAST")
    private fun createDevice(): LocalDevice {
        val service = AnnotationLocalServiceBinder().read(StandInAVTransport::class.java) as LocalService<StandInAVTransport>
        service.setManager(object : DefaultServiceManager<StandInAVTransport>(service, StandInAVTransport::class.java) {
            override fun createServiceInstance(): StandInAVTransport = transport
        })
        return LocalDevice(
            DeviceIdentity(UDN(UUID.randomUUID())),
            UDADeviceType("MediaRenderer", 1),
            DeviceDetails(name, ManufacturerDetails("stand-in"), ModelDetails("StandInRenderer", "DLNA 投屏测试接收端", "1")),
            service
        )
    }

    /** Plain JVM transports: the app's OkHttp stream client and a JDK HTTP stream server. */
    private class Configuration : DefaultUpnpServiceConfiguration(0, 0, false) {
        override fun createStreamClient(): StreamClient<*> = DlnaStreamClient()

        override fun createStreamServer(networkAddressFactory: NetworkAddressFactory): StreamServer<*> =
            JdkStreamServer(JdkStreamServer.Config(networkAddressFactory.streamListenPort))
    }
}
