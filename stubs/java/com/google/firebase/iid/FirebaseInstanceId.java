// Stand-in for Firebase's FirebaseInstanceId (not served for the JVM): this installation's token.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives the push token of this installation: a random one made on first use and kept for the
 * process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase's token.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
