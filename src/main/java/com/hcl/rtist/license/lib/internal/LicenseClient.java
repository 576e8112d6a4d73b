package com.hcl.rtist.license.lib.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.common.license.LicenseStatus;
import com.hcl.common.license.ProductVersion;
import com.hcl.rtist.license.lib.ELicensingMode;

import java.net.InetAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * License check in one of two modes: a local key, or a lease from a license server. The last call
 * to configureServer or configureLicenseKey sets the mode; the other mode's field is left as it
 * was. After a server lease, the response code, body and parsed JSON stay cached on this instance.
 */
public class LicenseClient {

	private String name = null;
	String responseContent = "";
	JsonNode rootNode = null;
	int responseCode;
	private ELicensingMode mode = null;

	private String serverUrl = null;
	private long borrowInterval = 0;
	private String licenseKey = null;

	public LicenseClient(String name) {
		this.name = name;
	}

	/**
	 * Configure the server. Default lease interval is 24h.
	 * 
	 * Call the obtainLicense method after configure.
	 * 
	 * @param url the server URL
	 */
	public void configureServer(String url) {
		// 24 * 60 * 60 = 86400 seconds, sent as "PT24H" in the lease request.
		configureServer(url, 24 * 60 * 60);
	}

	/**
	 * Configure the server.
	 * 
	 * Call the obtainLicense method after configure.
	 * 
	 * @param url               the server URL
	 * @param borrowIntervalSec interval of lease in seconds
	 */
	public void configureServer(String url, long borrowIntervalSec) {
		serverUrl = url;
		borrowInterval = borrowIntervalSec;
		mode = ELicensingMode.LICENSE_SERVER;
	}

	/**
	 * Configure license key mode.
	 * 
	 * @param key the license key string
	 */
	public void configureLicenseKey(String key) {
		licenseKey = key;
		mode = ELicensingMode.LICENSE_KEY;
	}

	/**
	 * @return true if using license server, false otherwise
	 */
	public boolean isLicenseServer() {
		// A mode counts only when its value is non-null, so a null URL makes both checks false.
		return (mode == ELicensingMode.LICENSE_SERVER && serverUrl != null);
	}

	/**
	 * @return true if the license key mode configured, false otherwise
	 */
	public boolean isLicenseKey() {
		return (mode == ELicensingMode.LICENSE_KEY && licenseKey != null);
	}

	/**
	 * @return the configured license key
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @return the configured server url.
	 */
	public String getServer() {
		return serverUrl;
	}

	/**
	 * @return the serialized feature
	 */
	public String getFeature() {
		// Valid only after a successful server response; before that rootNode is null. path never
		// returns null, so a missing "features" key does not throw here.
		return rootNode.path("features").toString();
	}

	/**
	 * @return return the error message, if exists
	 */
	public String getErrorMessage() {
		return rootNode.path("message").asText();
	}

	public JsonNode getRootNode() {
		return rootNode;
	}

	/**
	 * @return the http response content
	 */
	public String getResponse() {
		return responseContent;
	}

	/**
	 * @return the lease interval in seconds
	 */
	public long getBorrowInterval() {
		return borrowInterval;
	}

	public static final String LICENSE_TRACING = "com.hcl.common.license.tracing";
	public static final String LICENSE_SSL_VALIDATION = "com.hcl.common.license.ssl.validation";
	public static final String LICENSE_ALLOW_HOST_CHANGE = "com.hcl.rtist.license.allowHostChange";

	/**
	 * Read once when the class loads; setting the property later has no effect. Defaults to
	 * validation on.
	 */
	private static final boolean sslValidation = Boolean
			.parseBoolean(System.getProperty(LICENSE_SSL_VALIDATION, "true"));

	// Read timeout in minutes, default 10 minutes.
	private static final String FNO_READ_TIMEOUT_PROPERTY = "com.hcl.rtist.license.readTimeout";
	private static final int FNO_DEFAULT_READ_TIMEOUT = 10;
	/**
	 * Integer.getInteger falls back to 10 when the property is absent or not an integer; the value
	 * is in minutes.
	 */
	private static final Timeout readTimeout = Timeout
			.ofMinutes(Integer.getInteger(FNO_READ_TIMEOUT_PROPERTY, FNO_DEFAULT_READ_TIMEOUT));

	// Connection timeout in minutes, default 5 minutes.
	private static final String FNO_CONNECT_TIMEOUT_PROPERTY = "com.hcl.rtist.license.connectTimeout";
	private static final int FNO_DEFAULT_CONNECT_TIMEOUT = 5;
	private static final Timeout connectTimeout = Timeout
			.ofMinutes(Integer.getInteger(FNO_CONNECT_TIMEOUT_PROPERTY, FNO_DEFAULT_CONNECT_TIMEOUT));

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	private static final String username = System.getProperty("user.name");

	/**
	 * Obtains a license, only requests from the license server if licensing is done
	 * via license servers. If using the license key method then do nothing.
	 */
	public void obtainLicense() throws Exception {
		trace("Acquiring license");
		if (isLicenseServer()) {
			connectToServer();
			trace("Successfully acquired the license. Token is %s", getFeature());
		}
	}

	/**
	 * Checks a license. If using a license key then check the key, if using license
	 * server then request a license from that server.
	 * 
	 * @param featureName    the feature
	 * @param featureVersion the version of the feature
	 * @throws Exception if failed
	 *                   <ul>
	 *                   <li>the server url not specified</li>
	 *                   <li>the server not started</li>
	 *                   <li>error fetching license</li>
	 *                   <li>invalid feature</li>
	 *                   </ul>
	 */
	public synchronized void checkLicense(String featureName, String featureVersion) throws Exception {
		// Built in every mode, although only the key check uses it.
		ProductVersion userVersion = new ProductVersion(featureVersion);
		if (isLicenseKey()) {
			LicenseStatus status = LicenseKeyChecker.checkLicenseKey(licenseKey, userVersion);
			if (!status.isOK()) {
				throw new Exception(status.getMessage());
			}
		} else if (isLicenseServer()) {
			// The server is contacted only on the first check. Later checks reuse the cached
			// lease, and nothing here renews it.
			if (rootNode == null) {
				connectToServer();
			}
			// connectToServer throws on any other code, so this catches a code left by an earlier
			// failed attempt.
			if ((responseCode != 200) && (responseCode != 201)) {
				throw new Exception("Problem fetching license");
			}
			if (rootNode != null) {
				String feature = rootNode.path("features").toString();
				// Substring match on the serialized JSON, which pairs with the RT_MODEL feature
				// requested in connectToServer.
				if (!feature.contains("RT_MODEL")) {
					throw new Exception("feature invalid");
				}
			}
		} else {
			throw new Exception("License is not configured");
		}
	}

	/**
	 * Resolves the final license server URL following redirects.
	 * 
	 * @param initialUrl     the initial URL
	 * @param httpClient     the HTTP client to use
	 * @param allowHostChange whether to allow host changes in redirects
	 * @return the final resolved URL
	 * @throws Exception if redirect resolution fails
	 */
	private String resolveFinalLicenseServerUrl(String initialUrl, CloseableHttpClient httpClient,
			boolean allowHostChange) throws Exception {
		String currentUrl = initialUrl;
		URI originalUri = URI.create(initialUrl);

		// Follows at most 5 redirect hops; a 6th redirect ends in the exception below. Each hop
		// tries HEAD first.
		int maxRedirects = 5; // Maximum number of redirects to follow
		for (int i = 0; i < maxRedirects; i++) {
			int statusCode = -1;
			String locationHeader = null;

			// Try HEAD request first with try-with-resources
			try (CloseableHttpResponse headResponse = httpClient.execute(new HttpHead(currentUrl))) {
				statusCode = headResponse.getCode();
				if (statusCode >= 300 && statusCode < 400) {
					locationHeader = headResponse.getHeader("Location") != null
							? headResponse.getHeader("Location").getValue()
							: null;
				} else {
					// Servers that reject HEAD are asked again with GET. Any other non-3xx status,
					// errors included, ends resolution at the current URL.
					if (statusCode == 405 || statusCode == 501) { // Method Not Allowed or Not Implemented
						// Try GET request if HEAD is not supported, also with try-with-resources
						try (CloseableHttpResponse getResponse = httpClient.execute(new HttpGet(currentUrl))) {
							statusCode = getResponse.getCode();
							if (statusCode >= 300 && statusCode < 400) {
								locationHeader = getResponse.getHeader("Location") != null
										? getResponse.getHeader("Location").getValue()
										: null;
							} else {
								// No more redirects, this is the final URL
								return currentUrl;
							}
						}
					} else {
						// No more redirects, this is the final URL
						return currentUrl;
					}
				}
			} // headResponse is closed here

			if (locationHeader == null) {
				throw new Exception("Redirect response without Location header");
			}

			// Resolve the Location header against the current URL
			URI currentUri = URI.create(currentUrl);
			URI resolvedUri = currentUri.resolve(locationHeader);

			// Security policy check: Disallow HTTPS to HTTP downgrade
			if (!currentUri.getScheme().equalsIgnoreCase(resolvedUri.getScheme())
					&& currentUri.getScheme().equalsIgnoreCase("https")
					&& resolvedUri.getScheme().equalsIgnoreCase("http")) {
				throw new Exception("Redirect policy violation: HTTPS to HTTP downgrade is forbidden");
			}

			// Check for host change if disallowed
			if (!allowHostChange && !originalUri.getHost().equalsIgnoreCase(resolvedUri.getHost())) {
				throw new Exception("Redirect policy violation: Host change is forbidden ("
						+ originalUri.getHost() + " -> " + resolvedUri.getHost() + ")");
			}

			currentUrl = resolvedUri.toString(); // Update current URL for the next iteration
		}
		throw new Exception("Too many redirects when resolving license server URL");
	}

	private void connectToServer() throws Exception {
		if (serverUrl == null || serverUrl.isBlank()) {
			throw new Exception("Error connecting to license server : server URL is not specified");
		}

		SSLContext sslContext;
		PoolingHttpClientConnectionManager connectionManager;

		if (sslValidation) {
			// Initialize TrustManagerFactory with default keystore
			sslContext = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null); // null uses the default cacerts
			// Init SSLContext with the TrustManagers
			sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

			SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
			sslParameters.setProtocols(new String[] { "TLSv1.2", "TLSv1.3" });
			// Replaces the default SSLContext for the whole JVM, not just this client.
			SSLContext.setDefault(sslContext);

			connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
					.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create().setSslContext(sslContext)
							.setTlsVersions(TLS.V_1_3).build())
					.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build())
					.setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT).setConnPoolPolicy(PoolReusePolicy.LIFO)
					.build();
		} else {
			// Create a TrustManager that trusts all certificates
			sslContext = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();

			// Create a HostnameVerifier that doesn't verify the hostname
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

			connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
					.setSSLSocketFactory(
							SSLConnectionSocketFactoryBuilder.create().setSslContext(sslContext).setTlsVersions(TLS.V_1_3)
									.setHostnameVerifier(allHostsValid).build())
					.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build())
					.setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT).setConnPoolPolicy(PoolReusePolicy.LIFO)
					.build();
		}

		// Automatic redirects are off, so resolveFinalLicenseServerUrl sees each 3xx and can apply
		// its scheme and host rules.
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connectionManager) // Use the configured connection manager
				.disableRedirectHandling() // Disable automatic redirect handling
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
						.setResponseTimeout(readTimeout).build())
				.build()) { // Set up and execute a request

			// Resolve the final license server URL before making the PUT request
			boolean allowHostChange = Boolean.parseBoolean(System.getProperty(LICENSE_ALLOW_HOST_CHANGE, "true"));
			String finalServerUrl = resolveFinalLicenseServerUrl(serverUrl, client, allowHostChange);

			if (!finalServerUrl.equals(serverUrl)) {
				trace("Resolved license server URL from %s to %s", serverUrl, finalServerUrl);
				// Overwrites the configured URL, so getServer and later connects start from the
				// resolved address.
				serverUrl = finalServerUrl; // Update serverUrl for subsequent operations
			}

			trace("Using license server URL %s", serverUrl);

			// Host name plus user name with every non-alphanumeric character removed: "build-01"
			// and "user_1" give "build01user1".
			String leaseID = (InetAddress.getLocalHost().getHostName() + username).replaceAll("[^a-zA-Z0-9]", "");

			trace("Sending request for leaseID " + leaseID);
			if (!serverUrl.endsWith("/")) {
				serverUrl += "/";
			}
			if (!serverUrl.endsWith("/leases/")) {
				serverUrl += "leases/";
			}

			URI uri = URI.create(serverUrl + leaseID);

			HttpUriRequestBase request = new HttpPut(uri);

			// Use Jackson to create the JSON string
			Map<String, Object> data = new HashMap<>();

			// ISO-8601 duration text, e.g. 3600 seconds becomes "PT1H".
			data.put("duration", Duration.ofSeconds(borrowInterval).toString());

			Map<String, Integer> features = new HashMap<>();
			features.put("RT_MODEL", 1);
			data.put("features", features);

			ObjectMapper mapper = new ObjectMapper();
			String jsonString = mapper.writeValueAsString(data); // Serialize the map to JSON

			StringEntity requestEntity = new StringEntity(jsonString);
			request.setEntity(requestEntity);
			request.setHeader("Content-Type", "application/json"); // Set content type to application/json

			trace("Sending Request " + request.toString() + " with payload " + jsonString);

			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
					.setResponseTimeout(readTimeout).build();
			request.setConfig(requestConfig);
			// Execute and get the response
			try (CloseableHttpResponse response = client.execute(request)) {
				trace("Response recieved" + response);
				// Stored before the status check, so a failing code stays cached while rootNode
				// keeps its previous value.
				responseCode = response.getCode();
				// Get response content as a string for error messages
				responseContent = EntityUtils.toString(response.getEntity());
				if ((responseCode != 201) && (responseCode != 200)) {
					throw new Exception("Error checking license: HTTP " + responseCode + ". Response: "
							+ (responseContent == null ? "" : responseContent));
				} else {
					trace("Request sent successfully");
					rootNode = mapper.readTree(responseContent);
				}
			} // response is closed here
		} // client is closed here
	}

	// ==============================================================================================================
	// Trace helpers
	// ==============================================================================================================

	@FunctionalInterface
	public interface Logger {
		void log(int level, Throwable exception, String message, Object... args);
	}

	/**
	 * Levels are compared numerically against MIN_LEVEL; ERROR is 4, not 3.
	 */
	public static final int OK = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;

	/**
	 * 0 lets every level through the default logger.
	 */
	private static int MIN_LEVEL = 0;
	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case, so
	 * tracing is off by default.
	 */
	private static boolean TRACE_ENABLED = Boolean.getBoolean(LICENSE_TRACING);

	/**
	 * The message is a String.format pattern, so a literal percent sign must be written as %%.
	 */
	private static Logger LOGGER = (level, exception, message, args) -> {
		if (level < MIN_LEVEL) {
			return;
		}
		message = String.format(message, args);
		// Format timestamp
		String timestamp = dateFormat.format(new Date());
		// Print message with timestamp
		System.out.println(timestamp + " : LIC " + message);
		if (exception != null)
			exception.printStackTrace();
	};

	/**
	 * Passing null silences all output, because log skips a null logger.
	 */
	public static void setLogger(Logger logger) {
		LOGGER = logger;
	}

	public static void enableTrace(boolean enable) {
		TRACE_ENABLED = enable;
	}

	private static void log(int level, Throwable exception, String message, Object... args) {
		if (LOGGER != null) {
			LOGGER.log(level, exception, message, args);
		}
	}

	private static void log(int level, String message, Object... args) {
		log(level, null, message, args);
	}

	/**
	 * Always logs at INFO, and only while tracing is enabled.
	 */
	private void trace(String message, Object... args) {
		if (TRACE_ENABLED) {
			log(INFO, message, args);
		}
	}

	/**
	 * Writes four trace lines: the message, then the exception, its message and its stack trace.
	 * Nothing is written while tracing is off.
	 */
	private void traceException(Exception ex, String message, Object... args) {
		trace(message, args);
		trace("Exception: %s", ex.toString());
		trace("Message: %s", ex.getMessage());
		trace("Stacktrace: %s", Arrays.toString(ex.getStackTrace()));
	}
}
