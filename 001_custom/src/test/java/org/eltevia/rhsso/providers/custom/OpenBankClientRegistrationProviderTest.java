/*
 * Drives OpenBankClientRegistrationProvider's register, read, update and delete paths against
 * mocked Keycloak models and a TestServer that answers as both the validation service and 3scale.
 * setUp points the endpoints at that server through system properties. It also spies the provider,
 * so createOIDC and updateOIDC return a canned client and never reach Keycloak storage. Each test
 * then checks the status it gets back, the requests the server recorded and the attributes written
 * on the mocked client. The server echoes the request back with the statement's organisation
 * fields added, so the scope filtering and attribute mapping the assertions see are the provider's
 * own.
 */
package org.eltevia.rhsso.providers.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.ClientAuthenticator;
import org.keycloak.authentication.authenticators.client.JWTClientAuthenticator;
import org.keycloak.events.EventBuilder;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakUriInfo;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserProvider;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.representations.oidc.OIDCClientRepresentation;
import org.keycloak.services.clientregistration.ClientRegistrationAuth;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

class OpenBankClientRegistrationProviderTest {

    /**
     * Base URI reported by the mocked KeycloakUriInfo. The registered client's URI is this plus
     * /client-1.
     */
    static final String   REGISTRATION_URI = "http://kc/realms/r/clients-registrations/openbank-openid-connect";
    /**
     * Used by registration() and expected back as the client's jwks.url attribute.
     */
    static final String   JWKS_URI         = "https://keys.example.br/jwks";
    /**
     * Every system property any test here sets. tearDown clears each one, so a test that sets
     * JWKS_URI_PREFIX or USE_SUPPLIED_SUBJECT_DN cannot affect the next.
     */
    static final String[] SETTINGS         = {"DCR_VALIDATION_URL", "THREESCALE_SERVER_URL", "THREESCALE_SERVICE_TOKEN",
            "JWKS_URI_PREFIX", "IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD", "USE_SUPPLIED_SUBJECT_DN"};

    TestServer                         server;
    KeycloakSession                    session;
    RealmModel                         realm;
    HttpHeaders                        headers;
    HttpRequest                        request;
    ClientModel                        client;
    OpenBankClientRegistrationProvider provider;
    /**
     * Scope names the mocked realm offers. A test may remove a name before calling the provider,
     * as refusesScopesTheRealmLacks does with resources.
     */
    Set<String>                        realmScopes = new HashSet<>(
            Arrays.asList("openid", "profile", "accounts", "payments", "consents", "resources", "consent:1"));

    @BeforeEach
    void setUp() throws Exception {
        // A new server per test on a port the OS picks, so received holds only this test's
        // requests.
        this.server = new TestServer(this::answer);
        // Sends the validation call to /validate and the 3scale calls to the root of the same
        // server.
        System.setProperty("DCR_VALIDATION_URL", this.server.url() + "validate");
        System.setProperty("THREESCALE_SERVER_URL", this.server.url());
        System.setProperty("THREESCALE_SERVICE_TOKEN", "secret");

        // Only the calls stubbed below return anything; every other call on these mocks gives
        // Mockito's defaults, such as null.
        this.session = mock(KeycloakSession.class);
        final KeycloakContext context = mock(KeycloakContext.class);
        this.realm = mock(RealmModel.class);
        this.headers = mock(HttpHeaders.class);
        this.request = mock(HttpRequest.class);
        this.client = mock(ClientModel.class);
        final KeycloakUriInfo uri = mock(KeycloakUriInfo.class);
        when(this.session.getContext()).thenReturn(context);
        when(context.getRealm()).thenReturn(this.realm);
        when(context.getRequestHeaders()).thenReturn(this.headers);
        when(context.getUri()).thenReturn(uri);
        // A new UriBuilder on each call, because UriBuilder is mutable and a single shared one
        // would keep any path added by an earlier use.
        when(uri.getAbsolutePathBuilder()).thenAnswer(i -> UriBuilder.fromUri(REGISTRATION_URI));
        when(uri.getRequestUri()).thenReturn(URI.create(REGISTRATION_URI + "/client-1"));
        when(this.request.getHttpHeaders()).thenReturn(this.headers);
        // Only client-1 exists in the realm; any other client id returns null.
        when(this.realm.getClientByClientId("client-1")).thenReturn(this.client);
        // Streams the set's current contents on each call, so changes made inside a test are seen.
        when(this.realm.getClientScopesStream()).thenAnswer(i -> this.realmScopes.stream().map(OpenBankClientRegistrationProviderTest::scope));
        when(this.client.getClientId()).thenReturn("client-1");
        when(this.client.getId()).thenReturn("id-1");

        // The spy keeps the provider's real logic but lets the two stubs below replace the
        // inherited OIDC create and update calls. The cast is needed because the factory returns
        // the ClientRegistrationProvider interface.
        this.provider = spy((OpenBankClientRegistrationProvider) new OpenBankClientRegistrationProviderFactory().create(this.session));
        // The doAnswer().when(spy) form keeps the real createOIDC from running while stubbing,
        // which when(spy.createOIDC(..)) would not. The answer is 201 with the client that
        // registered builds from the parameters.
        doAnswer(i -> Response.created(URI.create(REGISTRATION_URI + "/client-1")).entity(registered(i.getArgument(0))).build())
                .when(this.provider).createOIDC(any());
        // Update is stubbed only for client-1. It answers 200 with the client built from its
        // second argument, the parameters.
        doAnswer(i -> Response.ok(registered(i.getArgument(1))).build()).when(this.provider).updateOIDC(eq("client-1"), any());
    }

    @AfterEach
    void tearDown() {
        this.server.close();
        Stream.of(SETTINGS).forEach(System::clearProperty);
    }

    /** The validation service echoes the request with the statement's org and the requested scopes; 3scale makes account 7, application 9. */
    TestServer.Answer answer(final TestServer.Received received) {
        // The provider posts the client as a URL-encoded form field named token. Cutting off
        // "token=" and decoding gives the JSON it sent.
        if (received.target.startsWith("/validate")) {
            final JsonObject client = JsonParser.parseString(URLDecoder.decode(received.body.substring("token=".length()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // Copies the organisation claims out of the statement so the echo looks like a
            // validated client.
            final JsonObject ssa = claims(client.get("software_statement").getAsString());
            Stream.of("software_id", "org_id", "org_name", "org_number").forEach(name -> client.add(name, ssa.get(name)));
            final JsonArray scopes = new JsonArray();
            // client_scopes gets every requested scope except openid. For "openid accounts
            // payments" that is [accounts, payments].
            Stream.of(client.get("scope").getAsString().split(" ")).filter(s -> !"openid".equals(s)).forEach(scopes::add);
            client.add("client_scopes", scopes);
            return new TestServer.Answer(200, client.toString());
        } else if (received.target.contains("find.xml")) {
            return new TestServer.Answer(404, "<error>not found</error>");
        } else if (received.target.contains("signup.xml")) {
            return new TestServer.Answer(201, "<account><id>7</id><org_name>x</org_name></account>");
        } else if (received.target.contains("applications.xml")) {
            return new TestServer.Answer(201, "<application><id>9</id></application>");
        }
        // Any other request, such as the application delete whose path is applications/9.xml,
        // succeeds with an empty body.
        return new TestServer.Answer(200, "");
    }

    /**
     * Decodes the middle, payload, part of a dot-separated JWT. The URL decoder also accepts the
     * unpadded base64 that registration() writes.
     */
    static JsonObject claims(final String jwt) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    static ClientScopeModel scope(final String name) {
        final ClientScopeModel scope = mock(ClientScopeModel.class);
        when(scope.getName()).thenReturn(name);
        return scope;
    }

    /**
     * Builds the canned reply for createOIDC and updateOIDC: client-1 with the scope and JWKS URI
     * it is given, a registration URI under REGISTRATION_URI and a fixed access token.
     */
    static OIDCClientRepresentation registered(final OIDCClientRepresentation params) {
        final OIDCClientRepresentation created = new OIDCClientRepresentation();
        created.setClientId("client-1");
        created.setScope(params.getScope());
        created.setJwksUri(params.getJwksUri());
        created.setRegistrationClientUri(REGISTRATION_URI + "/client-1");
        created.setRegistrationAccessToken("registration-token");
        return created;
    }

    /**
     * Builds a registration request whose software statement is for org1 with the single role
     * DADOS. overrides come in name/value pairs. A null value removes the field; any other value
     * is parsed as JSON, so strings need their own quotes, as in registration("client_id",
     * "\"client-1\"").
     */
    static String registration(final String... overrides) {
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // alg none and an empty third part give a statement with no signature. The echo in
        // answer() reads its claims without checking one.
        final String ssa = encoder.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + encoder.encodeToString(("{\"software_id\":\"sw1\","
                + "\"org_id\":\"org1\",\"org_name\":\"Org One\",\"org_number\":\"123\",\"software_roles\":[\"DADOS\"]}").getBytes()) + ".";
        final JsonObject request = JsonParser.parseString("{\"redirect_uris\":[\"https://app.example.br/cb\"],\"jwks_uri\":\"" + JWKS_URI
                + "\",\"token_endpoint_auth_method\":\"private_key_jwt\",\"scope\":\"openid accounts payments\","
                + "\"tls_client_auth_subject_dn\":\"CN=app,UID=org1-uid\"}").getAsJsonObject();
        request.addProperty("software_statement", ssa);
        // Pairs are read two at a time, so an odd count throws an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                request.remove(overrides[i]);
            } else {
                request.add(overrides[i], JsonParser.parseString(overrides[i + 1]));
            }
        }
        return request.toString();
    }

    /**
     * Makes the provider's CERT_HEADER return the URL-encoded contents of the test resource
     * client-cert.pem. Only the registration and missing-scope tests call this.
     */
    void sendCertificate() throws Exception {
        try (InputStream pem = this.getClass().getResourceAsStream("/client-cert.pem")) {
            when(this.headers.getHeaderString(OpenBankClientRegistrationProvider.CERT_HEADER))
                    .thenReturn(URLEncoder.encode(new String(pem.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        }
    }

    /**
     * Joins an error response's code and description so that one contains check covers both. The
     * cast fails if the entity is no OAuth2ErrorRepresentation.
     */
    static String error(final Response response) {
        final OAuth2ErrorRepresentation error = (OAuth2ErrorRepresentation) response.getEntity();
        return error.getError() + " " + error.getErrorDescription();
    }

    /**
     * Turns a scope string into a set so that word order does not matter.
     */
    static Set<String> words(final String scope) {
        return new HashSet<>(Arrays.asList(scope.split(" ")));
    }

    @Test
    void registersWithSoftwareStatement() throws Exception {
        this.sendCertificate();

        final Response response = this.provider.createJwtOIDC(registration(), this.request);

        assertEquals(201, response.getStatus());
        // The expected entity is the client as a JSON string, not a representation object.
        final JsonObject body = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
        // registered() echoes all three requested scopes, so dropping payments happens in the
        // provider after createOIDC returns. The parameters checked below still hold payments.
        assertEquals(Set.of("openid", "accounts"), words(body.get("scope").getAsString()), "payments is no DADOS scope");
        final ArgumentCaptor<OIDCClientRepresentation> params = ArgumentCaptor.forClass(OIDCClientRepresentation.class);
        verify(this.provider).createOIDC(params.capture());
        assertEquals("private_key_jwt", params.getValue().getTokenEndpointAuthMethod());
        assertEquals(Set.of("openid", "accounts", "payments"), words(params.getValue().getScope()));
        // The validation call is the first request and must carry org1-uid in a UID header.
        assertEquals("org1-uid", this.server.received.get(0).headers.getFirst("UID"));
        verify(this.client, atLeastOnce()).setAttribute("jwks.url", JWKS_URI);
        // With a certificate sent and USE_SUPPLIED_SUBJECT_DN unset, the stored DN is a pattern
        // matching any DN that contains UID=org1-uid, not the supplied DN;
        // keepsSuppliedSubjectDnWhenAsked covers the other case.
        verify(this.client, atLeastOnce()).setAttribute("x509.subjectdn", "^.*UID=org1-uid.*$");
        // 7 comes from the signup answer and 9 from the applications answer in answer().
        verify(this.client, atLeastOnce()).setAttribute("three_scale_account_id", "7");
        verify(this.client, atLeastOnce()).setAttribute("three_scale_application_id", "9");
        verify(this.client, atLeastOnce()).addDefaultRole("fapi-br-role");
        verify(this.client, atLeastOnce()).setName("sw1");
        // The application is created under the path of the new account, 7.
        assertTrue(this.server.received.stream().anyMatch(r -> r.target.contains("/admin/api/accounts/7/applications.xml")));
    }

    @Test
    void registersWithoutSoftwareStatementAsPlainOidc() {
        final Response response = this.provider.createJwtOIDC("{\"redirect_uris\":[\"https://plain.example.br/cb\"]}", this.request);

        assertEquals(201, response.getStatus());
        final ArgumentCaptor<OIDCClientRepresentation> params = ArgumentCaptor.forClass(OIDCClientRepresentation.class);
        verify(this.provider).createOIDC(params.capture());
        assertEquals(List.of("https://plain.example.br/cb"), params.getValue().getRedirectUris());
        // Without a software statement, neither the validation service nor 3scale may be called.
        assertTrue(this.server.received.isEmpty());
    }

    @Test
    void readsClientWithOpenidAmongItsScopes() {
        final ClientRepresentation representation = new ClientRepresentation();
        representation.setClientId("client-1");
        representation.setClientAuthenticatorType(JWTClientAuthenticator.PROVIDER_ID);
        representation.setAttributes(new HashMap<>());
        representation.setStandardFlowEnabled(true);
        representation.setImplicitFlowEnabled(false);
        representation.setDirectAccessGrantsEnabled(false);
        representation.setServiceAccountsEnabled(false);
        // doReturn again avoids running the real get while stubbing the spy. The representation
        // describes a JWT-authenticated client with only the standard flow enabled.
        doReturn(representation).when(this.provider).get(this.client);
        final KeycloakSessionFactory factory = mock(KeycloakSessionFactory.class);
        when(this.session.getKeycloakSessionFactory()).thenReturn(factory);
        // A lookup of the authenticator type set above must yield a real JWTClientAuthenticator.
        when(factory.getProviderFactory(ClientAuthenticator.class, JWTClientAuthenticator.PROVIDER_ID)).thenReturn(new JWTClientAuthenticator());
        final ClientScopeModel accounts = scope("accounts");
        // The client holds only accounts as a non-default scope, and the read is expected to
        // report openid as well.
        when(this.client.getClientScopes(false)).thenReturn(Map.of("accounts", accounts));

        final Response response = this.provider.getJwtOIDC("client-1", this.request);

        final OIDCClientRepresentation read = (OIDCClientRepresentation) response.getEntity();
        assertEquals("client-1", read.getClientId());
        assertEquals(Set.of("openid", "accounts"), words(read.getScope()));
    }

    @Test
    void updatesWithSoftwareStatementOnly() {
        // The stored jwks.url is the same as the jwks_uri in the request.
        when(this.client.getAttribute("jwks.url")).thenReturn(JWKS_URI);

        // Only the first update carries a statement. The second has nothing but client_id and must
        // be refused with 400 and "SSA not present".
        final Response updated = this.provider.updateJwtOIDC(this.request, "client-1", registration("client_id", "\"client-1\""));
        final Response refused = this.provider.updateJwtOIDC(this.request, "client-1", "{\"client_id\":\"client-1\"}");

        assertEquals(200, updated.getStatus());
        // No certificate header is sent here, and the expected stored DN is the supplied one as
        // given, not the pattern form.
        verify(this.client, atLeastOnce()).setAttribute("x509.subjectdn", "CN=app,UID=org1-uid");
        // An update must make no request to the 3scale Admin API.
        assertTrue(this.server.received.stream().noneMatch(r -> r.target.contains("admin/api")));
        assertEquals(400, refused.getStatus());
        assertTrue(error(refused).contains("SSA not present"));
    }

    @Test
    void deletesClientAndItsThreeScaleApplication() {
        when(this.client.getAttribute("three_scale_account_id")).thenReturn("7");
        when(this.client.getAttribute("three_scale_application_id")).thenReturn("9");
        // Removal goes by the internal id id-1, not by the client id.
        when(this.realm.removeClient("id-1")).thenReturn(true);
        when(this.session.users()).thenReturn(mock(UserProvider.class));
        // The auth and event that the registration flow normally supplies are mocks here.
        // RETURNS_SELF makes each chained EventBuilder call return the same mock instead of null.
        this.provider.setAuth(mock(ClientRegistrationAuth.class));
        this.provider.setEvent(mock(EventBuilder.class, Mockito.RETURNS_SELF));

        this.provider.deleteOIDC(this.request, "client-1");

        verify(this.realm).removeClient("id-1");
        // The first server request is the 3scale delete. It is addressed by the stored account 7
        // and application 9 and carries the service token as access_token.
        assertEquals("DELETE", this.server.received.get(0).method);
        assertTrue(this.server.received.get(0).target.contains("/admin/api/accounts/7/applications/9.xml?access_token=secret"));
    }

    @Test
    void refusesMetadataBreakingTheOidcRules() {
        // Each row changes one field of a valid registration. The rows are: no redirect_uris; no
        // jwks_uri; a jwks_uri outside the configured prefix; an inline jwks beside jwks_uri; and
        // a jwks_uri on another domain with no prefix set.
        final String[][] broken = {
                {"redirect_uris", null},
                {"jwks_uri", null},
                {"jwks_uri", "\"https://other.example.br/jwks\""},
                {"jwks", "{\"keys\":[{\"kty\":\"RSA\"}]}"},
                {"jwks_uri", "\"https://keys.example.com/jwks\""}};
        for (final String[] override : broken) {
            // Only the row outside the prefix sets JWKS_URI_PREFIX. The update bypass flag is also
            // on for that row, and creation must still be refused.
            if (override[1] != null && override[1].contains("other.example.br")) {
                System.setProperty("JWKS_URI_PREFIX", "https://keys.example.br/");
                System.setProperty("IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD", "true"); // skips the prefix on updates only
            }
            final Response response = this.provider.createJwtOIDC(registration(override), this.request);
            // Cleared after each call so the prefix applies to that row only. The bypass flag
            // stays set until tearDown, so the later rows run with it on.
            System.clearProperty("JWKS_URI_PREFIX");

            assertEquals(400, response.getStatus(), Arrays.toString(override));
            assertTrue(error(response).contains("invalid_client_metadata"), Arrays.toString(override));
        }
        // Every row must be refused before any request reaches the validation service.
        assertTrue(this.server.received.isEmpty());
    }

    @Test
    void refusesScopesTheRealmLacks() throws Exception {
        this.sendCertificate();
        // The request asks only for openid, accounts and payments, but removing resources from the
        // realm is expected to fail with 428 and name resources. The check therefore covers scopes
        // beyond those requested.
        this.realmScopes.remove("resources");

        final Response response = this.provider.createJwtOIDC(registration(), this.request);

        assertEquals(428, response.getStatus());
        assertTrue(error(response).contains("resources"));
    }

    @Test
    void keepsSuppliedSubjectDnWhenAsked() {
        // With this setting the supplied DN is stored as given and the pattern form must never be
        // written.
        System.setProperty("USE_SUPPLIED_SUBJECT_DN", "true");

        final Response response = this.provider.createJwtOIDC(registration(), this.request);

        assertEquals(201, response.getStatus());
        verify(this.client, atLeastOnce()).setAttribute("x509.subjectdn", "CN=app,UID=org1-uid");
        verify(this.client, never()).setAttribute(eq("x509.subjectdn"), eq("^.*UID=org1-uid.*$"));
    }
}
