/*
 * Callback that receives the exception when an operation fails.
 */
package app.ui;

public interface FailureCallback {
    void onFailure(Exception e);
}
