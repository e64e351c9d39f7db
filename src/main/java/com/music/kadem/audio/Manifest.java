/*
 * Holds the app's cloud-to-device messaging permission name as a string constant.
 */
package com.music.kadem.audio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.music.kadem.audio.permission.C2D_MESSAGE";
    }
}
