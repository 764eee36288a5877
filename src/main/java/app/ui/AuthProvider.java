/*
 * Enumerates two provider values, UNKNOWN and ANDROID_FIREBASE, with no extra state.
 */
package app.ui;

public enum AuthProvider {
    UNKNOWN,
    ANDROID_FIREBASE;

    AuthProvider() {}
}
