package com.dravolin.importer

import android.content.Context
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * This device's link to an account: an EC key pair made on the device, whose public half the
 * import service stores at registration. Signed calls prove the device with the private half,
 * which never leaves the app's private storage.
 */
object AndroidDeviceIdentity {
    private const val PREFS = "android_device_identity_v1"
    private const val ID = "device_id"
    private const val REGION = "region"
    private const val KEY = "private_key"

    class Linked(val id: String, val region: String, internal val key: PrivateKey)

    fun active(context: Context): Linked? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(ID, null) ?: return null
        val region = prefs.getString(REGION, null) ?: return null
        val key = prefs.getString(KEY, null) ?: return null
        return Linked(id, region, KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))))
    }

    fun hasActive(context: Context): Boolean = active(context) != null

    /** Registers a fresh key pair with the ticket the website handed over and keeps the device id. */
    fun link(context: Context, region: String, ticket: String): Linked {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val reply = MobileImportApi.registerDevice(
            region, ticket, JSONObject().put("publicKey", Base64.getEncoder().encodeToString(pair.public.encoded)),
        )
        val linked = Linked(reply.getString("deviceId"), region, pair.private)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(ID, linked.id).putString(REGION, region)
            .putString(KEY, Base64.getEncoder().encodeToString(pair.private.encoded)).apply()
        return linked
    }

    /** Signature over "<message>\n<nonce>", base64. */
    fun proof(linked: Linked, message: String, nonce: String): String =
        Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withECDSA").run {
                initSign(linked.key)
                update("$message\n$nonce".toByteArray(Charsets.UTF_8))
                sign()
            },
        )

    fun removeLocal(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
