/*
 * Stand-in for the app's web API, written for this project: ApiServer's JSON reader and writer.
 */
package com.quavaren.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
final class Json {

    private final String _text;
    private int _pos;

    private Json(String text) {
        _text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        if (json.skipSpace() < text.length()) {
            throw json.error("trailing text");
        }
        return value;
    }

    private Object value() {
        char c = _text.charAt(skipSpace());
        if (c == '{' || c == '[') {
            boolean isObject = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            _pos++;
            if (_text.charAt(skipSpace()) == (isObject ? '}' : ']')) {
                _pos++;
                return isObject ? map : list;
            }
            do {
                if (!isObject) {
                    list.add(value());
                } else if (_text.charAt(skipSpace()) == '"') {
                    String key = string();
                    skipSpace();
                    if (next() != ':') {
                        throw error("expected ':'");
                    }
                    map.put(key, value());
                } else {
                    throw error("expected a key");
                }
                skipSpace();
                c = next();
            } while (c == ',');
            if (c != (isObject ? '}' : ']')) {
                throw error("expected , or end");
            }
            return isObject ? map : list;
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (_text.startsWith(word, _pos)) {
                _pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = _pos;
        // Unlike strict JSON, the number may start with a plus or have leading zeros, which
        // Long.valueOf and Double.valueOf accept: "+3" gives 3.0 and "007" gives 7L.
        while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0) {
            _pos++;
        }
        String n = _text.substring(start, _pos);
        try {
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        } catch (NumberFormatException e) {
            throw error("unexpected character");
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        _pos++;
        for (char c = next(); c != '"'; c = next()) {
            if (c != '\\') {
                out.append(c);
            } else if ((c = next()) == 'u') {
                out.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
                _pos += 4;
            } else {
                // An escape other than b, f, n, r, t or u keeps its character, so a backslash
                // before q gives q, where strict JSON rejects it.
                int i = "bfnrt".indexOf(c);
                out.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : c);
            }
        }
        return out.toString();
    }

    private char next() {
        if (_pos >= _text.length()) {
            throw error("unexpected end");
        }
        return _text.charAt(_pos++);
    }

    private int skipSpace() {
        while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
            _pos++;
        }
        return _pos;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at offset " + _pos);
    }

    static StringBuilder write(StringBuilder out, Object value) {
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                int i = "\"\\\n\r\t".indexOf(c);
                if (i >= 0) {
                    out.append('\\').append("\"\\nrt".charAt(i));
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (value instanceof Map || value instanceof Collection) {
            boolean isMap = value instanceof Map;
            out.append(isMap ? '{' : '[');
            String comma = "";
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
                out.append(comma);
                comma = ",";
                if (isMap) {
                    write(out, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    out.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(out, item);
            }
            out.append(isMap ? '}' : ']');
        } else {
            out.append(value);
        }
        return out;
    }
}
