/*
 * Checks what the event listener prints for one user event and one admin event. The listener comes
 * from the factory with a null session. System.out is swapped for an in-memory buffer while the
 * events are handled. The captured text must then hold the user event's client id and the admin
 * event's AuthDetails object.
 */
package org.eltevia.rhsso.providers.custom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.AuthDetails;

class EventListenerTest {

    @Test
    void logsClientIdOfUserEventsAndAuthDetailsOfAdminEvents() {
        final EventListenerProvider listener = new EventListenerFactory().create(null);
        final Event event = new Event();
        event.setClientId("client-1");
        final AdminEvent adminEvent = new AdminEvent();
        adminEvent.setAuthDetails(new AuthDetails());
        // The real stream is kept and restored in finally, so a failing listener cannot leave
        // later tests printing into the buffer.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            listener.onEvent(event);
            listener.onEvent(adminEvent, false);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("client-1"));
        assertTrue(printed.toString().contains("AuthDetails@") && printed.toString().contains("-> admin"));
    }
}
