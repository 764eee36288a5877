/*
 * Pairs a base context key with a key part and keeps nesting to one level.
 */
package app.ui;

public final class CombinedKey implements ContextKey {
	public final KeyCaster keyPart;
	public final ContextKey baseKey;

	public CombinedKey(ContextKey baseKey, KeyCaster keyPart) {
		NullChecks.requireParam(baseKey, "baseKey");
		this.keyPart = keyPart;
		// If the base is already a CombinedKey, its inner base key is stored instead, so a stored
		// baseKey is never a CombinedKey.
		baseKey = baseKey instanceof CombinedKey ? ((CombinedKey)baseKey).baseKey : baseKey;
		this.baseKey = baseKey;
	}
}
