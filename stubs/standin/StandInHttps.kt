// Shared HTTPS listener of the server stand-ins (the import service and the distribution site):
// 127.0.0.1:443, where stubs/hosts sends their host names, with the certificate of the JVM's
// key store (javax.net.ssl.keyStore, made by build/android.sh and trusted through its trust store).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

object StandInHttps {
    private var server: HttpsServer? = null

    @Synchronized
    fun serve(path: String, handler: HttpHandler) {
        val running = server ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
        server = running
        runCatching { running.removeContext(path) }
        running.createContext(path, handler)
    }

    fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
