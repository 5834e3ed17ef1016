/*
 * Handles consent-manager action tokens. The verifiers require a second JWT in the app-token query
 * parameter, check its RSA signature against the PEM key stored through setKeyRepresentation, and
 * require its consentId claim to equal the action token's consent id. handleToken then marks the
 * authentication session and runs the realm's browser flow. The key is held in a field of this
 * handler instance, so it must be set before any token is verified.
 */
package org.eltevia.rhsso.providers.custom.token;

import java.util.Objects;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.TokenVerifier;
import org.keycloak.TokenVerifier.Predicate;
import org.keycloak.authentication.AuthenticationProcessor;
import org.keycloak.authentication.actiontoken.AbstractActionTokenHandler;
import org.keycloak.authentication.actiontoken.ActionTokenContext;
import org.keycloak.authentication.actiontoken.TokenUtils;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.PemUtils;
import org.keycloak.events.Errors;
import org.keycloak.events.EventType;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.sessions.AuthenticationSessionCompoundId;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 *
 * Action Token Handler for handling 3rd Party Application initiated actions.
 *
 */
public class ConsentManagerAppNotificationActionTokenHandler extends AbstractActionTokenHandler<ConsentManagerAppNotificationActionToken> {
  
  private static final Logger logger = Logger.getLogger(ConsentManagerAppNotificationActionTokenHandler.class);

  public static final String QUERY_PARAM_APP_TOKEN = "app-token";
  public static final String QUERY_PARAM_CONSENT_TOKEN = "consent-token";
  
  /**
   * This is the auth-note key written in handleToken. It is stored with the string value "true".
   */
  public static final String INITIATED_BY_ACTION_TOKEN_EXT_APP = "INITIATED_BY_ACTION_TOKEN_EXT_APP";

  /**
   * This holds the PEM text that PemUtils decodes on every verification. It stays null until
   * setKeyRepresentation is called.
   */
  private String rsaPublicKey = null;

  /**
   * Registers the handler for the token type and class. A failed verification is reported with the
   * invalidRequestMessage message key, EXECUTE_ACTION_TOKEN events and the INVALID_REQUEST error.
   */
  public ConsentManagerAppNotificationActionTokenHandler() {
    super(
      ConsentManagerAppNotificationActionToken.TOKEN_TYPE,
      ConsentManagerAppNotificationActionToken.class,
      "invalidRequestMessage",
      EventType.EXECUTE_ACTION_TOKEN,
      Errors.INVALID_REQUEST
    );
    logger.info("method called: public ConsentManagerAppNotificationActionTokenHandler()");
  }


  private boolean isApplicationTokenValid(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext) throws VerificationException {

    logger.info("method called: private boolean isApplicationTokenValid(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext) throws VerificationException");

    // getFirst returns the first app-token value when the parameter is repeated. The presence
    // predicate in getVerifiers has already ensured that a value exists.
    String appTokenString = tokenContext.getUriInfo().getQueryParameters().getFirst(QUERY_PARAM_APP_TOKEN);

    // verify() checks the signature against the decoded public key and throws
    // VerificationException when it does not match. That exception propagates out of this
    // predicate.
    TokenVerifier<JsonWebToken> verify = TokenVerifier.create(appTokenString, JsonWebToken.class).publicKey(PemUtils.decodePublicKey(rsaPublicKey)).verify();

    // The app-token must carry a consentId claim; an absent claim names no consent and fails the check below.
    String appTokenConsentId = Objects.toString(verify.getToken().getOtherClaims().get(ConsentManagerAppNotificationActionToken.JSON_FIELD_CONSENT_ID), null);

    logger.infof("appTokenString present: %s", appTokenString != null);
    logger.infof("appTokenConsentId: %s", appTokenConsentId);

    return isConsentIdTheSameInResultoOfTheAppToken(token, appTokenConsentId);
  }

  private boolean isConsentIdTheSameInResultoOfTheAppToken(ConsentManagerAppNotificationActionToken token, String appTokenConsentId) {
    logger.info("method called: private boolean isConsentIdTheSameInResultoOfTheAppToken(ConsentManagerAppNotificationActionToken token, String appTokenConsentId)");
    // Compares with equals, so a null claim value yields false. For example, a consent id of "c1"
    // with a claim of "c1" gives true, while a missing claim gives null and so false.
    return token.getConsentId().equals(appTokenConsentId);
  }

  @Override
  public Predicate<? super ConsentManagerAppNotificationActionToken>[] getVerifiers(ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext) {
    logger.info("method called: public Predicate<? super ConsentManagerAppNotificationActionToken>[] getVerifiers(ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext)");
    // The presence check is listed first, so a request without app-token fails before any key
    // decoding or signature check runs.
    return TokenUtils.predicates(
      (Predicate<ConsentManagerAppNotificationActionToken>) t -> tokenContext.getUriInfo().getQueryParameters().getFirst(QUERY_PARAM_APP_TOKEN) != null,
      (Predicate<ConsentManagerAppNotificationActionToken>) t -> isApplicationTokenValid(t, tokenContext)
    );
  }

  @Override
  public Response handleToken(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext) {

    logger.info("method called: public Response handleToken(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext)");

    AuthenticationSessionModel authSession = tokenContext.getAuthenticationSession();

    // mark the authentication session as initiated by an external application action token
    authSession.setAuthNote(INITIATED_BY_ACTION_TOKEN_EXT_APP, "true");

    // Runs the realm's browser flow on the "authenticate" path as an action, with no error message
    // and a new AuthenticationProcessor. The auth note set above is already on the session when
    // the flow starts.
    return tokenContext.processFlow(true, "authenticate", tokenContext.getRealm().getBrowserFlow(), null, new AuthenticationProcessor());

  }

  @Override
  public String getAuthenticationSessionIdFromToken(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext, AuthenticationSessionModel currentAuthSession) {

    logger.info("method called: public String getAuthenticationSessionIdFromToken(ConsentManagerAppNotificationActionToken token, ActionTokenContext<ConsentManagerAppNotificationActionToken> tokenContext, AuthenticationSessionModel currentAuthSession)");

    // This encodes the current session's compound id only when a session exists; the result is
    // used just for the log line below.
    String id = currentAuthSession == null
      ? null
      : AuthenticationSessionCompoundId.fromAuthSession(currentAuthSession).getEncodedId();

    logger.infof("id: %s", id);

    // The session id returned is the compound auth-session id the token carries, whatever currentAuthSession holds.
    return token.getCompoundAuthenticationSessionId();
  }



  /**
   * Replaces the PEM public key used by all later app-token verifications on this handler
   * instance.
   */
  public void setKeyRepresentation(String keyRepresentation){
    this.rsaPublicKey = keyRepresentation;
  }


}
