/*
 * Stand-in for the dispatch back end that answers ring receipts, on this machine (127.0.0.1). It
 * answers POST /dispatch/offers/ring-received/ with {"live": true} while the receipt belongs to an
 * offer it holds as live, {"live": false} otherwise, and keeps every receipt it was sent.
 */
package dispatch

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject

/**
 * Serves on [port] (0: a free one) until [close]; [url] is what the app saves as apiUrl.
 */
class DispatchBackend(private val live: Set<String>, port: Int = 0) : AutoCloseable {

    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/dispatch/offers/ring-received/") { exchange ->
            val receipt = JSONObject(exchange.requestBody.reader().readText()).optString("receipt")
            received += receipt
            val answer = JSONObject().put("live", receipt in live).toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
