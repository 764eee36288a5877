/*
 * Holds a single mutable Path in a public field.
 */
package app.ui;

import android.graphics.Path;

public class PathShape {
	public Path path;
}
