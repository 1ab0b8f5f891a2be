// Stand-in for the three servers the app calls, which can't be had here: the service at
// getBaseUrl() (easy_vpn.php and easy_vpn_api.php), the public-IP echo api.ipify.org and the
// DNS-over-HTTPS resolver one.one.one.one. It is one HTTPS server on 127.0.0.1:443, started
// in-process by the start and the tests, which reach it through stubs/hosts and the truststore
// that android-resources.sh makes.
package com.vellelin.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ServiceStub {
    private val password = "password".toCharArray()
    private val activeUntil: MutableMap<String, Long> = ConcurrentHashMap()
    private var server: HttpsServer? = null

    /** The file whose text the service answers for get_server. */
    var serverList = File("stubs/servers.json")

    /**
     * The subscription check: every device is inactive unless a test's own call has made it
     * active until [endEpochSeconds].
     */
    fun activate(deviceId: String, endEpochSeconds: Long) {
        activeUntil[deviceId] = endEpochSeconds
    }

    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub-tls.p12").use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    /** The service down: connections are refused until the next start. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body = when ("$host${exchange.requestURI.path}") {
            "api.ipify.org/" -> exchange.remoteAddress.address.hostAddress
            "one.one.one.one/dns-query" -> lookup(params["name"].orEmpty())
            "www.service.example/easy_vpn.php" -> when {
                "get_server" in params -> servers()
                "id" in params -> params.getValue("id").let { id ->
                    JSONObject().put("status", if (id in activeUntil) "active" else "")
                        .put("end_ts", activeUntil[id] ?: 0)
                        .put("get_server", JSONArray(servers())).toString()
                }
                else -> null
            }
            "www.service.example/easy_vpn_api.php" -> when {
                "get_server" in params -> servers()
                "check_id" in params -> params.getValue("check_id").let { id ->
                    JSONObject().put("status", if (id in activeUntil) 1 else 0)
                        .put("date_end", activeUntil[id] ?: 0).toString()
                }
                else -> null
            }
            else -> null
        }
        val bytes = body?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun servers() = serverList.readText()

    /** DNS JSON as DNS-over-HTTPS resolvers answer it; no Answer when the name doesn't resolve. */
    private fun lookup(name: String): String {
        val answer = JSONObject().put("Status", 0)
        try {
            val address = InetAddress.getByName(name).hostAddress
            // Answers carry only name, type 1 and data, without the TTL, Question and flag fields
            // of the public resolver's JSON answers. The type parameter is ignored, so every query
            // gets an A record. Names are looked up by the JVM's own resolver rather than public
            // DNS.
            answer.put("Answer", JSONArray().put(JSONObject().put("name", name).put("type", 1).put("data", address)))
        } catch (e: UnknownHostException) {
            answer.put("Status", 3)
        }
        return answer.toString()
    }
}
