/*
 * Registers the external consent authenticator under ID "consent-manager-authenticator" and
 * describes it for the admin console. It creates a new ExternalAuthenticator for each session and
 * offers only REQUIRED or DISABLED as the requirement. It declares the execution config keys that
 * ExternalAuthenticator reads through loadFromContextOrEnv. The same constants are used by both
 * classes, so renaming one changes where settings are looked up.
 */
package org.eltevia.rhsso.providers.custom;

import java.util.Arrays;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * The factory for creating the external application redirection authenticator
 */
public class ExternalAuthenticatorFactory implements AuthenticatorFactory {

    /**
     * Only these two choices are allowed, so the step can never be set to alternative or
     * conditional.
     */
    private static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
            AuthenticationExecutionModel.Requirement.DISABLED
    };


    /**
     * These strings are the keys under which values are stored in the execution's config map, and
     * they are also passed to loadFromContextOrEnv.
     */
    public static final String CONFIG_APPLICATION_ID = "OBK_APPLICATION_ID";
    public static final String CONFIG_EXTERNAL_APP_URL = "OBK_EXTERNAL_APPLICATION_URL";

    public static final String CONFIG_CONSENT_PREFIX = "OBK_CONSENT_PREFIX";

    public static final String CONFIG_PUBLIC_KEY = "OBK_PUBLIC_KEY";
    /**
     * This key is read by loadConfigs, but it is not among the properties listed in
     * getConfigProperties.
     */
    public static final String CONFIG_PUBLIC_KEY_PATH = "OBK_AUTH_PUBLIC_KEY_PATH";

    public static final String ID = "consent-manager-authenticator";

    @Override
    public Authenticator create(KeycloakSession keycloakSession) {
        // Each call returns a new instance, so the instance fields that ExternalAuthenticator sets
        // in loadConfigs are never shared between sessions.
        return new ExternalAuthenticator();
    }

    @Override
    public String getDisplayType() {
        return "[OBK] External APP Authenticator";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        // True makes the admin console offer the properties from getConfigProperties for each
        // execution.
        return true;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public String getHelpText() {
        return "External Authenticator - custom authenticator that delegates Authentication to externall APP and handles session creation based on the response";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // The defaults shown in the form are the same constants ExternalAuthenticator falls back
        // to when a key has no value.
        ProviderConfigProperty applicationIdProperty = new ProviderConfigProperty(CONFIG_APPLICATION_ID, "Application ID", "Application ID sent in the token", ProviderConfigProperty.STRING_TYPE, ExternalAuthenticator.DEFAULT_APPLICATION_ID);
        ProviderConfigProperty externalUrlProperty = new ProviderConfigProperty(CONFIG_EXTERNAL_APP_URL, "Consent Manager Application URL", "URL of the application to redirect to. It has to contain token position marked with \"{TOKEN}\" (without quotes).", ProviderConfigProperty.STRING_TYPE, ExternalAuthenticator.DEFAULT_EXTERNAL_APP_URL);

        // This field has no form default, yet ExternalAuthenticator still falls back to
        // "consent:urn:" when nothing is set.
        ProviderConfigProperty consentPrefixProperty = new ProviderConfigProperty(CONFIG_CONSENT_PREFIX, "Consent prefix", "The prefix of the consentId scope that is present in the scope param of the flow. Used to pass the consentId as claim to the consent manager app", ProviderConfigProperty.TEXT_TYPE, null);
        consentPrefixProperty.setSecret(true);

        // The default comes from the CONSENT_APP_PUBLIC_KEY environment variable, read at class
        // load, so the form may show no default at all.
        ProviderConfigProperty publicKeyProperty = new ProviderConfigProperty(CONFIG_PUBLIC_KEY, "Public key", "The public key of the consent manager app that will be used to encrypt the message to the external app in pem format", ProviderConfigProperty.TEXT_TYPE, ExternalAuthenticator.DEFAULT_APPLICATION_PUBLIC_KEY);
        publicKeyProperty.setSecret(true);


        // A new list is built on every call, so changes to one property object do not carry over
        // between calls.
        return Arrays.asList(applicationIdProperty, externalUrlProperty, consentPrefixProperty, publicKeyProperty);
    }

    @Override
    public void init(Config.Scope scope) {
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        // Must match the provider id referenced by authentication flow executions, or existing
        // flows lose this step.
        return ID;
    }
}
