/*
 * Exposes the app's package-scoped permission name as a compile-time string constant.
 */
package com.privavia.whereismytrain;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.privavia.whereismytrain.permission.C2D_MESSAGE";
    }
}
