/*
 * Exercises the 3scale client, the validation client and the statement splitter against a
 * TestServer. The test changes the server's reply status between calls. Every reply body names the
 * request's HTTP method, so a test can confirm that the error response built from a failure
 * carries the server's own body.
 */
package org.eltevia.rhsso.providers.custom.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.stream.Stream;

import org.eltevia.rhsso.providers.custom.TestServer;
import org.eltevia.rhsso.providers.custom.utils.Teste;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.services.ErrorResponseException;

class ServicesTest {

    TestServer server;
    /**
     * Status for the next reply. The answer function reads it at request time, so setting it
     * between calls changes the later replies.
     */
    int        status = 422;

    @BeforeEach
    void setUp() throws Exception {
        this.server = new TestServer(received -> new TestServer.Answer(this.status, "{\"error\":\"refused " + received.method + "\"}"));
        System.setProperty(ThreeScaleAPIService.THREE_SCALE_SERVER_URL, this.server.url());
        System.setProperty(ThreeScaleAPIService.THREE_SCALE_SERVICE_TOKEN, "secret");
        System.setProperty(ValidationAPIService.DCR_VALIDATION_URL, this.server.url() + "validate");
    }

    @AfterEach
    void tearDown() {
        this.server.close();
        Stream.of(ThreeScaleAPIService.THREE_SCALE_SERVER_URL, ThreeScaleAPIService.THREE_SCALE_SERVICE_TOKEN,
                ValidationAPIService.DCR_VALIDATION_URL).forEach(System::clearProperty);
    }

    @Test
    void threeScaleFailuresBecomeNullOrBadRequestWithItsBody() throws Exception {
        this.status = 404;
        // A 404 on the account lookup yields null, not an exception.
        assertNull(ThreeScaleAPIService.find3ScaleAccount("123"));

        this.status = 422;
        // Failures to create and to remove both surface as ErrorResponseException. Its status is
        // 400 even though the server answered 422, and its entity is the server's body.
        final ErrorResponseException create = assertThrows(ErrorResponseException.class,
                () -> ThreeScaleAPIService.create3ScaleApplication(null, 7, "123", "private_key_jwt", "client-1", "s"));
        final ErrorResponseException remove = assertThrows(ErrorResponseException.class,
                () -> ThreeScaleAPIService.remove3ScaleApplication(7, 9));

        assertEquals(400, create.getResponse().getStatus());
        assertEquals("{\"error\":\"refused POST\"}", create.getResponse().getEntity());
        assertEquals(400, remove.getResponse().getStatus());
        assertEquals("{\"error\":\"refused DELETE\"}", remove.getResponse().getEntity());
    }

    @Test
    void validationFailureBecomesBadRequestAndCertHeadersGoOnlyWhenPresent() throws Exception {
        final ErrorResponseException refused = assertThrows(ErrorResponseException.class,
                () -> ValidationAPIService.validateClientRequest("{}", "org1-uid", "", "", null));
        assertEquals(400, refused.getResponse().getStatus());
        assertEquals("{\"error\":\"refused POST\"}", refused.getResponse().getEntity());
        assertEquals("org1-uid", this.server.received.get(0).headers.getFirst("UID"));
        assertNull(this.server.received.get(0).headers.getFirst("OU"));

        this.status = 200;
        ValidationAPIService.validateClientRequest("{}", "", "", "org1", null);
        assertNull(this.server.received.get(1).headers.getFirst("UID"));
        assertEquals("org1", this.server.received.get(1).headers.getFirst("OU"));
    }

    @Test
    void splitSstCutsTheStatementIntoWholePiecesOf4999Characters() {
        // A statement of up to 4999 characters stays in one piece, a0. 5001 characters split into
        // a0 with 4999 and a1 with the remaining 2.
        assertEquals(Map.of("a0", "abc"), Teste.splitSst("abc"));
        assertEquals(Map.of("a0", "x".repeat(4999), "a1", "yz"), Teste.splitSst("x".repeat(4999) + "yz"));
    }
}
