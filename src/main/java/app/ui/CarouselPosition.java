package app.ui;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * Every getter treats orientation 0 one way and any other value the other way.
 */
public final class CarouselPosition {
	public final int index;
	public int orientation;
	public CarouselLayoutManager layoutManager;

	public CarouselPosition(final int index) {
		this.index = index;
	}

	public final int getStartBound() {
		switch (this.orientation) {
			case 0: {
				return this.layoutManager.o;
			}
			default: {
				return this.layoutManager.o - this.layoutManager.D();
			}
		}
	}

	public final int getStartInset() {
		switch (this.orientation) {
			case 0: {
				return this.layoutManager.E();
			}
			default: {
				return 0;
			}
		}
	}

	public final int getEndBound() {
		switch (this.orientation) {
			case 0: {
				return this.layoutManager.n - this.layoutManager.F();
			}
			default: {
				return this.layoutManager.n;
			}
		}
	}

	public final int getEndInset() {
		switch (this.orientation) {
			case 0: {
				return 0;
			}
			default: {
				final CarouselLayoutManager carouselLayoutManager = this.layoutManager;
				int n;
				// The end inset is non-zero only when R0() holds, and then it equals n.
				if (carouselLayoutManager.R0()) {
					n = carouselLayoutManager.n;
				}
				else {
					n = 0;
				}
				return n;
			}
		}
	}

	public final int getEndOffset() {
		switch (this.orientation) {
			case 0: {
				return 0;
			}
			default: {
				return this.layoutManager.G();
			}
		}
	}

	public CarouselPosition(final CarouselLayoutManager carouselLayoutManager, final int n) {
		// The index is the reverse of the flag: n of 1 gives index 0, any other value gives 1.
		this(n == 1 ? 0 : 1);
		this.orientation = n;
		this.layoutManager = carouselLayoutManager;
	}
}
