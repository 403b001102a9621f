/*
 * Stand-in for the Added server, which can't be had here. It is not the real server: a small HTTP
 * server on 127.0.0.1 that answers the requests the SDK's AddedRequester makes, from the JSON
 * files of a data folder:
 *   GET  /init/{appKey}               answers init/{appKey}.json
 *   POST /campaigns/{kind}            answers campaigns/{kind}/{placementKey}.json, the placement
 *                                     key taken from the request body
 *   POST /records/{type}?{times}      answers a new requestId
 * A key with no file gets 404. Every request is printed as one line: method, path, query and body.
 *
 * Run: AddedStandInServer <data folder> [port], the port 8089 when left out.
 */
package biz.fenmeren.added.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AddedStandInServer(private val dataFolder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /**
     * The lines printed so far, one for each request received.
     */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): AddedStandInServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery ?: ""
        val body = exchange.requestBody.bufferedReader().readText()
        val line = "$method $path $query $body".replace(Regex(" +"), " ").trim()
        println("[added-server] $line")
        requests.add(line)

        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val answer: String? = when {
            method == "GET" && parts.size == 2 && parts[0] == "init" ->
                dataFile("init", parts[1])
            method == "POST" && parts.size == 2 && parts[0] == "campaigns" ->
                placementKeyOf(body)?.let { dataFile("campaigns/${parts[1]}", it) }
            method == "POST" && parts.size == 2 && parts[0] == "records" ->
                """{"requestId":"${UUID.randomUUID()}"}"""
            else -> null
        }

        val bytes = (answer ?: """{"error":"not found"}""").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun dataFile(folder: String, key: String): String? =
        File(File(dataFolder, folder), "$key.json").takeIf { it.isFile }?.readText()

    private fun placementKeyOf(body: String): String? =
        runCatching { Json.parseToJsonElement(body).jsonObject["placementKey"]?.jsonPrimitive?.content }
            .getOrNull()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val dataFolder = File(args.getOrElse(0) { "stubs/server/data" })
            val port = args.getOrNull(1)?.toInt() ?: 8089
            val server = AddedStandInServer(dataFolder, port).start()
            println("[added-server] serving ${dataFolder.absolutePath} at ${server.baseUrl}")
        }
    }
}
