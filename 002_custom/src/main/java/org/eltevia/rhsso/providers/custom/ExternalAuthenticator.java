/*
 * Sends the login flow out to an external consent application and handles the signed token that
 * application sends back. Each call to authenticate first reads its settings and the session's
 * client and scopes into instance fields through loadConfigs. With no app-token query parameter,
 * it builds a consent token and an action-token URL back into this execution, then answers with a
 * 302 to the external app. With an app-token, ExternalAuthenticatorService checks it; a
 * ConsentException redirects an OAuth2 error to the client, and a VerificationException shows an
 * error page.
 */
package org.eltevia.rhsso.providers.custom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.OAuth2Constants;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.Time;
import org.keycloak.models.Constants;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.UserModelDelegate;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.utils.OIDCResponseMode;
import org.keycloak.protocol.oidc.utils.OIDCResponseType;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.services.Urls;
import org.keycloak.services.resources.LoginActionsService;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.eltevia.rhsso.providers.custom.exception.ConsentException;
import org.eltevia.rhsso.providers.custom.model.ConsentWrapper;
import org.eltevia.rhsso.providers.custom.service.ExternalAuthenticatorService;
import org.keycloak.protocol.oidc.utils.OIDCRedirectUriBuilder;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

public class ExternalAuthenticator implements Authenticator {

    private static final Logger logger = Logger.getLogger(ExternalAuthenticator.class);

    /**
     * The {TOKEN} and {CONSENT_TOKEN} placeholders are replaced in redirectToExternalAuth with the
     * URL-encoded action URL and consent token.
     */
    public static final String DEFAULT_EXTERNAL_APP_URL = "http://127.0.0.1:8080/external-auth-mock-app/external-action?token={TOKEN}&consent-token={CONSENT_TOKEN}";
    public static final String DEFAULT_APPLICATION_ID = "consent-managerapp";
    /**
     * Read once, when the class loads, and null if the environment variable is unset.
     */
    public static final String DEFAULT_APPLICATION_PUBLIC_KEY = System.getenv("CONSENT_APP_PUBLIC_KEY");

    public static final String DEFAULT_CONSENT_PREFIX = "consent:urn:";

    /**
     * These fields are filled again by loadConfigs on every authenticate call, so they hold the
     * current request's values only after it has run.
     */
    String externalApplicationUrl = null;
    String applicationId = null;
    String keyRepresentation = null;

    String clientId = null;

    String scopes = null;

    String consentPrefix = null;

    @Override
    public void action(AuthenticationFlowContext context) {
        logger.info("method called: public void action(AuthenticationFlowContext context)");
        authenticate(context);
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        loadConfigs(context);
        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        // The external app is expected to come back to the action URL with this parameter set.
        // Null and empty are both treated as a first visit.
        final String appTokenString = context.getUriInfo().getQueryParameters().getFirst("app-token");

        if (appTokenString == null || appTokenString.isEmpty()) {
            redirectToExternalAuth(context, authSession);
        } else {
            try {
                ExternalAuthenticatorService.handleExternalAuthResponse(context, appTokenString);
            } catch (ConsentException ex) {
                handleActionTokenVerificationError(context, ex);
            } catch (VerificationException ex) {
                handleExternalAuthFailure(context, authSession, ex);
            }
        }
    }


    private void redirectToExternalAuth(AuthenticationFlowContext context, AuthenticationSessionModel authSession) {
        ConsentWrapper wrapper = new ConsentWrapper();
        if(scopes != null) {
            // Scopes are space separated. If several start with the prefix, the last one wins:
            // "openid consent:urn:a consent:urn:b" with prefix "consent:urn:" sets
            // "consent:urn:b".
            Arrays.asList(scopes.split(" ")).forEach(scope -> {
                if (scope.startsWith(consentPrefix)) {
                    wrapper.value = scope;
                }
            });
        }
        int validityInSecs = context.getRealm().getActionTokenGeneratedByUserLifespan();
        // Both tokens share one absolute expiry in epoch seconds, for example currentTime 1000
        // plus a lifespan of 300 gives 1300.
        int absoluteExpirationInSecs = Time.currentTime() + validityInSecs;
        String consentToken = ExternalAuthenticatorService.generateConsentToken(context, absoluteExpirationInSecs, wrapper, scopes);

        String token = ExternalAuthenticatorService.generateToken(context, absoluteExpirationInSecs, clientId, wrapper, applicationId);
        // The first build value fills the realm template in the login-actions base path, and the
        // second fills {tokenParameterName}. This way the app-token parameter carries the literal
        // "{APP_TOKEN}" placeholder rather than a real token.
        String actionTokenUrl = Urls.loginActionsBase(context.getUriInfo().getBaseUri())
                .path(LoginActionsService.class, "authenticate")
                .queryParam(Constants.KEY, token)
                .queryParam("client_id", clientId)
                .queryParam("tab_id", authSession.getTabId())
                .queryParam("execution", context.getExecution().getId())
                .queryParam("app-token", "{tokenParameterName}")
                .build(context.getRealm().getName(), "{APP_TOKEN}").toString();

        logger.debugf("ActionTokenUrl: %s", actionTokenUrl);

        try {
            // Each value is URL-encoded before substitution, so the action URL's own query string
            // stays inside the single token parameter of the external URL.
            Response challenge = Response.status(Response.Status.FOUND)
                    .header(HttpHeaders.LOCATION,
                            externalApplicationUrl
                                    .replace("{TOKEN}", URLEncoder.encode(actionTokenUrl, "UTF-8"))
                                    .replace("{CONSENT_TOKEN}", URLEncoder.encode(consentToken, "UTF-8")))
                    .build();
            context.challenge(challenge);
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by the JVM, so this exception only wraps a checked
            // exception that cannot occur in practice.
            throw new RuntimeException(ex);
        }

    }

    private void handleExternalAuthFailure(AuthenticationFlowContext context, AuthenticationSessionModel authSession, VerificationException ex) {
        logger.error("Error handling consent with external app", ex);
        // Failing ends this execution and shows a Keycloak error page with status 500, not a
        // redirect to the client.
        context.failure(AuthenticationFlowError.INVALID_CLIENT_CREDENTIALS,
                context.form().setError("invalidParameterMessage", ex.getLocalizedMessage())
                        .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR));
    }

    /**
     * Gives the same outcome as the redirect variant below, but returns a 422 JSON body holding
     * the OAuth2 error and description instead of redirecting.
     */
    public void handleActionTokenVerificationError2(AuthenticationFlowContext context, ConsentException ex) {
        logger.error("Error handling action token", ex);
        AuthenticationSessionModel authSession = context.getAuthenticationSession();

        // The session gets an authenticated user whose username and id are both null, because no
        // real user is identified on this path.
        authSession.setAuthenticatedUser(new UserModelDelegate(null) {
            @Override
            public String getUsername() {
                return null;
            }

            @Override
            public String getId() {
                return null;
            }
        });
        OAuth2ErrorRepresentation errorRep = new OAuth2ErrorRepresentation(ex.getError(), ex.getMessage());
        Response resp = Response.status(422)
                .entity(errorRep)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
        context.failure(AuthenticationFlowError.INVALID_USER, resp);
    }

    public void handleActionTokenVerificationError(AuthenticationFlowContext context, ConsentException ex) {
        logger.error("Error handling action token", ex);
        AuthenticationSessionModel authSession = context.getAuthenticationSession();

        authSession.setAuthenticatedUser(new UserModelDelegate(null) {
            @Override
            public String getUsername() {
                return null;
            }

            @Override
            public String getId() {
                return null;
            }
        });
        // The response type and mode come from the client's original request. For example,
        // response_type "code" with no response_mode parses to query mode, so the error goes into
        // the redirect URI's query string.
        String responseTypeParam = authSession.getClientNote(OIDCLoginProtocol.RESPONSE_TYPE_PARAM);
        String responseModeParam = authSession.getClientNote(OIDCLoginProtocol.RESPONSE_MODE_PARAM);

        OIDCResponseType responseType = OIDCResponseType.parse(responseTypeParam);
        OIDCResponseMode responseMode = OIDCResponseMode.parse(responseModeParam, responseType);

        // The client's stored state is echoed back with error and error_description, so the client
        // can match the error to its request.
        Response responseError = OIDCRedirectUriBuilder.fromUri(authSession.getRedirectUri(), responseMode, context.getSession(), null)
                .addParam(OAuth2Constants.ERROR, ex.getError())
                .addParam(OAuth2Constants.ERROR_DESCRIPTION, ex.getMessage())
                .addParam(OAuth2Constants.STATE, authSession.getClientNotes().get(OAuth2Constants.STATE))
                .build();
        context.failure(AuthenticationFlowError.ACCESS_DENIED, responseError);
    }

    private void loadConfigs(AuthenticationFlowContext context) {
        externalApplicationUrl = ExternalAuthenticatorService.loadFromContextOrEnv(context, ExternalAuthenticatorFactory.CONFIG_EXTERNAL_APP_URL, DEFAULT_EXTERNAL_APP_URL);
        applicationId = ExternalAuthenticatorService.loadFromContextOrEnv(context, ExternalAuthenticatorFactory.CONFIG_APPLICATION_ID, DEFAULT_APPLICATION_ID);
        // load from config and fallback to env
        String keyPath = ExternalAuthenticatorService.loadFromContextOrEnv(context, ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY_PATH, null);
        // A key file path takes precedence. If it is unset or the file yields null, the configured
        // public key (OBK_PUBLIC_KEY) is used, else the CONSENT_APP_PUBLIC_KEY environment value, which may itself be null.
        if (keyPath != null) {
            // The file content is used as-is as the key representation.
            keyRepresentation = PropertyUtils.loadFileContent(keyPath);
        }

        if (keyRepresentation == null) {
            keyRepresentation = ExternalAuthenticatorService.loadFromContextOrEnv(context, ExternalAuthenticatorFactory.CONFIG_PUBLIC_KEY, DEFAULT_APPLICATION_PUBLIC_KEY);
        }
        consentPrefix = ExternalAuthenticatorService.loadFromContextOrEnv(context, ExternalAuthenticatorFactory.CONFIG_CONSENT_PREFIX, DEFAULT_CONSENT_PREFIX);

        AuthenticationSessionModel authSession = context.getAuthenticationSession();

        // The client comes from the authentication session, so this needs a session that is
        // already bound to a client.
        clientId = authSession.getClient().getClientId();

        // May be null when the request carried no scope; redirectToExternalAuth then leaves the
        // wrapper value unset.
        scopes = authSession.getClientNotes().get("scope");

        // The key must be configured before any token is generated or verified, which is why this
        // runs at the start of every authenticate call.
        ExternalAuthenticatorService.configureKey(context, keyRepresentation);

        logger.debugf("externalApplicationUrl: %s", externalApplicationUrl);
        logger.debugf("applicationId: %s", applicationId);
        logger.debugf("keyRepresentation: %s", keyRepresentation);
        logger.debugf("consentPrefix: %s", consentPrefix);
        logger.debugf("clientId: %s", clientId);
        logger.debugf("Scopes: %s", scopes);

    }


    @Override
    public boolean requiresUser() {
        // Returning false lets this step run before any user has been identified in the flow.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
        return false;
    }

    @Override
    public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {

    }

    @Override
    public void close() {

    }
}
