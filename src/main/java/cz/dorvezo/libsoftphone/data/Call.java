/*
 * Groups the value types that describe a call: its progress state, the hold state on each side,
 * media wishes and media status, traffic statistics, recording, transfer offers and rejection.
 * Most of these types are plain holders with public fields and a no-argument constructor marked
 * @JNI, and they carry no logic. Call.State is the main exception: it sorts states into terminal
 * and failed sets and maps each state to a display label looked up through AndroidUtil.getText.
 * RejectReason alone keeps its fields private and checks them for null in its public constructor.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

import java.util.EnumSet;
import java.util.Objects;

public final class Call {
    @JNI
    public enum State {
        Unknown,
        Trying,
        Ringing,
        Busy,
        IncomingAnswered,
        IncomingTrying,
        IncomingRinging,
        IncomingIgnored,
        IncomingRejected,
        IncomingMissed,
        Established,
        Error,
        Unauthorized,
        Terminated,
        IncomingForwarded,
        IncomingAnsweredElsewhere,
        RedirectedToAlternativeService,
        ;

        /**
         * IncomingIgnored, IncomingAnswered and RedirectedToAlternativeService are not in this
         * set, so isTerminal returns false for them, as it does for Established, the ringing and
         * trying states, and Unknown.
         */
        public static final EnumSet<State> TERMINAL_STATES = EnumSet.of(
                Busy,
                Terminated,
                IncomingRejected,
                IncomingForwarded,
                IncomingAnsweredElsewhere,
                IncomingMissed,
                Unauthorized,
                Error);

        /**
         * complementOf yields every State not listed above. A newly added enum constant therefore
         * lands here unless it is also added to TERMINAL_STATES.
         */
        public static final EnumSet<State> NON_TERMINAL_STATES = EnumSet.complementOf(TERMINAL_STATES);

        /**
         * Every failed state is also terminal, so isFailed being true implies isTerminal is true.
         * IncomingRejected and IncomingMissed are terminal but not failed.
         */
        public static final EnumSet<State> FAILED_STATES = EnumSet.of(
                Busy,
                Unauthorized,
                Error);

        public static final EnumSet<State> NON_FAILED_STATES = EnumSet.complementOf(FAILED_STATES);

        public static boolean isTerminal(@NonNull State state) {
            return TERMINAL_STATES.contains(state);
        }

        public boolean isTerminal() {
            return isTerminal(this);
        }

        public static boolean isFailed(@NonNull State state) {
            return FAILED_STATES.contains(state);
        }

        public boolean isFailed() {
            return isFailed(this);
        }

        /**
         * All 17 constants have a case, so the default branch runs only for a constant added later
         * without a label. In that case it throws IllegalStateException rather than returning an
         * empty string.
         */
        @NonNull
        public String getLabel() {
            switch (this) {
                case IncomingForwarded:
                    return AndroidUtil.getText("dorvezo_call_state_forwarded");
                case IncomingAnswered:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_answered");
                case IncomingAnsweredElsewhere:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_answered_elsewhere");
                case IncomingRejected:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_rejected");
                case Trying:
                    return AndroidUtil.getText("dorvezo_call_state_trying");
                case IncomingTrying:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_trying");
                case Ringing:
                    return AndroidUtil.getText("dorvezo_call_state_ringing");
                case IncomingRinging:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_ringing");
                case Busy:
                    return AndroidUtil.getText("dorvezo_call_state_busy");
                case IncomingIgnored:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_ignored");
                case IncomingMissed:
                    return AndroidUtil.getText("dorvezo_call_state_incoming_missed");
                case Established:
                    return AndroidUtil.getText("dorvezo_call_state_established");
                case Error:
                    return AndroidUtil.getText("dorvezo_call_state_error");
                case RedirectedToAlternativeService:
                    return AndroidUtil.getText("dorvezo_call_state_redirected_to_alternative_service");
                case Unauthorized:
                    return AndroidUtil.getText("dorvezo_call_state_unauthorized");
                case Terminated:
                    return AndroidUtil.getText("dorvezo_call_state_terminated");
                case Unknown:
                    return AndroidUtil.getText("dorvezo_call_state_unknown");
                default:
                    throw new IllegalStateException("Unknown state " + this);
            }
        }
    }

    @JNI
    public enum HoldState {
        None,
        Active,
        Pending,
        Held,
    }

    /**
     * Both sides may be null. A null side counts as not held, because the checks below compare it
     * with == against Held.
     */
    public static final class HoldStates {
        @JNI
        @Nullable
        public HoldState local;
        @JNI
        @Nullable
        public HoldState remote;

        @JNI
        public HoldStates() {
        }

        public boolean isLocallyHeld() {
            return local == HoldState.Held;
        }

        public boolean isRemotelyHeld() {
            return remote == HoldState.Held;
        }

        public boolean isLocallyOrRemotelyHeld() {
            return isLocallyHeld() || isRemotelyHeld();
        }

        /**
         * True only when both sides are Held. For example, with local Held and remote Active this
         * returns false, while isLocallyOrRemotelyHeld returns true.
         */
        public boolean isLocallyAndRemotelyHeld() {
            return isLocallyHeld() && isRemotelyHeld();
        }
    }

    @JNI
    public enum AnswerIntent {
        Auto,
        NoOutgoingVideo,
        VideoBothWays,
    }

    /**
     * The fields are public and mutable. voiceOnly and videoBothWays build a new instance on each
     * call, so a caller may change the result without affecting anyone else.
     */
    public static final class DesiredMedia {
        @JNI
        public boolean incomingVideoEnabled;
        @JNI
        public boolean outgoingVideoEnabled;

        @JNI
        public DesiredMedia(boolean incomingVideoEnabled, boolean outgoingVideoEnabled) {
            this.incomingVideoEnabled = incomingVideoEnabled;
            this.outgoingVideoEnabled = outgoingVideoEnabled;
        }

        public static DesiredMedia voiceOnly() {
            return new DesiredMedia(false, false);
        }

        public static DesiredMedia videoBothWays() {
            return new DesiredMedia(true, true);
        }
    }

    public static final class OfferedTransferInfo {
        @Nullable
        @JNI
        public String address;
        @Nullable
        @JNI
        public String displayName;

        @JNI
        public OfferedTransferInfo() {
        }
    }

    public static final class PayloadNumbers {
        @Nullable
        @JNI
        public String incoming;
        @Nullable
        @JNI
        public String outgoing;

        @JNI
        public PayloadNumbers() {
        }
    }

    /**
     * Inside this class the name State refers to the nested RecordingStatus.State, not Call.State,
     * so the state field holds Initial, Recording or Paused.
     */
    public static final class RecordingStatus {
        @JNI
        public double duration;

        @JNI
        @Nullable
        public State state;

        @JNI
        public RecordingStatus() {
        }

        @JNI
        public enum State {
            Initial,
            Recording,
            Paused,
        }
    }

    /**
     * Round-trip times are ints in milliseconds and the clock rate is in hertz, as the names
     * state. Both packet loss figures are whole-number percentages.
     */
    public static final class Statistics {
        @JNI
        public int avgRoundTripTimeInMilliseconds;
        @JNI
        public long meteredAudioJitter;
        @JNI
        public double avgJitter;
        @JNI
        public double maxJitter;
        @JNI
        public int lastRoundTripTimeInMilliseconds;
        @JNI
        public long meteredNetworkJitter;
        @JNI
        public int networkPacketLossPercentage;
        @JNI
        public int jitterBufferPacketLossPercentage;
        @JNI
        public int clockRateInHertz;
        /**
         * traffic may be null, and so may each of its incoming and outgoing Counts. A reader must
         * check each level before reading octetCount or packetCount.
         */
        @Nullable
        @JNI
        public Traffic traffic;

        @JNI
        public Statistics() {
        }

        public static final class Traffic {
            @Nullable
            @JNI
            public Counts incoming;
            @Nullable
            @JNI
            public Counts outgoing;

            @JNI
            public Traffic() {
            }

            public static final class Counts {
                @JNI
                public long octetCount;
                @JNI
                public long packetCount;

                @JNI
                public Counts() {
                }
            }
        }
    }

    /**
     * Either stream status may be null. Each StreamStatus holds activity flags and payload names
     * and numbers for each direction separately.
     */
    public static final class MediaStatus {
        @Nullable
        @JNI
        public StreamStatus video;
        @Nullable
        @JNI
        public StreamStatus audio;

        @JNI
        public MediaStatus() {
        }

        public static class StreamStatus {
            @JNI
            public boolean incomingActive;
            @JNI
            public boolean outgoingActive;
            @JNI
            @Nullable
            public String outgoingPayloadFriendlyName;
            @JNI
            @Nullable
            public String incomingPayloadFriendlyName;
            @JNI
            @Nullable
            public String outgoingPayloadNumber;
            @JNI
            @Nullable
            public String incomingPayloadNumber;

            @JNI
            public StreamStatus() {
            }
        }
    }

    /**
     * Both fields are private and are exposed only through getters, so a built instance cannot be
     * changed from outside the class.
     */
    public static final class RejectReason {
        @NonNull
        @JNI
        private Type type;
        @NonNull
        @JNI
        private String description;

        @JNI
        private RejectReason() {
        }

        public RejectReason(@NonNull String description, @NonNull Type type) {
            // The checks run before any assignment, so a null argument throws NullPointerException
            // and no half-built object is returned.
            Objects.requireNonNull(description);
            Objects.requireNonNull(type);
            this.description = description;
            this.type = type;
        }

        @NonNull
        public String getDescription() {
            return description;
        }

        @NonNull
        public Type getType() {
            return type;
        }

        @JNI
        public enum Type {
            User,
            Dnd,
            Blocked,
            SystemDnd,
            Network,
            Rewriter,
            LocationPolicy,
            Generic
        }
    }
}
