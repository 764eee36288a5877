/*
 * A mutable property reference. Its getter, setter and delegate are all taken from the reflected
 * form, cast to MutablePropertyRef, and invoke returns the current value through get.
 */
package app.ui;

public abstract class PropertyReference extends ReferenceBase implements MutablePropertyRef {
	@Override
	public ReflectedCallable computeReflected() {
		// Touches the reflection factory and then returns this object as the reflected callable.
		ReflectionSupport.factory.getClass();
		return this;
	}

	@Override
	public Object getDelegate() {
		return ((MutablePropertyRef)this.getReflected()).getDelegate();
	}

	/**
	 * Calls getGetter and then always returns null.
	 */
	public PropertyGetter getBaseGetter() {
		this.getGetter();
		return null;
	}

	/**
	 * Calls getSetter and then always returns null.
	 */
	public PropertySetter getBaseSetter() {
		this.getSetter();
		return null;
	}

	@Override
	public Object invoke() {
		return get();
	}

	@Override
	public ValueGetter getGetter() {
		return ((MutablePropertyRef)this.getReflected()).getGetter();
	}

	@Override
	public ValueSetter getSetter() {
		return ((MutablePropertyRef)this.getReflected()).getSetter();
	}

	public PropertyReference(final Object receiver, final Class owner, final String name, final String signature, final int flags) {
		super(receiver, owner, name, signature, flags);
	}
}
