package app.ui;

import androidx.appcompat.app.AppCompatActivity;

/** The root of the app's screens, an AppCompat activity. */
public abstract class BaseActivity extends AppCompatActivity {
}
