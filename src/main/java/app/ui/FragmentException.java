package app.ui;

public final class FragmentException extends RuntimeException {
    public final FragmentRef fragment;

    public FragmentException(FragmentRef fragmentRef, String str) {
        super(str);
        // A null fragment fails here, before the message is used.
        NullChecks.checkNotNullParameter(fragmentRef, "fragment");
        this.fragment = fragmentRef;
    }
}
