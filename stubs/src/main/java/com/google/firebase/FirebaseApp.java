/*
 * STAND-IN for Firebase's FirebaseApp (firebase-common, not on Maven Central). Only used after
 * Play services report available, which the stand-in GoogleApiAvailability never does.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
