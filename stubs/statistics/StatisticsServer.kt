// Statistics server stand-in: a small HTTP server on this machine in place of the maker's statistics API. It answers
// GET /ble.php with 200 and records each query. The app is pointed at it by the system property api.server.url
// (AppInfoService.apiServerUrl), e.g. -Dapi.server.url=http://127.0.0.1:8089/ ; run main() to keep one up by hand.
package com.gardato.arnavisensorconfigurator.stubs.statistics

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StatisticsServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each /ble.php query received, as its decoded parameters in the order sent. */
    val queries: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** Base URL to give the app as api.server.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/ble.php") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            queries.add(query)
            println("statistics: ${exchange.requestMethod} /ble.php $query")
            exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 200 else 405, -1)
            exchange.close()
        }
    }

    fun start(): StatisticsServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** One server per process, already set as api.server.url: the app reads that URL only once. */
        val shared: StatisticsServer by lazy {
            StatisticsServer().start().also { System.setProperty("api.server.url", it.url) }
        }
    }
}

fun main(args: Array<String>) {
    val server = StatisticsServer(args.firstOrNull()?.toInt() ?: 8089).start()
    println("statistics server at ${server.url}")
}
