/*
 * Identifies a registry entry by its name and service type.
 */
package com.bravevik.kadb.mdns.internal

import com.bravevik.kadb.mdns.MdnsServiceType

internal data class MdnsServiceKey(
    val name: String,
    val serviceType: MdnsServiceType,
)
