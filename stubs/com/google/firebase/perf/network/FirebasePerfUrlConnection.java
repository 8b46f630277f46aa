// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection: plain, local; not the real library.
package com.google.firebase.perf.network;

/** Measures nothing: the connection is handed back as it is. */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
