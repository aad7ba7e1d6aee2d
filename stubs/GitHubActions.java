// Stand-in for GitHub's Actions API: answers what GitHubDispatch calls, prints each dispatch's body on one line.
// java stubs/GitHubActions.java [port: 8765; 0 picks one, printed] [conclusion: success; pending never completes]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class GitHubActions {
    public static void main(String[] args) throws IOException {
        String conclusion = args.length > 1 ? args[1] : "success", repository = "/repos/[^/]+/[^/]+";
        ArrayList<Integer> polls = new ArrayList<>(); // of run i + 1
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            String body = new String(exchange.getRequestBody().readAllBytes()).replaceAll("\\s*\\n\\s*", " ");
            int run = path.matches(repository + "/actions/runs/\\d{1,9}") ? Integer.parseInt(path.replaceAll(".*/", "")) : 0;
            // Any non-blank bearer token passes in this stub, whereas GitHub rejects tokens it
            // does not recognise.
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
                reply(exchange, 401, "{\"message\":\"Requires authentication\"}");
            } else if (get && path.matches(repository)) {
                // The default branch is always main in this stub.
                reply(exchange, 200, "{\"default_branch\":\"main\"}");
            } else if (!get && path.matches(repository + "/actions/workflows/[^/]+/dispatches")) {
                if (!body.matches(".*\"ref\" *: *\".*")) {
                    reply(exchange, 422, "{\"message\":\"ref is required\"}");
                    return;
                }
                polls.add(0);
                System.out.println(body);
                String url = path.replaceAll("workflows/.*", "runs/") + polls.size();
                reply(exchange, body.matches(".*\"return_run_details\" *: *true.*") ? 200 : 204, "{\"workflow_run_id\":" + polls.size()
                        + ",\"run_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + url + "\",\"html_url\":\"https://github.com" + url.substring(6) + "\"}");
            } else if (get && run > 0 && run <= polls.size()) {
                // A run reports in_progress on its first poll and the fixed conclusion from its
                // second poll on, unlike GitHub, where the status follows the actual run.
                boolean completed = polls.set(run - 1, 1) > 0 && !conclusion.equals("pending");
                reply(exchange, 200, "{\"status\":\"" + (completed ? "completed\",\"conclusion\":\"" + conclusion + "\"}" : "in_progress\"}"));
            } else {
                reply(exchange, 404, "{\"message\":\"Not Found\"}");
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.sendResponseHeaders(status, status == 204 ? -1 : json.length());
        exchange.getResponseBody().write(status == 204 ? new byte[0] : json.getBytes());
        exchange.close();
    }
}
