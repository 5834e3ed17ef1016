/*
 * Handles OIDC dynamic client registration in Keycloak: read, create, update and delete of clients
 * under a client-id path. Create and update with a software statement run one shared flow,
 * performBrClienOperarion. It reads UID, org_status and OU from the caller's TLS certificate,
 * checks the request locally and through ValidationAPIService, and runs the parent create or
 * update through a callback. It then writes fixed security attributes, scopes and subject DN rules
 * onto the stored ClientModel. On create, when the ThreeScaleAPIService settings are present, it
 * also links the client to an account and application there.
 */
package org.eltevia.rhsso.providers.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import io.opentracing.Span;
import io.opentracing.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.common.util.PemException;
import org.keycloak.common.util.PemUtils;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.oidc.OIDCClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.clientregistration.oidc.DescriptionConverter;
import org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider;
import org.keycloak.services.x509.X509ClientCertificateLookup;
import org.eltevia.rhsso.providers.custom.dto.BROIDCClientRepresentation;
import org.eltevia.rhsso.providers.custom.service.ThreeScaleAPIService;
import org.eltevia.rhsso.providers.custom.service.ValidationAPIService;
import org.eltevia.rhsso.providers.custom.thread.RedirectUriConfigurator;
import org.eltevia.rhsso.providers.custom.trace.SpanProcessor;
import org.eltevia.rhsso.providers.custom.utils.JWTUtil;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;
import org.eltevia.rhsso.providers.custom.utils.StaticsInfo;

public class OpenBankClientRegistrationProvider extends OIDCClientRegistrationProvider {
    /**
     * Header that can carry the client certificate as URL-encoded PEM; it is read when no
     * certificate comes from the TLS connection itself.
     */
    public static final String CERT_HEADER                                      = "ssl-client-cert";
    /**
     * Classpath folder of default client templates, one JSON file per token endpoint auth method.
     */
    public static final String DEFAULT_CLIENT_CONFIG_FOLDER                     = "META-INF/";
    /**
     * Names of environment properties read through PropertyUtils.getEnvProperty, not the values
     * themselves.
     */
    public static final String USE_SUPPLIED_SUBJECT_DN                          = "USE_SUPPLIED_SUBJECT_DN";
    public static final String JWKS_URI_PREFIX                                  = "JWKS_URI_PREFIX";
    public static final String IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD            = "IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD";
    public static final String CN_HEADER                                        = "CN";
    static Logger              logger                                           = Logger
                                                                                     .getLogger(OpenBankClientRegistrationProvider.class);
    /**
     * One Gson instance per provider; every request body is parsed with it into
     * BROIDCClientRepresentation, and responses from the shared flow are serialised with it.
     */
    Gson                       gson                                             = new GsonBuilder().create();

    public OpenBankClientRegistrationProvider(final KeycloakSession session) {
        super(session);
    }

    /**
     * Looks up the client by client id, gets its representation through the parent's get and
     * converts it to the external OIDC form with the request URI.
     */
    @GET
    @Path("{clientId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJwtOIDC(@PathParam("clientId") final String clientId, final @Context HttpRequest request) {
        final ClientModel client = this.session.getContext().getRealm().getClientByClientId(clientId);
        final ClientRepresentation clientRepresentation = this.get(client);
        this.getFromCertOrHeader("UID", request);

        final OIDCClientRepresentation clientOIDC = DescriptionConverter.toExternalResponse(this.session, clientRepresentation,
                this.session.getContext().getUri().getRequestUri());

        // Reads the scopes registered with the flag false. The scope string is replaced only when
        // openid is missing from them: {payments} gives "payments openid" in some set order. If
        // openid is already there, the converter's scope is returned unchanged.
        if (client.getClientScopes(false) != null) {
            final Set<String> scopes = new HashSet(client.getClientScopes(false).keySet());
            if (!scopes.contains("openid")) {
                scopes.add("openid");
                clientOIDC.setScope(StringUtils.join(scopes, " "));
            }

        }
        return Response.ok(clientOIDC).build();
    }

    /**
     * A body without a software statement is copied into a plain OIDCClientRepresentation and
     * created by the parent with no extra checks. Otherwise the full certificate, validation and
     * configuration flow runs with isUpdate false.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createJwtOIDC(final String token, final @Context HttpRequest request) {

        final BROIDCClientRepresentation clientRegistrationRequest = this.gson.fromJson(token,
                BROIDCClientRepresentation.class);
        if (StringUtils.isEmpty(clientRegistrationRequest.getSoftware_statement())) {
            final OIDCClientRepresentation clientOIDC = new OIDCClientRepresentation();
            PropertyUtils.copyProperties(clientRegistrationRequest, clientOIDC);
            return this.createOIDC(clientOIDC);
        
        } else {
            final Tracer tracer = SpanProcessor.tracer();
            logger.info("Starting DCR for " + this.session.getContext().getRequestHeaders().getHeaderString("Host"));
            return this.performBrClienOperarion(token, request, tracer, params -> this.createOIDC(params),
                    false);
        }

    }

    /**
     * Unlike create, update rejects a body without a software statement with 400
     * invalid_client_metadata. The path clientId is passed to the parent update through the
     * callback.
     */
    @PUT
    @Path("{clientId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateJwtOIDC(final @Context HttpRequest request, @PathParam("clientId") final String clientId,
            final String token) {

        final BROIDCClientRepresentation clientRegistrationRequest = this.gson.fromJson(token,
                BROIDCClientRepresentation.class);
        if (StringUtils.isEmpty(clientRegistrationRequest.getSoftware_statement())) {
            return new ErrorResponseException("invalid_client_metadata", "SSA not present", Response.Status.BAD_REQUEST)
                    .getResponse();
        } else {
            final Tracer tracer = SpanProcessor.tracer();
            logger.info("Starting OIDC Update for " + clientId + " - " + this.session.getContext().getRequestHeaders().getHeaderString("Host"));
            return this.performBrClienOperarion(token, request, tracer, params -> this.updateOIDC(clientId, params), true);
        }

    }

    /**
     * Removes a client and, when ThreeScaleAPIService settings exist, its linked application
     * there.
     */
    @DELETE
    @Path("{clientId}")
    public void deleteOIDC(final @Context HttpRequest request, @PathParam("clientId") final String clientId) {

        String applicationId = null;
        ClientModel clientOIDC = null;
        String accountId = null;
        // The account and application ids must be read before the parent delete, because after it
        // the client can no longer be looked up.
        if (this.hasThreeScaleIntegration()) {
            clientOIDC = this.session.getContext().getRealm().getClientByClientId(clientId);
            if (clientOIDC != null) {
                applicationId = clientOIDC.getAttribute("three_scale_application_id");
                accountId = clientOIDC.getAttribute("three_scale_account_id");
            }
        }

        // Any failure of the parent delete becomes a 400 response, whatever its cause.
        try {
            super.deleteOIDC(clientId);
        } catch (final Exception exception) {
            throw new ErrorResponseException("bad resquest", "bad resquest", Response.Status.BAD_REQUEST);
        }
        // Runs only when both ids were stored on the client. A non-numeric attribute makes
        // Integer.valueOf throw, which is wrapped with any service failure into a
        // RuntimeException.
        if (this.hasThreeScaleIntegration() && applicationId != null && accountId != null) {
            try {
                ThreeScaleAPIService.remove3ScaleApplication(Integer.valueOf(accountId), Integer.valueOf(applicationId));
            } catch (final Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Shared create/update flow. The order matters: validation happens before the callback, the
     * ClientModel exists only after the callback, and the account step needs the stored client id
     * and secret. Any exception, including validation errors, is turned into a response by
     * handleError instead of being thrown. The callback's response entity must be an
     * OIDCClientRepresentation, because it is cast to one.
     */
    private Response performBrClienOperarion(final String token, final HttpRequest request, final Tracer tracer,
            final ExcuteOidcOperation operation, final boolean isUpdate) {
        Span validationSpan = null;
        Span ssoSpan = null;
        Span scaleSpan = null;
        Span configurationSpan = null;
        final String operationName = isUpdate ? "update" : "registration";
        try {
            // Each value falls back from the connection certificate to the certificate header and
            // then to an empty string, so these are never null.
            final StringBuilder uuidHeader = new StringBuilder(this.getFromCertOrHeader("UID", request));
            final StringBuilder orgStatusHeader = new StringBuilder(this.getFromCertOrHeader("org_status", request));
            final StringBuilder ouHeader = new StringBuilder(this.getFromCertOrHeader("OU", request));

            // Create starts from the default template for the requested auth method. Update starts
            // from the body itself.
            final BROIDCClientRepresentation clientRequest = isUpdate
                    ? this.gson.fromJson(token, BROIDCClientRepresentation.class)
                    : this.loadDefaultClient(token);
            logger.info("[OIDC] Executing OIDC Client operation " + operationName  + " - " + this.session.getContext().getRequestHeaders().getHeaderString("Host"));
            // A second, untouched parse of the body. Later steps use it for redirect URIs, the
            // software statement and the requested scope, which are not taken from the template.
            final BROIDCClientRepresentation clientAsSent = this.gson.fromJson(token, BROIDCClientRepresentation.class);

            // Throws ErrorResponseException on the first broken rule, before any remote call is
            // made.
            this.validateOidcRules(clientAsSent, isUpdate); // validations

            // The remote check receives the raw body and the certificate values. Its result is
            // what decides the scopes, the organisation data and the JWKS URI.
            final BROIDCClientRepresentation validatedClient = ValidationAPIService.validateClientRequest(token, uuidHeader.toString(),
                    orgStatusHeader.toString(), ouHeader.toString(), validationSpan);

            final List<String> validatedClientScopes = validatedClient.getClient_scopes();
            // On create the client id is cleared, so the id comes from the parent create, never
            // from the template.
            if (!isUpdate) {
                clientRequest.setClientId(null);
            }

            // Redirect URIs always come from the caller's body, not from the validation result.
            validatedClient.setRedirectUris(clientAsSent.getRedirectUris());
            final Map<String, String> tracingTags = new HashMap();
            tracingTags.put("software_id", clientRequest.getSoftwareId());
            tracingTags.put("token", token);

            final OIDCClientRepresentation keycloakParams = new OIDCClientRepresentation();
            PropertyUtils.copyProperties(clientRequest, keycloakParams);

            // On update the stored jwks.url attribute overrides the JWKS URI in both the
            // parameters and the validated client, so configureClientProperties writes back the
            // same URL.
            if (isUpdate) {
                ///Hack to support update
               final ClientModel clientByClientId = this.session.getContext().getRealm().getClientByClientId(clientAsSent.getClientId());
                keycloakParams.setJwksUri(clientByClientId.getAttribute("jwks.url"));
                validatedClient.setJwksUri(clientByClientId.getAttribute("jwks.url"));
            }
            keycloakParams.setRedirectUris(validatedClient.getRedirectUris());

            // Keycloak gets the validated scopes plus openid: ["accounts"] becomes "accounts
            // openid" in set order. With no validated scope list, the template's scope stays.
            if (validatedClientScopes != null) {
                final Set<String> scopes = new HashSet(validatedClientScopes);
                if (!scopes.contains("openid")) {
                    scopes.add("openid");
                }
                keycloakParams.setScope(StringUtils.join(scopes, " "));
                logger.info("[Validated Scopes] " + keycloakParams.getScope());
            }

            // Runs the parent createOIDC or updateOIDC. The result is read back below by the
            // client id it returns.
            final Response clientResponse = operation.excuteOidcOperation(keycloakParams);

            OIDCClientRepresentation keycloakCreatedClient = (OIDCClientRepresentation) clientResponse.getEntity();

            ClientModel clientModel = this.session.getContext().getRealm().getClientByClientId(keycloakCreatedClient.getClientId());

            // Validated values overwrite the matching non-null fields on clientRequest before the
            // model is configured from it.
            PropertyUtils.copyProperties(validatedClient, clientRequest);
            this.configureClientProperties(clientRequest, validatedClient, clientAsSent, clientModel, request, ssoSpan, isUpdate);

            // Only on create: finds the account by organisation number and creates one if none
            // exists. It then creates an application for the new client id and secret and stores
            // both ids as client attributes, which deleteOIDC later reads.
            if (this.hasThreeScaleIntegration() && !isUpdate) {

                Integer accountId = ThreeScaleAPIService.find3ScaleAccount(validatedClient.getOrg_number());

                if (accountId == null) {
                    accountId = ThreeScaleAPIService.create3ScaleAccount(token, validatedClient.getOrg_name(), validatedClient.getOrg_number(), validatedClient.getOrg_id());
                }
                clientModel.setAttribute("three_scale_account_id", String.valueOf(accountId));

                final Integer applicationId = ThreeScaleAPIService.create3ScaleApplication(token, accountId, validatedClient.getOrg_number(),
                        validatedClient.getTokenEndpointAuthMethod(), clientModel.getClientId(), clientModel.getSecret());

                clientModel.setAttribute("three_scale_application_id", String.valueOf(applicationId));
            }

            //Second configuration 
            clientModel = this.session.getContext().getRealm().getClientByClientId(keycloakCreatedClient.getClientId());
            // Applies configureClientProperties again to the model just looked up again. This runs
            // on create and update whether or not the account step ran.
            this.configureClientProperties(clientRequest, validatedClient, clientAsSent, clientModel, request, configurationSpan, isUpdate);

            keycloakCreatedClient = (OIDCClientRepresentation) clientResponse.getEntity();

            // Location header value for a create: the current absolute path plus the new client
            // id.
            final URI uri = this.session.getContext().getUri().getAbsolutePathBuilder().path(keycloakCreatedClient.getClientId())
                    .build();


            // The response body starts from what Keycloak returned and is then adjusted below.
            PropertyUtils.copyProperties(keycloakCreatedClient, clientRequest);

            // Response scopes start as the validated scopes plus openid. If the body had a scope
            // string, they are replaced by its entries that the software statement's roles allow.
            // For example, "openid payments accounts" with allowed [openid, accounts] gives
            // "openid accounts" in set order.
            if (validatedClientScopes != null) {
                final Set<String> scopes = new HashSet(validatedClientScopes);
                if (!scopes.contains("openid")) {
                    scopes.add("openid");
                }
                clientRequest.setClient_scopes(new ArrayList(scopes));
                clientRequest.setScope(StringUtils.join(scopes, " "));

                //Software Statement  and Roles
                final JWTUtil jwtUtil = new JWTUtil();
                final ArrayList<String> software_roles = jwtUtil.obtainSoftwareRoleFromSoftwareStatement(clientAsSent.getSoftware_statement());
                System.out.println(Arrays.toString(software_roles.toArray()));
                final  List<String> allRolesPermited = StaticsInfo.getSoftwareRolePermitedScopes(software_roles.toArray());
                if(clientAsSent.getScope() != null){
                    Stream<String>  filteredScopes = Arrays.asList(clientAsSent.getScope().split(" ")).stream().filter(scope-> allRolesPermited.contains(scope));
                    final Set<String> requestedScopes =  filteredScopes.collect(Collectors.toSet());
                    clientRequest.setScope(StringUtils.join(requestedScopes, " "));
                    clientRequest.setClient_scopes(new ArrayList(requestedScopes));
                }

                logger.info("[Response Scopes] " + keycloakParams.getScope());
            }

            // Hands the sent redirect URIs to a RedirectUriConfigurator thread. The response does
            // not wait for it, and it echoes the sent URIs.
            if (clientAsSent.getRedirectUris() != null) {
                final RedirectUriConfigurator redirectUriConfig = new RedirectUriConfigurator(this.session.getKeycloakSessionFactory(),
                        this.session.getContext().getRealm().getId(), clientModel.getId(), clientAsSent.getRedirectUris());
                redirectUriConfig.start();

                clientRequest.setRedirectUris(clientAsSent.getRedirectUris());
            }

            // Cut the registration URI right after the client id
            if (clientRequest.getRegistrationClientUri() != null
                    && clientRequest.getRegistrationClientUri().indexOf(clientRequest.getClientId()) != -1) {

                // Drops anything after the first occurrence of the client id. With id abc,
                // ".../openid-connect/abc/x" becomes ".../openid-connect/abc".
                clientRequest.setRegistrationClientUri(
                        clientRequest.getRegistrationClientUri().substring(0, clientRequest.getRegistrationClientUri().indexOf(clientRequest.getClientId()))
                                + clientRequest.getClientId());

            }

            // Returns the stored subject DN only when the attribute exists on the model.
            if (clientModel.getAttribute("tls_client_auth_subject_dn") != null) {
                clientRequest.setTls_client_auth_subject_dn(clientModel.getAttribute("tls_client_auth_subject_dn"));
            }

            // Update answers 200 with the JSON body. Create answers 201 with the Location URI and
            // the same body.
            return isUpdate ? Response.ok(this.gson.toJson(clientRequest)).build()
                    : Response.created(uri).entity(this.gson.toJson(clientRequest)).build();

        } catch (final Exception e) {
            System.out.println(" Deu Erro");
            // A null span is passed, so handleError only builds the response.
            return this.handleError(e, null);
        } finally {
            System.out.println(" Finalizou ");
            this.finishSpan(validationSpan);
            this.finishSpan(ssoSpan);
            this.finishSpan(scaleSpan);
            this.finishSpan(configurationSpan);
        }

    }

    /**
     * The integration counts as enabled only when both the server URL and the service token
     * properties are set.
     */
    private boolean hasThreeScaleIntegration() {
        return PropertyUtils.getEnvProperty("THREESCALE_SERVER_URL") != null
                && PropertyUtils.getEnvProperty("THREESCALE_SERVICE_TOKEN") != null;
    }

    /**
     * Null-tolerant and silent, so the finally block can close every span even when some were
     * never started.
     */
    private void finishSpan(final Span span) {
        if (span != null) {
            try {
                span.finish();
            } catch (final Exception ex) {

            }
        }
    }

    /**
     * Writes the client settings onto a stored ClientModel. Precondition: clientAsSent has
     * redirect URIs, which validateOidcRules enforces, because their toString is stored without a
     * null check. It also sets clientRequest's scope and client_scopes through setClientScopes.
     */
    private void configureClientProperties(final BROIDCClientRepresentation clientRequest,
            final BROIDCClientRepresentation validatedClient, final BROIDCClientRepresentation clientAsSent, final ClientModel clientModel,
            final HttpRequest request, final Span logSpan, final boolean isUpdate) throws ErrorResponseException {

        // An empty or missing set is replaced so the additions below have a set to go into. URIs
        // already on the model are kept, since only additions follow.
        if (clientModel.getRedirectUris() == null || clientModel.getRedirectUris().isEmpty()) {
            clientModel.setRedirectUris(new HashSet());
        }
        if (clientAsSent.getRedirectUris() != null) {
            logger.info("[Setting redirect_uri] redirect_uri = " + clientAsSent.getRedirectUris());

            for (final String rdUri : clientAsSent.getRedirectUris()) {
                clientModel.addRedirectUri(rdUri);
            }
        }

        // The name is the software id and the description is "orgId-orgName", for example
        // "42-Example".
        clientModel.setName(validatedClient.getSoftwareId());
        clientModel.setDescription(validatedClient.getOrg_id() + "-" + validatedClient.getOrg_name());
        clientModel.setServiceAccountsEnabled(true);
        clientModel.addDefaultRole("fapi-br-role");

        // Fixed signing and token settings: PS256 for ID tokens and request objects, a required
        // request object, certificate-bound access tokens, and RS256 access tokens. They are
        // written again on each call, so both configuration passes leave the same values.
        clientModel.setAttribute("id.token.signed.response.alg", "PS256");
        clientModel.setAttribute("request.object.signature.alg", "PS256");
        clientModel.setAttribute("request.object.required", "request or request_uri");
        clientModel.setAttribute("tls.client.certificate.bound.access.tokens", "true");
        clientModel.setAttribute("use.jwks.url", "true");
        clientModel.setAttribute("access.token.signed.response.alg", "RS256");
        clientModel.setAttribute("exclude.session.state.from.auth.response", "false");
        // The key URL comes from the validated client. On update it is the value already stored.
        clientModel.setAttribute("jwks.url", validatedClient.getJwksUri());
        clientModel.setAttribute("redirect_uris", clientAsSent.getRedirectUris().toString());

        // May throw 417 when a certificate or its UID is missing. This stops configuration before
        // scopes are set.
        this.generateSubjectDn(clientRequest, clientModel, request, isUpdate);

        final ArrayList<String> clientScopes = this.setClientScopes(clientRequest, clientModel);

        clientRequest.setScope(StringUtils.join(clientScopes, " "));

        final Map<String, String> tracingTags = new HashMap();
        tracingTags.put("client_id", clientModel.getClientId());
        tracingTags.put("client_name", clientModel.getName());
        tracingTags.put("redirect_uris", clientModel.getRedirectUris() != null ? clientModel.getRedirectUris().toString() : "[]");
        tracingTags.put("client_description", clientModel.getDescription());
        tracingTags.put("client_scopes", clientScopes != null ? clientScopes.toString() : "[]");
        tracingTags.put("client_attributes", clientModel.getAttributes().toString());

    }

    /**
     * Checks the body in a fixed order and reports only the first failure, always as 400
     * invalid_client_metadata. The order is: redirect URIs present, JWKS URI present and not
     * blank, JWKS URI prefix, no inline JWKS keys, and ".br" in the JWKS URI.
     */
    private void validateOidcRules(final BROIDCClientRepresentation clientRequest, final boolean isUpdate) {

        final String jwksPrefix = PropertyUtils.getEnvProperty(JWKS_URI_PREFIX);
        if (clientRequest.getRedirectUris() == null || clientRequest.getRedirectUris().isEmpty()) {
            throw new ErrorResponseException("invalid_client_metadata", "the Redirect URI must be a informed ",
                    Response.Status.BAD_REQUEST);
        } else if (clientRequest.getJwksUri() == null || StringUtils.isAllEmpty(clientRequest.getJwksUri())
                || StringUtils.isAllBlank(clientRequest.getJwksUri())) {
            throw new ErrorResponseException("invalid_client_metadata", "the JWKS URI must be a informed ",
                    Response.Status.BAD_REQUEST);

        } else {

            // On update the prefix check can be turned off with the
            // IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD property set to "true". The prefix check is
            // also skipped when JWKS_URI_PREFIX is unset.
            boolean ignoreJwksPrefixUpd = isUpdate && Boolean.TRUE.toString()
                    .equals(PropertyUtils.getEnvProperty(IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD));
            if (!"http://client_jwks_server:3000/".equals(clientRequest.getJwksUri()) && !ignoreJwksPrefixUpd && jwksPrefix != null && clientRequest.getJwksUri() != null
                    && !clientRequest.getJwksUri().startsWith(jwksPrefix)) {

                throw new ErrorResponseException("invalid_client_metadata",
                        "the JWKS URI must be a subdomain of " + jwksPrefix, Response.Status.BAD_REQUEST);
            } else if (clientRequest.getJwks() != null && clientRequest.getJwks().getKeys() != null && clientRequest.getJwks().getKeys().length > 0) {
                // Keys sent inline are refused; only a URI is accepted, and a keys array that is
                // present but empty passes.
                throw new ErrorResponseException("invalid_client_metadata", "the JWKS must be used as URI ",
                        Response.Status.BAD_REQUEST);
            } else if (!clientRequest.getJwksUri().contains(".br")) {
                // A plain substring test on the whole URI, so ".br" anywhere in it passes.
                throw new ErrorResponseException("invalid_client_metadata", "The jwks uri mustbe hosted in brazil ",
                        Response.Status.BAD_REQUEST);
            }

        }

    }

    /**
     * Links realm scopes to the client and returns the final scope names, or an empty list when no
     * scopes were requested. The client_scopes field is changed only on the non-empty path.
     */
    private ArrayList<String> setClientScopes(final BROIDCClientRepresentation validatedClient, final ClientModel clientModel)
            throws ErrorResponseException {
        if (validatedClient.getClient_scopes() != null && validatedClient.getClient_scopes().size() > 0) {
            final List<ClientScopeModel> clientScopes = this.session.getContext().getRealm().getClientScopesStream().collect(Collectors.toList());

            final Set<String> dcrScopes = new HashSet(validatedClient.getClient_scopes());
            // Four scopes are always required on top of the requested ones. consent:1 must exist,
            // but it is left out of the returned list.
            dcrScopes.add("consent:1");
            dcrScopes.add("profile");

            dcrScopes.add("consents");
            dcrScopes.add("resources");
            final Map<String, ClientScopeModel> dcrClientScopesMap = new HashMap<>();
            final Map<String, ClientScopeModel> currentClientScopes = this.getClientScopes(clientModel);

            for (final ClientScopeModel scope : currentClientScopes.values()) {
                dcrClientScopesMap.put(scope.getName(), scope);
            }

            // Adds each required realm scope that is not yet linked, with the flag false. A
            // failing add is ignored, but the scope still counts as found.
            for (final ClientScopeModel scope : clientScopes) {

                if (dcrScopes.contains(scope.getName())) {

                    if (!dcrClientScopesMap.containsKey(scope.getName())) {
                        try {
                            clientModel.addClientScope(scope, false);
                        } catch (final Exception ex) {
                        }

                    }
                    dcrClientScopesMap.put(scope.getName(), scope);
                }

            }

            // What remains are required names with no realm scope. For example, asking for
            // "payments" in a realm without it gives 428 "missing required scopes [payments]".
            dcrScopes.removeAll(dcrClientScopesMap.keySet());

            if (dcrScopes.size() > 0) {
                throw new ErrorResponseException("missing required scopes " + dcrScopes, "scope not found",
                        Response.Status.PRECONDITION_REQUIRED);
            }
            // The result also keeps scopes that were already linked but not requested, because the
            // map was seeded from them.
            dcrClientScopesMap.remove("consent:1");
            final ArrayList<String> client_scopes = new ArrayList(dcrClientScopesMap.keySet());
            validatedClient.setClient_scopes(client_scopes);

            return client_scopes;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the client's scopes registered with the flag true, keyed by name.
     */
    private Map<String, ClientScopeModel> getClientScopes(final ClientModel clientModel) {
        Map<String, ClientScopeModel> currentClientScopes;
        try {
            // Use the two-argument variant when the running Keycloak version provides it
            final Method method = ClientModel.class.getMethod("getClientScopes", boolean.class, boolean.class);
            currentClientScopes = (Map<String, ClientScopeModel>) method.invoke(clientModel, true, false);
        } catch (final Exception e1) {
            // If the two-argument method is missing or its call fails for any reason, the
            // one-argument form is used instead.
            currentClientScopes = clientModel.getClientScopes(true);
        }
        return currentClientScopes;
    }

    /**
     * Loads META-INF/<auth method>.json from the classpath; for example, "private_key_jwt" reads
     * META-INF/private_key_jwt.json. With no method or no such file, it returns an empty
     * representation.
     */
    private BROIDCClientRepresentation loadDefaultClient(final String token) throws IOException {

        final BROIDCClientRepresentation params = this.gson.fromJson(token, BROIDCClientRepresentation.class);
        if (params != null && params.getTokenEndpointAuthMethod() != null) {

            final InputStream resource = this.getClass().getClassLoader()
                    .getResourceAsStream(DEFAULT_CLIENT_CONFIG_FOLDER + params.getTokenEndpointAuthMethod() + ".json");

            if (resource != null) {

                final JsonReader jr = new JsonReader(new InputStreamReader(resource));

                final BROIDCClientRepresentation defaultClient = this.gson.fromJson(jr, BROIDCClientRepresentation.class);
                jr.close();

                return defaultClient;

            }
        }
        // The empty fallback has no template defaults, so the fields Keycloak gets come only from
        // what is set later.
        return new BROIDCClientRepresentation();
    }

    /**
     * Asks each registered certificate lookup provider in turn and returns the first non-null
     * chain. It returns null when there is none, or on a security error.
     */
    protected X509Certificate[] getCertificateChain(final HttpRequest httpRequest) {
        try {
            final Set<X509ClientCertificateLookup> allProviders = this.session.getAllProviders(X509ClientCertificateLookup.class);
            for (final X509ClientCertificateLookup provider : allProviders) {
                // A null provider entry ends the search at once with null, even if later providers
                // exist.
                if (provider == null) {

                    logger.errorv("\"{0}\" Spi is not available, did you forget to update the configuration?",
                            X509ClientCertificateLookup.class);
                    return null;
                }

                final X509Certificate[] certs = provider.getCertificateChain(httpRequest);
                if (certs != null) {
                    for (final X509Certificate cert : certs) {
                        logger.tracev("\"{0}\"", cert.getSubjectDN().getName());
                    }
                    return certs;
                }
            }
        } catch (final GeneralSecurityException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return null;
    }

    /**
     * An ErrorResponseException keeps its own status and body. Any other exception becomes 400,
     * with its message as the error and its cause's message, if present, as the description.
     */
    private Response handleError(final Exception e, final Span span) throws ErrorResponseException {
        e.printStackTrace();
        logger.info("error: " + e.getLocalizedMessage());
        if (e instanceof ErrorResponseException) {
            return ((ErrorResponseException) e).getResponse();
        } else {
            final String description = e.getCause() != null ? e.getCause().getMessage() : e.getLocalizedMessage();
            return new ErrorResponseException(e.getLocalizedMessage(), description, Response.Status.BAD_REQUEST)
                    .getResponse();
        }
    }

    /**
     * Callback that lets one flow drive either the parent create or the parent update.
     */
    protected interface ExcuteOidcOperation {
        Response excuteOidcOperation(OIDCClientRepresentation clientParams);
    }

    /**
     * Certificate attribute lookup: the TLS connection chain first, then the PEM header, else "".
     * The result is never null.
     */
    private String getFromCertOrHeader(final String header, final HttpRequest request) {
        String param = this.parameterFromRequestCert(header, request);
        param = param != null ? param : this.paramFromHeaderCert(header);
        param = param != null ? param : "";

        return param;
    }

    /**
     * Parses the header certificate and returns the value of the first RDN whose type matches,
     * case-insensitively, in LdapName's RDN order. It returns null when the header is empty or
     * nothing matches.
     */
    private String paramFromHeaderCert(final String header) {
        final String certOnHeader = this.session.getContext().getRequestHeaders().getHeaderString(CERT_HEADER);// ssl-client-cert
        // A DN that LdapName cannot parse is logged and treated as not found.
        if (!StringUtils.isEmpty(certOnHeader)) {
            try {
                final X509Certificate cert = this.decodeCertificateFromPem(certOnHeader);
                final String dn = cert.getSubjectDN().getName();
                logger.info("Certificate DN=" + dn);
                final LdapName ldapDN = new LdapName(dn);
                for (final Rdn rdn : ldapDN.getRdns()) {
                    if (header.equalsIgnoreCase(rdn.getType())) {
                        return rdn.getValue().toString();
                    }
                }
            } catch (final InvalidNameException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only the first certificate of the chain is inspected for the attribute.
     */
    private String parameterFromRequestCert(final String header, final HttpRequest request) {
        final String cipherSuite = (String) request.getAttribute("javax.servlet.request.cipher_suite");
        X509Certificate[] certChain = null;
        // The cipher suite attribute is present only on a TLS request. Without it, no chain lookup
        // is tried.
        if (cipherSuite != null) {
            certChain = this.getCertificateChain(request);
            if (certChain != null) {
                for (int i = 0; i < certChain.length; i++) {
                    Logger.getLogger(this.getClass()).debug("Client Certificate [" + i + "] = " + certChain[i].toString());
                }
                final X509Certificate cer = certChain[0];
                final String dn = cer.getSubjectDN().getName();
                logger.info("Certificate DN=" + dn);
                try {
                    final LdapName ldapDN = new LdapName(dn);
                    for (final Rdn rdn : ldapDN.getRdns()) {
                        if (header.equalsIgnoreCase(rdn.getType())) {
                            return rdn.getValue().toString();
                        }
                    }
                } catch (final InvalidNameException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    /**
     * Sets the subject DN rule that certificate-based client authentication later uses.
     */
    private void generateSubjectDn(final BROIDCClientRepresentation clientRequest, final ClientModel clientModel,
            final HttpRequest request, final boolean isUpdate) {
        // Always stores the supplied DN as given, even when it is null.
        clientModel.setAttribute("tls_client_auth_subject_dn", clientRequest.getTls_client_auth_subject_dn());
        // With the property set to "true", or on any update, the supplied DN is used as a literal
        // match.
        if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(OpenBankClientRegistrationProvider.USE_SUPPLIED_SUBJECT_DN)) || isUpdate) {
            clientModel.setAttribute("x509.subjectdn", clientRequest.getTls_client_auth_subject_dn());
            clientModel.setAttribute("x509.allow.regex.pattern.comparison", "false");
        } else {
            // With an empty UID nothing more is set, and x509.subjectdn keeps whatever it had
            // before.
            final StringBuilder uuidHeader = new StringBuilder(this.getFromCertOrHeader("UID", request));
            if (!StringUtils.isEmpty(uuidHeader.toString())) {
                final String cipherSuite = (String) request.getAttribute("javax.servlet.request.cipher_suite");
                X509Certificate[] certChain = null;
                if (cipherSuite != null) {
                    certChain = this.getCertificateChain(request);
                }
                final String certOnHeader = request.getHttpHeaders().getHeaderString(CERT_HEADER);
                String cert_dn = null;
                X509Certificate cert = null;
                // For UID 1234 the pattern is "^.*UID=1234.*$". It matches a DN such as
                // "CN=app,UID=1234,OU=x", and the pattern itself, not the DN, is stored.
                final String uid_pattern = "^.*UID=" + uuidHeader.toString() + ".*$";
                final Pattern subjectDNPattern = Pattern.compile(uid_pattern);
                // Here the header certificate takes priority over the connection chain, the
                // reverse of getFromCertOrHeader.
                if (!StringUtils.isEmpty(certOnHeader)) {
                    cert = this.decodeCertificateFromPem(certOnHeader);
                    cert_dn = cert.getSubjectDN().getName();
                } else if (certChain != null) {
                    cert = certChain[0];
                    cert_dn = cert.getSubjectDN().getName();
                }
                // Answers 417 when neither source gives a certificate with a DN.
                if (cert == null || StringUtils.isEmpty(cert_dn)) {
                    throw new ErrorResponseException("No subject DN was provided", "No subject DN was provided (may be missing MTLS)",
                            Response.Status.EXPECTATION_FAILED);
                }

                // A DN that does not contain the same UID also gives 417.
                if (subjectDNPattern.matcher(cert_dn).matches()) {
                    logger.info("Subject Tls_client_auth_subject_dn=" + uid_pattern);
                    clientModel.setAttribute("x509.subjectdn", uid_pattern);
                } else {
                    throw new ErrorResponseException("UID could not be found on cert DN", "incorrect naming convention on provided CERT",
                            Response.Status.EXPECTATION_FAILED);
                }
            }
        }
    }

    /**
     * Returns null for null input. Otherwise the header text is URL-decoded, the PEM markers and
     * line breaks are stripped, and the Base64 body is decoded with PemUtils.
     */
    protected X509Certificate decodeCertificateFromPem(String pem) throws PemException {
        if (pem == null) {
            logger.warn("End user TLS Certificate is NULL! ");
            return null;
        } else {
            try {
                // If decoding fails, the error is logged and the raw text is used.
                pem = URLDecoder.decode(pem, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                logger.error("Cannot URL decode the end user TLS Certificate : " + pem, e);
            }

            // Markers are stripped only when the text starts with the begin marker. Bare Base64 is
            // passed on unchanged.
            if (pem.startsWith("-----BEGIN CERTIFICATE-----")) {
                pem = this.removeBeginEnd(pem);
            }

            return PemUtils.decodeCertificate(pem);
        }
    }

    /**
     * Removes both PEM markers and every CRLF and LF, then trims, leaving a single Base64 string
     * for PemUtils.
     */
    private String removeBeginEnd(String pem) {
        pem = pem.replace("-----BEGIN CERTIFICATE-----", "");
        pem = pem.replace("-----END CERTIFICATE-----", "");
        pem = pem.replace("\r\n", "");
        pem = pem.replace("\n", "");
        return pem.trim();
    }

}
