package app.ui;

import java.util.HashMap;

/** A view model's tags: objects kept with it under string keys, such as its saved state controller. */
public class BaseViewModel {
	public final HashMap<String, Object> tags = new HashMap<>();
}
