/*
 * Runs once per process before any activity starts. It stores the application context and
 * initialises Parse and the Facebook SDK so later screens can use them.
 */
package lab.prada.collage;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.parse.Parse;

import lab.prada.collage.util.CommonUtils;

/**
 * The start of the app: connects Parse to the server its settings name and readies the Facebook
 * SDK that the Messenger share uses.
 */
public class CollageApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so utility code that needs a context works from here on.
        CommonUtils.setAppContext(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
