package org.eltevia.rhsso.providers.custom.service;

import org.jboss.logging.Logger;
import org.keycloak.TokenCategory;
import org.keycloak.TokenVerifier;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.actiontoken.ActionTokenHandler;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.models.UserModel;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.services.Urls;
import org.keycloak.sessions.AuthenticationSessionCompoundId;
import org.eltevia.rhsso.providers.custom.constants.ConsentAuthenticatorConstants;
import org.eltevia.rhsso.providers.custom.exception.ConsentException;
import org.eltevia.rhsso.providers.custom.model.ConsentManagerAppMetadatas;
import org.eltevia.rhsso.providers.custom.model.ConsentWrapper;
import org.eltevia.rhsso.providers.custom.token.ConsentManagerAppNotificationActionToken;
import org.eltevia.rhsso.providers.custom.token.ConsentManagerAppNotificationActionTokenHandler;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

public class ExternalAuthenticatorService {

    private static final Logger logger = Logger.getLogger(ExternalAuthenticatorService.class);

    public static final String DEFAULT_EXTERNAL_APP_URL = "http://127.0.0.1:8080/external-web-app/external-action?token={TOKEN}&consent-token={CONSENT_TOKEN}";
    public static final String DEFAULT_APPLICATION_ID = "consent-managerapp";
    public static final String DEFAULT_APPLICATION_PUBLIC_KEY = System.getenv("CONSENT_APP_PUBLIC_KEY");
    public static final String DEFAULT_CONSENT_PREFIX = "consent:urn:";
    public static final String APPROVED_EXTERNAL_LOGIN_STATUS = "aprovado";
    public static final String DEFAULT_USER_ID = "internal-auth-service-user";

    /**
     * @param context
     * @param absoluteExpirationInSecs expiration time
     * @param wrapper holds the consent id put into the token
     * @param scopes scopes
     * @return the signed consent token
     */
    public static String generateConsentToken(final AuthenticationFlowContext context, final int absoluteExpirationInSecs,
            final ConsentWrapper wrapper, final String scopes) {

    		String issuer = Urls.realmIssuer(context.getUriInfo().getBaseUri(), context.getRealm().getName());
    		String algorithm = context.getSession().tokens().signatureAlgorithm(TokenCategory.ACCESS);
    		SignatureSignerContext signer = context.getSession().getProvider(SignatureProvider.class, algorithm).signer();
    		String softwareId = context.getAuthenticationSession().getClient().getName();
    		String orgId = context.getAuthenticationSession().getClient().getDescription();
    		if (orgId != null && orgId.indexOf("-") != -1) {
    			orgId = orgId.substring(0, orgId.lastIndexOf("-")).trim();
    		}
    		logger.debugf("issuer: %s", issuer);
    		logger.debugf("algorithm: %s", algorithm);
    		logger.debugf("softwareId: %s", softwareId);
    		logger.debugf("orgId: %s", orgId);
    		return new ConsentManagerAppMetadatas.Builder()
    				.scope(scopes)
    				.consentId(wrapper.value)
    				.softwareId(softwareId)
    				.orgId(orgId)
    				.issuer(issuer)
    				.expiration(absoluteExpirationInSecs)
    				.buildAsJWT(signer);
    }

    /**
     * @param context
     * @param absoluteExpirationInSecs expiration time
     * @param clientId client id
     * @param wrapper holds the consent id put into the token
     * @param applicationId application id
     * @return the serialized action token
     */
    public static String generateToken(final AuthenticationFlowContext context, final int absoluteExpirationInSecs, final String clientId,
                                              final ConsentWrapper wrapper, final String applicationId) {
        String userId = AuthenticationSessionCompoundId.fromAuthSession(context.getAuthenticationSession()).getEncodedId();
        logger.debugf("algorithm: %s", userId);
        return new ConsentManagerAppNotificationActionToken(userId, absoluteExpirationInSecs, userId, applicationId, wrapper.value)
                .serialize(context.getSession(), context.getRealm(), context.getUriInfo());
    }


    /**
     * Configuration getter. First it queries the context (configuration) and if not found retrieves a {@link PropertyUtils} environment property.
     * If none is found <code>defaultValue</code> is returned.
     * @param context
     * @param paramName Name should be equals to the config property key.
     * @param defaultValue
     * @return
     */
    public static String loadFromContextOrEnv(final AuthenticationFlowContext context, final String paramName, final String defaultValue) {
        String property = context.getAuthenticatorConfig() != null ? context.getAuthenticatorConfig().getConfig().get(paramName) : null;
        if (property == null) {
            property = PropertyUtils.getEnvProperty(paramName, defaultValue);
        }
        return property;
    }

    /**
     * Loads a key into the provider that will be used to verify the external authentication response.
     * @param context
     * @param keyRepresentation key representation
     * @param <T> token type, must extend {@link JsonWebToken}
     */
    public static <T extends JsonWebToken> void configureKey(AuthenticationFlowContext context, String keyRepresentation) {
    	logger.info("method called: private <T extends JsonWebToken> void configureKey(AuthenticationFlowContext context, String keyRepresentation)");
        ActionTokenHandler<T> actionTokenHandler = context.getSession().getProvider(ActionTokenHandler.class, "consent-manager-app-notification");
        ((ConsentManagerAppNotificationActionTokenHandler)actionTokenHandler).setKeyRepresentation(keyRepresentation);
    }

    /**
     * Handles the token response from the external app.
     * When the consent is approved, creates the user if needed and marks the flow as successful.
     * @param context
     * @param appTokenString JWT token string
     * @throws ConsentException when the consent is not approved or required fields are missing
     * @throws VerificationException
     */
    public static void handleExternalAuthResponse(AuthenticationFlowContext context, String appTokenString)
                                                        throws ConsentException, VerificationException {

        JsonWebToken appToken = TokenVerifier.create(appTokenString, JsonWebToken.class)
                .getToken();
        Object consent_status_claim = appToken.getOtherClaims().get(ConsentAuthenticatorConstants.RESULT_KEY);
        boolean result = APPROVED_EXTERNAL_LOGIN_STATUS.equalsIgnoreCase(String.valueOf(consent_status_claim));

        if (!result) {
            Object errorClaim = appToken.getOtherClaims().get(ConsentAuthenticatorConstants.ERROR_KEY);
            String error = errorClaim != null ? errorClaim.toString() : null;

            Object errorMessageClaim = appToken.getOtherClaims().get(ConsentAuthenticatorConstants.MENSAGEM_KEY);
            String errorMensagem = errorMessageClaim != null ? errorMessageClaim.toString() : null;

            if (error == null)
                error = "unexpected_consent_state";

            if (errorMensagem == null)
                errorMensagem = "Unexpected: " + ConsentAuthenticatorConstants.RESULT_KEY + "=" + consent_status_claim;

            logger.error("Error:" + error);
            logger.error("errorMenssage:" + errorMensagem);

            throw new ConsentException(error, errorMensagem);
        }

        String userId = (String)appToken.getOtherClaims().get(ConsentAuthenticatorConstants.CD_USU_KEY);
        String name = (String)appToken.getOtherClaims().get(ConsentAuthenticatorConstants.NAME_KEY);
        if (userId == null || name == null)
            throw new ConsentException("required_field", new StringBuilder()
                    .append("Required field not supplied, chave_usuario=")
                    .append(userId)
                    .append(", ")
                    .append(ConsentAuthenticatorConstants.NAME_KEY).append("=").append(name)
                    .toString());

        createUserIfNotExists(context, userId, name);

        context.success(); // Action authentication success.
    }

    /** Links the session to the default internal user, creating it if it does not exist yet. */
    public static void linkSessionToDefaultUser(AuthenticationFlowContext context) {
        createUserIfNotExists(context, ExternalAuthenticatorService.DEFAULT_USER_ID, ExternalAuthenticatorService.DEFAULT_USER_ID);
    }

    public static void createUserIfNotExists(AuthenticationFlowContext context, String userId, String name) {
        logger.debug("[createUserIfNotExists][params] userId=" + userId + " name=" + name);
        UserModel userStored = context.getSession().users().getUserByUsername(context.getRealm(), userId);
        if (userStored == null) {
            logger.trace("[createUserIfNotExists][creating] " + userId);
            userStored = context.getSession().users().addUser(context.getRealm(), userId);
            String[] names = name.split(" ");
            userStored.setFirstName(names[0]);
            if (names.length > 1)
                userStored.setLastName(name.substring(name.indexOf(" ") + 1));
            userStored.setEnabled(true);
            logger.debug("[createUserIfNotExists][created] " + userId);
        }
        context.setUser(userStored);
    }

    public static boolean validateTokenResponse(AuthenticationFlowContext context) {
        String appTokenString = context.getUriInfo().getQueryParameters().getFirst("app-token");
        try {
        	JsonWebToken appToken = TokenVerifier.create(appTokenString, JsonWebToken.class)
        			.getToken();
        	
        	return APPROVED_EXTERNAL_LOGIN_STATUS.equalsIgnoreCase(String.valueOf(appToken.getOtherClaims().get(ConsentAuthenticatorConstants.RESULT_KEY)));
        	
		} catch (VerificationException e) {
			e.printStackTrace();
			return false;
		}
    }
}
