/*
 * Holds the permission name that MainActivity's receiver requires of broadcasters.
 */
package com.talnomex.starpin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnomex.starpin.permission.C2D_MESSAGE";
    }
}
