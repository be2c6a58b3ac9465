// Stands in for the app's web server (www.finapp.example), which cannot be had here:
// builds the small flat JSON objects its .jso endpoints answer with.
package stubserver;

final class Json {
    private final StringBuilder out = new StringBuilder("{");

    /** Adds a member; numbers are written as they are, anything else as a JSON string. */
    Json put(String key, Object value) {
        if (out.length() > 1) {
            out.append(',');
        }
        out.append(quote(key)).append(':');
        out.append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
        return this;
    }

    @Override
    public String toString() {
        return out + "}";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }
}
