package app.ui;

import java.io.Serializable;

public abstract class AbstractLambda implements ArityFunction, Serializable {

    public final int arity;

    public AbstractLambda(int arity) {
        this.arity = arity;
    }

    @Override // ArityFunction
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // Throws NullPointerException if ReflectionSupport.factory is null.
        ReflectionSupport.factory.getClass();
        String rendered = LambdaRenderer.renderLambdaToString(this);
        // A null rendering fails here instead of being returned from toString.
        NullChecks.checkValueNotNull(rendered, "renderLambdaToString(...)");
        return rendered;
    }
}
