package app.ui;

public final class DrawerScrim {
	/** Alpha of the default drawer scrim color 0x99000000. */
	public static final int START_VALUE = 0x99;
}
