package app.ui;

import kotlin.jvm.KotlinReflectionNotSupportedError;

/**
 * A callable reference; its reflected form comes from computeReflected.
 */
public abstract class ReferenceBase {
	public final Object receiver;
	public final Class owner;
	public final String name;
	public final String signature;
	public final int flags;

	public ReferenceBase(Object receiver, Class owner, String name, String signature, int flags) {
		this.receiver = receiver;
		this.owner = owner;
		this.name = name;
		this.signature = signature;
		this.flags = flags;
	}

	public abstract ReflectedCallable computeReflected();

	/** Throws KotlinReflectionNotSupportedError when the reference is its own reflected form. */
	public ReflectedCallable getReflected() {
		ReflectedCallable reflected = computeReflected();
		if (reflected == this) {
			throw new KotlinReflectionNotSupportedError();
		}
		return reflected;
	}
}
