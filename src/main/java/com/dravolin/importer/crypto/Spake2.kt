package com.dravolin.importer.crypto

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import net.i2p.crypto.eddsa.math.GroupElement
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable

/**
 * SPAKE2 over the Ed25519 group for ADB pairing: the client sends x·B + w·M, the server
 * y·B + w·N, and both hash the transcript with the shared point into the session key.
 */
class Spake2 private constructor(private val client: Boolean) {
    private var secret: ByteArray? = null
    private var passwordScalar: ByteArray? = null
    private var myMessage: ByteArray? = null
    private var destroyed = false

    fun generateMsg(password: ByteArray): ByteArray {
        check(!destroyed && myMessage == null) { "SPAKE2 message already generated or destroyed" }
        val x = scalar(ByteArray(64).also { SecureRandom().nextBytes(it) })
        val w = scalar(MessageDigest.getInstance("SHA-512").digest(password))
        val mask = (if (client) M else N).scalarMultiply(w)
        val message = spec.b.scalarMultiply(x).add(mask.toCached()).toP3().toByteArray()
        secret = x
        passwordScalar = w
        myMessage = message
        return message.copyOf()
    }

    fun processMsg(theirMessage: ByteArray, keyLength: Int): ByteArray {
        require(keyLength in 1..64) { "Key length must be 1 to 64 bytes" }
        val x = secret
        val w = passwordScalar
        val mine = myMessage
        check(!destroyed && x != null && w != null && mine != null) { "SPAKE2 message not generated or destroyed" }
        val theirMask = (if (client) N else M).scalarMultiply(w)
        val unmasked = GroupElement(curve, theirMessage, false).sub(theirMask.toCached()).toP3()
        val shared = precomputed(unmasked.toByteArray()).scalarMultiply(x).toByteArray()
        val transcript = ByteArrayOutputStream()
        val (clientMessage, serverMessage) = if (client) mine to theirMessage else theirMessage to mine
        for (part in listOf(CLIENT_NAME, SERVER_NAME, clientMessage, serverMessage, shared, w)) {
            transcript.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array())
            transcript.write(part)
        }
        return MessageDigest.getInstance("SHA-512").digest(transcript.toByteArray()).copyOf(keyLength)
    }

    fun destroy() {
        destroyed = true
        secret?.fill(0)
        passwordScalar?.fill(0)
        myMessage?.fill(0)
        secret = null
        passwordScalar = null
        myMessage = null
    }

    companion object {
        private val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        private val SERVER_NAME = "adb pair server\u0000".toByteArray()
        private val spec = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519)
        private val curve = spec.curve
        private val M = seedPoint("edwards25519 point generation seed (M)")
        private val N = seedPoint("edwards25519 point generation seed (N)")

        @JvmStatic fun newClient() = Spake2(true)
        @JvmStatic fun newServer() = Spake2(false)

        private fun scalar(bytes: ByteArray): ByteArray = spec.scalarOps.reduce(bytes)

        private fun precomputed(encoded: ByteArray) = GroupElement(curve, encoded, true)

        /** Hashes the seed until it decodes to a point, then clears the cofactor (times 8). */
        private fun seedPoint(seed: String): GroupElement {
            var counter = 0
            while (true) {
                val candidate = MessageDigest.getInstance("SHA-256").digest((seed + counter++).toByteArray())
                val point = try {
                    GroupElement(curve, candidate, false)
                } catch (_: IllegalArgumentException) {
                    continue
                }
                return precomputed(point.dbl().toP3().dbl().toP3().dbl().toP3().toByteArray())
            }
        }
    }
}
