/*
 * Keeps the discovered mDNS endpoints in a map and publishes them through a StateFlow as a sorted
 * state split into connect and pairing lists. starting and stopped clear the map and reset the
 * state, and failed keeps the published lists. upsert, remove and started rebuild the whole state
 * from the map.
 */
package com.bravevik.kadb.mdns.internal

import com.bravevik.kadb.mdns.MdnsConfig
import com.bravevik.kadb.mdns.MdnsDiscoveryState
import com.bravevik.kadb.mdns.MdnsEndpoint
import com.bravevik.kadb.mdns.MdnsServiceType
import com.bravevik.kadb.mdns.MdnsStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class MdnsRegistry(private val config: MdnsConfig) {
    /**
     * Keyed by name and service type, so a repeated upsert replaces the earlier entry, while the
     * same name under another type is kept separately.
     */
    private val endpoints = linkedMapOf<MdnsServiceKey, MdnsEndpoint>()
    private val mutableState = MutableStateFlow(MdnsDiscoveryState())

    val state: StateFlow<MdnsDiscoveryState> = mutableState

    fun starting() {
        endpoints.clear()
        mutableState.value = MdnsDiscoveryState(
            status = MdnsStatus.STARTING,
            isDiscovering = true,
        )
    }

    fun started() {
        emit(status = MdnsStatus.STARTED)
    }

    fun failed() {
        mutableState.value = mutableState.value.copy(
            status = MdnsStatus.FAILED,
            isDiscovering = false,
        )
    }

    fun stopped() {
        endpoints.clear()
        mutableState.value = MdnsDiscoveryState(
            status = MdnsStatus.STOPPED,
            isDiscovering = false,
        )
    }

    fun upsert(endpoint: MdnsEndpoint) {
        if (endpoint.serviceType !in config.serviceTypes || endpoint.name.isBlank() || endpoint.host.isBlank()) return
        // Only ports 1 through 65535 are kept; 0 or 65536 is dropped without touching the state.
        if (endpoint.port !in 1..<65_536) return
        endpoints[MdnsServiceKey(endpoint.name, endpoint.serviceType)] = endpoint
        emit(currentActiveStatus())
    }

    fun remove(name: String, serviceType: MdnsServiceType) {
        endpoints.remove(MdnsServiceKey(name, serviceType))
        emit(currentActiveStatus())
    }

    /**
     * Any status other than STOPPED, FAILED and STARTING included, becomes STARTED on the next
     * upsert or remove.
     */
    private fun currentActiveStatus(): MdnsStatus =
        if (mutableState.value.status == MdnsStatus.STOPPED) MdnsStatus.STOPPED else MdnsStatus.STARTED

    private fun emit(status: MdnsStatus) {
        val all = endpoints.values.sortedWith(compareBy({ it.name }, { it.host }, { it.port }))
        // isDiscovering stays true only while active with no endpoints; the first stored endpoint
        // turns it false.
        mutableState.value = MdnsDiscoveryState(
            status = status,
            isDiscovering = status != MdnsStatus.STOPPED &&
                status != MdnsStatus.FAILED &&
                all.isEmpty(),
            connectEndpoints = all.filter {
                it.serviceType == MdnsServiceType.ADB || it.serviceType == MdnsServiceType.TLS_CONNECT
            },
            pairingEndpoints = all.filter { it.serviceType == MdnsServiceType.TLS_PAIRING },
        )
    }
}
