package com.bravevik.kadb.mdns

/**
 * A generic mDNS endpoint that can hold any of the Wireless Debugging service types.
 */
public data class MdnsEndpoint(
    public val name: String,
    public val host: String,
    public val port: Int,
    public val serviceType: MdnsServiceType,
)
