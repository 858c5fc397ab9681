/*
 * Declares a custom Android permission name as a compile-time constant.
 */
package calsatra.ipphone.sipua;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calsatra.ipphone.permission.C2D_MESSAGE";
    }
}
