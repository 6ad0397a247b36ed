// Plain stand-in for the distribution site (a server that can't be had): serves
// /android/latest.json and the APK it names over HTTPS at the distribution hosts, from the
// manifest and APK files it is given; size, sha256 and the APK's address are filled in from them
// where the given manifest leaves them out.
package standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class DistributionStandIn {
    @Volatile private var manifest: File? = null
    @Volatile private var apk: File? = null

    fun publish(manifest: File, apk: File) {
        this.manifest = manifest
        this.apk = apk
    }

    fun start(): DistributionStandIn = apply { StandInHttps.serve("/android/", ::handle) }

    private fun handle(exchange: HttpExchange) {
        val manifest = manifest
        val apk = apk
        val path = exchange.requestURI.path
        when {
            manifest == null || apk == null -> StandInHttps.reply(exchange, 404, ByteArray(0))
            path == "/android/latest.json" -> {
                val json = JSONObject(manifest.readText())
                val bytes = apk.readBytes()
                if (!json.has("sizeBytes")) json.put("sizeBytes", bytes.size)
                if (!json.has("sha256")) {
                    json.put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                }
                if (!json.has("apkUrl")) json.put("apkUrl", "https://${exchange.requestHeaders.getFirst("Host")}/android/${apk.name}")
                StandInHttps.reply(exchange, 200, json.toString().toByteArray())
            }
            path == "/android/${apk.name}" -> StandInHttps.reply(exchange, 200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> StandInHttps.reply(exchange, 404, ByteArray(0))
        }
    }
}
