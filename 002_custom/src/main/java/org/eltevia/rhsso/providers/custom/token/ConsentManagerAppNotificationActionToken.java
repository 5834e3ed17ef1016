/*
 * Defines the Keycloak action token of type consent-manager-app-notification, which carries a user
 * id, an absolute expiry, a compound authentication session id, and two extra JSON fields: the
 * application id and the consent id. The handler compares the consent id against the matching
 * claim of a separately signed app token.
 */
package org.eltevia.rhsso.providers.custom.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jboss.logging.Logger;
import org.keycloak.authentication.actiontoken.DefaultActionToken;

public class ConsentManagerAppNotificationActionToken extends DefaultActionToken {

  private static final Logger logger = Logger.getLogger(ConsentManagerAppNotificationActionToken.class);

  private static final long serialVersionUID = 2745949752701216914L;
  public static final String TOKEN_TYPE = "consent-manager-app-notification";
  /**
   * These constants are the JSON claim names. JSON_FIELD_CONSENT_ID is also the claim the handler
   * reads from the app token, so changing it changes both sides of the consent comparison.
   */
  public static final String JSON_FIELD_APP_ID = "consent-manager-app";
  public static final String JSON_FIELD_CONSENT_ID = "consentId";

  @JsonProperty(JSON_FIELD_APP_ID)
  private String applicationId;

  @JsonProperty(JSON_FIELD_CONSENT_ID)
  private String consentId;

  public ConsentManagerAppNotificationActionToken(String userId, int absoluteExpirationInSecs, String authenticationSessionId, String applicationId, String consentId) {
    super(userId, TOKEN_TYPE, absoluteExpirationInSecs, null, authenticationSessionId);
    this.applicationId = applicationId;
    this.consentId = consentId;
  }

  /**
   * Gives Jackson a no-argument constructor to build the token before it fills the annotated
   * fields during parsing.
   */
  private ConsentManagerAppNotificationActionToken() {
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getConsentId() {
    return consentId;
  }

  public void setConsentId(String consentId) {
    this.consentId = consentId;
  }

}
