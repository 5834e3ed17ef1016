/*
 * Sends a client's registration token to the validation endpoint named by DCR_VALIDATION_URL and
 * turns its JSON reply into a BROIDCClientRepresentation. The token goes in a form-encoded body.
 * Headers carry the caller's UID and OU values, the switches read from the environment, the SSA
 * signer JWKS URI and the accepted auth methods. A status below 299 returns the parsed body, and
 * any other status is raised as a 400 error.
 */
package org.eltevia.rhsso.providers.custom.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.opentracing.Span;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.keycloak.services.ErrorResponseException;
import org.eltevia.rhsso.providers.custom.dto.BROIDCClientRepresentation;
import org.eltevia.rhsso.providers.custom.utils.ConnectionUtils;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

public class ValidationAPIService 
{

	public static final String ORG_STATUS_HEADER = "org_status";
	public static final String UUID_HEADER = "UID";
	public static final String ORG_HEADER = "OU";
	public static final String DISABLE_JWKS_SIGNATURE_HEADER = "DISABLE_JWKS_SIGNATURE_VALIDATION";
	public static final String DISABLE_JWKS_URL_HEADER = "DISABLE_JWKS_URL_VALIDATION";
	public static final String DISABLE_SSA_EXPIRATION_HEADER = "DISABLE_SSA_EXPIRATION";
	public static final String AUTH_METHOD_ACCEPTED_VALUES = "AUTH_METHOD_ACCEPTED_VALUES";

	public static final String DCR_VALIDATION_URL = "DCR_VALIDATION_URL";
	public static final String SSA_SIGNER_JWKS_URI = "SSA_SIGNER_JWKS_URI";


	/**
	 * uuidHeader and ouHeader must not be null, because isEmpty is called on them directly. An
	 * empty string just leaves that header off the request.
	 */
	public static BROIDCClientRepresentation validateClientRequest(String token, String uuidHeader, String orgStatusHeader, String ouHeader, Span validationSpan) throws ErrorResponseException, ClientProtocolException, IOException
	{
		
		HttpPost post = new HttpPost(PropertyUtils.getEnvProperty(DCR_VALIDATION_URL));

		Gson gson = new GsonBuilder().create();
		List<NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("token", token));
		if (!uuidHeader.isEmpty())
			post.setHeader(UUID_HEADER, uuidHeader);
		if (!ouHeader.isEmpty())
			post.setHeader(ORG_HEADER, ouHeader);
			
		// the environment switches share their names with the headers
		if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(DISABLE_JWKS_SIGNATURE_HEADER)))
			post.setHeader(DISABLE_JWKS_SIGNATURE_HEADER, "true");
		if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(DISABLE_JWKS_URL_HEADER)))
			post.setHeader(DISABLE_JWKS_URL_HEADER, "true");
		if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(DISABLE_SSA_EXPIRATION_HEADER)))
			post.setHeader(DISABLE_SSA_EXPIRATION_HEADER, "true");
		
		// These two headers are set on every call, whatever the environment holds.
		post.setHeader(SSA_SIGNER_JWKS_URI, PropertyUtils.getEnvProperty(SSA_SIGNER_JWKS_URI));
		post.setHeader(AUTH_METHOD_ACCEPTED_VALUES, PropertyUtils.getEnvProperty(AUTH_METHOD_ACCEPTED_VALUES));
			
		// The token is the only form field and is sent under the name "token".
		post.setEntity(new UrlEncodedFormEntity(urlParameters));

		CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();
		ConnectionUtils.configureDefaultHeaders(post);
		CloseableHttpResponse response = httpClient.execute(post);
		// For example, 201 is parsed as success, while 299, 401 or 500 fall through to the error
		// path.
		if ( response.getStatusLine().getStatusCode() < 299) 
		{
			final String result = EntityUtils.toString(response.getEntity());
			// Gson maps the JSON fields onto BROIDCClientRepresentation by name.
			return gson.fromJson(result, BROIDCClientRepresentation.class);
		}
		
		final String result = EntityUtils.toString(response.getEntity());
		// Whatever status the validator returned, the caller sees 400 Bad Request with the
		// validator's raw body as the entity, unwrapped and unchanged.
		throw new ErrorResponseException(Response.status(Response.Status.fromStatusCode(HttpStatus.SC_BAD_REQUEST)).entity(result).build());
		


	}
}
