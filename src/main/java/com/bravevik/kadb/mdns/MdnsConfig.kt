package com.bravevik.kadb.mdns

/**
 * Which service types a discovery looks for.
 */
public data class MdnsConfig(
    public val serviceTypes: Set<MdnsServiceType> = MdnsServiceType.entries.toSet(),
)
