// Stand-in for MediaPipe's Category: a detection's label.
package com.google.mediapipe.tasks.components.containers;

/**
 * Unlike MediaPipe's, create discards score, index, displayName.
 */
public final class Category {
	private final String categoryName;

	private Category(String categoryName) {
		this.categoryName = categoryName;
	}

	public static Category create(float score, int index, String categoryName, String displayName) {
		return new Category(categoryName);
	}

	public String categoryName() {
		return categoryName;
	}
}
