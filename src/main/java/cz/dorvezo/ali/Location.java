package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * A code site, for log lines: {@code new Location()} stands for the method that creates it, and
 * each {@link #up()} moves one frame toward that method's callers.
 * <p>
 * {@link Log} builds and moves Locations inside its own methods to get past its own frames; those
 * moves are not counted, and frames of {@link Log} itself are never reported. So a Location built
 * by a caller and moved up once names that caller's caller, whatever path through Log it takes.
 * Moving past the end of the stack stays on the outermost frame.
 */
public final class Location {
    private static final String LOCATION_CLASS = Location.class.getName();
    private static final String LOG_CLASS = Log.class.getName();

    /** Stack captured at construction; frame 0 is this class's constructor. */
    private final Throwable mStack;
    /** Frames moved up by callers outside Log. */
    private final int mUps;

    /**
     * The site of the method calling this constructor.
     */
    public Location() {
        this(new Throwable(), 0);
    }

    private Location(Throwable stack, int ups) {
        mStack = stack;
        mUps = ups;
    }

    /**
     * A Location one frame further toward the callers. This Location is left as is.
     */
    @NonNull
    public Location up() {
        // Log moves Locations to skip its own frames; those are skipped when resolving instead.
        StackTraceElement[] here = new Throwable().getStackTrace();
        boolean fromLog = here.length > 1 && LOG_CLASS.equals(here[1].getClassName());
        return new Location(mStack, fromLog ? mUps : mUps + 1);
    }

    /**
     * The frame this Location stands for, or null when the stack is not known.
     */
    public StackTraceElement getFrame() {
        StackTraceElement[] frames = mStack.getStackTrace();
        if (frames.length == 0) {
            return null;
        }
        // Skip the constructor frames of this class.
        int index = 0;
        while (index < frames.length - 1 && LOCATION_CLASS.equals(frames[index].getClassName())) {
            index++;
        }
        // Frames of Log are never the site.
        index = skipLog(frames, index);
        for (int i = 0; i < mUps && index < frames.length - 1; i++) {
            index = skipLog(frames, index + 1);
        }
        return frames[Math.min(index, frames.length - 1)];
    }

    private static int skipLog(StackTraceElement[] frames, int index) {
        while (index < frames.length - 1 && LOG_CLASS.equals(frames[index].getClassName())) {
            index++;
        }
        return index;
    }

    /**
     * The site as "SimpleClass.method:line", or "?" when unknown.
     */
    @NonNull
    @Override
    public String toString() {
        StackTraceElement frame = getFrame();
        if (frame == null) {
            return "?";
        }
        String cls = frame.getClassName();
        int dot = cls.lastIndexOf('.');
        if (dot >= 0) {
            cls = cls.substring(dot + 1);
        }
        StringBuilder sb = new StringBuilder(cls).append('.').append(frame.getMethodName());
        if (frame.getLineNumber() >= 0) {
            sb.append(':').append(frame.getLineNumber());
        }
        return sb.toString();
    }
}
