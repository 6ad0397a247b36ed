// Stand-in for the ADB client library's key store (the library is not served under its name):
// keeps the ADB private key as a PKCS#8 PEM file at one path.
package com.bravevik.kadb.cert

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import okio.FileSystem
import okio.Path

class OkioFilePrivateKeyStore(private val path: Path) {
    fun read(): PrivateKey? {
        if (!FileSystem.SYSTEM.exists(path)) return null
        val body = FileSystem.SYSTEM.read(path) { readUtf8() }
            .lines().filter { it.isNotBlank() && !it.startsWith("-----") }.joinToString("")
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)))
    }

    fun write(key: PrivateKey) {
        path.parent?.let { FileSystem.SYSTEM.createDirectories(it) }
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded)
        FileSystem.SYSTEM.write(path) { writeUtf8("-----BEGIN PRIVATE KEY-----\n$body\n-----END PRIVATE KEY-----\n") }
    }
}
