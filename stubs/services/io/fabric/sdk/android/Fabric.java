// Stand-in for Fabric (io.fabric.sdk.android): it records the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    public static final List<Object> kits = new ArrayList<>();

    public static synchronized void with(Context context, Object... given) {
        kits.addAll(Arrays.asList(given));
    }
}
