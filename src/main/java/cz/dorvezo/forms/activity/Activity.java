package cz.dorvezo.forms.activity;

/**
 * Base of the activities of the forms (settings, permissions, reset): an app activity with the
 * services of {@link cz.dorvezo.app.Activity}. Up/home finishes it.
 */
public class Activity extends cz.dorvezo.app.Activity {

    @Override
    public boolean onOptionsItemSelected(@androidx.annotation.NonNull android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
