/*
 * Working replacement for the video backend at https://backend.example/videos/ (not reachable
 * here), to run on this machine. GET {base}/download?vimeo_id=ID answers with the download URLs
 * of the files it holds for that id, in the JSON the app reads:
 *   {"data":{"360p":…,"480p":…,"720p":…,"1080p":…},"message":"…","status":200}
 * A quality it holds no file for is null, an id folder without files gets "data":null, and an
 * unknown id gets status 404. GET {base}/files/… serves the files themselves.
 *
 * Files live in one folder: {folder}/{vimeoId}/{360p|480p|720p|1080p}.mp4, plus anything else
 * (such as an HLS playlist) under {folder}, served as is.
 * Start: java backend.VideoBackendKt FOLDER [PORT]   (the README gives the Maven command)
 */
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class VideoBackend(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL the app is pointed at, ending in "/". */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/videos/"

    init {
        server.createContext("/videos/download") { exchange -> exchange.use { download(it) } }
        server.createContext("/videos/files/") { exchange -> exchange.use { file(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun download(exchange: HttpExchange) {
        val id = exchange.requestURI.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "vimeo_id" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        val videoFolder = id?.takeIf { it.isNotEmpty() && !it.contains("..") && !it.contains('/') }?.let { File(folder, it) }
        if (videoFolder == null || !videoFolder.isDirectory) {
            reply(exchange, 404, mapOf("data" to null, "message" to "Unknown video", "status" to 404))
            return
        }
        val urls = QUALITIES.associateWith { quality ->
            File(videoFolder, "$quality.mp4").takeIf { it.isFile }?.let { "${baseUrl}files/$id/$quality.mp4" }
        }
        val data = if (urls.values.all { it == null }) null else urls
        reply(exchange, 200, mapOf("data" to data, "message" to "OK", "status" to 200))
    }

    private fun file(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/videos/files/"), "UTF-8")
        val file = File(folder, path)
        if (path.split('/').contains("..") || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = Gson().newBuilder().serializeNulls().create().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        val QUALITIES = listOf("360p", "480p", "720p", "1080p")
    }
}

fun main(args: Array<String>) {
    val backend = VideoBackend(File(args.getOrElse(0) { "videos" }), args.getOrElse(1) { "8080" }.toInt()).start()
    println("Video backend at ${backend.baseUrl}, serving ${File(args.getOrElse(0) { "videos" }).absolutePath}")
}
