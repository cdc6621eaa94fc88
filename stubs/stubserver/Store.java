// Stand-in for the app's backend database (no such server can be had): in-memory tables of JSON rows,
// loaded from seed.json; every row has a numeric string "id" drawn from one counter.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
    private final Map<String, JSONArray> tables = new HashMap<>();
    private long nextId = 10000;

    Store(JSONObject seed) {
        for (String key : seed.keySet()) {
            Object v = seed.get(key);
            if (v instanceof JSONArray) {
                JSONArray rows = (JSONArray) v;
                tables.put(key, rows);
                for (int i = 0; i < rows.size(); i++) {
                    Object o = rows.get(i);
                    if (o instanceof JSONObject) {
                        try {
                            nextId = Math.max(nextId, Long.parseLong(((JSONObject) o).getString("id")) + 1);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    static JSONObject readSeed() {
        String path = System.getProperty("stubserver.seed");
        try (InputStream in = path != null ? new java.io.FileInputStream(path) : Store.class.getResourceAsStream("seed.json")) {
            if (in != null) return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Under Maven the seed stays a source file of stubs/: read it from the project tree.
        try {
            return JSON.parseObject(new String(java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get("stubs/stubserver/seed.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: seed.json not found", e);
        }
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public synchronized JSONArray table(String name) {
        return tables.computeIfAbsent(name, k -> new JSONArray());
    }

    public synchronized List<JSONObject> rows(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : table(table)) {
            if (p == null || p.test((JSONObject) o)) out.add((JSONObject) o);
        }
        return out;
    }

    public List<JSONObject> rows(String table, String key, Object value) {
        String v = value == null ? null : String.valueOf(value);
        return rows(table, r -> v != null && v.equals(r.getString(key)));
    }

    public JSONObject find(String table, String key, Object value) {
        List<JSONObject> l = rows(table, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONObject get(String table, String id) {
        return find(table, "id", id);
    }

    public synchronized JSONObject insert(String table, JSONObject row) {
        if (row.getString("id") == null) row.put("id", newId());
        table(table).add(row);
        return row;
    }

    public synchronized boolean remove(String table, JSONObject row) {
        return table(table).remove(row);
    }

    /** Newest first (by numeric id); rows after the cursor id sortId, at most size of them. */
    static JSONArray page(List<JSONObject> rows, String sortId, int size) {
        List<JSONObject> l = new ArrayList<>(rows);
        Collections.sort(l, (a, b) -> Long.compare(num(b.getString("id")), num(a.getString("id"))));
        JSONArray out = new JSONArray();
        long cursor = sortId == null || sortId.trim().isEmpty() ? Long.MAX_VALUE : num(sortId.trim());
        for (JSONObject r : l) {
            if (num(r.getString("id")) < cursor && out.size() < (size <= 0 ? 20 : size)) out.add(r);
        }
        return out;
    }

    static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
