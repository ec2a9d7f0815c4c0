/*
 * Stand-in server for the remote sites that DoVid reads and that can't be reached here: the
 * statistics server and the DailyMotion, Rapidvideo and Xvideos pages. It serves the video files of
 * a folder, with Range support, and lists them in the shape of each site's page; the largest file
 * gets the highest quality. Statistics reports are appended to a record file and printed.
 * The app is pointed at it with the system property dovid.server=http://127.0.0.1:<port>.
 *
 * Run: java stubs/server/stub/StubServer.java <video folder> [port, 8080] [record, statistics.log]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final int[] QUALITIES = {1080, 720, 480, 380, 240, 144};
    private static final Pattern DM_PAGE = Pattern.compile("/embed/video/([^/]+)");
    private static final Pattern RV_PAGE = Pattern.compile("/e/([^/]+)");
    private static final Pattern XV_PAGE = Pattern.compile("/video([^/]+)/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/(.+)");
    private static final Pattern HLS = Pattern.compile("/hls/(.+)\\.m3u8");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        File record = new File(args.length > 2 ? args[2] : "statistics.log");
        start(folder, port, record);
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + ", statistics in " + record);
    }

    public static HttpServer start(File folder, int port, File record) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, record);
            } catch (IOException | RuntimeException e) {
                System.err.println(exchange.getRequestURI() + ": " + e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File folder, File record) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        List<File> files = videos(folder);
        Matcher m;
        if (path.endsWith("/statistics.php") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String line = Instant.now() + " search_url=" + form.get("search_url") + " search_ip=" + form.get("search_ip");
            synchronized (StubServer.class) {
                Files.write(record.toPath(), (line + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.println(line);
            send(ex, 200, "text/plain", "ok");
        } else if ((m = DM_PAGE.matcher(path)).matches()) {
            StringBuilder qualities = new StringBuilder();
            for (int i = 0; i < files.size() && i < QUALITIES.length; i++) {
                String name = files.get(i).getName();
                qualities.append(i == 0 ? "\"auto\":[" + source(hls(base, name), "application/x-mpegURL") + "]," : ",")
                        .append("\"").append(QUALITIES[i]).append("\":[")
                        .append(source(hls(base, name), "application/x-mpegURL")).append(",")
                        .append(source(file(base, name), "video/mp4")).append("]");
            }
            send(ex, 200, "text/html", "<html><body><div id=\"player\"></div><script>var config = {\"id\":\"" + m.group(1)
                    + "\",\"metadata\":{\"qualities\":{" + qualities + "}}};window.playerV5 = dmp.create(config);</script></body></html>");
        } else if ((m = RV_PAGE.matcher(path)).matches()) {
            String q = query(ex.getRequestURI().getRawQuery()).getOrDefault("q", "p");
            StringBuilder page = new StringBuilder("<html><body><video id=\"videojs\">");
            boolean found = false;
            for (int i = 0; i < files.size() && i < QUALITIES.length; i++) {
                if (q.equals("p") || q.equals(QUALITIES[i] + "p")) {
                    found = true;
                    page.append("<source src=\"").append(file(base, files.get(i).getName()))
                            .append("\" type=\"video/mp4\" title=\"").append(QUALITIES[i]).append("p\" data-res=\"")
                            .append(QUALITIES[i]).append("\" />");
                }
            }
            page.append("</video>");
            for (int i = 0; i < files.size() && i < QUALITIES.length; i++) {
                page.append("<a href=\"").append(base).append("/e/").append(m.group(1)).append("?q=")
                        .append(QUALITIES[i]).append("p\">").append(QUALITIES[i]).append("p</a>");
            }
            send(ex, found ? 200 : 404, "text/html", page + "</body></html>");
        } else if ((m = XV_PAGE.matcher(path)).matches() && !files.isEmpty()) {
            String high = files.get(0).getName();
            String low = files.get(files.size() - 1).getName();
            send(ex, 200, "text/html", "<html><body><script>html5player.setVideoTitle('" + m.group(2) + "');"
                    + "html5player.setVideoUrlLow('" + file(base, low) + "');html5player.setVideoUrlHigh('" + file(base, high)
                    + "');html5player.setVideoHLS('" + hls(base, high) + "');</script></body></html>");
        } else if ((m = HLS.matcher(path)).matches() && named(files, m.group(1)) != null) {
            send(ex, 200, "application/x-mpegURL", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n"
                    + file(base, m.group(1)) + "\n#EXT-X-ENDLIST\n");
        } else if ((m = FILE.matcher(path)).matches() && named(files, m.group(1)) != null) {
            sendFile(ex, named(files, m.group(1)));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    // The folder's files, largest first.
    private static List<File> videos(File folder) {
        File[] all = folder.listFiles(f -> f.isFile() && !f.isHidden());
        return Arrays.stream(all == null ? new File[0] : all)
                .sorted(Comparator.comparingLong(File::length).reversed().thenComparing(File::getName))
                .collect(Collectors.toList());
    }

    private static File named(List<File> files, String name) {
        return files.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    private static String file(String base, String name) {
        return base + "/files/" + URLEncoder.encode(name, UTF_8).replace("+", "%20");
    }

    private static String hls(String base, String name) {
        return base + "/hls/" + URLEncoder.encode(name, UTF_8).replace("+", "%20") + ".m3u8";
    }

    private static String source(String url, String type) {
        return "{\"type\":\"" + type + "\",\"url\":\"" + url + "\"}";
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Answers "Range: bytes=N-" or "bytes=N-M" with that part of the file, as a download resumes.
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = RANGE.matcher(range == null ? "" : range);
        boolean partial = r.matches();
        // A Range start at or past the file's end is clamped to the length, so count is zero and a
        // bodiless 206 is sent. A server that follows the HTTP Range standard answers 416 instead.
        long start = partial ? Math.min(Long.parseLong(r.group(1)), length) : 0;
        long end = partial && !r.group(2).isEmpty() ? Math.min(Long.parseLong(r.group(2)), length - 1) : length - 1;
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = Math.max(end - start + 1, 0);
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= n) {
                out.write(buffer, 0, n);
            }
        }
    }
}
