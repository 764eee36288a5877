/*
 * Callback that receives an int and an object together in one call.
 */
package app.ui;

public interface ValueCallback {
    void onValue(int n, Object o);
}
