// Stand-in for the app's backend (shared/api.md §1): reads query strings, url-encoded forms and the multipart
// bodies that httpmime's MultipartEntity sends.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
	private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	/** a=1&b=x%20y into a map; a later duplicate wins. */
	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(k), decode(v));
		}
		return map;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Fills fields (text) and files (parts with a filename) from a form or multipart body. */
	static void parse(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			fields.putAll(query(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		byte[] delim = ("--" + param(contentType, "boundary")).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			int headerEnd = indexOf(body, HEADER_END, start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
			String name = param(headers, "name");
			if (param(headers, "filename") != null) files.put(name, data);
			else fields.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	/** The value of key=value or key="value" in a header. */
	private static String param(String header, String key) {
		Matcher m = Pattern.compile("(?i)\\b" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
