/*
 * Base for serializable function objects that keep a fixed arity, set once at construction, and
 * render themselves as text through Kotlin's reflection support.
 */
package app.ui;

import java.io.Serializable;

public abstract class AbstractLambda implements kotlin.jvm.internal.FunctionBase, Serializable {

    public final int arity;

    public AbstractLambda(int arity) {
        this.arity = arity;
    }

    @Override // FunctionBase
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // Dereferences the factory first, so a null factory fails here before any rendering
        // happens.
        ReflectionSupport.factory.getClass();
        String rendered = kotlin.jvm.internal.Reflection.renderLambdaToString(this);
        NullChecks.checkValueNotNull(rendered, "renderLambdaToString(...)");
        return rendered;
    }
}
