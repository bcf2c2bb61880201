// Stand-in for the deployment server that Main uploads to, not the real one.
// Start: java stubs/DeployServer.java <port> <password> <dir>
// With the right password it stores the zip as <dir>/<appId>/<appName>.zip and answers "ok".
import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class DeployServer {
    static String text(String raw) {
        return new String(raw.getBytes(ISO_8859_1), UTF_8);
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            Map<String, String> parts = new HashMap<>();
            for (String part : boundary.find() ? body.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(end, 0)));
                if (name.find()) {
                    parts.put(name.group(1), part.substring(end + 4, part.length() - 2));
                }
            }
            String answer = "ok";
            for (String key : List.of("appId", "appName", "zip", "password")) {
                if (!parts.containsKey(key)) {
                    answer = "missing part: " + key;
                }
            }
            if (answer.equals("ok") && !text(parts.get("password")).equals(args[1])) {
                answer = "wrong password";
            }
            if (answer.equals("ok")) {
                Path dir = Files.createDirectories(Path.of(args[2], text(parts.get("appId"))));
                Files.write(dir.resolve(text(parts.get("appName")) + ".zip"), parts.get("zip").getBytes(ISO_8859_1));
            }
            byte[] reply = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
