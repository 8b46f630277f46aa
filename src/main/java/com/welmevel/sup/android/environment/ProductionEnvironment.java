package com.welmevel.sup.android.environment;

/**
 * The game server line a deep link's env= parameter selects, with the host prefix it is served
 * under.
 */
public enum ProductionEnvironment {
    RELEASE("www"),
    BETA("beta"),
    RC("rc"),
    ALPHA("alpha");

    private final String hostPrefix;

    ProductionEnvironment(String hostPrefix) {
        this.hostPrefix = hostPrefix;
    }

    public String getHostPrefix() {
        return hostPrefix;
    }
}
