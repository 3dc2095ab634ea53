package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Starts the host program with the sample data on a free port and calls it as the pages do.
 */
public final class HostClient implements AutoCloseable {

    public static final String REST = "/rest/samlsso-toolbox/1.0/";
    private static final ObjectMapper JSON = new ObjectMapper();

    public final HostProgram.RunningHost host;
    private final HttpClient http = HttpClient.newHttpClient();

    public HostClient() throws Exception {
        host = HostProgram.start(Path.of("stubs/sample-data.json"), 0);
    }

    /** As the user whose password is its name; null user = anonymous. */
    public HttpResponse<String> send(String user, String method, String path, String body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : host.getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String user, String path) throws Exception {
        return send(user, "GET", path, null);
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    /** Starts a user search as the system admin and polls its refresh URL until it is no longer NEW or RUNNING. */
    public JsonNode findUsers(String query) throws Exception {
        JsonNode status = json(get("admin", REST + "userbrowser/users?" + query));
        final long deadline = System.currentTimeMillis() + 10_000;
        while (status.get("status").asText().matches("NEW|RUNNING")) {
            assertTrue(System.currentTimeMillis() < deadline, "search did not finish");
            Thread.sleep(20);
            status = json(get("admin", status.get("refreshUrl").asText()));
        }
        return status;
    }

    @Override
    public void close() {
        host.close();
    }
}
