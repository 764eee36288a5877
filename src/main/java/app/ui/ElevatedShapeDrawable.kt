package app.ui

import android.content.Context
import com.google.android.material.elevation.ElevationOverlayProvider
import com.google.android.material.shape.MaterialShapeDrawable

/**
 * A MaterialShapeDrawable whose elevation-overlay state the elevation helpers of CaptionStyles
 * read and write: whether the theme's elevation overlay applies, and the summed elevation of the
 * view's ancestors, which tints the overlay.
 */
open class ElevatedShapeDrawable : MaterialShapeDrawable() {
    class ElevationState {
        /** Null until initializeElevationOverlay. */
        @JvmField
        var overlayProvider: ElevationOverlay? = null

        @JvmField
        var parentElevation = 0f
    }

    class ElevationOverlay(@JvmField val enabled: Boolean)

    // Drawable.getState() is the drawable state set, so the JVM name differs.
    @get:JvmName("getElevationState")
    val state = ElevationState()

    override fun initializeElevationOverlay(context: Context) {
        super.initializeElevationOverlay(context)
        state.overlayProvider = ElevationOverlay(ElevationOverlayProvider(context).isThemeElevationOverlayEnabled)
    }

    /** Applies the recorded parent elevation, which redraws the overlay colour. */
    fun invalidateElevation() {
        setParentAbsoluteElevation(state.parentElevation)
    }
}
