/*
 * Supplies Keycloak with event listeners: each create call returns a new EventListener and ignores
 * the session, which may be null. The factory keeps no state of its own, so init, postInit and
 * close have nothing to do.
 */
package org.eltevia.rhsso.providers.custom;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class EventListenerFactory implements EventListenerProviderFactory {
	/**
	 * getId returns this, the name under which the factory is registered.
	 */
	public static final String ID = "openbank-event-listener";

	@Override
	public EventListenerProvider create(KeycloakSession session) {
		return new EventListener();
	}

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
		return ID;
	}
}
