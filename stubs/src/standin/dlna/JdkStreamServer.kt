// The stand-in renderer's own HTTP side (descriptions and SOAP actions) over the JDK's
// com.sun.net.httpserver: jupnp's Jetty stream server is one Jetty per JVM
// (JettyServletContainer.INSTANCE), which the app's DLNABrowserService uses in the same test JVM.
package standin.dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.jupnp.model.message.Connection
import org.jupnp.transport.Router
import org.jupnp.transport.impl.HttpExchangeUpnpStream
import org.jupnp.transport.spi.StreamServer
import org.jupnp.transport.spi.StreamServerConfiguration
import java.net.InetAddress
import java.net.InetSocketAddress

class JdkStreamServer(private val config: Config) : StreamServer<JdkStreamServer.Config> {

    class Config(private val port: Int) : StreamServerConfiguration {
        override fun getListenPort(): Int = port
    }

    private var server: HttpServer? = null

    override fun init(bindAddress: InetAddress, router: Router) {
        val httpServer = HttpServer.create(InetSocketAddress(bindAddress, config.listenPort), 0)
        httpServer.createContext("/") { exchange ->
            router.received(object : HttpExchangeUpnpStream(router.protocolFactory, exchange) {
                override fun createConnection(): Connection = ExchangeConnection(exchange)
            })
        }
        httpServer.executor = router.configuration.streamServerExecutorService
        server = httpServer
    }

    override fun getPort(): Int = server?.address?.port ?: 0

    override fun getConfiguration(): Config = config

    override fun run() {
        server?.start()
    }

    override fun stop() {
        server?.stop(0)
    }

    private class ExchangeConnection(private val exchange: HttpExchange) : Connection {
        override fun isOpen(): Boolean = true

        override fun getRemoteAddress(): InetAddress? = exchange.remoteAddress?.address

        override fun getLocalAddress(): InetAddress? = exchange.localAddress?.address
    }
}
