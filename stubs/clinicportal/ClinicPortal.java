/*
 * Stand-in for the clinic portal's service (https://clinic-portal.example/service/), which can't
 * be had here: an HTTP server on 127.0.0.1 that serves the four paths the app posts to, with the
 * records of stubs/parents.json and the reports that it is sent.
 */
package clinicportal;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicPortal {
    /** Each request as its path and its form, e.g. "getParent.php studentid=&data=ali". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The reports saved through saveDetails.php, oldest first. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final JSONArray parents;
    private final HttpServer server;

    /** Starts serving on the given port, 0 for a free one. */
    public ClinicPortal(int port) throws IOException, JSONException {
        parents = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/parents.json")), UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/service/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        requests.add(path + " " + body);
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
        }
        JSONArray answer = new JSONArray();
        try {
            if (path.equals("getParent.php")) {
                String data = form.getOrDefault("data", "").toLowerCase();
                for (int i = 0; i < parents.length(); i++) {
                    JSONObject parent = parents.getJSONObject(i);
                    for (String key : new String[] {"FirstName", "LastName", "MobileTelephone"}) {
                        if (parent.getString(key).toLowerCase().contains(data)) {
                            answer.put(parent);
                            break;
                        }
                    }
                }
            } else if (path.equals("getParent2.php")) {
                answer = parents;
            } else if (path.equals("saveDetails.php")) {
                reports.add(new JSONObject().put("name", form.get("name")).put("phone", form.get("phone"))
                        .put("message", form.get("message")));
            } else if (path.equals("getDetails.php")) {
                answer = new JSONArray(reports);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = (answer + "\n").getBytes(UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
