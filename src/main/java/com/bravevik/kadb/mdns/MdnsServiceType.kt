package com.bravevik.kadb.mdns

/**
 * The Wireless Debugging services, each with its DNS-SD service type.
 */
public enum class MdnsServiceType(public val type: String) {
    ADB("_adb._tcp"),
    TLS_CONNECT("_adb-tls-connect._tcp"),
    TLS_PAIRING("_adb-tls-pairing._tcp"),
}
