/*
 * Prints user and admin events to standard output, keeping no state, so close has nothing to
 * release.
 */
package org.eltevia.rhsso.providers.custom;

import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;

public class EventListener implements EventListenerProvider {

	@Override
	public void onEvent(Event event) {
		System.out.println(event.getClientId());
	}

	@Override
	public void onEvent(AdminEvent adminEvent, boolean includeRepresentation) {
		// The suffix marks admin lines; user events print just the client id.
		System.out.println(adminEvent.getAuthDetails() + " -> admin");

	}

	@Override
	public void close() {
	}
}
