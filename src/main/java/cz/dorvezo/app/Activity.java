package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.startup.Embryo;

/**
 * Base of the application's activities. It reaches the services, makes itself the current
 * context of {@link AndroidUtil} while it is in front, registers the SDK listeners it implements
 * while it is started, and routes {@link #setContentView(int)} through
 * {@link #setContentView(View)} so subclasses see every content view in one place.
 */
public class Activity extends AppCompatActivity {

    private static WeakReference<Activity> sLast = new WeakReference<>(null);
    private static final List<Consumer<? super Activity>> sPendingActions = new ArrayList<>();

    private final List<Disposable> mDisposeOnDestroy = new ArrayList<>();
    private Disposable mListenersRegistration;
    private View mContentView;
    private boolean mResumed;

    /**
     * The service bound to the type (see {@link Embryo#getService}).
     */
    public <T> T getService(Class<T> type) {
        return Embryo.getService(type);
    }

    /**
     * The most recent activity that was created or resumed and is not destroyed, or null.
     */
    @Nullable
    public static Activity getLast() {
        return sLast.get();
    }

    /**
     * Runs the action with the current activity now, or with the next one that becomes active.
     */
    public static void awaitAnyActive(Consumer<? super Activity> action) {
        Activity last = getLast();
        if (last != null && !last.isFinishing() && !last.isDestroyed()) {
            action.accept(last);
            return;
        }
        synchronized (sPendingActions) {
            sPendingActions.add(action);
        }
    }

    private void becomeCurrent() {
        sLast = new WeakReference<>(this);
        AndroidUtil.setContext(this);
        List<Consumer<? super Activity>> pending;
        synchronized (sPendingActions) {
            pending = new ArrayList<>(sPendingActions);
            sPendingActions.clear();
        }
        for (Consumer<? super Activity> action : pending) {
            action.accept(this);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        becomeCurrent();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content view is complete once onCreate has returned.
        if (mContentView != null) {
            onThemed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mListenersRegistration = SdkListeners.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        becomeCurrent();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mListenersRegistration != null) {
            mListenersRegistration.dispose();
            mListenersRegistration = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (Disposable disposable : mDisposeOnDestroy) {
            disposable.dispose();
        }
        mDisposeOnDestroy.clear();
        if (sLast.get() == this) {
            sLast = new WeakReference<>(null);
        }
        if (AndroidUtil.hasContext() && AndroidUtil.getContext() == this) {
            AndroidUtil.setContext(getApplicationContext());
        }
        super.onDestroy();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActivityResumed() {
        return mResumed;
    }

    /**
     * Disposes the handle when this activity is destroyed.
     */
    public void disposeWhenDestroyed(Disposable disposable) {
        mDisposeOnDestroy.add(disposable);
    }

    /**
     * Inflates the layout and hands it to {@link #setContentView(View)}.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        ViewGroup parent = findViewById(android.R.id.content);
        setContentView(getLayoutInflater().inflate(layoutResID, parent, false));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mContentView = view;
        setDefaultSystemBarColors();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mContentView = view;
        setDefaultSystemBarColors();
    }

    /**
     * The content view set last, or the window's content frame.
     */
    public View getContentView() {
        return mContentView != null ? mContentView : findViewById(android.R.id.content);
    }

    /**
     * Called after onCreate, once the content view is in place and themed.
     */
    @CallSuper
    public void onThemed() {
    }

    /**
     * Sets the system bar colours of the screen; subclasses override it for their own colours.
     */
    public void setDefaultSystemBarColors() {
    }

    public void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(color);
        }
    }
}
