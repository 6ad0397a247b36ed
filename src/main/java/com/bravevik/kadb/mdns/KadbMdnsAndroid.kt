package com.bravevik.kadb.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.bravevik.kadb.mdns.internal.MdnsRegistry
import kotlinx.coroutines.flow.StateFlow

/**
 * Discovers the Wireless Debugging services with Android's NsdManager and keeps what it finds
 * in an [MdnsRegistry].
 */
public class KadbMdnsAndroid(
    context: Context,
    private val config: MdnsConfig = MdnsConfig(),
) : AutoCloseable {
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val registry = MdnsRegistry(config)
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()

    public val state: StateFlow<MdnsDiscoveryState> = registry.state

    // NsdManager calls back on its own thread; the registry is touched under this lock only.
    private fun update(change: MdnsRegistry.() -> Unit) = synchronized(registry) { registry.change() }

    @Synchronized
    public fun start() {
        if (listeners.isNotEmpty()) return
        update { starting() }
        for (type in config.serviceTypes) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = update { started() }
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = update { failed() }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onServiceFound(info: NsdServiceInfo) = resolve(info, type)
                override fun onServiceLost(info: NsdServiceInfo) = update { remove(info.serviceName, type) }
            }
            listeners += listener
            nsd.discoverServices(type.type, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    @Suppress("DEPRECATION")
    private fun resolve(found: NsdServiceInfo, type: MdnsServiceType) {
        nsd.resolveService(found, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress ?: return
                update { upsert(MdnsEndpoint(info.serviceName, host, info.port, type)) }
            }
        })
    }

    @Synchronized
    public fun stop() {
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        listeners.clear()
        update { stopped() }
    }

    override fun close(): Unit = stop()
}
