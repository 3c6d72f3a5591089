// Stand-in for the app's servers (the content API, the remote JSON files, the ad server and the usage endpoint), on loopback, over its own data in stubs/server/data.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * The replacement server: one HTTP listener on 127.0.0.1 for every service the app calls.
 * Paths: the content API and the remote files under v1/ (base URL setting "flap_baseurl"), the ad
 * server under v3/ads/ (setting "adserver_baseurl", the same base), the usage endpoint at
 * v1/usage (setting "usage_url"), and the images the data names at images/<name>.png.
 * What the app changes is kept in [store] until [reset] or the end of the run.
 */
class Server(dataDir: File) {
    val store = Store(dataDir)
    private val api = ContentApi(this)
    private val ads = AdServer(this)
    private var http: HttpServer? = null

    val port: Int
        get() = http?.address?.port ?: throw IllegalStateException("server not started")

    /** The base URL of every service here, with a trailing slash. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    val isRunning: Boolean
        get() = http != null

    val usageUrl: String
        get() = baseUrl + "v1/usage"

    /** Listens on 127.0.0.1 at [port] (0: a free port). */
    @Synchronized
    fun start(port: Int = 0): Server {
        if (http != null) return this
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        server.start()
        http = server
        return this
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        http = null
    }

    /** Forgets what the app changed: back to the data files. */
    fun reset() {
        store.reset()
        ads.reset()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call.read(exchange)
            store.log(call)
            route(call)
        } catch (e: Exception) {
            Reply.text(500, "server error: ${e.javaClass.simpleName}: ${e.message}")
        }
        try {
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            if (reply.body.isEmpty() || exchange.requestMethod == "HEAD") {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        } catch (e: IOException) {
            // the client went away
        } finally {
            exchange.close()
        }
    }

    private fun route(call: Call): Reply {
        val path = call.path
        return when {
            path.startsWith("images/") -> Images.serve(store, path.removePrefix("images/"), call.query)
            path.startsWith("articles/") -> Pages.serve(store, baseUrl, path.removePrefix("articles/"))
            path.startsWith("media/") -> Pages.media(store, path.removePrefix("media/"))
            path == "v1/usage" -> store.receiveUsage(call)
            path.startsWith("v3/ads/") -> ads.handle(call, path.removePrefix("v3/ads/"))
            path.startsWith("v1/static/") && path.removePrefix("v1/static/") in store.staticFileNames() ->
                store.staticFile(path.removePrefix("v1/static/"), call, baseUrl)
            path.startsWith("v1/") -> api.handle(call, path.removePrefix("v1/"))
            else -> Reply.error(404, "no such endpoint: $path")
        }
    }

    companion object {
        /**
         * Runs the server until the process is killed. Arguments: the data folder (default
         * stubs/server/data), then an optional file to write the port into; "--port N" picks the
         * port (default: a free one).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            var port = 0
            val rest = ArrayList<String>()
            var i = 0
            while (i < args.size) {
                if (args[i] == "--port" && i + 1 < args.size) {
                    port = args[i + 1].toInt()
                    i += 2
                } else {
                    rest.add(args[i++])
                }
            }
            val dataDir = File(rest.getOrElse(0) { "stubs/server/data" })
            val server = Server(dataDir).start(port)
            rest.getOrNull(1)?.let { File(it).writeText(server.port.toString()) }
            println("stand-in server on ${server.baseUrl} (data: ${dataDir.absolutePath})")
            Thread.currentThread().join()
        }
    }
}

/** One request: its path (without the leading slash), query, form fields and body. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    /** The form fields of a form-encoded body. */
    val form: Map<String, List<String>> by lazy {
        val type = headers["content-type"] ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8)) else emptyMap()
    }

    /** A form field, else a query parameter. */
    fun param(name: String): String? = form[name]?.firstOrNull() ?: query[name]?.firstOrNull()

    /** Every value of a repeated form field or query parameter. */
    fun params(name: String): List<String> = form[name] ?: query[name] ?: emptyList()

    fun header(name: String): String? = headers[name.lowercase()]

    companion object {
        fun read(exchange: HttpExchange): Call {
            val uri = exchange.requestURI
            val headers = HashMap<String, String>()
            exchange.requestHeaders.forEach { (k, v) -> if (v.isNotEmpty()) headers[k.lowercase()] = v[0] }
            var body = exchange.requestBody.readBytes()
            if (headers["content-encoding"]?.lowercase() == "deflate" && body.isNotEmpty()) {
                body = inflate(body)
            }
            val path = URLDecoder.decode(uri.rawPath.removePrefix("/"), "UTF-8")
            return Call(exchange.requestMethod.uppercase(), path, parseForm(uri.rawQuery ?: ""), headers, body)
        }

        /** A zlib stream (what java.util.zip.Deflater writes), or a raw deflate stream. */
        fun inflate(bytes: ByteArray): ByteArray {
            return try {
                InflaterInputStream(bytes.inputStream()).readBytes()
            } catch (e: IOException) {
                val out = ByteArrayOutputStream()
                InflaterInputStream(bytes.inputStream(), Inflater(true)).use { it.copyTo(out) }
                out.toByteArray()
            }
        }

        fun parseForm(text: String): Map<String, List<String>> {
            val result = LinkedHashMap<String, MutableList<String>>()
            if (text.isEmpty()) return result
            for (pair in text.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
                val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                result.getOrPut(key) { ArrayList() }.add(value)
            }
            return result
        }
    }
}

/** An answer: status, body and headers. */
class Reply(val status: Int, val body: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: Any?, status: Int = 200): Reply =
            Reply(status, Store.gson.toJson(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun text(status: Int, text: String): Reply = Reply(status, text.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")

        /** An HTTP error with the body every answer of the content API has. */
        fun error(status: Int, message: String): Reply =
            json(mapOf("success" to false, "errorcode" to status, "errormessage" to message), status)
    }
}
