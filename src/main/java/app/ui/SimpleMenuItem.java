package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

import androidx.appcompat.view.menu.ActionMenuItem;

/**
 * A stand-alone home item (id android.R.id.home) outside any menu. Its title, shortcut modifiers,
 * icon tint and flags (16 = enabled) are the public fields, which the getters read.
 */
public final class SimpleMenuItem extends ActionMenuItem {
	public int numericModifiers, alphabeticModifiers, flags;
	public ColorStateList iconTintList;
	public PorterDuff.Mode iconTintMode;
	public boolean hasIconTint, hasIconTintMode;
	public Context context;
	public CharSequence title;

	public SimpleMenuItem() {
		super(null, 0, android.R.id.home, 0, 0, null);
	}

	@Override
	public CharSequence getTitle() {
		return this.title;
	}

	@Override
	public int getNumericModifiers() {
		return this.numericModifiers;
	}

	@Override
	public int getAlphabeticModifiers() {
		return this.alphabeticModifiers;
	}

	@Override
	public ColorStateList getIconTintList() {
		return this.iconTintList;
	}

	@Override
	public PorterDuff.Mode getIconTintMode() {
		return this.iconTintMode;
	}

	@Override
	public boolean isEnabled() {
		return (this.flags & 16) != 0;
	}
}
