/*
 * A marker interface with no methods; ReferenceBase.getReflected returns this type.
 */
package app.ui;

public interface ReflectedCallable {}
