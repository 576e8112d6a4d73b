/*
 * Obtains and checks a product license in one of two modes: a license key checked locally by
 * LicenseKeyChecker, or a lease taken from a license server over HTTPS. A caller first picks the
 * mode with configureLicenseKey or configureServer, then calls obtainLicense or checkLicense. In
 * server mode connectToServer sends a JSON PUT request and keeps the parsed reply in rootNode,
 * which later checks and the getters read. Static settings come from system properties, and
 * tracing goes through a replaceable static Logger.
 */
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

public class LicenseClient {
    public static final String LICENSE_TRACING = "com.hcl.common.license.tracing";
    public static final String LICENSE_SSL_VALIDATION = "com.hcl.common.license.ssl.validation";
    /**
     * Read once at class load, and any value other than "true" in any case turns it off. It
     * selects which connection-manager branch connectToServer builds.
     */
    private static final boolean sslValidation =
            Boolean.parseBoolean(System.getProperty(LICENSE_SSL_VALIDATION, "true"));
    private static final String FNO_READ_TIMEOUT_PROPERTY = "com.hcl.rtist.license.readTimeout";
    private static final int FNO_DEFAULT_READ_TIMEOUT = 10;
    /**
     * Integer.getInteger yields the default when the property is missing or not an integer. The
     * number is in minutes, so the default read timeout is 10 minutes, and it becomes the socket
     * timeout of each pooled connection.
     */
    private static final Timeout readTimeout = Timeout.ofMinutes(
            Integer.getInteger(FNO_READ_TIMEOUT_PROPERTY, FNO_DEFAULT_READ_TIMEOUT));
    private static final String FNO_CONNECT_TIMEOUT_PROPERTY = "com.hcl.rtist.license.connectTimeout";
    private static final int FNO_DEFAULT_CONNECT_TIMEOUT = 5;
    /**
     * Also in minutes: the default of 5 gives a five-minute connect timeout, applied to each
     * request through RequestConfig.
     */
    private static final Timeout connectTimeout = Timeout.ofMinutes(
            Integer.getInteger(FNO_CONNECT_TIMEOUT_PROPERTY, FNO_DEFAULT_CONNECT_TIMEOUT));
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Joined with the host name to form the lease ID, so each user on each machine asks for a
     * separate lease.
     */
    private static final String username = System.getProperty("user.name");

    private String name = null;
    /**
     * These three fields are filled by connectToServer from the last server reply. rootNode stays
     * null until a 200 or 201 reply is parsed, and checkLicense uses that null to decide whether
     * to contact the server.
     */
    String responseContent = "";
    JsonNode rootNode = null;
    int responseCode;
    private ELicensingMode mode = null;
    private String serverUrl = null;
    private long borrowInterval = 0;
    private String licenseKey = null;
    /**
     * Severity levels passed to the Logger. The default logger drops levels below MIN_LEVEL, which
     * is OK, so it prints all of them.
     */
    public final static int OK = 0;
    public final static int INFO  = 1;
    public final static int WARNING  = 2;
    public final static int ERROR = 4;
    public LicenseClient(String name) {
        this.name = name;
    }

    /**
     * Switches to server mode. A later configureLicenseKey switches back, and the stored URL and
     * interval stay in place either way. borrowInterval is in seconds, because connectToServer
     * turns it into an ISO-8601 duration.
     */
    public void configureServer(String url, long borrowInterval) {
        serverUrl = url;
        this.borrowInterval = borrowInterval;
        mode = ELicensingMode.LICENSE_SERVER;
    }

    public void configureServer(String url) {
        // 86400 seconds is one day, sent as the duration PT24H.
        configureServer(url, 86400L);
    }

    public void configureLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        mode = ELicensingMode.LICENSE_KEY;
    }

    /**
     * True only when server mode is active and a URL was given, so configureServer(null) leaves
     * checkLicense with no configured mode.
     */
    public boolean isLicenseServer() {
        if (mode == ELicensingMode.LICENSE_SERVER && serverUrl != null) return true;
        return false;
    }

    public boolean isLicenseKey() {
        if (mode == ELicensingMode.LICENSE_KEY && licenseKey != null) return true;
        return false;
    }

    public String getLicenseKey() {return licenseKey;}
    public String getServer() {return serverUrl;}
    /**
     * These getters read rootNode, so they need a successful server reply first. path returns a
     * missing node for an absent field rather than null, so getErrorMessage then gives an empty
     * string.
     */
    public String getFeature() {return rootNode.path("features").toString();}
    public String getErrorMessage() {return rootNode.path("message").asText();}
    public JsonNode getRootNode() {return rootNode;}
    public String getResponse() {return responseContent;}
    public long getBorrowInterval() {return borrowInterval;}


    /**
     * Contacts the server only in server mode. In key mode it only traces, because checkLicense
     * checks the key later. A failed request surfaces as the exception thrown by connectToServer.
     */
    public void obtainLicense() throws Exception{
        trace("Acquiring license");
        if (isLicenseServer()) {
            connectToServer();
            trace("Successfully acquired the license. Token is %s", getFeature());

        }
    }

    /**
     * Synchronized, so concurrent callers cannot both send a lease request or read rootNode while
     * it is being set. Key mode checks the key against the parsed product version. Server mode
     * contacts the server only while rootNode is null, and afterwards reuses the cached reply.
     */
    public synchronized void checkLicense(String regName, String productVersion) throws Exception{
        final ProductVersion version = new ProductVersion(productVersion);
        if (isLicenseKey()) {
            final LicenseStatus licenseStatus = LicenseKeyChecker.checkLicenseKey(licenseKey, version);
            if (!licenseStatus.isOK())
                throw new Exception(licenseStatus.getMessage());
        } else if (isLicenseServer()) {
            if (rootNode == null) {
                connectToServer();
            }
            if (responseCode != 200 && responseCode != 201) {
                throw new Exception("Problem fetching license");
            }
            if (rootNode != null) {
                // The features node is turned back into JSON text and searched for the substring
                // RT_MODEL, so a reply of {"features":{"RT_MODEL":1}} passes.
                final String lic = rootNode.path("features").toString();
                if (!lic.contains("RT_MODEL"))
                    throw new Exception("feature invalid");
            }
        } else {
            throw new Exception("License is not configured");
        }
    }

    /**
     * Builds a new connection pool and HTTP client on every call. It then sends a PUT to
     * <serverUrl>/leases/<leaseID> and parses the reply.
     */
    private void connectToServer() throws Exception{
        if (serverUrl == null || serverUrl.isBlank())
            throw new Exception("Error connecting to license server : server URL is not specified");
        trace("Using license server URL %s", serverUrl);

        final PoolingHttpClientConnectionManager connectionManager;
        if (sslValidation) {
            // The null keystore makes the factory use the platform's default trust store.
            // setDefault also makes this context the JVM-wide default SSLContext.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            final TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
            sslParameters.setProtocols(new String[] { "TLSv1.2", "TLSv1.3" });
            SSLContext.setDefault(sslContext);
            // The socket factory offers only TLS 1.3. STRICT concurrency makes the pool enforce
            // its limits exactly, and LIFO reuse hands back the most recently used connection
            // first.
            connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                            .setSslContext(sslContext)
                            .setTlsVersions(TLS.V_1_3)
                            .build())
                    .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build())
                    .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
                    .setConnPoolPolicy(PoolReusePolicy.LIFO)
                    .build();
        } else {
            final SSLContext sslContext = SSLContextBuilder.create()
                    .loadTrustMaterial(TrustAllStrategy.INSTANCE)
                    .build();

            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession s) {
                    return true;
                }
            };
            connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                            .setSslContext(sslContext)
                            .setTlsVersions(TLS.V_1_3)
                            .setHostnameVerifier(hostnameVerifier)
                            .build())
                    .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build())
                    .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
                    .setConnPoolPolicy(PoolReusePolicy.LIFO)
                    .build();
        }

        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();

        // This holds the host name, not an address. Stripping every non-alphanumeric character
        // keeps the ID to one URL path segment: host build-01.lan and user dev_2 give
        // build01landev2.
        String localIP = InetAddress.getLocalHost().getHostName();
        String leaseID = (localIP + username).replaceAll("[^a-zA-Z0-9]", "");
        trace("Sending request for leaseID " + leaseID);
        if (!serverUrl.endsWith("/"))
            serverUrl = serverUrl + "/";
        if (!serverUrl.endsWith("/leases/"))
            serverUrl = serverUrl + "leases/";
        URI uri = URI.create(serverUrl+leaseID);
        HttpUriRequestBase httpRequest = new HttpPut(uri);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .build();
        httpRequest.setConfig(requestConfig);

        // With the default interval the body is {"duration":"PT24H","features":{"RT_MODEL":1}},
        // though HashMap does not fix the key order.
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("duration", Duration.ofSeconds(borrowInterval).toString());
        Map<String, Integer> features = new HashMap<>();
        features.put("RT_MODEL", 1);
        jsonMap.put("features", features);

        ObjectMapper objectMapper = new ObjectMapper();
        String payload = objectMapper.writeValueAsString(jsonMap);
        StringEntity body = new StringEntity(payload);
        httpRequest.setEntity(body);
        httpRequest.setHeader("Content-Type", "application/json");
        trace("Sending Request " + httpRequest.toString() + " with payload " + payload);
        CloseableHttpResponse response = httpClient.execute(httpRequest);
        trace("Response recieved" + response);
        responseCode = response.getCode();

        // Both 200 and 201 count as success. Any other status is reported with the reply's message
        // field, and rootNode keeps its previous value.
        if (responseCode == 201 || responseCode == 200) {
            trace("Request sent successfully");
            responseContent = EntityUtils.toString(response.getEntity());
            rootNode = objectMapper.readTree(responseContent);
        } else {
            final String message = objectMapper.readTree(EntityUtils.toString(response.getEntity())).path("message").asText();
            throw new Exception("Error checking license " + message);
        }
    }

    // tracing int level, String format, vararg value of type object
    private static int MIN_LEVEL = OK;
    /**
     * Boolean.getBoolean is true only when the property's text is "true" in any case. enableTrace
     * can change the setting at run time.
     */
    private static boolean TRACE_ENABLED = Boolean.getBoolean(LICENSE_TRACING);
    /**
     * The default logger formats with String.format, prefixes the time of day and prints to
     * standard output, followed by the stack trace of any exception.
     */
    private static Logger LOGGER = (level, exception, message, args) -> {
        if (level < MIN_LEVEL)
            return;
        final String msg = String.format(message, args);
        final String currTime = dateFormat.format(new Date());
        System.out.println(currTime + " : LIC " + msg);
        if (exception != null) {
            exception.printStackTrace();
        }
    };
    /**
     * Replaces the logger for every instance. Passing null silences all output, because log checks
     * for null.
     */
    public static void setLogger(final Logger l) {
        LOGGER = l;
    }
    public static void enableTrace(final boolean value) {
        TRACE_ENABLED = value;
    }
    private static void log(final int level, final Throwable exception,
                            final String message, final Object... args) {
        if (LOGGER != null)
            LOGGER.log(level, exception, message, args);
    }

    private static void log(final int level, final String message, final Object... args) {
        log(level, null, message, args);
    }
    /**
     * Traces are logged at INFO and only when tracing is on. Messages are String.format patterns
     * filled from args.
     */
    private void trace(final String message, final Object... args) {
        if (!TRACE_ENABLED)
            return;
        log(INFO, message, args);
    }

    /**
     * Emits four separate trace lines, so nothing is written when tracing is off.
     */
    private void traceException(final Exception e, final String message, final Object... args) {
        trace(message, args);
        trace("Exception: %s", e.toString());
        trace("Message: %s", e.getMessage());
        trace("Stacktrace: %s", Arrays.toString(e.getStackTrace()));
    }
    /**
     * Receives every log call with its level (OK, INFO, WARNING or ERROR), an optional exception,
     * and a String.format pattern with its arguments.
     */
    @FunctionalInterface
    public interface Logger {
        void log(int level, Throwable exception, String message, Object... args);
    }
}
