package org.zalvotix.vpn.core;

public final class R {
    private R() {
    }
}
