/*
 * Carries jupnp's HTTP traffic to UPnP devices over OkHttp. jupnp calls createRequest to turn each
 * outgoing message into an OkHttp Call. It runs the Callable from createCallable on the
 * configuration's executor to get the device's answer. It calls abort to cancel a call and stop to
 * shut the client down.
 */
package transport

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jupnp.model.message.StreamRequestMessage
import org.jupnp.model.message.StreamResponseMessage
import org.jupnp.model.message.UpnpHeaders
import org.jupnp.model.message.UpnpMessage
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.message.header.UpnpHeader
import org.jupnp.transport.spi.AbstractStreamClient
import org.jupnp.transport.spi.AbstractStreamClientConfiguration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The UPnP stream client (HTTP requests to devices: descriptions, SOAP actions, GENA
 * subscriptions), over OkHttp.
 */
class DlnaStreamClient(
    private val config: Configuration = Configuration(Executors.newCachedThreadPool())
) : AbstractStreamClient<DlnaStreamClient.Configuration, Call>() {

    /**
     * Requests use a 10-second timeout, which also sets the OkHttp connect and read timeouts
     * below.
     */
    class Configuration(executor: ExecutorService) : AbstractStreamClientConfiguration(executor, 10)

    /**
     * Redirects are not followed, so a 3xx answer reaches jupnp as it is.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(config.timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .readTimeout(config.timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    override fun getConfiguration(): Configuration = config

    override fun createRequest(requestMessage: StreamRequestMessage): Call {
        val operation = requestMessage.operation
        val builder = Request.Builder().url(operation.uri.toString())
        // Host and Content-Length are left out because OkHttp derives them from the URL and the
        // body.
        requestMessage.headers.forEach { (name, values) ->
            if (!name.equals("Host", true) && !name.equals("Content-Length", true)) {
                values.forEach { builder.addHeader(name, it) }
            }
        }
        // A message without its own User-Agent gets one built from its UDA version.
        if (!requestMessage.headers.containsKey(UpnpHeader.Type.USER_AGENT)) {
            builder.header(
                "User-Agent",
                config.getUserAgentValue(requestMessage.udaMajorVersion, requestMessage.udaMinorVersion)
            )
        }
        val body = if (requestMessage.hasBody()) {
            if (requestMessage.bodyType == UpnpMessage.BodyType.STRING) {
                // String bodies are encoded with the message's declared charset, or UTF-8 when
                // none is given.
                requestMessage.bodyString.toByteArray(requestMessage.contentTypeCharset ?: Charsets.UTF_8)
            } else {
                requestMessage.bodyBytes
            }
        } else {
            null
        }
        // The body has no media type of its own, so its Content-Type comes from the copied message
        // headers.
        builder.method(operation.httpMethodName, body?.toRequestBody(null))
        return client.newCall(builder.build())
    }

    override fun createCallable(requestMessage: StreamRequestMessage, request: Call): Callable<StreamResponseMessage> {
        return Callable {
            // execute blocks the executor thread until the answer arrives, and use closes the
            // response once its body is read.
            request.execute().use { response ->
                val responseMessage = StreamResponseMessage(UpnpResponse(response.code, response.message))
                responseMessage.headers = UpnpHeaders(response.headers.toMultimap())
                val bytes = response.body?.bytes()
                // An empty body leaves the response without one; text or untyped content is set as
                // characters, anything else as raw bytes.
                if (bytes != null && bytes.isNotEmpty()) {
                    if (responseMessage.isContentTypeMissingOrText) {
                        responseMessage.setBodyCharacters(bytes)
                    } else {
                        responseMessage.setBody(UpnpMessage.BodyType.BYTES, bytes)
                    }
                }
                responseMessage
            }
        }
    }

    override fun abort(request: Call) {
        request.cancel()
    }

    override fun logExecutionException(t: Throwable): Boolean = false

    override fun stop() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        // shutdownNow interrupts requests still running on the jupnp executor.
        config.requestExecutorService.shutdownNow()
    }
}
