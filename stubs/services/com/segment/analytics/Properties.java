// Stand-in for Segment's event properties (com.segment.analytics): a plain map of the values.
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, Object> {
    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
