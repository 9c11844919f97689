package cz.dorvezo.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.EulaDialogBase;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.Util;

/**
 * The welcome wizard shown once after the first sign-in: the theme's EULA until agreed, a welcome
 * page, then the pages the {@link WizardFragmentService} asks for. Finishing it marks the wizard
 * done and opens Home.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class WelcomeWizardActivity extends Activity {

    private static final Log LOG = new Log(WelcomeWizardActivity.class);

    private List<Class<? extends androidx.fragment.app.Fragment>> mPages = Collections.emptyList();
    private int mPage = -1;

    /**
     * True once the wizard was completed (the {@code wizardDone} preference is set).
     */
    public static boolean isWizardDone(Context context) {
        GuiContext guiContext = GuiContext.peekInstance();
        if (guiContext == null) {
            return false;
        }
        Integer done = guiContext.wizardDone.get();
        return done != null && done > 0;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_welcome);
        WizardFragmentService service = getService(WizardFragmentService.class);
        if (service != null) {
            mPages = service.getWizardFragments();
        }
        Button next = findViewById(R.id.wizard_next);
        next.setOnClickListener(v -> nextPage());
        if (savedInstanceState != null) {
            mPage = savedInstanceState.getInt("page", -1);
        } else if (!Boolean.TRUE.equals(GuiContext.instance().eulaAgreed.get()) && Util.hasEulaInTheme()) {
            // Provisioned, not at Home yet: the theme's EULA comes first, until the user agrees.
            new EulaDialogBase().show(getSupportFragmentManager(), "eula");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", mPage);
    }

    /**
     * Shows the next page, or finishes the wizard after the last one.
     */
    public void nextPage() {
        mPage++;
        if (mPage >= mPages.size()) {
            finishWizard();
            return;
        }
        findViewById(R.id.wizard_welcome_page).setVisibility(View.GONE);
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wizard_page_container, mPages.get(mPage).getDeclaredConstructor().newInstance())
                    .commit();
        } catch (ReflectiveOperationException e) {
            LOG.error("Cannot show wizard page %s: %s", mPages.get(mPage), e);
            nextPage();
        }
    }

    private void finishWizard() {
        GuiContext guiContext = GuiContext.peekInstance();
        if (guiContext != null) {
            guiContext.wizardDone.set(1);
        }
        ActivityRouterService router = getService(ActivityRouterService.class);
        Intent home = router.intentFor(ActivityRouterService.Route.Home.INSTANCE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }
}
