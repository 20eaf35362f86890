// Store: the in-memory data of PortalServer, a stand-in replacement of the portal's servers for
// running and testing the app here. Seeded at start from every *.json in stubs/server/data/ (each an
// object: table name -> array of row objects; rows of the same table from several files are merged).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

	/** Numbers in data files keep their written form (1 stays 1, not 1.0). */
	private static final Gson GSON = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
			.create();

	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	/** An empty store. */
	public Store() {
	}

	/** A store seeded from the data folder (system property portal.data, else stubs/server/data found from the working dir up). */
	public static Store load() {
		Store s = new Store();
		File dir = dataDir();
		if (dir == null) {
			System.err.println("PortalServer: no data folder found (stubs/server/data or -Dportal.data), store is empty");
			return s;
		}
		File[] list = dir.listFiles((d, n) -> n.endsWith(".json"));
		if (list == null) {
			return s;
		}
		Arrays.sort(list);
		for (File f : list) {
			try {
				s.loadJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException e) {
				throw new RuntimeException("PortalServer: bad data file " + f, e);
			}
		}
		return s;
	}

	static File dataDir() {
		String prop = System.getProperty("portal.data");
		if (prop != null && !prop.isEmpty()) {
			return new File(prop);
		}
		File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (d != null) {
			File c = new File(d, "stubs/server/data");
			if (c.isDirectory()) {
				return c;
			}
			d = d.getParentFile();
		}
		return null;
	}

	/** Merges the tables of one data file's text into the store. */
	public synchronized void loadJson(String json) {
		Type t = new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType();
		Map<String, List<Map<String, Object>>> data = GSON.fromJson(json, t);
		if (data == null) {
			return;
		}
		for (Map.Entry<String, List<Map<String, Object>>> e : data.entrySet()) {
			if (e.getValue() != null) {
				for (Map<String, Object> row : e.getValue()) {
					insert(e.getKey(), new LinkedHashMap<>(row));
				}
			}
		}
	}

	/** The live rows of a table (created empty when missing). Lock the store while iterating it if others may write. */
	public synchronized List<Map<String, Object>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** Adds a row (giving it the next numeric "id", as a String, when it has none) and returns it. */
	public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
		List<Map<String, Object>> rows = table(table);
		if (row.get("id") == null) {
			long max = 0;
			for (Map<String, Object> r : rows) {
				try {
					max = Math.max(max, Long.parseLong(String.valueOf(r.get("id"))));
				} catch (NumberFormatException ignored) {
					// non-numeric id
				}
			}
			row.put("id", String.valueOf(max + 1));
		}
		rows.add(row);
		return row;
	}

	/** The first row whose key equals value (compared as strings), or null. */
	public synchronized Map<String, Object> find(String table, String key, String value) {
		for (Map<String, Object> r : table(table)) {
			if (eq(r.get(key), value)) {
				return r;
			}
		}
		return null;
	}

	/** All rows whose key equals value (compared as strings), in table order. */
	public synchronized List<Map<String, Object>> where(String table, String key, String value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : table(table)) {
			if (eq(r.get(key), value)) {
				out.add(r);
			}
		}
		return out;
	}

	/** All rows whose field contains q (case-insensitive substring). */
	public synchronized List<Map<String, Object>> search(String table, String field, String q) {
		List<Map<String, Object>> out = new ArrayList<>();
		String lq = q == null ? "" : q.toLowerCase();
		for (Map<String, Object> r : table(table)) {
			Object v = r.get(field);
			if (v != null && String.valueOf(v).toLowerCase().contains(lq)) {
				out.add(r);
			}
		}
		return out;
	}

	/** One page (1-based) of rows, a new list; empty past the end. */
	public static <T> List<T> page(List<T> rows, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (page < 1 || size <= 0 || from >= rows.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
	}

	public synchronized void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	/** A stored file, or null. */
	public synchronized byte[] getFile(String name) {
		return files.get(name);
	}

	private static boolean eq(Object v, String value) {
		return v == null ? value == null : String.valueOf(v).equals(value);
	}
}
