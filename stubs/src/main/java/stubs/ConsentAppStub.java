package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the consent manager app (OBK_EXTERNAL_APPLICATION_URL, with {TOKEN} and {CONSENT_TOKEN} in its query:
 * http://127.0.0.1:PORT/consent?token={TOKEN}&consent-token={CONSENT_TOKEN}).
 * GET shows the consent id and scope of the consent token and asks to approve or refuse; the form's POST
 * signs an app-token RS256 with this app's own RSA key and sends the browser back to the return URL.
 * At start it writes its public key as PEM to a file, for Keycloak's OBK_AUTH_PUBLIC_KEY_PATH.
 * Usage: java -cp stubs/target/stubs.jar stubs.ConsentAppStub [port [public key file]]
 * (or env CONSENT_APP_STUB_PORT, default 8093, and OBK_AUTH_PUBLIC_KEY_PATH, default consent-app-public.pem)
 */
public class ConsentAppStub {

    private static KeyPair keyPair;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        String keyFile = args.length > 1 ? args[1] : System.getenv().getOrDefault("OBK_AUTH_PUBLIC_KEY_PATH", "consent-app-public.pem");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The key pair lives only in memory and is made anew at each start, so app-tokens signed
        // before a restart no longer verify against the rewritten PEM file.
        keyPair = generator.generateKeyPair();
        Files.writeString(Path.of(keyFile), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        int port = StubHttp.serve(args, "CONSENT_APP_STUB_PORT", 8093, ConsentAppStub::handle);
        System.out.println("Consent manager app stand-in on http://127.0.0.1:" + port + "/consent, public key in " + keyFile);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubHttp.params(exchange);
        String returnUrl = params.get("token");
        if (returnUrl == null) {
            StubHttp.send(exchange, 400, "text/plain", "token missing");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String appToken = appToken(params);
            exchange.getResponseHeaders().set("Location",
                    returnUrl.replace("{APP_TOKEN}", appToken).replace("%7BAPP_TOKEN%7D", appToken));
            StubHttp.send(exchange, 302, "text/plain", "");
        } else {
            JsonObject consent = params.get("consent-token") != null ? StubHttp.claims(params.get("consent-token")) : new JsonObject();
            String consentId = StubHttp.escape(Objects.toString(StubHttp.text(consent, "consentId"), ""));
            StubHttp.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Consent</h1>"
                    + "<p>Consent id: <b id=\"consentId\">" + consentId + "</b></p>"
                    + "<p>Scope: <b id=\"scope\">" + StubHttp.escape(Objects.toString(StubHttp.text(consent, "scope"), "")) + "</b></p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + StubHttp.escape(returnUrl) + "\">"
                    + "<input type=\"hidden\" name=\"consentId\" value=\"" + consentId + "\">"
                    + "<p>User key (chave_usuario): <input name=\"chave_usuario\"></p>"
                    + "<p>User name (usuario): <input name=\"usuario\"></p>"
                    + "<button name=\"decision\" value=\"approve\">Approve</button> "
                    + "<button name=\"decision\" value=\"refuse\">Refuse</button></form></body></html>");
        }
    }

    /**
     * The claims hold whatever user key and name were typed into the form, with no login or lookup
     * behind them.
     */
    private static String appToken(Map<String, String> params) {
        // Any decision other than "approve", a missing one included, yields a refused app-token.
        boolean approved = "approve".equals(params.get("decision"));
        JsonObject claims = new JsonObject();
        claims.addProperty("status_consentimento", approved ? "aprovado" : "rejeitado");
        for (String name : new String[] {"chave_usuario", "usuario", "consentId"}) {
            if (params.get(name) != null && !params.get(name).isEmpty()) {
                claims.addProperty(name, params.get(name));
            }
        }
        if (!approved) {
            claims.addProperty("error", "access_denied");
            claims.addProperty("message", "The user refused the consent");
        }
        long now = System.currentTimeMillis() / 1000;
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 300);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + encoder.encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
