// Stand-in for the Twitter kit entry point: keeps the configuration it is initialized with.
package com.twitter.sdk.android.core;

/**
 * Missing credentials stay null; the Twitter kit reads them from string resources.
 */
public class Twitter {
    private static volatile Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (instance == null) {
            instance = new Twitter(config);
        }
    }

    public static Twitter getInstance() {
        Twitter twitter = instance;
        if (twitter == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return twitter;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        return config.getTwitterAuthConfig();
    }
}
