/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.ralvivio.android.indoorhelifight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralvivio.android.indoorhelifight.permission.C2D_MESSAGE";
    }
}
