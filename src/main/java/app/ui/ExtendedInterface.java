/*
 * Extends BaseInterface without declaring any members of its own.
 */
package app.ui;

public interface ExtendedInterface extends BaseInterface
{
}
