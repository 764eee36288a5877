/*
 * Property reference exposing its delegate, getter, setter and value reads.
 */
package app.ui;

public interface MutablePropertyRef extends ReflectedCallable {
	Object getDelegate();

	ValueGetter getGetter();

	ValueSetter getSetter();

	Object get();

	Object invoke();
}
