/*
 * Permission name strings for receiving and sending push messages under the app's package prefix.
 */
package com.cyvevia.google;

public final class Manifest {

    public static final class permission {
        public static final String RECEIVE = "com.cyvevia.google.toast.push.permission.RECEIVE";
        public static final String SEND = "com.cyvevia.google.toast.push.permission.SEND";
    }
}
