/*
 * Holds no state or methods; only its type is defined here.
 */
package app.ui;

public class TaskQueue {
}
