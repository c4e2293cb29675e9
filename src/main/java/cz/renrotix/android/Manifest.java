/*
 * Holds the package's MAPS_RECEIVE permission name as a constant.
 */
package cz.renrotix.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "cz.renrotix.android.permission.MAPS_RECEIVE";
    }
}
