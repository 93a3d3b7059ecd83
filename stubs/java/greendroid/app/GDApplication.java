// Stand-in for GreenDroid's GDApplication (library not served): a plain Application.
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
