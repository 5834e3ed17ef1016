package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the DCR validation service (DCR_VALIDATION_URL), called by ValidationAPIService.
 * It takes the form field "token" (the registration request JSON) and the headers that service sets,
 * and checks the request against the claims of its software_statement.
 * The statement's signature would need the directory's keys, which can't be had here: this stand-in
 * checks no signature, so it refuses every request unless DISABLE_JWKS_SIGNATURE_VALIDATION is true.
 * Usage: java -cp stubs/target/stubs.jar stubs.DcrValidationStub [port]   (or env DCR_STUB_PORT, default 8091)
 */
public class DcrValidationStub {

    public static void main(String[] args) throws IOException {
        int port = StubHttp.serve(args, "DCR_STUB_PORT", 8091, DcrValidationStub::handle);
        System.out.println("DCR validation stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String token = StubHttp.params(exchange).get("token");
            if (!"POST".equals(exchange.getRequestMethod()) || token == null) {
                refuse(exchange, "invalid_request", "POST the registration request as the form field token");
                return;
            }
            JsonObject request = JsonParser.parseString(token).getAsJsonObject();
            if (!request.has("software_statement")) {
                refuse(exchange, "invalid_software_statement", "software_statement missing");
                return;
            }
            JsonObject ssa = StubHttp.claims(request.get("software_statement").getAsString());
            String error = check(exchange, request, ssa);
            if (error != null) {
                refuse(exchange, "invalid_software_statement", error);
                return;
            }
            JsonObject client = request.deepCopy();
            for (String claim : new String[] {"software_id", "org_id", "org_name", "org_number"}) {
                if (ssa.has(claim)) {
                    client.add(claim, ssa.get(claim));
                }
            }
            // When the statement has no software_jwks_uri, the returned jwks_uri becomes JSON
            // null, because JsonObject.add stores a null element as JsonNull.
            client.add("jwks_uri", ssa.get("software_jwks_uri"));
            JsonArray scopes = new JsonArray();
            if (request.has("scope")) {
                // Splitting on single spaces leaves empty pieces for doubled spaces, and the
                // filter drops them with openid: "openid accounts  payments" gives
                // ["accounts","payments"].
                Arrays.stream(request.get("scope").getAsString().split(" "))
                        .filter(scope -> !scope.isEmpty() && !"openid".equals(scope)).forEach(scopes::add);
            }
            client.add("client_scopes", scopes);
            StubHttp.send(exchange, 200, "application/json", client.toString());
        } catch (RuntimeException e) {
            refuse(exchange, "invalid_request", String.valueOf(e.getMessage()));
        }
    }

    /** The first rule the request breaks, or null. */
    private static String check(HttpExchange exchange, JsonObject request, JsonObject ssa) {
        if (!isTrue(exchange, "DISABLE_JWKS_SIGNATURE_VALIDATION")) {
            return "the software statement's signature can't be checked by this stand-in";
        }
        if (ssa.has("exp") && ssa.get("exp").getAsLong() < System.currentTimeMillis() / 1000
                && !isTrue(exchange, "DISABLE_SSA_EXPIRATION")) {
            return "software statement expired";
        }
        String accepted = exchange.getRequestHeaders().getFirst("AUTH_METHOD_ACCEPTED_VALUES");
        String authMethod = StubHttp.text(request, "token_endpoint_auth_method");
        if (accepted != null && !accepted.isBlank() && !Arrays.asList(accepted.split("[,\\s]+")).contains(authMethod)) {
            return "token_endpoint_auth_method " + authMethod + " not accepted";
        }
        if (!isTrue(exchange, "DISABLE_JWKS_URL_VALIDATION")
                && !String.valueOf(StubHttp.text(request, "jwks_uri")).equals(StubHttp.text(ssa, "software_jwks_uri"))) {
            return "jwks_uri differs from the software statement's software_jwks_uri";
        }
        List<JsonElement> allowed = ssa.has("software_redirect_uris") ? ssa.getAsJsonArray("software_redirect_uris").asList() : List.of();
        if (request.has("redirect_uris")) {
            for (JsonElement uri : request.getAsJsonArray("redirect_uris")) {
                if (!allowed.contains(uri)) {
                    return "redirect_uri " + uri.getAsString() + " not in the software statement";
                }
            }
        }
        return null;
    }

    private static boolean isTrue(HttpExchange exchange, String header) {
        return "true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst(header));
    }

    private static void refuse(HttpExchange exchange, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        StubHttp.send(exchange, 400, "application/json", body.toString());
    }
}
