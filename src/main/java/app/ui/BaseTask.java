/*
 * Abstract subclass of BackgroundTask that adds no members.
 */
package app.ui;

public abstract class BaseTask extends BackgroundTask {
}
