/*
 * Checks how redirect URIs are reapplied to a client found by realm and internal id. With the
 * database-insert setting off they go through the client model; with it on, a native query writes
 * only the URIs the model lacks. setUp wires a mocked session factory, realm provider and JPA
 * entity manager so that every native query yields the one Query mock. setUp also sets the force
 * flag, the timer and the retry count, and tearDown clears those three and the insert flag.
 */
package org.eltevia.rhsso.providers.custom.thread;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;

class RedirectUriConfiguratorTest {

    static final String URI = "https://app.example.br/cb";

    /**
     * New mocks for each test, since JUnit builds a new instance of the class per test method.
     */
    KeycloakSessionFactory factory = mock(KeycloakSessionFactory.class);
    KeycloakSession        session = mock(KeycloakSession.class);
    ClientModel            client  = mock(ClientModel.class);
    Query                  query   = mock(Query.class);
    /**
     * The client's current redirect URIs as the model reports them. A test adds to this set to
     * mark a URI as already present.
     */
    Set<String>            modelUris = new HashSet<>();

    @BeforeEach
    void setUp() {
        System.setProperty(RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG, "true");
        // Timer 0 and retry count 1. The verify calls below expect each client call exactly once.
        System.setProperty(RedirectUriConfigurator.REDIRECT_URI_CONFIG_TIMER, "0");
        System.setProperty(RedirectUriConfigurator.REDIRECT_URI_CONFIG_RETRY_COUNT, "1");
        final RealmProvider realms = mock(RealmProvider.class);
        final RealmModel realm = mock(RealmModel.class);
        final JpaConnectionProvider jpa = mock(JpaConnectionProvider.class);
        final EntityManager em = mock(EntityManager.class);
        // Every create() returns the same session. Its transaction manager is a bare mock, so any
        // call on it does nothing.
        when(this.factory.create()).thenReturn(this.session);
        when(this.session.getTransactionManager()).thenReturn(mock(KeycloakTransactionManager.class));
        when(this.session.realms()).thenReturn(realms);
        when(realms.getRealm("realm-1")).thenReturn(realm);
        when(realm.getClientById("id-1")).thenReturn(this.client);
        when(this.session.getProvider(JpaConnectionProvider.class)).thenReturn(jpa);
        when(jpa.getEntityManager()).thenReturn(em);
        // Any native SQL returns the shared query mock, whose setParameter calls the second test
        // checks.
        when(em.createNativeQuery(anyString())).thenReturn(this.query);
        when(this.client.getRedirectUris()).thenReturn(this.modelUris);
    }

    @AfterEach
    void tearDown() {
        Stream.of(RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG, RedirectUriConfigurator.REDIRECT_URI_CONFIG_TIMER,
                RedirectUriConfigurator.REDIRECT_URI_CONFIG_RETRY_COUNT, RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG_DB_INSERT)
                .forEach(System::clearProperty);
    }

    @Test
    void reappliesRedirectUrisToTheClientFoundByItsId() {
        // Goes through the factory's session to realm realm-1 and client id-1. The URI must be
        // added to the model, and the redirect_uris attribute must be set to the bracketed list.
        new RedirectUriConfigurator(this.factory, "realm-1", "id-1", List.of(URI)).run();

        verify(this.client).addRedirectUri(URI);
        verify(this.client).setAttribute("redirect_uris", "[" + URI + "]");
    }

    @Test
    void insertsIntoTheDatabaseOnlyUrisTheModelLacks() {
        // With database insert on, addRedirectUri must not be used at all.
        System.setProperty(RedirectUriConfigurator.FORCE_REDIRECT_URI_CONFIG_DB_INSERT, "true");
        this.modelUris.add("https://app.example.br/old");

        // The task runs directly on the mocked session, without going through the factory.
        new RedirectUriConfiguratorTask("realm-1", "id-1", List.of(URI, "https://app.example.br/old")).run(this.session);

        // Parameter 2 of the insert carries the URI. Only the URI missing from modelUris is
        // inserted, and the old one already in the model is skipped.
        verify(this.query).setParameter(2, URI);
        verify(this.query, never()).setParameter(2, "https://app.example.br/old");
        verify(this.client, never()).addRedirectUri(anyString());
    }
}
