package app.ui;

/** The base class of the app's activities. */
public abstract class AppContext extends BaseActivity {
}
