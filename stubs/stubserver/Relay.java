// Stand-in for the NetEase NIM cloud's delivery (no registry serves it): sessions per account, one live session per
// accid (a new login kicks the older one out), and a queue per account kept while it is offline, drained by long polls.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Relay {
    /** How long a session counts as online after its last call, when no poll is waiting. */
    static final long ONLINE_MS = 60000;

    private final Map<String, String> sessions = new HashMap<>();      // accid -> current session
    private final Map<String, Long> lastSeen = new HashMap<>();         // accid -> last call time
    private final Map<String, Integer> polling = new HashMap<>();       // accid -> waiting polls
    private final Map<String, List<JSONObject>> queues = new HashMap<>();

    synchronized String login(String accid) {
        String s = UUID.randomUUID().toString();
        sessions.put(accid, s);
        lastSeen.put(accid, System.currentTimeMillis());
        notifyAll(); // wakes a waiting poll of the older session, which then answers kickout
        return s;
    }

    synchronized void logout(String accid, String session) {
        if (session == null || session.equals(sessions.get(accid))) {
            sessions.remove(accid);
            notifyAll();
        }
    }

    synchronized boolean online(String accid) {
        if (!sessions.containsKey(accid)) return false;
        Integer p = polling.get(accid);
        Long t = lastSeen.get(accid);
        return (p != null && p > 0) || (t != null && System.currentTimeMillis() - t < ONLINE_MS);
    }

    synchronized long queue(String from, String to, String kind, String body, long time) {
        JSONObject item = new JSONObject(true);
        item.put("from", from);
        item.put("kind", kind);
        item.put("body", body);
        item.put("time", time);
        queues.computeIfAbsent(to, k -> new ArrayList<>()).add(item);
        notifyAll();
        return time;
    }

    /** Items queued for accid (a copy; they stay queued). */
    synchronized List<JSONObject> pending(String accid) {
        return new ArrayList<>(queues.getOrDefault(accid, new ArrayList<>()));
    }

    JSONObject poll(String accid, String session, long wait) {
        long end = System.currentTimeMillis() + Math.max(0, Math.min(wait, 30000));
        synchronized (this) {
            polling.merge(accid, 1, Integer::sum);
            try {
                while (true) {
                    lastSeen.put(accid, System.currentTimeMillis());
                    if (session == null || !session.equals(sessions.get(accid))) {
                        JSONObject o = new JSONObject();
                        o.put("result", false);
                        o.put("kickout", true);
                        return o;
                    }
                    List<JSONObject> q = queues.get(accid);
                    long left = end - System.currentTimeMillis();
                    if ((q != null && !q.isEmpty()) || left <= 0) {
                        JSONObject o = new JSONObject();
                        o.put("result", true);
                        o.put("items", q == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(q)));
                        if (q != null) q.clear();
                        return o;
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return new JSONObject();
                    }
                }
            } finally {
                polling.merge(accid, -1, Integer::sum);
                lastSeen.put(accid, System.currentTimeMillis());
            }
        }
    }
}
