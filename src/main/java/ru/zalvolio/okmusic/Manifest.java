/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package ru.zalvolio.okmusic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.zalvolio.okmusic.permission.C2D_MESSAGE";
    }
}
