package com.bravevik.kadb.mdns;

public final class R {
    private R() {
    }
}
