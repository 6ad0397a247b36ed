package com.dravolin.importer

import com.bravevik.kadb.PairingWire
import com.solsavan.crypto.spake2.Spake2Context
import com.solsavan.crypto.spake2.Spake2Role
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class Spake2Test {
    private fun keys(clientCode: String, serverCode: String): Pair<ByteArray, ByteArray> {
        val client = Spake2Context(Spake2Role.Alice, PairingWire.CLIENT_NAME, PairingWire.SERVER_NAME)
        val server = Spake2Context(Spake2Role.Bob, PairingWire.SERVER_NAME, PairingWire.CLIENT_NAME)
        val toServer = client.generateMessage(clientCode.toByteArray())
        val toClient = server.generateMessage(serverCode.toByteArray())
        assertEquals(32, toServer.size)
        return client.processMessage(toClient) to server.processMessage(toServer)
    }

    @Test
    fun samePasswordSameKeyOtherPasswordOtherKey() {
        val (client, server) = keys("482913", "482913")
        assertEquals(64, client.size)
        assertArrayEquals(client, server)
        val (wrongClient, wrongServer) = keys("482913", "482914")
        assertFalse(wrongClient.contentEquals(wrongServer))
    }

    @Test
    fun destroyedContextRefusesUseAndNamesMustMatchTheRole() {
        val context = Spake2Context(Spake2Role.Alice, PairingWire.CLIENT_NAME, PairingWire.SERVER_NAME)
        context.close()
        assertThrows(IllegalStateException::class.java) { context.generateMessage("1".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) {
            Spake2Context(Spake2Role.Bob, PairingWire.CLIENT_NAME, PairingWire.SERVER_NAME)
        }
    }
}
