// Stand-in for RxVolley (no registry serves it): one request queue for HTTP POSTs of form fields.
//
// API:
//   RxVolley.post(String url, Map<String,String> form, Object tag, RxVolley.Callback callback)
//       Sends `form` (entries with a null key or value are left out) as
//       application/x-www-form-urlencoded UTF-8 by HttpURLConnection on a background thread
//       (connect timeout 10 s, read timeout 20 s). The answer comes back on the main thread:
//         callback.onSuccess(String body)            HTTP 2xx, the body as UTF-8 text;
//         callback.onFailure(int errorNo, String msg) errorNo = the HTTP status (body as msg), or
//                                                      RxVolley.TIMEOUT (the connection or read timed
//                                                      out), or RxVolley.NO_RESPONSE (other I/O error).
//   RxVolley.getRequestQueue().cancelAll(Object tag)
//       Drops every pending request whose tag equals `tag`: its callback never runs.
package com.rxvolley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RxVolley {

    public static final int NO_RESPONSE = -1;
    public static final int TIMEOUT = -2;

    public interface Callback {
        void onSuccess(String body);

        void onFailure(int errorNo, String msg);
    }

    private static final RequestQueue QUEUE = new RequestQueue();

    public static RequestQueue getRequestQueue() {
        return QUEUE;
    }

    public static void post(String url, Map<String, String> form, Object tag, Callback callback) {
        QUEUE.add(new Request(url, encode(form), tag, callback));
    }

    private static String encode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public static class RequestQueue {
        private final Set<Request> pending = new HashSet<>();
        private final ExecutorService workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RxVolley");
                t.setDaemon(true);
                return t;
            }
        });

        void add(final Request request) {
            synchronized (pending) {
                pending.add(request);
            }
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    request.perform();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (pending) {
                                if (!pending.remove(request)) {
                                    return;
                                }
                            }
                            request.deliver();
                        }
                    });
                }
            });
        }

        /** The pending requests with this tag are dropped: their callbacks never run. */
        public void cancelAll(Object tag) {
            synchronized (pending) {
                for (Iterator<Request> it = pending.iterator(); it.hasNext(); ) {
                    Request r = it.next();
                    if (r.tag == null ? tag == null : r.tag.equals(tag)) {
                        it.remove();
                    }
                }
            }
        }
    }

    static class Request {
        final String url;
        final String body;
        final Object tag;
        final Callback callback;
        int status;
        String answer;

        Request(String url, String body, Object tag, Callback callback) {
            this.url = url;
            this.body = body;
            this.tag = tag;
            this.callback = callback;
        }

        void perform() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] bytes = body.getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                status = conn.getResponseCode();
                answer = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            } catch (SocketTimeoutException e) {
                status = TIMEOUT;
                answer = String.valueOf(e.getMessage());
            } catch (IOException e) {
                status = NO_RESPONSE;
                answer = String.valueOf(e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        void deliver() {
            if (callback == null) {
                return;
            }
            if (status >= 200 && status < 300) {
                callback.onSuccess(answer);
            } else {
                callback.onFailure(status, answer);
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        }
    }
}
