package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.utils.widget.MotionButton;

public final class RoundRectOutline extends ViewOutlineProvider {
	public final int shape;
	public final MotionButton button;

	public RoundRectOutline(final MotionButton button, final int shape) {
		this.shape = shape;
		this.button = button;
	}

	@Override
	public final void getOutline(final View view, final Outline outline) {
		switch (this.shape) {
			default:
				MotionButton motionButton = this.button;
				outline.setRoundRect(0, 0, motionButton.getWidth(), motionButton.getHeight(), motionButton.g);
				break;
			case 0:
				MotionButton motionButton2 = this.button;
				int width = motionButton2.getWidth();
				int height = motionButton2.getHeight();
				outline.setRoundRect(0, 0, width, height, Math.min(width, height) * motionButton2.f / 2.0f);
				break;
		}
	}
}
