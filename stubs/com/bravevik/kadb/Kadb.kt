// Stand-in for the ADB client library (not served under its name): pairs with a device's
// wireless-debugging pairing port through SPAKE2, and opens an ADB connection whose shell runs
// a command and returns its output.
package com.bravevik.kadb

import com.bravevik.kadb.cert.KadbCert
import com.solsavan.crypto.spake2.Spake2Context
import com.solsavan.crypto.spake2.Spake2Role
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

class Kadb private constructor(private val socket: Socket, private val input: InputStream) : AutoCloseable {
    private val output = socket.getOutputStream()
    private var nextId = 1

    /** Runs [command] in the device's shell and returns what it printed. */
    fun shell(command: String): String {
        val localId = nextId++
        AdbMessage(AdbMessage.OPEN, localId, 0, "shell:$command\u0000".toByteArray()).write(output)
        val printed = ByteArrayOutputStream()
        while (true) {
            val message = AdbMessage.read(input)
            when (message.command) {
                AdbMessage.OKAY -> Unit
                AdbMessage.WRTE -> {
                    printed.write(message.payload)
                    AdbMessage(AdbMessage.OKAY, localId, message.arg0).write(output)
                }
                AdbMessage.CLSE -> return printed.toString(Charsets.UTF_8)
                else -> throw IOException("Unexpected ADB message")
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        private fun open(host: String, port: Int) = Socket().apply {
            connect(InetSocketAddress(host, port), 10_000)
            soTimeout = 15_000
        }

        /** Pairs with the code shown by the device and hands it this app's public key. */
        fun pair(host: String, port: Int, code: String) {
            val key = KadbCert.ensureReady()
            open(host, port).use { socket ->
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                Spake2Context(Spake2Role.Alice, PairingWire.CLIENT_NAME, PairingWire.SERVER_NAME).use { spake2 ->
                    PairingWire.write(output, PairingWire.SPAKE2_MSG, spake2.generateMessage(code.toByteArray()))
                    val sealer = PairingWire.Sealer(
                        spake2.processMessage(PairingWire.read(input, PairingWire.SPAKE2_MSG)), client = true,
                    )
                    PairingWire.write(output, PairingWire.PEER_INFO, sealer.seal(byteArrayOf(0) + key.public.encoded))
                    // A device that paired with another code closes instead of answering.
                    sealer.open(PairingWire.read(input, PairingWire.PEER_INFO))
                }
            }
        }

        /** Connects to a paired device; one that does not know this app's key refuses. */
        fun connect(host: String, port: Int): Kadb {
            val socket = open(host, port)
            try {
                val input = socket.getInputStream().buffered()
                AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "host::\u0000".toByteArray())
                    .write(socket.getOutputStream())
                while (true) {
                    val message = AdbMessage.read(input)
                    when {
                        message.command == AdbMessage.CNXN -> return Kadb(socket, input)
                        message.command == AdbMessage.AUTH && message.arg0 == AdbMessage.AUTH_TOKEN ->
                            AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_SIGNATURE, 0, KadbCert.signToken(message.payload))
                                .write(socket.getOutputStream())
                        else -> throw IOException("Unexpected ADB message")
                    }
                }
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }
    }
}
