/*
 * Drives the external consent authenticator through whole passes against Mockito mocks of
 * Keycloak: each pass makes a fresh authenticator through its factory, puts the app-token (if any)
 * in the mocked query, and the test reads back the challenge or failure response captured from the
 * flow context. setUp writes the consent app's public key as a PEM file and points system
 * properties at it and at a templated app URL, and tearDown clears them so they do not leak into
 * the next test. The realm's key signs the consent token the authenticator emits, the app's key
 * signs app-tokens, and the real action-token handler's verifiers are run directly to check that
 * only correctly signed app-tokens for the right consent pass.
 */
package org.eltevia.rhsso.providers.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.eltevia.rhsso.providers.custom.requiredaction.ConsentMustBeApprovedRequiredActionFactory;
import org.eltevia.rhsso.providers.custom.service.ExternalAuthenticatorService;
import org.eltevia.rhsso.providers.custom.token.ConsentManagerAppNotificationActionToken;
import org.eltevia.rhsso.providers.custom.token.ConsentManagerAppNotificationActionTokenHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.TokenCategory;
import org.keycloak.TokenVerifier;
import org.keycloak.TokenVerifier.Predicate;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.actiontoken.ActionTokenContext;
import org.keycloak.authentication.actiontoken.ActionTokenHandler;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.TokenManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.sessions.AuthenticationSessionCompoundId;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.sessions.RootAuthenticationSessionModel;
import org.mockito.ArgumentCaptor;

class ConsentFlowTest {

    /**
     * Sits in the scope note between two other scopes; tests expect it back as the consentId claim
     * of the consent token and matched against the consentId claim of app-tokens.
     */
    static final String CONSENT_ID = "consent:urn:bank:123";

    /**
     * Two separate RSA pairs: the realm's private half signs the consent token, while the app's
     * private half signs app-tokens and its public half is what the authenticator is configured
     * with.
     */
    KeyPair realmKeys = keys();
    KeyPair appKeys = keys();
    KeycloakSession session = mock(KeycloakSession.class);
    AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    RealmModel realm = mock(RealmModel.class);
    UserProvider users = mock(UserProvider.class);
    /**
     * Mutable query shared with the mocked UriInfo; pass() puts the app-token here and a test may
     * overwrite it afterwards to re-run a check on the same context.
     */
    MultivaluedHashMap<String, String> query = new MultivaluedHashMap<>();
    /**
     * The one handler instance the session mock returns for the consent token type, so whatever a
     * pass hands to the handler is also seen by verifiersPass.
     */
    ConsentManagerAppNotificationActionTokenHandler handler;
    @TempDir
    Path folder;

    @BeforeEach
    void setUp() throws Exception {
        Path keyFile = folder.resolve("app.pem");
        // The public key's X.509 encoding goes in as a single Base64 line without 64-character
        // wrapping, so the tests pass only if the key loader accepts that layout.
        Files.writeString(keyFile, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        System.setProperty(ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY_PATH, keyFile.toString());
        // The template carries {TOKEN} and {CONSENT_TOKEN}; the first test expects the return URL
        // and the signed consent token in their places, each URL-encoded into the query.
        System.setProperty(ExternalAuthenticatorFactory.CONFIG_EXTERNAL_APP_URL, "http://app/consent?token={TOKEN}&consent-token={CONSENT_TOKEN}");

        AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
        ClientModel client = mock(ClientModel.class);
        RootAuthenticationSessionModel root = mock(RootAuthenticationSessionModel.class);
        UriInfo uriInfo = mock(UriInfo.class);
        TokenManager tokens = mock(TokenManager.class);
        SignatureProvider signatures = mock(SignatureProvider.class);
        // A realm key built by hand so the consent token is really signed with realmKeys' private
        // half and can be verified with its public half.
        KeyWrapper key = new KeyWrapper();
        key.setAlgorithm("RS256");
        key.setKid("realm-key");
        key.setPrivateKey(realmKeys.getPrivate());
        AuthenticationExecutionModel execution = new AuthenticationExecutionModel();
        execution.setId("execution-1");
        // Wrapped in a HashMap so the mock returns a map that accepts writes, which Map.of would
        // reject with UnsupportedOperationException; state is the value echoed back on error
        // redirects.
        Map<String, String> notes = new HashMap<>(Map.of("scope", "openid " + CONSENT_ID + " accounts", "state", "xyz"));

        when(context.getSession()).thenReturn(session);
        when(context.getRealm()).thenReturn(realm);
        when(context.getAuthenticationSession()).thenReturn(authSession);
        when(context.getUriInfo()).thenReturn(uriInfo);
        when(context.getExecution()).thenReturn(execution);
        when(uriInfo.getQueryParameters()).thenReturn(query);
        when(uriInfo.getBaseUri()).thenReturn(URI.create("http://kc/"));
        when(realm.getName()).thenReturn("openbank");
        when(realm.getActionTokenGeneratedByUserLifespan()).thenReturn(300);
        when(authSession.getClient()).thenReturn(client);
        when(authSession.getClientNotes()).thenReturn(notes);
        when(authSession.getClientNote("response_type")).thenReturn("code");
        when(authSession.getRedirectUri()).thenReturn("http://localhost:8000/cb");
        when(authSession.getTabId()).thenReturn("tab-1");
        when(authSession.getParentSession()).thenReturn(root);
        when(root.getId()).thenReturn("root-1");
        when(client.getClientId()).thenReturn("consent-client");
        when(client.getName()).thenReturn("software-1");
        // Kept as "org id - org name"; the first test expects orgId org-1, the part before " - ",
        // and softwareId from the client name.
        when(client.getDescription()).thenReturn("org-1 - Org One");
        when(session.tokens()).thenReturn(tokens);
        // The token manager signs nothing: encode always returns the literal action-token, which
        // is why the return URL is expected to start with key=action-token.
        when(tokens.signatureAlgorithm(TokenCategory.ACCESS)).thenReturn("RS256");
        when(tokens.encode(any())).thenReturn("action-token");
        // The consent token goes through this signer, so it is a real RS256 JWS made with
        // realmKeys rather than a canned string.
        when(session.getProvider(SignatureProvider.class, "RS256")).thenReturn(signatures);
        when(signatures.signer()).thenReturn(new AsymmetricSignatureSignerContext(key));
        when(session.users()).thenReturn(users);
        // The cast holds only if the handler's create returns an instance of its own class.
        handler = (ConsentManagerAppNotificationActionTokenHandler) new ConsentManagerAppNotificationActionTokenHandler().create(session);
        when(session.getProvider(ActionTokenHandler.class, ConsentManagerAppNotificationActionToken.TOKEN_TYPE)).thenReturn(handler);
    }

    @AfterEach
    void tearDown() {
        // Clears only the two properties setUp sets; tests that set others clear them themselves.
        Stream.of(ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY_PATH, ExternalAuthenticatorFactory.CONFIG_EXTERNAL_APP_URL)
                .forEach(System::clearProperty);
    }

    /**
     * A fresh pair at the provider's default size; the checked exception is rethrown unchecked so
     * field initialisers can call this.
     */
    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Claims come as alternating name, value pairs, e.g. appToken(k, "consentId", CONSENT_ID)
     * gives {consentId: CONSENT_ID}; an odd count makes claims[i + 1] throw
     * ArrayIndexOutOfBoundsException. The token is RS256-signed with the given pair's private half
     * and carries no exp or iat.
     */
    static String appToken(KeyPair keys, String... claims) throws Exception {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
        for (int i = 0; i < claims.length; i += 2) {
            builder.claim(claims[i], claims[i + 1]);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), builder.build());
        jwt.sign(new RSASSASigner(keys.getPrivate()));
        return jwt.serialize();
    }

    /** Runs a pass of the authenticator as Keycloak creates it, with the app-token (if any) in the query. */
    void pass(String appToken) {
        // With null nothing is put, so a first pass sees no app-token only because JUnit gives
        // each test a new instance with an empty query.
        if (appToken != null) {
            query.putSingle("app-token", appToken);
        }
        // A new factory and authenticator on every pass, so nothing can carry over between passes
        // in their fields.
        new ExternalAuthenticatorFactory().create(session).authenticate(context);
    }

    Map<String, String> redirectQuery(Response response) {
        // Splits the raw query on & and each pair on its first =, URL-decoding only the values; a
        // repeated name makes toMap throw IllegalStateException and a pair without = fails on
        // p[1].
        String location = response.getHeaderString("Location");
        return Stream.of(URI.create(location).getRawQuery().split("&")).map(p -> p.split("=", 2))
                .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
    }

    /**
     * Fails the test unless context.failure was called exactly once with this error, and returns
     * the response given with it.
     */
    Response failure(AuthenticationFlowError error) {
        ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
        verify(context).failure(eq(error), response.capture());
        return response.getValue();
    }

    @Test
    void firstPassRedirectsToConsentAppWithReturnUrlAndSignedConsentToken() throws Exception {
        // With no app-token in the query the pass is expected to end in a 302 challenge to the
        // consent app.
        pass(null);

        ArgumentCaptor<Response> challenge = ArgumentCaptor.forClass(Response.class);
        verify(context).challenge(challenge.capture());
        assertEquals(302, challenge.getValue().getStatus());
        assertTrue(challenge.getValue().getHeaderString("Location").startsWith("http://app/consent?"));
        Map<String, String> params = redirectQuery(challenge.getValue());
        // The token parameter is the return URL: realm openbank's login-actions endpoint with the
        // encoded action token as key, the execution id, and a still-encoded {APP_TOKEN}
        // placeholder for the consent app to fill in.
        assertTrue(params.get("token").startsWith("http://kc/realms/openbank/login-actions/authenticate?key=action-token"));
        assertTrue(params.get("token").contains("execution=execution-1") && params.get("token").contains("app-token=%7BAPP_TOKEN%7D"));
        // Verified with realmKeys' public half, so a token signed with any other key makes verify
        // throw and fails the test.
        JsonWebToken consent = TokenVerifier.create(params.get("consent-token"), JsonWebToken.class)
                .publicKey(realmKeys.getPublic()).verify().getToken();
        assertEquals(CONSENT_ID, consent.getOtherClaims().get("consentId"));
        assertEquals("software-1", consent.getOtherClaims().get("softwareId"));
        assertEquals("org-1", consent.getOtherClaims().get("orgId"));
    }

    @Test
    void approvedAppTokenCreatesUserAndSucceeds() throws Exception {
        UserModel user = mock(UserModel.class);
        // getUserByUsername stays unstubbed and returns null, so the user has to be created, and
        // addUser returns this mock only for user1.
        when(users.addUser(realm, "user1")).thenReturn(user);

        // usuario "Ana Souza" is expected to split at the space into first name Ana and last name
        // Souza.
        pass(appToken(appKeys, "status_consentimento", "aprovado", "chave_usuario", "user1", "usuario", "Ana Souza", "consentId", CONSENT_ID));

        verify(user).setFirstName("Ana");
        verify(user).setLastName("Souza");
        verify(user).setEnabled(true);
        verify(context).setUser(user);
        verify(context).success();
        // validateTokenResponse reads the app-token from the query again: the approved token gives
        // true, and one holding only chave_usuario gives false.
        assertTrue(ExternalAuthenticatorService.validateTokenResponse(context));
        query.putSingle("app-token", appToken(appKeys, "chave_usuario", "user1"));
        assertFalse(ExternalAuthenticatorService.validateTokenResponse(context));
    }

    @Test
    void refusedAppTokenRedirectsToClientWithError() throws Exception {
        // The refused token's error and message claims are expected back as error and
        // error_description, with the state client note added to the client redirect.
        pass(appToken(appKeys, "status_consentimento", "rejeitado", "error", "access_denied", "message", "refused by user"));

        Response response = failure(AuthenticationFlowError.ACCESS_DENIED);
        assertTrue(response.getHeaderString("Location").startsWith("http://localhost:8000/cb?"));
        // Map.of equality means the redirect must carry exactly these three parameters.
        assertEquals(Map.of("error", "access_denied", "error_description", "refused by user", "state", "xyz"), redirectQuery(response));
        verify(context, never()).success();
    }

    @Test
    void executionConfigurationNamesItsPropertiesAndWinsOverEnvironment() throws Exception {
        AuthenticatorConfigModel config = new AuthenticatorConfigModel();
        config.setConfig(Map.of(ExternalAuthenticatorFactory.CONFIG_EXTERNAL_APP_URL, "http://configured/app?t={TOKEN}",
                ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY, Files.readString(folder.resolve("app.pem"))));
        when(context.getAuthenticatorConfig()).thenReturn(config);
        // With the key path property cleared and the URL property still pointing elsewhere, the
        // challenge URL and the handler's key can only come from the execution config.
        System.clearProperty(ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY_PATH);

        pass(null);

        ArgumentCaptor<Response> challenge = ArgumentCaptor.forClass(Response.class);
        verify(context).challenge(challenge.capture());
        assertTrue(challenge.getValue().getHeaderString("Location").startsWith("http://configured/app?t="));
        // The factory must list exactly these four property names, in this order.
        assertEquals(Stream.of("OBK_APPLICATION_ID", "OBK_EXTERNAL_APPLICATION_URL", "OBK_CONSENT_PREFIX", "OBK_PUBLIC_KEY")
                .collect(Collectors.toList()), new ExternalAuthenticatorFactory().getConfigProperties().stream()
                .map(ProviderConfigProperty::getName).collect(Collectors.toList()));
        assertTrue(verifiersPass(appToken(appKeys, "consentId", CONSENT_ID)), "the configured public key reaches the handler");
    }

    @Test
    void loadFromContextOrEnvPrefersConfigThenEnvironmentThenDefault() {
        AuthenticatorConfigModel config = new AuthenticatorConfigModel();
        config.setConfig(Map.of("OBK_APPLICATION_ID", "from-config"));
        // getAuthenticatorConfig is not stubbed yet and returns null, so only the default is left;
        // each later step adds a source that overrides the one before.
        assertEquals("default", ExternalAuthenticatorService.loadFromContextOrEnv(context, "OBK_APPLICATION_ID", "default"));
        System.setProperty("OBK_APPLICATION_ID", "from-env");
        try {
            assertEquals("from-env", ExternalAuthenticatorService.loadFromContextOrEnv(context, "OBK_APPLICATION_ID", "default"));
            when(context.getAuthenticatorConfig()).thenReturn(config);
            assertEquals("from-config", ExternalAuthenticatorService.loadFromContextOrEnv(context, "OBK_APPLICATION_ID", "default"));
        } finally {
            // Cleared in finally so a failed assertion does not leave the property set for other
            // tests.
            System.clearProperty("OBK_APPLICATION_ID");
        }
    }

    @Test
    void approvedAppTokenLackingUserFieldsEndsInRequiredFieldRedirect() throws Exception {
        // No usuario claim here, so the expected outcome is a required_field error redirect and no
        // user created.
        pass(appToken(appKeys, "status_consentimento", "aprovado", "chave_usuario", "user1", "consentId", CONSENT_ID));

        assertEquals("required_field", redirectQuery(failure(AuthenticationFlowError.ACCESS_DENIED)).get("error"));
        verify(users, never()).addUser(any(), any());
    }

    @Test
    void existingUserIsReused() throws Exception {
        UserModel existing = mock(UserModel.class);
        // The lookup finds user1, so the existing user must be set on the context and addUser
        // never called.
        when(users.getUserByUsername(realm, "user1")).thenReturn(existing);

        pass(appToken(appKeys, "status_consentimento", "aprovado", "chave_usuario", "user1", "usuario", "Ana", "consentId", CONSENT_ID));

        verify(users, never()).addUser(any(), any());
        verify(context).setUser(existing);
    }

    /**
     * Runs the handler's verifiers in order against a hand-built action token for CONSENT_ID, with
     * the app-token in the query they read; returns false at the first that rejects, while a
     * VerificationException from any verifier propagates to the caller.
     */
    @SuppressWarnings("unchecked")
    boolean verifiersPass(String appToken) throws VerificationException {
        ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext = mock(ActionTokenContext.class);
        UriInfo uriInfo = mock(UriInfo.class);
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("app-token", appToken);
        when(tokenContext.getUriInfo()).thenReturn(uriInfo);
        when(uriInfo.getQueryParameters()).thenReturn(params);
        ConsentManagerAppNotificationActionToken token = new ConsentManagerAppNotificationActionToken("user", 0, "consent-client", "app", CONSENT_ID);
        for (Predicate<? super ConsentManagerAppNotificationActionToken> verifier : handler.getVerifiers(tokenContext)) {
            if (!verifier.test(token)) {
                return false;
            }
        }
        return true;
    }

    @Test
    @SuppressWarnings("unchecked")
    void handlerGetsConsentAppKeyOnEachPassAndVerifiesAppToken() throws Exception {
        // The pass comes first so the handler has been given the consent app's key before its
        // verifiers run.
        pass(null);

        assertTrue(verifiersPass(appToken(appKeys, "status_consentimento", "aprovado", "consentId", CONSENT_ID)));
        ArgumentCaptor<ConsentManagerAppNotificationActionToken> actionToken = ArgumentCaptor.forClass(ConsentManagerAppNotificationActionToken.class);
        // The action token captured from encode must map back to the same encoded compound id as
        // the mocked auth session, built from its root session, tab and client ids.
        verify(session.tokens()).encode(actionToken.capture());
        assertEquals(AuthenticationSessionCompoundId.fromAuthSession(context.getAuthenticationSession()).getEncodedId(),
                handler.getAuthenticationSessionIdFromToken(actionToken.getValue(), mock(ActionTokenContext.class), null));
    }

    @Test
    void handlerRefusesAppTokenOfAnotherKeyOrConsent() throws Exception {
        pass(null);

        // A token signed with a fresh key pair is expected to throw, while a correctly signed
        // token for another consent id makes a verifier return false.
        assertThrows(VerificationException.class, () -> verifiersPass(appToken(keys(), "consentId", CONSENT_ID)));
        assertFalse(verifiersPass(appToken(appKeys, "consentId", "consent:urn:bank:other")));
    }

    @Test
    void requiredActionIsRegisteredAndProcessActionCompletes() {
        ConsentMustBeApprovedRequiredActionFactory factory = new ConsentMustBeApprovedRequiredActionFactory();
        RequiredActionContext requiredActionContext = mock(RequiredActionContext.class);

        factory.create(session).processAction(requiredActionContext);

        // The id must be the literal consent_must_be_approved, and processing the action on what
        // create returns must call success on its context.
        assertEquals("consent_must_be_approved", factory.getId());
        verify(requiredActionContext).success();
    }
}
