// Stand-in for Segment's Firebase integration: a factory the stand-in Analytics accepts and ignores.
package com.segment.analytics.android.integrations.firebase;

import com.segment.analytics.integrations.Integration;

public class FirebaseIntegration {
    public static final Integration.Factory FACTORY = new Integration.Factory() {
    };
}
