package cz.dorvezo.startup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the startup stage an activity needs. The startup handler brings the application up to
 * that stage before the activity is created.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityNeedsStartupState {
    StartupLifecycle.State value();
}
