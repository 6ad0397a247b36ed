// Stand-in for the ADB client library's wire formats (the library is not served under its name):
// the pairing packets with their AES-GCM sealing, and the ADB messages of a connection. The
// adbd stand-in speaks the same formats from the device's side.
package com.bravevik.kadb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PairingWire {
    const val SPAKE2_MSG = 0
    const val PEER_INFO = 1
    val CLIENT_NAME = "adb pair client\u0000".toByteArray()
    val SERVER_NAME = "adb pair server\u0000".toByteArray()
    private const val VERSION = 1
    private const val MAX_PAYLOAD = 16_384
    private val KEY_INFO = "adb pairing_auth aes-128-gcm key".toByteArray()

    fun write(output: DataOutputStream, type: Int, payload: ByteArray) {
        output.writeByte(VERSION)
        output.writeByte(type)
        output.writeInt(payload.size)
        output.write(payload)
        output.flush()
    }

    fun read(input: DataInputStream, type: Int): ByteArray {
        val version = input.readUnsignedByte()
        val actual = input.readUnsignedByte()
        val size = input.readInt()
        if (version != VERSION || actual != type || size !in 1..MAX_PAYLOAD) throw IOException("Bad pairing packet")
        return ByteArray(size).also { input.readFully(it) }
    }

    /** Seals the peer info under the SPAKE2 key; each direction counts its own nonces. */
    class Sealer(spake2Key: ByteArray, private val client: Boolean) {
        private val key = SecretKeySpec(hkdf(spake2Key), "AES")
        private var sent = 0L
        private var received = 0L

        fun seal(plain: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, nonce(client, sent++), plain)

        fun open(sealed: ByteArray): ByteArray = run(Cipher.DECRYPT_MODE, nonce(!client, received++), sealed)

        private fun run(mode: Int, nonce: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }.doFinal(data)

        private fun nonce(fromClient: Boolean, counter: Long): ByteArray =
            ByteBuffer.allocate(12).put(if (fromClient) 0 else 1).put(ByteArray(3)).putLong(counter).array()

        private fun hkdf(input: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
            mac.init(SecretKeySpec(mac.doFinal(input), "HmacSHA256"))
            return mac.doFinal(KEY_INFO + 1).copyOf(16)
        }
    }
}

class AdbMessage(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray = ByteArray(0)) {
    fun write(output: OutputStream) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        output.write(header.array())
        output.write(payload)
        output.flush()
    }

    companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val VERSION = 0x01000001
        const val MAX_PAYLOAD = 256 * 1024

        fun read(input: InputStream): AdbMessage {
            val header = ByteBuffer.wrap(input.readNBytes(24).also { if (it.size < 24) throw IOException("Connection closed") })
                .order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val size = header.int
            header.int
            if (header.int != command.inv() || size !in 0..MAX_PAYLOAD) throw IOException("Bad ADB message")
            val payload = input.readNBytes(size)
            if (payload.size < size) throw IOException("Connection closed")
            return AdbMessage(command, arg0, arg1, payload)
        }
    }
}
