package org.eltevia.rhsso.providers.custom.service;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.util.JsonSerialization;
import org.eltevia.rhsso.providers.custom.dto.ThreeScaleAccount;
import org.eltevia.rhsso.providers.custom.dto.ThreeScaleApplication;
import org.eltevia.rhsso.providers.custom.utils.ConnectionUtils;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

/**
 * Provides access to the 3Scale admin API
 * 
 */
public class ThreeScaleAPIService
{

	public static final String THREE_SCALE_SERVER_URL = "THREESCALE_SERVER_URL";
	public static final String THREE_SCALE_SERVICE_TOKEN = "THREESCALE_SERVICE_TOKEN";

	public static final String THREE_SCALE_ACCOUNT_PLAN_ID = "THREESCALE_ACCOUNT_PLAN_ID";
	public static final String THREE_SCALE_SERVICE_PLAN_ID = "THREESCALE_SERVICE_PLAN_ID";
	public static final String THREE_SCALE_APPLICATION_PLAN_ID = "THREESCALE_APPLICATION_PLAN_ID";
	public static final String THREE_SCALE_PLAN_ID = "THREESCALE_PLAN_ID";

	public static final String THREESCALE_SHOULD_SET_REDIRECT = "THREESCALE_SHOULD_SET_REDIRECT";

	static Logger logger = Logger.getLogger(ThreeScaleAPIService.class);

	/**
	 * Returns an ID of a 3Scale account if it exists
	 * 
	 * @param uuid
	 *            an uuid of the organization that is assigned to 3Scale account
	 *            as a username
	 * 
	 * @return ID of the 3Scale account or null if it does not exist
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 */
	public static Integer find3ScaleAccount(String uuid) throws UnsupportedEncodingException, IOException, ClientProtocolException
	{
		// The server URL property must end with a slash, since the path is appended without one;
		// the later methods prepend their own slash instead.
		HttpGet get = new HttpGet(PropertyUtils.getEnvProperty(THREE_SCALE_SERVER_URL) + "admin/api/accounts/find.xml");
		try
		{
			// The service token and username travel as query parameters, so URIBuilder encodes
			// them; a null uuid is passed to the builder as given.
			URI uri = new URIBuilder(get.getURI()).addParameter("access_token", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_TOKEN))
					.addParameter("username", uuid)
					.build();
			
			get.setURI(uri);
			logger.debug("find3ScaleAccount username: " + uuid);
	
			CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();
			ConnectionUtils.configureDefaultHeaders(get);
			CloseableHttpResponse response = httpClient.execute(get);
			// Any status of 299 or above counts as "not found" and yields null; its body is consumed so
			// the connection is released. 200 to 298 are treated as success.
			if (response.getStatusLine().getStatusCode() >= 299)
			{
				EntityUtils.consume(response.getEntity());
				return null;
			}
			// If the body is not a valid account document, or the call fails, the exception is
			// rethrown below rather than read as "not found".
			ThreeScaleAccount account = parse3ScaleAccountResponse(response);
			return account.getId();
		} 
		catch (Exception e1)
		{
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Parses response to Account
	 * 
	 */
	public static ThreeScaleAccount parse3ScaleAccountResponse(CloseableHttpResponse response) throws IOException, JAXBException
	{
		String xmlString = EntityUtils.toString(response.getEntity());
		// A new JAXBContext is built on every call; the whole body is read into a string first so
		// the entity is consumed once.
		JAXBContext jaxbContext = JAXBContext.newInstance(ThreeScaleAccount.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		ThreeScaleAccount account = (ThreeScaleAccount) jaxbUnmarshaller.unmarshal(new StringReader(xmlString));
		return account;
	}
	
	/**
	 * Parses response to Application
	 * 
	 */
	public static ThreeScaleApplication parse3ScaleApplicationResponse(CloseableHttpResponse response) throws IOException, JAXBException
	{
		String xmlString = EntityUtils.toString(response.getEntity());
		JAXBContext jaxbContext = JAXBContext.newInstance(ThreeScaleApplication.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		ThreeScaleApplication app = (ThreeScaleApplication) jaxbUnmarshaller.unmarshal(new StringReader(xmlString));
		return app;
	}


	/**
	 * Returns an ID of a 3Scale account if account creation is successful.
	 * 
	 * @param token
	 *            not used; the service token is read from the environment
	 * @return ID of the 3Scale account or null if creation failed
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws UnsupportedEncodingException
	 */
	public static Integer create3ScaleAccount(String token, String orgName, String orgNumber, String orgId) throws UnsupportedEncodingException, IOException,
			ClientProtocolException
	{
		// Unlike the application calls, this path has no leading slash, relying on the server URL
		// ending in one.
		HttpPost post = new HttpPost(PropertyUtils.getEnvProperty(THREE_SCALE_SERVER_URL) + "admin/api/signup.xml");

		List<NameValuePair> urlParameters = new ArrayList<>();
		// The token goes in the form body here rather than the query string, because the request
		// is a form POST.
		urlParameters.add(new BasicNameValuePair("access_token", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_TOKEN)));
		urlParameters.add(new BasicNameValuePair("org_name", orgName));
		// The organization number becomes the 3Scale username and the organization id the
		// password, so find3ScaleAccount must be called with the same organization number.
		urlParameters.add(new BasicNameValuePair("username", orgNumber));
		urlParameters.add(new BasicNameValuePair("password", orgId));
		String email = orgNumber + "@email.com"; // placeholder address built from the username
		urlParameters.add(new BasicNameValuePair("email", email));
		urlParameters.add(new BasicNameValuePair("account_plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_ACCOUNT_PLAN_ID)));
		urlParameters.add(new BasicNameValuePair("service_plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_PLAN_ID)));

		urlParameters.add(new BasicNameValuePair("application_plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_APPLICATION_PLAN_ID)));

		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		logger.debug("create3ScaleAccount: " + post.getURI() + " org_name: " + orgName + " username: " + orgNumber);

		CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();
		ConnectionUtils.configureDefaultHeaders(post);
		CloseableHttpResponse response = httpClient.execute(post);
		// Parse failures on a success status become RuntimeExceptions rather than a null result.
		if (response.getStatusLine().getStatusCode() < 299)
		{
			try
			{
				ThreeScaleAccount account = parse3ScaleAccountResponse(response);
				return account.getId();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			} 
			catch (JAXBException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		} 
		// extractErrorMsg always throws, so the null return below is never reached.
		extractErrorMsg(response);
		return null;
	}

	/**
	 * Returns an ID of a 3Scale App for a created application if the creation
	 * was successful.
	 * 
	 * @param accessToken
	 *            not used; the service token is read from the environment
	 * @return ID of the 3Scale App or null if creation failed
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws ErrorResponseException
	 */
	public static Integer create3ScaleApplication(String accessToken, Integer accountID, String ouID, String descriptionText, String clientID, String secret)
			throws ErrorResponseException, ClientProtocolException, IOException
	{
		// The leading slash here means a server URL ending in "/" produces a double slash in the
		// path.
		HttpPost post = new HttpPost(PropertyUtils.getEnvProperty(THREE_SCALE_SERVER_URL) + "/admin/api/accounts/" + accountID + "/applications.xml");

		List<NameValuePair> urlParameters = new ArrayList<>();
		urlParameters.add(new BasicNameValuePair("access_token", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_TOKEN)));
		urlParameters.add(new BasicNameValuePair("account_id", String.valueOf(accountID)));
		urlParameters.add(new BasicNameValuePair("plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_PLAN_ID)));
		urlParameters.add(new BasicNameValuePair("name", clientID));
		// The description is prefixed with the client id, e.g. clientID "abc" and text "demo" give
		// "abc_demo".
		urlParameters.add(new BasicNameValuePair("description", clientID + "_" + descriptionText));
		// The client id and secret are registered as the 3Scale application id and key, so the
		// gateway credentials match the OIDC client.
		urlParameters.add(new BasicNameValuePair("application_id", clientID));
		urlParameters.add(new BasicNameValuePair("application_key", secret));
		urlParameters.add(new BasicNameValuePair("service_plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_PLAN_ID)));
		urlParameters.add(new BasicNameValuePair("application_plan_id", PropertyUtils.getEnvProperty(THREE_SCALE_APPLICATION_PLAN_ID)));
		// Only the literal "true", in any case, enables the wildcard redirect; a missing or other
		// value leaves redirect_url unset.
		if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(ThreeScaleAPIService.THREESCALE_SHOULD_SET_REDIRECT)))
		{
			urlParameters.add(new BasicNameValuePair("redirect_url", "*"));
		}

		logger.debug("create3ScaleApplication: " + post.getURI() + " application_id: " + clientID);
		post.setEntity(new UrlEncodedFormEntity(urlParameters));
		CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();
		ConnectionUtils.configureDefaultHeaders(post);
		CloseableHttpResponse response = httpClient.execute(post);
		if (response.getStatusLine().getStatusCode() < 299)
		{
			try 
			{
				ThreeScaleApplication app = parse3ScaleApplicationResponse(response);
				return app.getId();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			} 
			catch (JAXBException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
			
		}
		// Always throws with status 400, whatever status 3Scale returned, so null is never
		// returned.
		extractErrorMsg(response);
		return null;
	}

	/**
	 * Removes a 3Scale App of the given account
	 * 
	 * @return true if the 3Scale application has been removed, false if an error occurred
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws ErrorResponseException
	 */
	public static boolean remove3ScaleApplication(Integer accountId, Integer applicationId) throws ErrorResponseException, ClientProtocolException, IOException
	{
		HttpDelete delete = new HttpDelete(
				PropertyUtils.getEnvProperty(THREE_SCALE_SERVER_URL) + "/admin/api/accounts/" + accountId + "/applications/" + applicationId + ".xml");
		try
		{
			URI uri = new URIBuilder(delete.getURI()).addParameter("access_token", PropertyUtils.getEnvProperty(THREE_SCALE_SERVICE_TOKEN))
					.build();
			delete.setURI(uri);
			logger.info("remove3ScaleApplication: account " + accountId + " application " + applicationId);

			CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();
			ConnectionUtils.configureDefaultHeaders(delete);
			CloseableHttpResponse response = httpClient.execute(delete);
			// On a non-success status extractErrorMsg throws, so the false return is never reached
			// after a completed request.
			if (response.getStatusLine().getStatusCode() < 299)
			{
				EntityUtils.consume(response.getEntity());
				return true;
			}
			extractErrorMsg(response);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Extracts an error message of an invalid call to 3scale
	 * 
	 * @param response
	 *            the response from 3scale API
	 * @throws IOException
	 * @throws ErrorResponseException
	 */
	private static void extractErrorMsg(CloseableHttpResponse response) throws IOException, ErrorResponseException
	{
		// The body is read once here; the status is only logged, and the client always sees 400.
		String result = EntityUtils.toString(response.getEntity());
		logger.debug("extractErrorMsg: " + response.getStatusLine() + " params: " + result);
		// A body that is not a JSON object is wrapped as {"error":"..."}, escaped as a JSON string.
		if (!result.startsWith("{") || !result.endsWith("}")) // wrap bodies that are not JSON objects
		{
			result = JsonSerialization.writeValueAsString(Collections.singletonMap("error", result));
		}
		throw new ErrorResponseException(Response.status(Response.Status.fromStatusCode(HttpStatus.SC_BAD_REQUEST)).entity(result).build());
	}

}
