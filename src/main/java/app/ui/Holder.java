/*
 * Abstract base that carries one mutable Attachment reference for subclasses.
 */
package app.ui;

public abstract class Holder {
    public Attachment attachment;
}
