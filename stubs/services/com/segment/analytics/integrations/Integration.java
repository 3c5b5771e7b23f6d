// Stand-in for Segment's integration type: only the factory type that Analytics.Builder.use takes.
package com.segment.analytics.integrations;

public abstract class Integration {
    public interface Factory {
    }
}
