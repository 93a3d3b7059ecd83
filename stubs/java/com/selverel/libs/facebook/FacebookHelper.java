// Stand-in for Facebook sign-in and photo picking (the Facebook SDK and its service are not
// available here): it tells the user so and handles no activity result.
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class FacebookHelper {

    public static void getPicture(Activity activity) {
        Toast.makeText(activity, "Facebook sign-in is not available", Toast.LENGTH_SHORT).show();
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
