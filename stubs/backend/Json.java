// Stand-in for the app's backend (shared/api.md): a tiny JSON writer for the replacement server's answers.
package backend;

/** Writes JSON in order: obj()/arr() open, end() closes, key() names the next value. */
final class Json {
	private final StringBuilder sb = new StringBuilder();
	private final StringBuilder closers = new StringBuilder();
	private boolean first = true;

	private void sep() {
		if (!first) sb.append(',');
		first = false;
	}

	Json obj() {
		sep();
		sb.append('{');
		closers.append('}');
		first = true;
		return this;
	}

	Json arr() {
		sep();
		sb.append('[');
		closers.append(']');
		first = true;
		return this;
	}

	Json end() {
		int last = closers.length() - 1;
		sb.append(closers.charAt(last));
		closers.setLength(last);
		first = false;
		return this;
	}

	Json key(String k) {
		sep();
		quote(k);
		sb.append(':');
		first = true;
		return this;
	}

	Json str(String s) {
		sep();
		quote(s == null ? "" : s);
		return this;
	}

	Json num(long n) {
		sep();
		sb.append(n);
		return this;
	}

	Json num(double d) {
		sep();
		sb.append(d);
		return this;
	}

	Json put(String k, String v) {
		return key(k).str(v);
	}

	Json put(String k, long v) {
		return key(k).num(v);
	}

	Json put(String k, double v) {
		return key(k).num(v);
	}

	private void quote(String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
