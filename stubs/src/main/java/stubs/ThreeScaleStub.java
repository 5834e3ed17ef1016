package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the 3scale Admin API (THREESCALE_SERVER_URL), called by ThreeScaleAPIService.
 * Accounts and applications live in memory; access_token (query or form) must equal THREESCALE_SERVICE_TOKEN.
 * Paths may start with "//", as some of the caller's do.
 * Usage: THREESCALE_SERVICE_TOKEN=... java -cp stubs/target/stubs.jar stubs.ThreeScaleStub [port]
 * (or env THREESCALE_STUB_PORT, default 8092)
 */
public class ThreeScaleStub {

    private static final Pattern APPLICATIONS = Pattern.compile("/admin/api/accounts/(\\d+)/applications\\.xml");
    private static final Pattern APPLICATION = Pattern.compile("/admin/api/accounts/(\\d+)/applications/(\\d+)\\.xml");
    private static final String[] ACCOUNT_FIELDS = {"org_name", "username", "email"};
    private static final String[] APPLICATION_FIELDS = {"name", "description", "application_id", "application_key", "plan_id",
            "service_plan_id", "application_plan_id", "redirect_url"};

    /**
     * One counter numbers both accounts and applications, so an id is never reused across the two
     * maps.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Accounts and applications are kept only in these maps and are lost when the process stops.
     */
    private static final Map<Integer, Map<String, String>> accounts = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<String, String>> applications = new ConcurrentHashMap<>();
    private static String serviceToken;

    public static void main(String[] args) throws IOException {
        serviceToken = System.getenv("THREESCALE_SERVICE_TOKEN");
        if (serviceToken == null || serviceToken.isEmpty()) {
            throw new IllegalStateException("set THREESCALE_SERVICE_TOKEN");
        }
        int port = StubHttp.serve(args, "THREESCALE_STUB_PORT", 8092, ThreeScaleStub::handle);
        System.out.println("3scale Admin API stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubHttp.params(exchange);
        if (!serviceToken.equals(params.get("access_token"))) {
            reply(exchange, 403, "<error>Access denied</error>");
            return;
        }
        // the raw request target: java.net.URI reads a path starting with "//" as a host
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceFirst("^/+", "/");
        String method = exchange.getRequestMethod();
        Matcher applicationsPath = APPLICATIONS.matcher(path);
        Matcher applicationPath = APPLICATION.matcher(path);
        if ("GET".equals(method) && "/admin/api/accounts/find.xml".equals(path)) {
            // find.xml here looks an account up only by its exact username, whereas the 3scale
            // Admin API can also find one by email.
            Integer id = findAccount(params.get("username"));
            reply(exchange, id == null ? 404 : 200, id == null ? "<error>Not found</error>" : xml("account", id, accounts.get(id)));
        } else if ("POST".equals(method) && "/admin/api/signup.xml".equals(path)) {
            synchronized (accounts) {
                // Only a missing or taken username is refused; any other absent field is accepted
                // and simply left out of the stored account.
                if (params.get("username") == null || findAccount(params.get("username")) != null) {
                    reply(exchange, 422, "<errors><error>Username has already been taken</error></errors>");
                    return;
                }
                int id = ids.incrementAndGet();
                accounts.put(id, pick(params, ACCOUNT_FIELDS));
                reply(exchange, 201, xml("account", id, accounts.get(id)));
            }
        } else if ("POST".equals(method) && applicationsPath.matches()) {
            Integer accountId = Integer.valueOf(applicationsPath.group(1));
            if (!accounts.containsKey(accountId)) {
                reply(exchange, 404, "<error>Not found</error>");
                return;
            }
            int id = ids.incrementAndGet();
            Map<String, String> application = pick(params, APPLICATION_FIELDS);
            application.put("account_id", String.valueOf(accountId));
            applications.put(id, application);
            reply(exchange, 201, xml("application", id, application));
        } else if ("DELETE".equals(method) && applicationPath.matches()) {
            Map<String, String> application = applications.get(Integer.valueOf(applicationPath.group(2)));
            if (application == null || !applicationPath.group(1).equals(application.get("account_id"))) {
                reply(exchange, 404, "<error>Not found</error>");
                return;
            }
            applications.remove(Integer.valueOf(applicationPath.group(2)));
            reply(exchange, 200, "");
        } else {
            reply(exchange, 404, "<error>Not found</error>");
        }
    }

    private static Integer findAccount(String username) {
        return accounts.entrySet().stream().filter(entry -> entry.getValue().get("username").equals(username))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static Map<String, String> pick(Map<String, String> params, String[] names) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : names) {
            if (params.get(name) != null) {
                fields.put(name, params.get(name));
            }
        }
        return fields;
    }

    private static String xml(String root, int id, Map<String, String> fields) {
        // The reply carries just the id and the stored fields, far fewer elements than a real
        // 3scale account or application.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><id>" + id + "</id>");
        fields.forEach((name, value) -> xml.append('<').append(name).append('>')
                .append(StubHttp.escape(value))
                .append("</").append(name).append('>'));
        return xml.append("</").append(root).append('>').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        StubHttp.send(exchange, status, "application/xml", body);
    }
}
