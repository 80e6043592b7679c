package lab.prada.collage;

import android.support.v7.app.AppCompatActivity;

/**
 * Every screen of the app: an AppCompat activity, so each can set its toolbar as its action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
