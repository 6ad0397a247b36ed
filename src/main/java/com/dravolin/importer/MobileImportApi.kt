/*
 * Sends JSON requests to the import backend picked by region and turns any non-2xx response into
 * HttpFailure. Calls that carry a ticket (registerDevice, linkStatus) go straight through request.
 * submit, status and checkDevice go through signedRequest, which needs a device already linked in
 * AndroidDeviceIdentity. Each signed call first gets a nonce from the challenge endpoint, then
 * signs an operation string with it and posts the payload with device id, game, nonce and
 * signature.
 */
package com.dravolin.importer

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object MobileImportApi {
  /**
   * Stands in for the nonce when signing the challenge request itself, because the real nonce only
   * arrives in that call's reply.
   */
  private const val NONCE_PLACEHOLDER = "0000000000000000000000000000000000000000000000000000000000000000"

  /**
   * The message holds only the status, so callers read status and code to branch.
   */
  class HttpFailure(val status: Int, val code: String?) : IllegalStateException("HTTP $status")
  /**
   * The "local" region and any unknown region throw before a connection is opened.
   */
  internal fun base(region: String) = when (region) {
    "global" -> "https://import-service.example"
    "ru" -> "https://ru.import-service.example"
    "local" -> throw IllegalArgumentException("LAN import is available only in debug builds")
    else -> throw IllegalArgumentException("Unsupported import region")
  }
  private fun request(region: String, path: String, ticket: String?, payload: JSONObject? = null): JSONObject {
    val connection = URL(base(region) + path).openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx reply lands in the non-2xx branch and throws
      // HttpFailure.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 12000
      connection.readTimeout = 12000
      connection.requestMethod = if (payload == null) "GET" else "POST"
      if (ticket != null) connection.setRequestProperty("Authorization", "Bearer $ticket")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (payload != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { stream -> stream.write(payload.toString().toByteArray(Charsets.UTF_8)) }
      }
      // Reading responseCode sends the request and waits for the reply, within the 12000 ms
      // connect and read limits.
      val status = connection.responseCode
      if (status !in 200..299) {
        // Pull the backend reason (JSON body {"error":"<code>"}) from a small error body so the
        // exception carries a code that callers branch on, e.g. "device_revoked".
        val serverCode = try {
          connection.errorStream?.use { input -> input.readBytes() }
            ?.takeIf { it.size < 10000 }
            ?.let { JSONObject(it.toString(Charsets.UTF_8)).optString("error").ifEmpty { null } }
        } catch (e: Exception) {
          // A missing, oversized or non-JSON error body gives a null code, so the status is still
          // thrown.
          null
        }
        throw HttpFailure(status, serverCode)
      }
      // A 204 reply has no body to parse, so an empty object is returned.
      if (status == 204) return JSONObject()
      val body = connection.inputStream.use { it.readBytes() }
      // Bodies of 100000 bytes or more throw IllegalArgumentException after being read.
      require(body.size < 100000) { "Unexpected server response" }
      return JSONObject(body.toString(Charsets.UTF_8))
    } finally { connection.disconnect() }
  }

  /**
   * Synchronized so only one challenge-and-send cycle runs at a time. The caller's payload is
   * changed in place.
   */
  @Synchronized private fun signedRequest(context: Context, game: String, operation: String, path: String, payload: JSONObject): JSONObject {
    val linked = AndroidDeviceIdentity.active(context) ?: error("No linked device. Connect in the website first.")
    var attempt = 0
    while (true) {
      try {
        val ts = System.currentTimeMillis()
        val nonce = request(linked.region, "/api/upload/mobile-import/device/challenge", null,
          JSONObject().put("deviceId", linked.id).put("ts", ts)
            .put("signature", AndroidDeviceIdentity.proof(linked, "challenge:$ts",
              NONCE_PLACEHOLDER))).getString("nonce")
        // On a retry these puts overwrite the nonce and signature from the earlier attempt.
        payload.put("deviceId", linked.id).put("game", game).put("nonce", nonce)
          .put("signature", AndroidDeviceIdentity.proof(linked, operation, nonce))
        return request(linked.region, path, null, payload)
      } catch (error: HttpFailure) {
        // Remove the stored pairing only when the server reports this device as revoked. Re-read
        // the active device first so one the user just replaced is never deleted.
        if (error.status == 401 && error.code == "device_revoked") {
          if (AndroidDeviceIdentity.active(context)?.id == linked.id) AndroidDeviceIdentity.removeLocal(context)
          throw error
        }
        // An expired challenge is retried with a fresh nonce a limited number of times.
        if (error.status == 401 && error.code == "challenge_invalid" && attempt++ < 2) continue
        throw error
      }
    }
  }

  fun registerDevice(region: String, ticket: String, payload: JSONObject) = request(region, "/api/upload/mobile-import/device-link/register", ticket, payload)
  fun submit(context: Context, game: String, link: String, expectedUid: String? = null): JSONObject {
    // The operation binds the signature to the game and the link, e.g. "import:<game>:" plus 64
    // lowercase hex digits. The mask makes a negative byte such as -1 format as "ff".
    val operation = "import:" + game + ":" + MessageDigest.getInstance("SHA-256")
      .digest(link.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    val payload = JSONObject().put("url", link).put("locale", AppLanguage.selected(context)).apply {
      // The expected game uid is only sent when the caller provides one.
      if (expectedUid != null) put("gameUid", expectedUid)
    }
    return signedRequest(context, game, operation, "/api/upload/mobile-import/device/import", payload)
  }

  fun status(context: Context, game: String, uploadId: String): JSONObject {
    return signedRequest(context, game, "status:$game:$uploadId",
      "/api/upload/mobile-import/device/status", JSONObject().put("uploadId", uploadId))
  }
  fun linkStatus(region: String, ticket: String) = request(region, "/api/upload/mobile-import/device-link/app-status", ticket)
  /**
   * optString gives an empty string when the reply has no username.
   */
  fun checkDevice(context: Context): String = signedRequest(context, "HSR", "link-status", "/api/upload/mobile-import/device/link-status", JSONObject()).optString("username")

  fun diagnostic(context: Context, stage: String, code: String) {
    // Diagnostics are not reported.
  }
}
