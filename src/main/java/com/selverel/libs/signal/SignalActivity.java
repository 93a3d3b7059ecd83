/*
 * Each lifecycle callback passes its event to the manager. Pause is signalled both before and
 * after super, and destroy before super, so listeners can act while the activity is still resumed
 * or not yet destroyed.
 */
package com.selverel.libs.signal;

import android.app.Activity;
import android.content.Intent;

/**
 * An Activity that signals its lifecycle: "onResume", "onPause-pre" (before the pause),
 * "onPause", "onDestroy" and "onActivityResult" {requestCode, resultCode, data}.
 */
public class SignalActivity extends Activity {
    /**
     * Listeners receive this activity as the signaler.
     */
    private final SignalManager signals = new SignalManager(this);

    public SignalManager getSignals() {
        return signals;
    }

    @Override
    protected void onResume() {
        super.onResume();
        signals.signal("onResume");
    }

    @Override
    protected void onPause() {
        signals.signal("onPause-pre");
        super.onPause();
        signals.signal("onPause");
    }

    @Override
    protected void onDestroy() {
        signals.signal("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The params arrive in this order; SignalManager.toInt can read the two int codes.
        signals.signal("onActivityResult", requestCode, resultCode, data);
    }
}
