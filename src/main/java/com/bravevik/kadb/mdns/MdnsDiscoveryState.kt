package com.bravevik.kadb.mdns

/**
 * What a discovery has found so far: endpoints to connect to and endpoints to pair with.
 */
public data class MdnsDiscoveryState(
    public val status: MdnsStatus = MdnsStatus.STOPPED,
    public val isDiscovering: Boolean = false,
    public val connectEndpoints: List<MdnsEndpoint> = emptyList(),
    public val pairingEndpoints: List<MdnsEndpoint> = emptyList(),
)
