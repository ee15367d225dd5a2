/*
 * Stands in for the OneTrack analytics SDK's configuration (not served).
 */
package com.xiaomi.onetrack;

public class Configuration {

    /**
     * Each setter ignores its argument; build() returns an empty Configuration.
     */
    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setChannel(String channel) {
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean use) {
            return this;
        }

        public Configuration build() {
            return new Configuration();
        }
    }
}
