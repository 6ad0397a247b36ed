// Plain stand-in for the import service (a server that can't be had): the mobile-import API of
// MobileImportApi over HTTPS on this machine, for the hosts that MobileImportApi.base names. It
// links devices with the tickets it is given, checks every signature and one-time nonce, and
// imports the records it is given for an authkey.
package standin

import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class ImportServiceStandIn {
    private class Ticket(val account: String, val expiresAt: Long, var deviceId: String? = null)
    private class Device(val account: String, val key: PublicKey, var revoked: Boolean = false)
    private class Nonce(val deviceId: String, val issuedAt: Long)
    private class Records(val uid: String, val items: List<String>)
    private class Upload(val deviceId: String, val game: String, val authkey: String, val gameUid: String?) {
        var polls = 0
        var result: JSONObject? = null
    }
    private class Failure(val status: Int, val code: String) : Exception(code)

    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val nonces = ConcurrentHashMap<String, Nonce>()
    private val records = ConcurrentHashMap<String, Records>()
    private val accounts = ConcurrentHashMap<String, MutableSet<String>>()
    private val uploads = ConcurrentHashMap<String, Upload>()

    /** Nonces still to be handed out already expired, as if the device had been too slow. */
    val expireNextNonces = AtomicInteger()

    fun issueTicket(ticket: String, account: String, validForMs: Long = 10 * 60_000L) {
        tickets[ticket] = Ticket(account, System.currentTimeMillis() + validForMs)
    }

    fun giveRecords(authkey: String, uid: String, items: List<String>) {
        records[authkey] = Records(uid, items)
    }

    /** What the website's device management does. */
    fun revoke(deviceId: String) {
        devices[deviceId]?.revoked = true
    }

    fun start(): ImportServiceStandIn = apply { StandInHttps.serve(PREFIX, ::handle) }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to route(exchange.requestURI.path.removePrefix(PREFIX), bearer, JSONObject(body))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.code)
        }
        StandInHttps.reply(exchange, reply.first, reply.second.toString().toByteArray())
    }

    private fun route(path: String, bearer: String?, body: JSONObject): JSONObject = when (path) {
        "device-link/register" -> {
            val ticket = ticket(bearer)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("publicKey"))))
            val id = "device_" + hex(8)
            devices[id] = Device(ticket.account, key)
            ticket.deviceId = id
            JSONObject().put("deviceId", id)
        }
        "device-link/app-status" -> JSONObject().put("state", if (ticket(bearer).deviceId != null) "linked" else "pending")
        "device/challenge" -> {
            val id = body.getString("deviceId")
            val device = device(id)
            val ts = body.getLong("ts")
            if (Math.abs(System.currentTimeMillis() - ts) > 5 * 60_000L) throw Failure(400, "clock_skew")
            verify(device, "challenge:$ts", "0".repeat(64), body)
            val nonce = hex(32)
            nonces[nonce] = Nonce(id, if (expireNextNonces.getAndUpdate { maxOf(0, it - 1) } > 0) 0L else System.currentTimeMillis())
            JSONObject().put("nonce", nonce)
        }
        "device/import" -> signed(body) { id, game ->
            val url = body.getString("url")
            val operation = "import:$game:" + MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
                .joinToString("") { "%02x".format(it) }
            operation to {
                val authkey = URI(url).rawQuery.orEmpty().split("&").map { it.substringBefore("=") to it.substringAfter("=", "") }
                    .firstOrNull { it.first == "authkey" }?.second.orEmpty()
                val uploadId = "mobile_${game.lowercase(Locale.ROOT)}_" + hex(16)
                uploads[uploadId] = Upload(id, game, URLDecoder.decode(authkey, "UTF-8"), body.optString("gameUid").ifEmpty { null })
                JSONObject().put("uploadId", uploadId).put("state", "running")
            }
        }
        "device/status" -> signed(body) { id, game ->
            val uploadId = body.getString("uploadId")
            "status:$game:$uploadId" to {
                val upload = uploads[uploadId]?.takeIf { it.deviceId == id && it.game == game } ?: throw Failure(404, "upload_unknown")
                status(upload)
            }
        }
        "device/link-status" -> signed(body) { id, _ ->
            "link-status" to { JSONObject().put("username", devices.getValue(id).account) }
        }
        else -> throw Failure(404, "not_found")
    }

    private fun ticket(bearer: String?): Ticket {
        val ticket = tickets[bearer ?: ""] ?: throw Failure(401, "ticket_invalid")
        if (System.currentTimeMillis() > ticket.expiresAt) throw Failure(410, "ticket_expired")
        return ticket
    }

    private fun device(id: String): Device {
        val device = devices[id] ?: throw Failure(401, "device_unknown")
        if (device.revoked) throw Failure(401, "device_revoked")
        return device
    }

    private fun verify(device: Device, message: String, nonce: String, body: JSONObject) {
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.key)
                update("$message\n$nonce".toByteArray())
                verify(Base64.getDecoder().decode(body.getString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw Failure(401, "signature_invalid")
    }

    /** A signed call: its one-time nonce must be fresh and its signature cover the operation. */
    private fun signed(body: JSONObject, call: (String, String) -> Pair<String, () -> JSONObject>): JSONObject {
        val id = body.getString("deviceId")
        val device = device(id)
        val nonce = body.getString("nonce")
        val issued = nonces.remove(nonce)
        if (issued == null || issued.deviceId != id || System.currentTimeMillis() - issued.issuedAt > 2 * 60_000L) {
            throw Failure(401, "challenge_invalid")
        }
        val (operation, answer) = call(id, body.getString("game"))
        verify(device, operation, nonce, body)
        return answer()
    }

    @Synchronized
    private fun status(upload: Upload): JSONObject {
        upload.result?.let { return it }
        if (upload.polls++ == 0) return JSONObject().put("state", "running").put("progress", 40).put("message", "Reading history")
        val given = records[upload.authkey]
            ?: return JSONObject().put("state", "failed").put("errorReason", "invalidAuthkey").also { upload.result = it }
        val stored = accounts.getOrPut("${upload.game}:${given.uid}") { mutableSetOf() }
        val imported = given.items.count { stored.add(it) }
        val mismatch = upload.gameUid != null && upload.gameUid != given.uid
        return JSONObject().put("state", "success").put("progress", 100)
            .put("imported", imported).put("skipped", given.items.size - imported).put("errors", 0)
            .put("total", given.items.size).put("totalInAccount", stored.size)
            .put("currentItem", given.items.lastOrNull().orEmpty()).put("gameUid", given.uid)
            .put("uidMismatch", mismatch).put("expectedGameUid", if (mismatch) upload.gameUid else "")
            .also { upload.result = it }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val PREFIX = "/api/upload/mobile-import/"
    }
}
