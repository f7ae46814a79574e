// Stands in for the JSON library a real backend would use: the stand-in server (StubServer) uses
// only the JDK, so this writes its answers (Map, List, String, Number, Boolean) and reads the JSON
// the app sends (check_users' lists, upload_stats' stats).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns Maps, Lists, numbers, booleans, null and any other object (written as its toString in
 * quotes) into JSON text with a recursive writer. It parses JSON text back with a
 * recursive-descent reader: each instance holds the text and a cursor, pos, which value(),
 * string(), space() and expect() advance in turn. read() then requires that only whitespace
 * follows the value.
 */
final class Json {
  private final String text;
  private int pos;

  private Json(String text) {
    this.text = text;
  }

  static String write(Object value) {
    StringBuilder out = new StringBuilder();
    write(value, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value == null) {
      out.append("null");
    } else if (value instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        if (!first) out.append(',');
        first = false;
        write(String.valueOf(e.getKey()), out);
        out.append(':');
        write(e.getValue(), out);
      }
      out.append('}');
    } else if (value instanceof List) {
      out.append('[');
      boolean first = true;
      for (Object o : (List<?>) value) {
        if (!first) out.append(',');
        first = false;
        write(o, out);
      }
      out.append(']');
    } else if (value instanceof Number || value instanceof Boolean) {
      out.append(value);
    } else {
      String s = value.toString();
      out.append('"');
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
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

  /** Reads one JSON value: objects become LinkedHashMaps, arrays Lists, numbers Longs or Doubles. */
  static Object read(String text) {
    Json json = new Json(text);
    Object value = json.value();
    json.space();
    if (json.pos != text.length()) throw new IllegalArgumentException("trailing text at " + json.pos);
    return value;
  }

  private void space() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }

  private Object value() {
    space();
    if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
    char c = text.charAt(pos);
    if (c == '{') {
      pos++;
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      space();
      if (text.charAt(pos) == '}') {
        pos++;
        return map;
      }
      while (true) {
        space();
        String key = string();
        space();
        expect(':');
        map.put(key, value());
        space();
        if (text.charAt(pos++) == '}') return map;
        if (text.charAt(pos - 1) != ',') throw new IllegalArgumentException("bad object at " + pos);
      }
    } else if (c == '[') {
      pos++;
      List<Object> list = new ArrayList<Object>();
      space();
      if (text.charAt(pos) == ']') {
        pos++;
        return list;
      }
      while (true) {
        list.add(value());
        space();
        if (text.charAt(pos++) == ']') return list;
        if (text.charAt(pos - 1) != ',') throw new IllegalArgumentException("bad array at " + pos);
      }
    } else if (c == '"') {
      return string();
    } else if (text.startsWith("true", pos)) {
      pos += 4;
      return Boolean.TRUE;
    } else if (text.startsWith("false", pos)) {
      pos += 5;
      return Boolean.FALSE;
    } else if (text.startsWith("null", pos)) {
      pos += 4;
      return null;
    }
    int start = pos;
    while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
    String number = text.substring(start, pos);
    if (number.isEmpty()) throw new IllegalArgumentException("bad value at " + start);
    if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
      return Double.valueOf(number);
    }
    return Long.valueOf(number);
  }

  private void expect(char c) {
    if (pos >= text.length() || text.charAt(pos) != c) throw new IllegalArgumentException("expected " + c + " at " + pos);
    pos++;
  }

  private String string() {
    expect('"');
    StringBuilder out = new StringBuilder();
    while (true) {
      char c = text.charAt(pos++);
      if (c == '"') return out.toString();
      if (c != '\\') {
        out.append(c);
        continue;
      }
      char e = text.charAt(pos++);
      switch (e) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case 'r': out.append('\r'); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'u':
          out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
          pos += 4;
          break;
        default: out.append(e);
      }
    }
  }
}
