package cz.dorvezo.startup;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Moves the application through the {@link StartupLifecycle.State stages}. Each stage has a step
 * that the application supplies; a request for a stage runs the steps of every stage not reached
 * yet, in order, on the calling (main) thread. Activities annotated with
 * {@link ActivityNeedsStartupState} get their stage before they are created.
 */
public class StartupHandler implements Application.ActivityLifecycleCallbacks {

    private static final Log LOG = new Log(StartupHandler.class);

    /**
     * The work that brings the application into one stage.
     */
    public interface Step {
        void run() throws Exception;
    }

    private final MetaDataHolder mMetaDataHolder;
    private final Map<StartupLifecycle.State, Step> mSteps = new EnumMap<>(StartupLifecycle.State.class);
    private StartupLifecycle.State mState = StartupLifecycle.State.Created;
    private boolean mUpgrading;

    public StartupHandler(MetaDataHolder metaDataHolder) {
        mMetaDataHolder = metaDataHolder;
    }

    public MetaDataHolder getMetaDataHolder() {
        return mMetaDataHolder;
    }

    /**
     * Sets the step that reaches the given stage.
     */
    public synchronized void setStep(StartupLifecycle.State state, Step step) {
        mSteps.put(state, step);
    }

    /**
     * Brings the application to the given stage at least, synchronously.
     *
     * @param state     the stage needed
     * @param requester the component that needs it (for the log)
     * @throws IllegalStateException when a step fails
     */
    public synchronized void requireLifecycleUpgrade(StartupLifecycle.State state, @Nullable ComponentName requester) {
        if (mState.isAtLeast(state) || mUpgrading) {
            return;
        }
        mUpgrading = true;
        try {
            for (StartupLifecycle.State next : StartupLifecycle.State.values()) {
                if (mState.isAtLeast(next)) {
                    continue;
                }
                if (next.compareTo(state) > 0) {
                    break;
                }
                LOG.info("Startup %s -> %s (for %s)", mState, next,
                        requester == null ? "-" : requester.getClassName());
                Step step = mSteps.get(next);
                if (step != null) {
                    step.run();
                }
                mState = next;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Startup failed before " + state, e);
        } finally {
            mUpgrading = false;
        }
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        AndroidUtil.setContext(activity);
        ActivityNeedsStartupState needs = activity.getClass().getAnnotation(ActivityNeedsStartupState.class);
        if (needs != null) {
            requireLifecycleUpgrade(needs.value(), activity.getComponentName());
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
