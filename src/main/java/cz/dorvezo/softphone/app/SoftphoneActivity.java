package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.startup.Embryo;

/**
 * Base of the softphone screens. On top of {@link Activity} (services, SDK listeners, disposal on
 * destroy) it registers an activity that implements {@link GuiCallHandler.Listener} for
 * controlled-call changes while it exists and, for an {@link IntentDispatchingActivity}, hands the
 * launch intent to {@link #onNewIntent(Intent)} once the activity is first resumed (later intents
 * arrive there directly).
 */
public abstract class SoftphoneActivity extends Activity {
    private static final Log LOG = new Log(SoftphoneActivity.class);

    private static final String LAUNCH_INTENT_DISPATCHED = "LAUNCH_INTENT_DISPATCHED";

    private boolean mLaunchIntentDispatched;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLaunchIntentDispatched = savedInstanceState != null
                && savedInstanceState.getBoolean(LAUNCH_INTENT_DISPATCHED, false);
        if (this instanceof GuiCallHandler.Listener && Embryo.hasService(GuiCallHandler.class)) {
            final GuiCallHandler callHandler = getService(GuiCallHandler.class);
            final GuiCallHandler.Listener listener = (GuiCallHandler.Listener) this;
            callHandler.addListener(listener);
            disposeWhenDestroyed(Disposable.fromRunnable(() -> callHandler.removeListener(listener)));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!mLaunchIntentDispatched && this instanceof IntentDispatchingActivity && !isFinishing()) {
            mLaunchIntentDispatched = true;
            final Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                LOG.debug("Dispatching launch intent %s", intent.getAction());
                onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LAUNCH_INTENT_DISPATCHED, mLaunchIntentDispatched);
    }
}
