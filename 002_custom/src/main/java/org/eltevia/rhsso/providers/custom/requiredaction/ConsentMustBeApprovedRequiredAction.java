/*
 * A Keycloak required action that logs its challenge and processing steps, never triggers itself
 * for users, and completes as soon as processing runs.
 */
package org.eltevia.rhsso.providers.custom.requiredaction;

import org.jboss.logging.Logger;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;

public class ConsentMustBeApprovedRequiredAction implements RequiredActionProvider {
    private static final Logger logger = Logger.getLogger(ConsentMustBeApprovedRequiredAction.class);

    public static final String PROVIDER_ID = "consent_must_be_approved";

    @Override
    public void close() {

    }

    @Override
    public void evaluateTriggers(RequiredActionContext context) {

    }

    @Override
    public void requiredActionChallenge(RequiredActionContext context) {
        // Only logs; no challenge page is set here.
        logger.info("requiredActionChallenge() is called");
    }

    @Override
    public void processAction(RequiredActionContext context) {
        logger.info("processAction() is called");
        // Marks the action done so the flow can continue.
        context.success();
    }
}
