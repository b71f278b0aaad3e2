/*
 * Exposes the package's permission name as a compile-time string constant.
 */
package com.ralrovan.obdlogiclite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralrovan.obdlogiclite.permission.C2D_MESSAGE";
    }
}
