package cz.dorvezo.ali;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A dumpster for super-duper, all-round cevered utility functions
 * that for some reason were not included in standard Java (SE)
 * classes.
 *
 */

public class Util {

    /**
     * Twelve fixed markers, searched linearly by isBidirectionalCharacter; their order does not
     * matter.
     */
    private static final char[] sBidirectionalMarkers = new char[] {'\u202A', '\u202D', '\u202B', '\u202E', '\u202C', '\u200E', '\u200F', '\u061C', '\u2066', '\u2067', '\u2068', '\u2069'};
    /**
     * Override of {@link Class#forName(String)} that does
     * not throw the tedious {@link ClassNotFoundException}
     * but returns null instead.
     */
    @JNI
    public static Class<?> loadClass(String name) {
        try {
            // initialize is false, so the class's static initializers do not run here. The lookup
            // uses the loader of AndroidUtil, and NoClassDefFoundError also maps to null.
            return Class.forName(name, false, AndroidUtil.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
            return null;
        }
    }

    /**
     * Repeats the given character the given number of time and returns the new string
     * Useful e.g. for logging.
     *
     * @param c     The character that should be repeated
     * @param times The number of times the character should be repeated (must be 0 or greater)
     */
    public static String repeat(char c, int times) {
        // new char[times] is filled with '\0' and each one is replaced, e.g. ('-', 3) gives "---".
        // Negative times throws NegativeArraySizeException.
        return (new String(new char[times])).replace('\0', c);
    }

    /**
     * Repeats the given string the given number of time and returns the new string
     * Useful e.g. for logging.
     *
     * @param s     The string that should be repeated
     * @param times The number of times the string should be repeated (must be 0 or greater)
     */
    @NonNull
    public static String repeat(String s, int times) {
        // Null or empty s returns "" before times is used, so a negative count is not rejected in
        // that case.
        if (TextUtils.isEmpty(s)) return "";

        // For example, ("ab", 3) gives "ababab".
        return (new String(new char[times])).replace("\0", s);
    }

    /**
     * Calculates common greatest divisor of an array of numbers.
     *
     * @return {@code 0} if {@code numbers} is empty, value of numbers if only one number is given,
     * else the greatest common divisor of all numbers
     */
    public static int gcd(int[] numbers) {
        if (numbers.length == 0)
            return 0;

        // A single element is returned as is, even if zero or negative.
        if (numbers.length == 1)
            return numbers[0];

        int max = gcd(numbers[0], numbers[1]);
        for (int i = 2; i < numbers.length; i++) {
            max = gcd(max, numbers[i]);
        }
        return max;
    }

    /**
     * Calculates common greatest divisor of two numbers.
     */
    public static int gcd(int a, int b) {
        // Stein's binary GCD over non-negative values. For gcd(12, 18): both even gives 2 * gcd(6,
        // 9), then gcd(3, 9), gcd(3, 3), gcd(0, 3) = 3, so the result is 6.
        if (b == 0)
            return a;

        if (a == 0)
            return b;

        if ((a & 1) == 0 && (b & 1) == 0)
            return (gcd(a >> 1, b >> 1) << 1);

        if ((a & 1) == 0)
            return gcd(a >> 1, b);

        if ((b & 1) == 0)
            return gcd(a, b >> 1);

        // Both values are odd here, so their difference is even. Halving it keeps the common
        // divisor, which must be odd.
        if (a >= b)
            return gcd((a - b) >> 1, b);

        return gcd(a, (b - a) >> 1);
    }

    /**
     * Checks if a {@link String} is a bidirectional character
     *
     * @param s String to check
     * @return If {@code s} is a bidirectional character
     */
    public static boolean isBidirectionalCharacter(@NonNull String s) {
        Objects.requireNonNull(s);
        // An empty string is an error. Any longer string, including a surrogate pair, simply
        // returns false.
        if (s.length() == 0)
            throw new IllegalArgumentException("Empty string");

        if (s.length() != 1)
            return false;

        return isBidirectionalCharacter(s.charAt(0));
    }

    /**
     * Checks if a character is a bidirectional character
     *
     * @param c the character
     * @return if the character is a bidirectional marker
     */
    public static boolean isBidirectionalCharacter(char c) {
        for (char m : sBidirectionalMarkers) {
            if (c == m)
                return true;
        }
        return false;
    }

    public static String getStartingBidirectionalMarkers(String s) {
        if (s == null) return null;

        StringBuilder result = new StringBuilder();
        // trim removes only characters up to U+0020, so markers survive while surrounding
        // whitespace is skipped. Whitespace between markers stops the scan. Null input gives null,
        // and no markers gives "".
        s = s.trim();
        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);
            if (!isBidirectionalCharacter(c))
                break;

            result.append(c);
        }
        return result.toString();
    }

    public static String getEndingBidirectionalMarkers(String s) {
        if (s == null) return null;

        StringBuilder result = new StringBuilder();
        s = s.trim();
        // Characters are appended while walking backwards, so trailing markers come out reversed:
        // a string ending in m1 m2 yields m2 m1.
        for (int i = s.length() - 1; i >= 0; i--) {

            char c = s.charAt(i);
            if (!isBidirectionalCharacter(c))
                break;

            result.append(c);
        }
        return result.toString();
    }
}
