/*
 * Stand-in for the web servers and the gateway the browser talks to: a small HTTP server on this
 * machine (JDK com.sun.net.httpserver) that serves the pages in stubs/www, answers form posts and
 * uploads with a page built from what was sent, and keeps uploaded data; gateway requests (u:, t:,
 * http://command/, offline downloads, chunked uploads, /search) go to Gateway. Not part of the browser.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

public final class StubServer implements HttpHandler {

    private final File root;
    private final HttpServer server;
    /** Bodies posted to /upload and /form, by path, newest last: the tests read them back. */
    public final Hashtable received = new Hashtable();
    /** Every address asked for, with its query, in order. */
    public final java.util.Vector fetched = new java.util.Vector();
    /** The gateway stand-in answering on this server: tests read what it kept (bookmarks, tasks, uploads, requests). */
    public final Gateway gateway;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        this.gateway = new Gateway(this, root);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this);
        // requests are served side by side: a slow body does not hold up the pages and downloads asked for meanwhile
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        this.server.start();
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        ((java.util.concurrent.ExecutorService) this.server.getExecutor()).shutdownNow();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            this.fetched.addElement(ex.getRequestURI().toString());
            byte[] body = readAll(ex.getRequestBody());
            if (this.gateway.handle(ex, path, body)) {
                return;
            }
            if (path.equals("/form") || path.equals("/upload")) {
                String query = ex.getRequestURI().getRawQuery();
                String sent = "POST".equals(ex.getRequestMethod()) ? new String(body, "ISO-8859-1") : String.valueOf(query);
                this.received.put(path, sent);
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                ex.getResponseHeaders().add("Set-Cookie", "visit=" + this.received.size() + "; path=/");
                reply(ex, 200, "text/html; charset=utf-8", page("Received",
                        "<p id=\"method\">" + ex.getRequestMethod() + "</p><p id=\"sent\">" + escape(sent)
                        + "</p><p id=\"cookie\">" + escape(String.valueOf(cookie)) + "</p><p>" + body.length + " bytes</p>"));
                return;
            }
            File file = new File(this.root, path.equals("/") ? "index.html" : path.substring(1));
            if (!file.getCanonicalPath().startsWith(this.root.getCanonicalPath()) || !file.isFile()) {
                reply(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>" + escape(path) + "</p>"));
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
                    : name.endsWith(".css") ? "text/css"
                    : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : "application/octet-stream";
            if (type.startsWith("application/")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
            }
            byte[] data = readAll(new FileInputStream(file));
            String range = ex.getRequestHeaders().getFirst("Range");
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (range == null && !"slow".equals(ex.getRequestURI().getQuery())) {
                reply(ex, 200, type, data);
                return;
            }
            // "?slow": the file comes in small pieces, so that a download of it can be stopped halfway;
            // "Range: bytes=N-" (kept for the tests): the rest of the file from byte N
            int from = 0;
            // Only the open-ended form bytes=N- is read; any other Range header leaves from at 0,
            // so the whole file is sent with 200, still slowly in 64-byte pieces.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                this.received.put("range", range);
                // A start past the end is clamped to the file length and answered 206 with an
                // empty body, where an HTTP server answers 416 Range Not Satisfiable.
                from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.getResponseHeaders().add("Content-Type", type);
            // not kept alive: a client that closes the connection closes the socket instead of reading the rest
            ex.getResponseHeaders().add("Connection", "close");
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            OutputStream out = ex.getResponseBody();
            for (int at = from; at < data.length; at += 64) {
                try {
                    out.write(data, at, Math.min(64, data.length - at));
                    out.flush();
                } catch (IOException gone) {
                    // the client has closed the connection: no more of the body is sent (kept for the tests)
                    this.received.put("stopped", ex.getRequestURI() + " at " + at);
                    ex.close();
                    return;
                }
                Thread.sleep(200);
            }
            out.close();
        } catch (InterruptedException e) {
            ex.close();
        } catch (IOException e) {
            reply(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    static String page(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                + title + "</title></head><body>" + body + "</body></html>";
    }

    static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
        }
        return b.toString();
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type, text.getBytes("UTF-8"));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Starts the server: StubServer [port] [folder]; it runs until the process ends. */
    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/www"));
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/");
    }
}
