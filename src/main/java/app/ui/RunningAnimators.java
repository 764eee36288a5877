/*
 * An ArrayList of Animators that adds no behaviour of its own.
 */
package app.ui;

import android.animation.Animator;

import java.util.ArrayList;

public class RunningAnimators extends ArrayList<Animator> {
}
