/*
 * Holds a mutable list of the animators currently in use.
 */
package app.ui;

import android.animation.Animator;

import java.util.ArrayList;

public class AnimatedTransition {
	public final ArrayList<Animator> currentAnimators = new ArrayList<>();
}
