/*
 * Strict recursive-descent JSON reader and compact writer used for the bridge and the DeoVR
 * remote. parse creates one instance whose index is a cursor shared by value, object, array,
 * string and number; each reader leaves index just past what it consumed, and parse finally
 * demands that only whitespace remains. Objects come back as insertion-ordered LinkedHashMap,
 * arrays as ArrayList, integers as Long and other numbers as Double. stringify walks the same
 * types recursively and throws on anything else.
 */
package de.tallavex.stashvrplayer.tcode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Kleiner strikter JSON-Codec (RFC 8259) für die Brücke und den DeoVR-Remote. */
final class MiniJson {
    /**
     * Standard JSON number grammar: no leading plus, no leading zeros and digits required after a
     * point, so "+1", "01" and "1." all fail.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");

    private final String text;
    /**
     * Position of the next unread char in text.
     */
    private int index;

    private MiniJson(String text) {
        this.text = text;
    }

    /** Parses exactly one JSON value; anything else throws IllegalArgumentException. */
    static Object parse(String text) {
        // Empty input is rejected before any parsing; whitespace-only input fails later in value.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("JSON ist leer.");
        }
        MiniJson parser = new MiniJson(text);
        Object value = parser.value();
        // Trailing whitespace is allowed, but "1 2" fails because index stops at the second value.
        parser.skipWhitespace();
        if (parser.index != text.length()) {
            throw new IllegalArgumentException("JSON enthält nachfolgenden Text.");
        }
        return value;
    }

    /** Writes Map, List, String, Boolean, null, Integer, Long and finite Double without whitespace. */
    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object value() {
        skipWhitespace();
        if (index >= text.length()) {
            throw new IllegalArgumentException("JSON endet unerwartet.");
        }
        // The first char picks the reader; anything that is not a bracket, quote or literal goes
        // to number, which rejects it if it is not a number either.
        char c = text.charAt(index);
        if (c == '{') {
            return object();
        }
        if (c == '[') {
            return array();
        }
        if (c == '"') {
            return string();
        }
        // Only a prefix is matched, so "trueX" yields TRUE here and the leftover X fails at the
        // caller's next expect or the final length check.
        if (literal("true")) {
            return Boolean.TRUE;
        }
        if (literal("false")) {
            return Boolean.FALSE;
        }
        if (literal("null")) {
            return null;
        }
        return number();
    }

    private Map<String, Object> object() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        // Skips the '{' that value already saw.
        index++;
        skipWhitespace();
        if (consume('}')) {
            return map;
        }
        do {
            skipWhitespace();
            // Keys must be strings, and this also catches a trailing comma: in {"a":1,} the loop
            // finds '}' here and throws.
            if (index >= text.length() || text.charAt(index) != '"') {
                throw new IllegalArgumentException("JSON-Schlüssel erwartet.");
            }
            String key = string();
            skipWhitespace();
            // No whitespace skip is needed after ':' because value skips it itself.
            expect(':');
            Object item = value();
            // Duplicate keys are an error rather than last-one-wins, so a payload cannot carry two
            // readings of one field.
            if (map.containsKey(key)) {
                throw new IllegalArgumentException("JSON-Schlüssel doppelt: " + key);
            }
            map.put(key, item);
            skipWhitespace();
        } while (consume(','));
        expect('}');
        return map;
    }

    private List<Object> array() {
        ArrayList<Object> list = new ArrayList<Object>();
        index++;
        skipWhitespace();
        if (consume(']')) {
            return list;
        }
        do {
            list.add(value());
            skipWhitespace();
        } while (consume(','));
        expect(']');
        return list;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        // Skips the opening quote.
        index++;
        for (;;) {
            if (index >= text.length()) {
                throw new IllegalArgumentException("JSON-Text endet im String.");
            }
            char c = text.charAt(index++);
            if (c == '"') {
                return out.toString();
            }
            // Raw chars below space must arrive escaped.
            if (c < 0x20) {
                throw new IllegalArgumentException("JSON-String enthält ein Steuerzeichen.");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash at the very end yields char 0, which lands in the default case and
            // throws.
            char escape = index < text.length() ? text.charAt(index++) : 0;
            switch (escape) {
                case '"': case '\\': case '/': out.append(escape); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // Exactly four hex digits are required; each escape becomes one char, so a
                    // surrogate pair arrives as two separate escapes.
                    if (index + 4 > text.length() || !text.substring(index, index + 4).matches("[0-9A-Fa-f]{4}")) {
                        throw new IllegalArgumentException("JSON-Unicode-Escape ist ungültig.");
                    }
                    out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    index += 4;
                    break;
                default:
                    throw new IllegalArgumentException("JSON-Escape ist ungültig.");
            }
        }
    }

    private Object number() {
        int start = index;
        // Collects a greedy run of number chars and validates it as a whole, so "1-2" is read as
        // one run and rejected.
        while (index < text.length() && "+-0123456789.eE".indexOf(text.charAt(index)) >= 0) {
            index++;
        }
        String raw = text.substring(start, index);
        if (!NUMBER.matcher(raw).matches()) {
            throw new IllegalArgumentException("JSON-Wert ist ungültig.");
        }
        // Integer-looking values become Long; one past its range, e.g. 9223372036854775808, throws
        // NumberFormatException and is returned as Double instead.
        if (raw.indexOf('.') < 0 && raw.indexOf('e') < 0 && raw.indexOf('E') < 0) {
            try {
                return Long.valueOf(raw);
            } catch (NumberFormatException tooLarge) {
                // Falls through to Double.
            }
        }
        return Double.valueOf(raw);
    }

    private boolean literal(String word) {
        if (text.startsWith(word, index)) {
            index += word.length();
            return true;
        }
        return false;
    }

    /**
     * Advances only on a match, so callers can probe for optional separators.
     */
    private boolean consume(char c) {
        if (index < text.length() && text.charAt(index) == c) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!consume(c)) {
            throw new IllegalArgumentException("JSON erwartet '" + c + "'.");
        }
    }

    private void skipWhitespace() {
        // Only the four JSON whitespace chars count; other Unicode spaces are errors.
        while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) {
            index++;
        }
    }

    private static void write(StringBuilder out, Object value) {
        // StringBuilder writes null as "null", and these types' string forms are already valid
        // JSON.
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            out.append(value);
        } else if (value instanceof Double) {
            double number = ((Double) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new IllegalArgumentException("JSON erlaubt keine unendlichen Zahlen.");
            }
            // Java's double formatting always has a point or exponent, e.g. 1.0 is written "1.0"
            // and 1e21 "1.0E21", both valid JSON.
            out.append(number);
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Checked before the comma is written, so an exception never leaves a half-written
                // separator in the caller's view.
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("JSON-Schlüssel muss ein String sein.");
                }
                if (!first) {
                    out.append(',');
                }
                first = false;
                quote(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            // value cannot be null here because null was handled in the first branch.
            throw new IllegalArgumentException("JSON-Typ nicht unterstützt: " + value.getClass().getSimpleName());
        }
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
