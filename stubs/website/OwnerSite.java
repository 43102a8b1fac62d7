/*
 * Stand-in for the owner's website, which can't be had here: a small HTTP server for the /ota/
 * endpoints the app calls (pair, readers.json, report, forget, app.json), on 127.0.0.1.
 *
 *   java stubs/website/OwnerSite.java PORT [CODE NAME APK]
 *
 * Run it from the project's root (it serves stubs/website/readers.json). It prints the one-time
 * pairing code, and every report it gets. CODE, NAME and APK are the app version it offers
 * (default 4, the app's own). Build the app with -Pdebug to point it here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OwnerSite {
    static String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String app = String.format("{\"ok\":true,\"code\":%s,\"name\":\"%s\",\"apk\":\"%s\","
                + "\"notes\":\"Faster reading of your booking sites.\",\"notesMl\":\"\"}",
            args.length > 1 ? Integer.parseInt(args[1]) : 4, args.length > 2 ? args[2] : "2.2",
            args.length > 3 ? args[3] : "https://lakeview.example/app.apk");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ota/", OwnerSite::handle);
        server.createContext("/ota/app.json", x -> send(x, 200, app));
        server.start();
        System.out.println("Owner site on http://127.0.0.1:" + port + " - pairing code: " + code);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = String.valueOf(x.getRequestHeaders().getFirst("authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        switch (path) {
            case "/ota/pair": {
                Matcher m = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                if (code == null || !m.find() || !m.group(1).equals(code)) {
                    send(x, 403, "{\"ok\":false,\"error\":\"That code is not right or was used already. "
                        + "Press Connect on your owner page for a new one.\"}");
                    return;
                }
                code = null;   // used once
                String t = UUID.randomUUID().toString();
                tokens.add(t);
                send(x, 200, "{\"ok\":true,\"token\":\"" + t + "\",\"name\":\"Lakeview Homestay\"}");
                return;
            }
            case "/ota/readers.json":
                send(x, 200, Files.readString(Path.of("stubs/website/readers.json")));
                return;
            case "/ota/report":
                if (!tokens.contains(token)) { send(x, 401, "{\"ok\":false}"); return; }
                System.out.println("report " + body);
                send(x, 200, "{\"ok\":true}");
                return;
            case "/ota/forget":
                tokens.remove(token);
                send(x, 200, "{\"ok\":true}");
                return;
            default:
                send(x, 404, "{\"ok\":false}");
        }
    }

    static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
