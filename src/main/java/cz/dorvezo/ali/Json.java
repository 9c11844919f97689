package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A JSON value: a string, number, boolean, null, an object ({@link Dict}) or an array
 * ({@link Array}).
 * <p>
 * {@link #toString()} gives JSON text that {@link #parse(String)} reads back into an equal value.
 * Objects keep the order of their keys. Values are plain Java objects, so {@link #close()} has
 * nothing to release.
 */
public class Json implements AutoCloseable {
    private static final Log LOG = new Log(Json.class);

    /** Marks the JSON null value in {@link #mValue}. */
    private static final Object NULL_VALUE = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    /** String, Long, Double, Boolean or NULL_VALUE; unused by Dict and Array. */
    private final Object mValue;

    /**
     * Only the nested types and the factories create values.
     */
    Json() {
        mValue = NULL_VALUE;
    }

    private Json(Object value) {
        mValue = value;
    }

    // ---------------------------------------------------------------------------------------------
    // Factories

    /**
     * A JSON string; a null argument gives the JSON null.
     */
    @NonNull
    public static Json of(@Nullable String value) {
        return value == null ? ofNull() : new Json(value);
    }

    @NonNull
    public static Json of(boolean value) {
        return new Json(value);
    }

    @NonNull
    public static Json of(long value) {
        return new Json(value);
    }

    /**
     * A JSON number; NaN and the infinities, which JSON can't hold, give the JSON null.
     */
    @NonNull
    public static Json of(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? ofNull() : new Json(value);
    }

    /**
     * The JSON null value.
     */
    @NonNull
    public static Json ofNull() {
        return new Json(NULL_VALUE);
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing

    /**
     * Parses JSON text. Returns null when the text is null or not valid JSON.
     */
    @Nullable
    public static Json parse(@Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            return new Parser(text).parseDocument();
        } catch (IllegalArgumentException e) {
            LOG.warning("Failed to parse JSON: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Parses JSON from a UTF-8 stream, which is read to its end and left open. Returns null when
     * the stream is null, can't be read or does not hold valid JSON.
     */
    @Nullable
    public static Json parse(@Nullable InputStream is) {
        String text = readAll(is);
        return text == null ? null : parse(text);
    }

    static String readAll(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A byte order mark is not JSON.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException e) {
            LOG.warning("Failed to read JSON: %s", e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Type tests and conversions

    public boolean isNull() {
        return mValue == NULL_VALUE;
    }

    public boolean isString() {
        return mValue instanceof String;
    }

    public boolean isDict() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    /**
     * The string, or null when this is not a JSON string (a number, dict or null included).
     */
    @Nullable
    public String asString() {
        return mValue instanceof String ? (String) mValue : null;
    }

    /**
     * This value as a dict, or null when it is not a JSON object.
     */
    @Nullable
    public Dict asDict() {
        return null;
    }

    /**
     * This value as an array, or null when it is not a JSON array.
     */
    @Nullable
    public Array asArray() {
        return null;
    }

    /**
     * The boolean, or null when this is not a JSON boolean.
     */
    @Nullable
    public Boolean asBoolean() {
        return mValue instanceof Boolean ? (Boolean) mValue : null;
    }

    /**
     * The string form of any value: a string as is, a number or boolean as its JSON text,
     * "null" for null, and JSON text for a dict or array.
     */
    @NonNull
    public String getString() {
        if (mValue instanceof String) {
            return (String) mValue;
        }
        return toString();
    }

    /**
     * Nothing to release: the value lives on the Java heap.
     */
    @Override
    public void close() {
    }

    // ---------------------------------------------------------------------------------------------
    // Serialization

    /**
     * Compact JSON text of this value.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder sb) {
        if (mValue instanceof String) {
            quote(sb, (String) mValue);
        } else if (mValue instanceof Double) {
            double d = (Double) mValue;
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append(String.format(Locale.ROOT, "%.1f", d));
            } else {
                sb.append(Double.toString(d));
            }
        } else {
            sb.append(mValue);
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Object other = ((Json) o).mValue;
        if (mValue instanceof Number && other instanceof Number) {
            return ((Number) mValue).doubleValue() == ((Number) other).doubleValue();
        }
        return Objects.equals(mValue, other);
    }

    @Override
    public int hashCode() {
        if (mValue instanceof Number) {
            return Double.hashCode(((Number) mValue).doubleValue());
        }
        return mValue == NULL_VALUE ? 0 : mValue.hashCode();
    }

    // =============================================================================================

    /**
     * A JSON object: string keys in insertion order, each mapped to a non-null {@link Json}
     * (a JSON null is a value whose {@link #isNull()} is true).
     */
    public static class Dict extends Json implements Cloneable {
        private LinkedHashMap<String, Json> mMap = new LinkedHashMap<>();

        /**
         * An empty dict.
         */
        public Dict() {
        }

        /**
         * Parses a JSON object from text. Returns null when the text is not valid JSON or not an
         * object.
         */
        @Nullable
        public static Dict parse(@Nullable String text) {
            Json json = Json.parse(text);
            return json == null ? null : json.asDict();
        }

        /**
         * Parses a JSON object from a UTF-8 stream, which is left open. Returns null when it
         * can't be read, is not valid JSON or not an object.
         */
        @Nullable
        public static Dict parse(@Nullable InputStream is) {
            Json json = Json.parse(is);
            return json == null ? null : json.asDict();
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public boolean isDict() {
            return true;
        }

        @Override
        public Dict asDict() {
            return this;
        }

        /**
         * The value under the key, or null when the key is absent.
         */
        @Nullable
        public Json get(String key) {
            return mMap.get(key);
        }

        /**
         * The string form of the value under the key; empty when the key is absent or holds null,
         * a dict or an array.
         */
        @NonNull
        public Optional<String> getString(String key) {
            Json value = mMap.get(key);
            if (value == null || value.isNull() || value.isDict() || value.isArray()) {
                return Optional.empty();
            }
            return Optional.of(value.getString());
        }

        /**
         * The value under the key as a string, or the default when it is absent or not a scalar.
         */
        public String getString(String key, String defaultValue) {
            return getString(key).orElse(defaultValue);
        }

        /**
         * The dict under the key, or null when absent or not an object.
         */
        @Nullable
        public Dict getDict(String key) {
            Json value = mMap.get(key);
            return value == null ? null : value.asDict();
        }

        /**
         * The array under the key, or null when absent or not an array.
         */
        @Nullable
        public Array getArray(String key) {
            Json value = mMap.get(key);
            return value == null ? null : value.asArray();
        }

        /**
         * Stores a value; a null value stores the JSON null.
         */
        public Dict put(@NonNull String key, @Nullable Json value) {
            mMap.put(Objects.requireNonNull(key, "key is null"), value == null ? ofNull() : value);
            return this;
        }

        /**
         * Stores a string; a null value stores the JSON null.
         */
        public Dict put(@NonNull String key, @Nullable String value) {
            return put(key, of(value));
        }

        public Dict put(@NonNull String key, boolean value) {
            return put(key, of(value));
        }

        public boolean containsKey(String key) {
            return mMap.containsKey(key);
        }

        /**
         * The keys in insertion order (live view).
         */
        @NonNull
        public Set<String> keySet() {
            return mMap.keySet();
        }

        /**
         * A deep copy: nested dicts and arrays are copied too.
         */
        @NonNull
        @Override
        public Dict clone() {
            Dict result = new Dict();
            for (Map.Entry<String, Json> e : mMap.entrySet()) {
                result.mMap.put(e.getKey(), deepCopy(e.getValue()));
            }
            return result;
        }

        @Override
        public String getString() {
            return toString();
        }

        @Override
        void write(StringBuilder sb) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Json> e : mMap.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                e.getValue().write(sb);
            }
            sb.append('}');
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dict && mMap.equals(((Dict) o).mMap);
        }

        @Override
        public int hashCode() {
            return mMap.hashCode();
        }
    }

    // =============================================================================================

    /**
     * A JSON array of non-null {@link Json} values.
     */
    public static class Array extends Json implements Iterable<Json>, Cloneable {
        private ArrayList<Json> mList = new ArrayList<>();

        /**
         * An empty array.
         */
        public Array() {
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public boolean isArray() {
            return true;
        }

        @Override
        public Array asArray() {
            return this;
        }

        /**
         * Appends a value; null appends the JSON null.
         */
        public Array add(@Nullable Json value) {
            mList.add(value == null ? ofNull() : value);
            return this;
        }

        /**
         * The values as a read-only list.
         */
        @NonNull
        public List<Json> asList() {
            return Collections.unmodifiableList(mList);
        }

        @NonNull
        @Override
        public Iterator<Json> iterator() {
            return asList().iterator();
        }

        /**
         * A deep copy.
         */
        @NonNull
        @Override
        public Array clone() {
            Array result = new Array();
            for (Json value : mList) {
                result.mList.add(deepCopy(value));
            }
            return result;
        }

        @Override
        public String getString() {
            return toString();
        }

        @Override
        void write(StringBuilder sb) {
            sb.append('[');
            for (int i = 0; i < mList.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                mList.get(i).write(sb);
            }
            sb.append(']');
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Array && mList.equals(((Array) o).mList);
        }

        @Override
        public int hashCode() {
            return mList.hashCode();
        }
    }

    private static Json deepCopy(Json value) {
        if (value instanceof Dict) {
            return ((Dict) value).clone();
        } else if (value instanceof Array) {
            return ((Array) value).clone();
        }
        // Scalars are immutable.
        return value;
    }

    // =============================================================================================

    /**
     * Recursive-descent parser of RFC 8259 JSON text.
     */
    private static final class Parser {
        private static final int MAX_DEPTH = 512;

        private final String mText;
        private int mPos;
        private int mDepth;

        Parser(String text) {
            mText = text;
        }

        Json parseDocument() {
            skipWhitespace();
            Json value = parseValue();
            skipWhitespace();
            if (mPos != mText.length()) {
                throw error("Unexpected trailing content");
            }
            return value;
        }

        private Json parseValue() {
            if (mPos >= mText.length()) {
                throw error("Unexpected end of input");
            }
            char c = mText.charAt(mPos);
            switch (c) {
                case '{':
                    return parseObject();
                case '[':
                    return parseArray();
                case '"':
                    return of(parseString());
                case 't':
                    expectWord("true");
                    return of(true);
                case 'f':
                    expectWord("false");
                    return of(false);
                case 'n':
                    expectWord("null");
                    return ofNull();
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return parseNumber();
                    }
                    throw error("Unexpected character '" + c + "'");
            }
        }

        private Dict parseObject() {
            enter();
            Dict dict = new Dict();
            mPos++; // {
            skipWhitespace();
            if (peek() == '}') {
                mPos++;
                mDepth--;
                return dict;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("Expected a key");
                }
                String key = parseString();
                skipWhitespace();
                expect(':');
                skipWhitespace();
                dict.mMap.put(key, parseValue());
                skipWhitespace();
                char c = next();
                if (c == '}') {
                    break;
                } else if (c != ',') {
                    throw error("Expected ',' or '}'");
                }
            }
            mDepth--;
            return dict;
        }

        private Array parseArray() {
            enter();
            Array array = new Array();
            mPos++; // [
            skipWhitespace();
            if (peek() == ']') {
                mPos++;
                mDepth--;
                return array;
            }
            while (true) {
                skipWhitespace();
                array.mList.add(parseValue());
                skipWhitespace();
                char c = next();
                if (c == ']') {
                    break;
                } else if (c != ',') {
                    throw error("Expected ',' or ']'");
                }
            }
            mDepth--;
            return array;
        }

        private String parseString() {
            mPos++; // opening quote
            StringBuilder sb = null;
            int start = mPos;
            while (true) {
                if (mPos >= mText.length()) {
                    throw error("Unterminated string");
                }
                char c = mText.charAt(mPos);
                if (c == '"') {
                    String result = sb == null ? mText.substring(start, mPos)
                            : sb.append(mText, start, mPos).toString();
                    mPos++;
                    return result;
                } else if (c == '\\') {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append(mText, start, mPos);
                    mPos++;
                    char e = next();
                    switch (e) {
                        case '"':
                        case '\\':
                        case '/':
                            sb.append(e);
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            if (mPos + 4 > mText.length()) {
                                throw error("Bad unicode escape");
                            }
                            try {
                                sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw error("Bad unicode escape");
                            }
                            mPos += 4;
                            break;
                        default:
                            throw error("Bad escape '\\" + e + "'");
                    }
                    start = mPos;
                } else if (c < 0x20) {
                    throw error("Control character in string");
                } else {
                    mPos++;
                }
            }
        }

        private Json parseNumber() {
            int start = mPos;
            boolean integral = true;
            if (peek() == '-') {
                mPos++;
            }
            if (peek() == '0') {
                mPos++;
            } else if (isDigit(peek())) {
                while (isDigit(peek())) {
                    mPos++;
                }
            } else {
                throw error("Bad number");
            }
            if (peek() == '.') {
                integral = false;
                mPos++;
                if (!isDigit(peek())) {
                    throw error("Bad number");
                }
                while (isDigit(peek())) {
                    mPos++;
                }
            }
            if (peek() == 'e' || peek() == 'E') {
                integral = false;
                mPos++;
                if (peek() == '+' || peek() == '-') {
                    mPos++;
                }
                if (!isDigit(peek())) {
                    throw error("Bad number");
                }
                while (isDigit(peek())) {
                    mPos++;
                }
            }
            String number = mText.substring(start, mPos);
            if (integral) {
                try {
                    return of(Long.parseLong(number));
                } catch (NumberFormatException e) {
                    // Too large for a long.
                }
            }
            return of(Double.parseDouble(number));
        }

        private void enter() {
            if (++mDepth > MAX_DEPTH) {
                throw error("Nesting too deep");
            }
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private char peek() {
            return mPos < mText.length() ? mText.charAt(mPos) : '\0';
        }

        private char next() {
            if (mPos >= mText.length()) {
                throw error("Unexpected end of input");
            }
            return mText.charAt(mPos++);
        }

        private void expect(char c) {
            if (next() != c) {
                throw error("Expected '" + c + "'");
            }
        }

        private void expectWord(String word) {
            if (!mText.startsWith(word, mPos)) {
                throw error("Expected " + word);
            }
            mPos += word.length();
        }

        private void skipWhitespace() {
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    mPos++;
                } else {
                    break;
                }
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at offset " + mPos);
        }
    }
}
