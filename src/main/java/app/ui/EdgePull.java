/*
 * Static forwarder that applies a pull distance and a touch displacement to an edge effect.
 */
package app.ui;

import android.widget.EdgeEffect;

public abstract class EdgePull {
    public static void pull(EdgeEffect edge, float deltaDistance, float displacement) {
        edge.onPull(deltaDistance, displacement);
    }
}
