/*
 * Hooks OpenBankClientRegistrationProvider into Keycloak's client registration. All factory
 * behaviour comes from the OIDC registration factory, and only the id and the provider type
 * differ. Each create call wraps the given session in a new provider, so no state is shared
 * between requests.
 */
package org.eltevia.rhsso.providers.custom;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.clientregistration.ClientRegistrationProvider;
import org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProviderFactory;

/**
 * Registers OpenBankClientRegistrationProvider at /realms/{realm}/clients-registrations/openbank-openid-connect,
 * beside Keycloak's own openid-connect provider.
 */
public class OpenBankClientRegistrationProviderFactory extends OIDCClientRegistrationProviderFactory {
    public static final String ID = "openbank-openid-connect";

    @Override
    public ClientRegistrationProvider create(final KeycloakSession session) {
        return new OpenBankClientRegistrationProvider(session);
    }

    @Override
    public String getId() {
        return ID;
    }
}
