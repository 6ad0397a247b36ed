// Stand-in for the ADB client library's key handling (the library is not served under its name):
// makes the ADB RSA key pair once, keeps it in the configured store, and signs AUTH tokens.
package com.bravevik.kadb.cert

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.RSAPublicKeySpec

object KadbCert {
    private var store: OkioFilePrivateKeyStore? = null
    private var cached: KeyPair? = null

    @Synchronized
    fun configure(store: OkioFilePrivateKeyStore) {
        this.store = store
        cached = null
    }

    @Synchronized
    fun ensureReady(): KeyPair {
        cached?.let { return it }
        val keyStore = store ?: error("KadbCert is not configured")
        val private = keyStore.read() as RSAPrivateCrtKey? ?: KeyPairGenerator.getInstance("RSA")
            .apply { initialize(2048) }.generateKeyPair().private.also { keyStore.write(it) } as RSAPrivateCrtKey
        val public = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
        return KeyPair(public, private).also { cached = it }
    }

    /** ADB signs the device's 20-byte token as if it were a SHA-1 digest. */
    fun signToken(token: ByteArray): ByteArray = Signature.getInstance("NONEwithRSA").run {
        initSign(ensureReady().private)
        update(SHA1_DIGEST_INFO + token)
        sign()
    }

    val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )
}
