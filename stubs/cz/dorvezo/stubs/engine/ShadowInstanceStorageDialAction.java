package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's stored dial actions ({@link Instance.Storage.DialAction}) over
 * {@link Engine#dialActionItems}.
 */
@Implements(Instance.Storage.DialAction.class)
public class ShadowInstanceStorageDialAction {
    @Implementation
    protected static int getActionCount() {
        return Engine.dialActionItems.size();
    }

    @Implementation
    protected static DialActionItem getActionItem(int index) {
        return Engine.dialActionItems.get(index);
    }
}
