// Stand-in for the Crashlytics kit: an object handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
