// Stands in for com.mob.adsdk.AdConfig of the ad SDK; a stand-in, as no registry serves that SDK.
package com.mob.adsdk;

/** The settings handed to {@link AdSdk#init}: the app id and the debug flag. */
public final class AdConfig {
    private final String appId;
    private final boolean debug;

    private AdConfig(Builder b) {
        appId = b.appId;
        debug = b.debug;
    }

    public String getAppId() { return appId; }

    public boolean isDebug() { return debug; }

    public static final class Builder {
        private String appId;
        private boolean debug;

        public Builder appId(String appId) { this.appId = appId; return this; }

        public Builder debug(boolean debug) { this.debug = debug; return this; }

        public AdConfig build() { return new AdConfig(this); }
    }
}
