package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Lists {
	private Lists() {
	}

	/** A copy that later changes to list do not reach and that cannot be changed itself. */
	public static List immutableCopy(List list) {
		return Collections.unmodifiableList(new ArrayList<>(list));
	}
}
