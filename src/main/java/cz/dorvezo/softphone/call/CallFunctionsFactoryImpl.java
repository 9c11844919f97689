package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.EnumSet;
import java.util.Set;

/**
 * Offers every call function, except recording when the settings disable it.
 */
public class CallFunctionsFactoryImpl implements CallFunctionsFactory {
    @NonNull
    @Override
    public Set<CallFunction> create(@NonNull CallEvent call) {
        final Set<CallFunction> functions = EnumSet.allOf(CallFunction.class);
        final GuiContext context = GuiContext.peekInstance();
        if (context == null || Boolean.TRUE.equals(context.recordingDisabled.get()))
            functions.remove(CallFunction.Record);
        return functions;
    }
}
