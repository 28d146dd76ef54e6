/*
 * Holds the app's two custom permission names as string constants for use in code.
 */
package jp.jalberel;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.jalberel.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="jp.jalberel.permission.MAPS_RECEIVE";
    }
}
