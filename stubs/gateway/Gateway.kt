// Stand-in for the user's SMS gateway server, which is not in this repo: a small working server on
// 127.0.0.1 and a free port, with the JDK's HTTP server. It accepts one token, hands out its queue of
// SMS one at a time (GET /sms/next: 200 with the SMS, 204 when empty, 401 for another token) and
// keeps the statuses posted for the SMS it handed out (POST /sms/{id}/status), per id.
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class Gateway(private val token: String) : AutoCloseable {
    private val waiting = ConcurrentLinkedQueue<JSONObject>()
    private val handedOut = ConcurrentHashMap.newKeySet<Int>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The statuses received, by SMS id. */
    val statuses = ConcurrentHashMap<Int, JSONObject>()

    /** While false, the gateway is out of order for statuses: it answers them 503 and keeps none. */
    @Volatile var acceptsStatuses = true

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/sms/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Queues an SMS and returns its id. */
    @Synchronized
    fun queue(phone: String, message: String): Int {
        val id = ++lastId
        waiting.add(JSONObject().put("id", id).put("phone", phone).put("message", message))
        return id
    }

    fun waitingCount() = waiting.size

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return exchange.sendResponseHeaders(401, -1)
        }
        val path = exchange.requestURI.path.split('/')
        val id = path.getOrNull(2)?.toIntOrNull()
        if (exchange.requestMethod == "GET" && path.size == 3 && path[2] == "next") {
            val sms = waiting.poll() ?: return exchange.sendResponseHeaders(204, -1)
            handedOut.add(sms.getInt("id"))
            val body = sms.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } else if (exchange.requestMethod == "POST" && path.size == 4 && path[3] == "status" && id in handedOut) {
            if (!acceptsStatuses) return exchange.sendResponseHeaders(503, -1)
            statuses[id!!] = JSONObject(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(204, -1)
        } else {
            exchange.sendResponseHeaders(404, -1)
        }
    }

    override fun close() = server.stop(0)
}
