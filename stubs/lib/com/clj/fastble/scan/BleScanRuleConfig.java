// Stand-in for FastBle's BleScanRuleConfig (FastBle is not served): the scan rule a screen sets before it
// scans, i.e. the advertised names to accept (exact or contained), autoConnect and the scan duration.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private String[] deviceNames = null;
    private boolean fuzzy = false;
    private boolean autoConnect = false;
    private long scanTimeOut = 10000;

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** Whether an advertised name passes the rule: no names accept all; fuzzy means contained. */
    public boolean accepts(String name) {
        if (deviceNames == null || deviceNames.length == 0) return true;
        String remote = name == null ? "" : name;
        for (String n : deviceNames) {
            if (n != null && (fuzzy ? remote.contains(n) : remote.equals(n))) return true;
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        /**
         * Only stored: unlike FastBle's rule, this stub has no isAutoConnect() to give it back.
         */
        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
