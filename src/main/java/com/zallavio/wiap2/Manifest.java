/*
 * Holds the package's custom permission name as a string constant.
 */
package com.zallavio.wiap2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.zallavio.wiap2.permission.C2D_MESSAGE";
    }
}
