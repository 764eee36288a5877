/*
 * Single-method contract for objects that attach themselves to another Attachable.
 */
package app.ui;

public interface Attachable
{
    void attach(Attachable target);
}
