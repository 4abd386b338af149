// Stand-in for the SDK's stats server, which can't be had here: it listens on loopback and keeps
// each JSON record POSTed to it.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class StatsServer : AutoCloseable {
    val records = LinkedBlockingQueue<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            records.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/stats"

    override fun close() = server.stop(0)
}
