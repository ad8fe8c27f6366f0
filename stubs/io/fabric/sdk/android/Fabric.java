/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which isn't served here: crash
 * reporting can't be had in this build. It keeps the kits it is given and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;
    final List<Object> kits;

    private Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        singleton = fabric;
        return fabric;
    }


    public static class Builder {
        private final List<Object> kits = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            this.kits.addAll(Arrays.asList(kits));
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
