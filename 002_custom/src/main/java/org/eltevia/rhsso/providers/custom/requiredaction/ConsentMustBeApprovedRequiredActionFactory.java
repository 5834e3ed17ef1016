/*
 * Registers the consent-must-be-approved required action with Keycloak: each create call hands
 * back the same shared ConsentMustBeApprovedRequiredAction, so that action must keep no
 * per-session state in its fields, and the id it is registered under is that class's PROVIDER_ID.
 */
package org.eltevia.rhsso.providers.custom.requiredaction;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class ConsentMustBeApprovedRequiredActionFactory implements RequiredActionFactory {

    private static final ConsentMustBeApprovedRequiredAction SINGLETON = new ConsentMustBeApprovedRequiredAction();

    @Override
    public String getDisplayText() {
        return "Consent must be approved";
    }

    @Override
    public RequiredActionProvider create(KeycloakSession session) {
        return SINGLETON;
    }

    /**
     * Nothing is configured, opened or held here, so init, postInit and close have nothing to do.
     */
    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public void close() {

    }

    @Override
    public String getId() {
        return ConsentMustBeApprovedRequiredAction.PROVIDER_ID;
    }
}
