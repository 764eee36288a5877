/*
 * A view whose reveal state can be read and replaced through its getter and setter.
 */
package app.ui;

public interface RevealableView {
	RevealState getRevealInfo();

	void setRevealInfo(RevealState revealInfo);
}
