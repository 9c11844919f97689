package cz.dorvezo.ali;

import cz.dorvezo.ali.logging.LogSink;
import cz.dorvezo.ali.logging.LogSinkFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Logger class that uses {@link LogSink} instances to output log messages that
 * are identified by scopes.
 * <p>
 * The scopes are typically string tags identifying the module whose messages should be logged.
 * Usually the module is identified by the type of the object sending the message:
 * <pre><blockquote>
 *     public class Module
 *     {
 *         private static final Log LOG = new Log(Module.class);
 *         public void testme();
 *         {
 *              LOG.debug("Completed all tests successfully");
 *         };
 *     };
 * </blockquote></pre>
 * Nested scopes created by {@link #scopedFor(String)} are shortened with
 * {@link Log#minifyScopeString(String)}. The {@link #getTag()} returns all scopes joined by "/".
 * The typical usage of scopedFor is from a static context with anonymous Log:
 * <pre><blockquote>
 *     public static final Log sLog = new Log(Factory.class.getSimpleName()).scopedFor("IF");
 *     private static final Log LOG = sLog.scopedFor(Factory.Factory.class);
 * </blockquote></pre>
 * This allows for
 * <pre>
 *     sLog.debug("This is static context message");
 *     LOG.debug("This is non-static context message");
 * </pre>
 */
public final class Log {

    /** Level values passed to the sink. */
    private static final int DEVELOPER = 0;
    /**
     * Levels rise with severity from DEVELOPER (0) to BUG (4). The sink receives these raw ints,
     * so renumbering changes what it sees. fail also logs at BUG.
     */
    private static final int INFO = 1;
    private static final int WARNING = 2;
    private static final int ERROR = 3;
    private static final int BUG = 4;

    /**
     * Constructor to create a new main Log for a scope identified by a class.
     *
     * @param cls    Class identifying the scope.
     * @param output The log sink where logging messages should be sent.
     */
    public Log(Class<?> cls, LogSink output) {
        // Only the simple name is used, so classes with the same simple name in different packages
        // share a scope string.
        this(new String[]{cls.getSimpleName()}, output);
    }

    /**
     * Constructor to create a new main Log for a scope identified by a scope string.
     *
     * @param scope  String identifying the scope
     * @param output The log sink where logging messages should be sent.
     */
    public Log(String scope, LogSink output) {
        this(new String[]{scope}, output);
    }

    /**
     * Constructor to create a new main Log for a scope identified by a class.
     *
     * @param cls Class identifying the scope.
     */
    public Log(Class<?> cls) {
        // The one-argument constructors send output to LogSinkFactory.getNormalLogSink().
        this(cls, LogSinkFactory.getNormalLogSink());
    }

    /**
     * Constructor to create a new main Log for a scope identified by a class.
     *
     * @param scope String identifying the scope.
     */
    public Log(String scope) {
        this(scope, LogSinkFactory.getNormalLogSink());
    }

    /**
     * Private constructor to safely create nested scoped logs.
     */
    private Log(final String[] scopes, LogSink sink) {
        // These checks guarantee that getTag and the sink always see at least one scope and a
        // sink.
        Objects.requireNonNull(scopes, "scopes are null");
        Objects.requireNonNull(sink, "sink is null");
        if (scopes.length == 0) {
            throw new IllegalArgumentException("scopes is empty");
        }
        // The array is stored without copying. Every caller passes a freshly built array, and
        // scopedFor copies before extending, so a parent and a child log never share one.
        mScopes = scopes;
        mSink = sink;
    }

    /**
     * Call this static method as a convenience to obtain a compact scope string for the Log constructor.
     * Every part but the last is reduced to its first letter in upper case, the last part keeps
     * only its first character, digits and the characters starting a new word,
     * e.g. "cz.dorvezo.ali.AndroidUtil" gives "CAA.AU".
     */
    public static String minifyScopeString(String scope) {
        StringBuilder buf = new StringBuilder();
        // A null scope throws NullPointerException here. A scope without dots has a single part,
        // so only the tail rules apply and no dot is added.
        String[] parts = scope.split("\\.");
        for (int i = 0; i < parts.length - 1; ++i) {
            char prevChar = 0;
            // Leading underscores of a part are kept as one underscore. The first other character
            // is then added upper-cased and the part ends: "__foo" gives "_F". A part of only
            // underscores yields "_", and an empty part yields nothing.
            for (char ch : parts[i].toCharArray()) {
                if (ch == '_' && prevChar != '_') {
                    buf.append(ch);
                } else if (ch != '_') {
                    buf.append(Character.toUpperCase(ch));
                    break;
                }
                prevChar = ch;
            }
        }
        // Package letters are concatenated without separators; a single dot divides them from the
        // tail.
        if (parts.length > 1)
            buf.append('.');

        String tail = parts[parts.length - 1];
        char prevChar = 0;
        int ixChar = 0;
        for (char curChar : tail.toCharArray()) {
            // For example, the tail "AndroidUtil$RendezvousRunnable" keeps A, U at the
            // lower-to-upper change, the $, the R after $, and R at the next case change, giving
            // "AU$RR". An all-caps tail such as "IF" keeps only "I", since there is no
            // lower-to-upper change.
            if (ixChar == 0                             // Always include the first character.
                    || Character.isDigit(curChar)           // Always include the digits.
                    || (Character.isDigit(prevChar)         // Separate digits from letters
                    && !Character.isDigit(curChar))
                    || ((prevChar != '_') && (curChar == '_'))
                    || ((prevChar != '$') && (curChar == '$'))
                    || ((prevChar == '_') && (curChar != '_'))
                    || ((prevChar == '$') && (curChar != '$'))
                    || (Character.isLowerCase(prevChar)     // Separate case changes (like Camelcase).
                    && Character.isUpperCase(curChar))
            ) {
                buf.append(curChar);
            }
            prevChar = curChar;
            ++ixChar;
        }
        return buf.toString();
    }

    /**
     * Constructs a scoped Log instance that has scope that is a
     * compound of the current scope and the minified string that identifies
     * this nested logging class.
     */
    public Log scopedFor(final String additionalScope) {
        String[] scopes = Arrays.copyOf(mScopes, mScopes.length + 1);
        // The added scope is always minified, so scopedFor("IF") appends "I", not "IF".
        scopes[scopes.length - 1] = minifyScopeString(additionalScope);
        return new Log(scopes, mSink);
    }

    /**
     * Constructs a scoped Log instance that has scope that is a
     * compound of the current scope and the minified name of the given class.
     */
    public Log scopedFor(final Class<?> cls) {
        // getName includes the package and any outer class, so
        // "cz.dorvezo.ali.AndroidUtil$RendezvousRunnable" becomes "CAA.AU$RR".
        return scopedFor(cls.getName());
    }

    /**
     * Return the full scope tag of the logger.
     */
    public String getTag() {
        // For example, new Log("Main").scopedFor("IF").getTag() gives "Main/I".
        StringJoiner joiner = new StringJoiner("/");
        for (String scope : mScopes)
            joiner.add(scope);
        return joiner.toString();
    }

    /**
     * Logs information intended for developers.
     *
     * @param msg Object to detail log.
     */
    public void debug(final Object msg) {
        logToSink(DEVELOPER, new Location().up(),
                formatObjectToString(msg));
    }

    /**
     * Logs information intended for developers.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void debug(final String fmt, final Object... args) {
        logToSink(DEVELOPER, new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Logs information intended for developers, and let the caller decide which
     * location to report.
     *
     * @param location Location to report in the logs.
     * @param msg      Object to detail log.
     */
    public void debug(Location location, final Object msg) {
        logToSink(DEVELOPER, location.up(),
                formatObjectToString(msg));
    }

    /**
     * Logs information intended for developers, and let the caller decide which
     * location to report.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void debug(Location location, final String fmt, final Object... args) {
        logToSink(DEVELOPER, location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Logs information intended for the end-user.
     *
     * @param msg Object to log.
     */
    public void info(final Object msg) {
        logToSink(INFO, new Location().up(),
                formatObjectToString(msg));
    }

    /**
     * Logs information intended for the end-user.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void info(final String fmt, final Object... args) {
        logToSink(INFO, new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Logs information intended for the end-user, and let the caller decide
     * which location to report.
     *
     * @param location Location to report in the logs.
     * @param msg      Object to log.
     */
    public void info(Location location, final Object msg) {
        logToSink(INFO, location.up(),
                formatObjectToString(msg));
    }

    /**
     * Logs information intended for the end-user, and let the caller decide
     * which location to report.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void info(Location location, final String fmt, final Object... args) {
        logToSink(INFO, location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates warnings that may mean that something is going wrong.
     *
     * @param msg Object to log.
     */
    public void warning(final Object msg) {
        logToSink(WARNING, new Location().up(),
                formatObjectToString(msg));
    }

    /**
     * Indicates warnings that may mean that something is going wrong.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void warning(final String fmt, final Object... args) {
        logToSink(WARNING, new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates warnings that may mean that something is going wrong, and let
     * the caller decide which location to report.
     *
     * @param location Location to report in the logs.
     * @param msg      Object to log.
     */
    public void warning(Location location, final Object msg) {
        logToSink(WARNING, location.up(),
                formatObjectToString(msg));
    }

    /**
     * Indicates warnings that may mean that something is going wrong, and let
     * the caller decide which location to report.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void warning(Location location, final String fmt, final Object... args) {
        logToSink(WARNING, location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates a recoverable error.
     *
     * @param msg Object to log. Typically a {@code Throwable} or some message information.
     */
    public void error(final Object msg) {
        error(new Location().up(), msg);
    }

    /**
     * Indicates a recoverable error.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void error(final String fmt, final Object... args) {
        logToSink(ERROR, new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates a recoverable error, and let the caller decide which location
     * to report.
     *
     * @param location Location to report in the logs.
     * @param msg      Object to log. Typically a {@code Throwable} or some message information.
     */
    public void error(Location location, final Object msg) {
        logToSink(ERROR, location.up(),
                formatObjectToString(msg));
    }

    /**
     * Indicates a recoverable error, and let the caller decide which location
     * to report.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void error(Location location, final String fmt, final Object... args) {
        logToSink(ERROR, location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates a software's error or incorrect behavior.
     * {@link #fail(String, Object...)} should be used instead if the caller detects
     * that the bug condition is fatal.
     *
     * @param msg Object to log. Typically a {@code Throwable} or some message information.
     */
    public void bug(final Object msg) {
        logToSink(BUG, new Location().up(),
                formatObjectToString(msg));
    }

    /**
     * Indicates a software's error or incorrect behavior.
     * {@link #fail(String, Object...)} should be used instead if the caller detects
     * that the bug condition is fatal.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void bug(final String fmt, final Object... args) {
        logToSink(BUG, new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Indicates a software's error or incorrect behavior, and let the caller decide which location
     * to report.
     * {@link #fail(String, Object...)} should be used instead if the caller detects
     * that the bug condition is fatal.
     *
     * @param location Location to report in the logs.
     * @param msg      Object to log. Typically a {@code Throwable} or some message information.
     */
    public void bug(Location location, final Object msg) {
        logToSink(BUG, location.up(),
                formatObjectToString(msg));
    }

    /**
     * Indicates a software's error or incorrect behavior, and let the caller decide which location
     * to report.
     * {@link #fail(String, Object...)} should be used instead if the caller detects
     * that the bug condition is fatal.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void bug(Location location, final String fmt, final Object... args) {
        logToSink(BUG, location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Reports an unrecoverable error; it is logged at the bug level.
     *
     * @param msg Object to log. Typically a {@code Throwable} or some message information.
     */
    public void fail(final Object msg) {
        failToSink(new Location().up(),
                formatObjectToString(msg));
    }

    /**
     * Reports an unrecoverable error; it is logged at the bug level.
     *
     * @param fmt  Format string for message.
     * @param args Formatting parameters.
     */
    public void fail(final String fmt, final Object... args) {
        failToSink(new Location().up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Reports an unrecoverable error, and let the caller
     * decide what location should be reported.
     *
     * @param location Location to report in the logs.
     * @param fmt      Format string for message.
     * @param args     Formatting parameters.
     */
    public void fail(Location location, final String fmt, final Object... args) {
        failToSink(location.up(),
                formatMessageToString(fmt, args));
    }

    /**
     * Associates the given location with the message and issue the logging
     * operation to the current sink.
     */
    private void failToSink(Location location, String msg) {
        // fail messages reach the sink at the same BUG level as bug messages.
        logToSink(BUG, location.up(),
                msg);
    }

    /**
     * Sends the given log message to the associated LogSink for this log
     * instance.
     *
     * @param level The level at which this message is to be logged.
     * @param site  The location of the code leading to this message
     * @param msg   The actual message to be logged
     */
    private void logToSink(final int level,
                           final Location site,
                           final String msg
    ) {
        // The timestamp is in microseconds with millisecond resolution: 1,500 ms becomes
        // 1,500,000. mScopes is passed as is, so the sink receives the internal array.
        mSink.log(mScopes, level, site.up()
                .toString(), System.currentTimeMillis() * 1000, false, msg);
    }

    /**
     * Utility function to generate printed stacktrace string.
     */
    public static String getStackTrace(Throwable t) {
        final StringWriter sw = new StringWriter();
        // printStackTrace also writes causes and suppressed exceptions.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Utility function that properly formats objects into string.
     */
    private static String formatObjectToString(final Object object) {
        // null becomes "[null]", and a Throwable becomes its full stack trace instead of the
        // single line from toString.
        if (object == null) {
            return "[null]";
        }
        if (object instanceof Throwable) {
            return getStackTrace((Throwable) object);
        }
        return object.toString();
    }

    /**
     * Utility function to properly format object into string taking into
     * the account information wrapped in the supported objects.
     */
    private static String formatMessageToString(
            final String fmt,
            final Object... args
    ) {
        // Throwable arguments are replaced by their stack-trace text in a new array, so a %s for
        // an exception prints the whole trace. args itself is left unchanged.
        Object[] arr = new Object[args.length];
        for (int i = 0; i < args.length; ++ i) {
            if (args[i] instanceof Throwable) {
                arr[i] = getStackTrace((Throwable) args[i]);
            } else {
                arr[i] = args[i];
            }
        }
        try {
            // Locale.ROOT keeps output independent of the device locale, e.g. %.1f of 1.5 prints
            // "1.5" even where a decimal comma is used.
            return String.format(Locale.ROOT, fmt, arr);
        } catch (Throwable t) {
            Object[] arr2 = new Object[args.length + 1];
            // The failure goes first, so dumpToString prints its stack trace again ahead of the
            // raw arguments.
            arr2[0] = t;
            System.arraycopy(args, 0, arr2, 1, args.length);
            return getStackTrace(t) + " while formatting " + dumpToString(arr2);
        }
    }

    /**
     * Dumps the entire content of the any object to string for logging purposes.
     */
    private static String dumpToString(Object[] objects) {
        // Items are joined with no separator, so adjacent values run together. Null entries print
        // as "[null]".
        StringJoiner stringJoiner = new StringJoiner("");
        for (Object object : objects) {
            stringJoiner.add(formatObjectToString(object));
        }
        return stringJoiner.toString();
    }

    private final LogSink mSink;
    private final String[] mScopes;
}
