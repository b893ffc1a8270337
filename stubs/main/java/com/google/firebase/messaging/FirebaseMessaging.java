package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseMessaging (no registry serves it). There is no Firebase server:
 * getToken issues one registration token per process, as the server would for this install, and
 * deleteToken drops it so the next getToken issues a new one.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        Task<String> task = new Task<>();
        task.complete(token, null);
        return task;
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        Task<Void> task = new Task<>();
        task.complete(null, null);
        return task;
    }
}
