/*
 * Interface declaring no members; implementing types gain only the type.
 */
package app.ui;

public interface ParentJob {}
