// Stand-in for the GitHub REST API that starts and reports GitHub Actions runs: GitHub commands other
// machines, so it is not rebuilt. It answers only what GitHubDispatch calls, records runs in memory and
// prints each dispatch's body on one line. Usage: java stubs/GitHubActions.java [port] [conclusion]
// (port 8765 by default, 0 picks a free one and is printed; conclusion success by default, pending never completes).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubActions {
    static final Pattern DISPATCH = Pattern.compile("/repos/([^/]+/[^/]+)/actions/workflows/[^/]+/dispatches");
    static final Pattern RUN = Pattern.compile("/repos/([^/]+/[^/]+)/actions/runs/(\\d+)");
    // Polls so far of each run, by run id.
    static final Map<Long, Integer> polls = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String conclusion = args.length > 1 ? args[1] : "success";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher dispatch = DISPATCH.matcher(path), run = RUN.matcher(path);
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                reply(exchange, 401, "{\"message\":\"Requires authentication\"}");
            } else if (method.equals("GET") && path.matches("/repos/[^/]+/[^/]+")) {
                reply(exchange, 200, "{\"default_branch\":\"main\"}");
            } else if (method.equals("POST") && dispatch.matches()) {
                if (!body.matches("(?s).*\"ref\"\\s*:\\s*\".*")) {
                    reply(exchange, 422, "{\"message\":\"Invalid request: ref is required\"}");
                    return;
                }
                long id = polls.size() + 1;
                polls.put(id, 0);
                System.out.println(body.replaceAll("\\s*[\\r\\n]+\\s*", " "));
                if (!body.matches("(?s).*\"return_run_details\"\\s*:\\s*true.*")) {
                    reply(exchange, 204, null);
                    return;
                }
                String url = "/repos/" + dispatch.group(1) + "/actions/runs/" + id;
                reply(exchange, 200, "{\"workflow_run_id\":" + id + ",\"run_url\":\"http://" + exchange.getLocalAddress().getHostString() + ":"
                        + server.getAddress().getPort() + url + "\",\"html_url\":\"https://github.com/" + dispatch.group(1) + "/actions/runs/" + id + "\"}");
            } else if (method.equals("GET") && run.matches() && polls.containsKey(Long.parseLong(run.group(2)))) {
                long id = Long.parseLong(run.group(2));
                int poll = polls.merge(id, 1, Integer::sum);
                boolean completed = poll > 1 && !conclusion.equals("pending");
                reply(exchange, 200, "{\"id\":" + id + ",\"status\":\"" + (completed ? "completed" : "in_progress")
                        + "\",\"conclusion\":" + (completed ? "\"" + conclusion + "\"" : "null") + "}");
            } else {
                reply(exchange, 404, "{\"message\":\"Not Found\"}");
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
