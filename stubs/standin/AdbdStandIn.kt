// Plain stand-in for the phone's adbd (a device, not rebuilt): on 127.0.0.1 it serves a
// wireless-debugging pairing port that takes the code it is given, and an ADB port that admits
// only the key it paired with and whose shell answers `logcat` with the log file it is given.
package standin

import com.bravevik.kadb.AdbMessage
import com.bravevik.kadb.PairingWire
import com.bravevik.kadb.cert.KadbCert
import com.solsavan.crypto.spake2.Spake2Context
import com.solsavan.crypto.spake2.Spake2Role
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.concurrent.thread

class AdbdStandIn(private val code: String, private val log: File) : AutoCloseable {
    private val pairing = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    private val adb = ServerSocket(0, 4, InetAddress.getLoopbackAddress())

    @Volatile var pairedKey: PublicKey? = null
        private set

    val pairingPort: Int get() = pairing.localPort
    val connectPort: Int get() = adb.localPort

    init {
        serve(pairing, ::pair)
        serve(adb, ::session)
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            runCatching { socket.use(handle) }
        }
    }

    private fun pair(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        Spake2Context(Spake2Role.Bob, PairingWire.SERVER_NAME, PairingWire.CLIENT_NAME).use { spake2 ->
            val theirs = PairingWire.read(input, PairingWire.SPAKE2_MSG)
            PairingWire.write(output, PairingWire.SPAKE2_MSG, spake2.generateMessage(code.toByteArray()))
            val sealer = PairingWire.Sealer(spake2.processMessage(theirs), client = false)
            // Another code gives another key: opening fails and the socket closes unanswered.
            val info = sealer.open(PairingWire.read(input, PairingWire.PEER_INFO))
            pairedKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(info.copyOfRange(1, info.size)))
            PairingWire.write(output, PairingWire.PEER_INFO, sealer.seal(byteArrayOf(1) + "adbd-stand-in".toByteArray()))
        }
    }

    private fun session(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val output = socket.getOutputStream()
        if (AdbMessage.read(input).command != AdbMessage.CNXN) return
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_TOKEN, 0, token).write(output)
        val reply = AdbMessage.read(input)
        val key = pairedKey ?: return
        val signed = reply.command == AdbMessage.AUTH && reply.arg0 == AdbMessage.AUTH_SIGNATURE && runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initVerify(key)
                update(KadbCert.SHA1_DIGEST_INFO + token)
                verify(reply.payload)
            }
        }.getOrDefault(false)
        if (!signed) return
        AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "device::ro.product.name=stand-in;\u0000".toByteArray()).write(output)
        var nextId = 1
        while (true) {
            val message = runCatching { AdbMessage.read(input) }.getOrNull() ?: return
            if (message.command != AdbMessage.OPEN) continue
            val localId = nextId++
            val command = message.payload.toString(Charsets.UTF_8).trimEnd('\u0000').removePrefix("shell:")
            AdbMessage(AdbMessage.OKAY, localId, message.arg0).write(output)
            val printed = if (command.startsWith("logcat")) log.readBytes() else ByteArray(0)
            for (start in printed.indices step CHUNK) {
                AdbMessage(AdbMessage.WRTE, localId, message.arg0, printed.copyOfRange(start, minOf(printed.size, start + CHUNK))).write(output)
                AdbMessage.read(input)
            }
            AdbMessage(AdbMessage.CLSE, localId, message.arg0).write(output)
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024
    }

    override fun close() {
        pairing.close()
        adb.close()
    }
}
