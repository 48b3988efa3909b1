package org.zalvotix.admin.vpnui;

public final class R {

    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int selfupdate_paths = 2131623936;
    }
}
