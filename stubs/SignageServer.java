// Stand-in for the signage server https://signage.example, which can't be had here.
// It serves a content folder that holds one subfolder per display id, with that display's media
// files and, optionally, a file screen_type holding the display's screen type:
//   /x.php                   a plain login page; its form leads to display.php?id=<entered id>
//   /get_playlist.php?id=N   display N's media in name order, each {"id": name without extension, "url"};
//                            {"files":[...],"screen_type":n} with a screen_type file, else the bare array
//   /media/N/<file>          the media files themselves
// over TLS on 127.0.0.1:443, with the key in the given PKCS12 keystore (password "signage").
// Usage: java stubs/SignageServer.java CONTENT_FOLDER KEYSTORE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.StringJoiner;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SignageServer {
    static final String LOGIN_PAGE = "<!DOCTYPE html><html><body><h1>Register this screen</h1>"
            + "<form action=\"display.php\" method=\"get\"><input name=\"id\" placeholder=\"Screen ID\">"
            + "<button type=\"submit\">Register</button></form></body></html>";

    public static void main(String[] args) throws Exception {
        File content = new File(args[0]);
        char[] password = "signage".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/x.php", exchange -> send(exchange, 200, "text/html", LOGIN_PAGE.getBytes(UTF_8)));
        server.createContext("/get_playlist.php", exchange ->
                send(exchange, 200, "application/json", playlist(content, exchange).getBytes(UTF_8)));
        server.createContext("/media/", exchange -> {
            File file = new File(content, exchange.getRequestURI().getPath().substring("/media/".length()));
            if (file.isFile()) send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
        });
        server.start();
        System.out.println("Signage server stand-in: https://signage.example (127.0.0.1:443) serves " + content);
    }

    static String playlist(File content, HttpExchange exchange) throws IOException {
        String id = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) id = URLDecoder.decode(pair.substring(3), UTF_8);
        }
        File display = new File(content, id);
        File[] media = display.listFiles(file -> file.isFile() && !file.getName().equals("screen_type"));
        if (id.isEmpty() || media == null) return "[]";
        Arrays.sort(media);
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + encode(id) + "/";
        StringJoiner files = new StringJoiner(",", "[", "]");
        for (File file : media) {
            String name = file.getName();
            String fileId = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            files.add("{\"id\":" + json(fileId) + ",\"url\":" + json(base + encode(name)) + "}");
        }
        File screenType = new File(display, "screen_type");
        if (!screenType.isFile()) return files.toString();
        return "{\"files\":" + files + ",\"screen_type\":" + Integer.parseInt(Files.readString(screenType.toPath()).trim()) + "}";
    }

    static String encode(String text) {
        return URLEncoder.encode(text, UTF_8).replace("+", "%20");
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
