/*
 * Walks every call of every conference that Instance.Calls.Conferences reports, either running an
 * action on each call or returning the first call a predicate accepts. Each walk queries the
 * engine's conference list and each conference's calls again, so the result reflects the engine at
 * the moment of the call. filterCallById and the two filterCallByState overloads only build
 * predicates for filterCall.
 */
package cz.dorvezo.libsoftphone;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.EnumSet;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Helpers over the {@link Instance} facades.
 */
public final class InstanceExt {
    private InstanceExt() {
    }

    public static final class Calls {
        private Calls() {
        }

        public static final class Conferences {
            private Conferences() {
            }

            /**
             * Runs the action for every call of every conference, with the conference id.
             */
            public static void forEachCall(@NonNull BiConsumer<String, CallEvent> action) {
                // Conferences come in the order list() returns and calls in the order getCalls
                // returns; with no conferences the action never runs.
                for (String conference : Instance.Calls.Conferences.list()) {
                    for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                        action.accept(conference, call);
                    }
                }
            }

            /**
             * The first call (in conference order) matching the predicate.
             */
            @NonNull
            public static Optional<CallEvent> filterCall(@NonNull Predicate<CallEvent> predicate) {
                for (String conference : Instance.Calls.Conferences.list()) {
                    for (CallEvent call : Instance.Calls.Conferences.getCalls(conference)) {
                        // Returns at the first match, so later conferences are never queried.
                        if (predicate.test(call)) {
                            return Optional.of(call);
                        }
                    }
                }
                // Reached when there are no calls or none matches the predicate.
                return Optional.empty();
            }

            @NonNull
            public static Optional<CallEvent> filterCallById(long eventId) {
                return filterCall(call -> call.getEventId() == eventId);
            }

            @NonNull
            public static Optional<CallEvent> filterCallByState(@NonNull Call.State state) {
                return filterCall(call -> Instance.Calls.getState(call) == state);
            }

            @NonNull
            public static Optional<CallEvent> filterCallByState(@NonNull EnumSet<Call.State> states) {
                // Matches a call whose state is any member of the set; an empty set matches
                // nothing and yields Optional.empty().
                return filterCall(call -> states.contains(Instance.Calls.getState(call)));
            }
        }
    }
}
