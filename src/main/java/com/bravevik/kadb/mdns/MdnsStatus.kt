package com.bravevik.kadb.mdns

/**
 * Lifecycle status of the mDNS discovery.
 */
public enum class MdnsStatus {
    /**
     * Discovery is not running.
     */
    STOPPED,

    /**
     * Discovery is starting.
     */
    STARTING,

    /**
     * Discovery has started.
     */
    STARTED,

    /**
     * Discovery has failed.
     */
    FAILED,
}
