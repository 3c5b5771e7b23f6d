// Stand-in for Segment's analytics client (com.segment.analytics). It records what it is given
// and sends nothing. Only the members the app calls are here.
package com.segment.analytics;

import android.content.Context;

import com.segment.analytics.integrations.Integration;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private static Analytics singleton;

    /** Each call, as "track NAME PROPERTIES" or "identify ID", in order. */
    public final List<String> recorded = new ArrayList<>();

    Analytics() {
    }

    /** The instance set by setSingletonInstance; a default one when none was set. */
    public static synchronized Analytics with(Context context) {
        if (singleton == null) {
            singleton = new Analytics();
        }
        return singleton;
    }

    /** Can be called once per process; a second call throws, as the real client does. */
    public static synchronized void setSingletonInstance(Analytics analytics) {
        if (singleton != null) {
            throw new IllegalStateException("Singleton instance already exists.");
        }
        singleton = analytics;
    }

    public synchronized void track(String event, Properties properties) {
        recorded.add("track " + event + " " + properties);
    }

    public synchronized void identify(String userId) {
        recorded.add("identify " + userId);
    }

    public static class Builder {
        public Builder(Context context, String writeKey) {
            if (writeKey == null || writeKey.isEmpty()) {
                throw new IllegalArgumentException("writeKey must not be empty.");
            }
        }

        public Builder trackApplicationLifecycleEvents() {
            return this;
        }

        public Builder recordScreenViews() {
            return this;
        }

        public Builder use(Integration.Factory factory) {
            return this;
        }

        public Analytics build() {
            return new Analytics();
        }
    }
}
