/*
 * A runtime error that carries the fragment it concerns; the constructor rejects a null fragment.
 */
package app.ui;

public final class FragmentException extends RuntimeException {
    public final FragmentRef fragment;

    public FragmentException(FragmentRef fragment, String message) {
        super(message);
        NullChecks.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
    }
}
