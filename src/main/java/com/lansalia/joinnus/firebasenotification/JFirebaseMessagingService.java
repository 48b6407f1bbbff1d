/*
 * Declares a messaging service subclass that overrides nothing from its base.
 */
package com.lansalia.joinnus.firebasenotification;

import com.google.firebase.messaging.FirebaseMessagingService;

public class JFirebaseMessagingService extends FirebaseMessagingService {
}
