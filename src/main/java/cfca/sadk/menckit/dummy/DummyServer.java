/*
 * Runs a demo HTTP server on the JDK's built-in HttpServer that performs an SM2-based key exchange
 * with a client and then answers encrypted business messages. A single context at "/" handles
 * every request: ParameterFilter first parses the query string into an exchange attribute, then
 * the handler dispatches on the path prefix to a method that returns a text body. The key exchange
 * stores a session handle under "sessionHandle" in the context attributes, which every connection
 * shares. The business request decrypts with that handle, may replace it, and encrypts a
 * timestamped reply. Each response also carries hex session values as headers.
 */
package cfca.sadk.menckit.dummy;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.asn1.SeMessage;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.api.ServerHelper;
import cfca.sadk.menckit.server.impl.SM2Decryptor;
import cfca.sadk.menckit.server.impl.ServerRandom;
import cfca.sadk.org.bouncycastle.asn1.cms.EnvelopedData;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <pre>
 * The business server implementation demo, includes the operations described as follows:
 *
 * - {@code Filter ParameterFilter}: to parse a query string inside the URI into a set of name-value pairs
 * - {@code DummyServer.start()}: to start the server
 * - {@code DummyServer.buildCallbackImpl()}: build the callback
 * - {@code DummyServer.serverRandomRequest()}: Exchange the client and server random numbers
 * - {@code DummyServer.serverBusinessRequest()}: Decrypt the SM2 encrypted data sent by the client (SeMessage format),
 *                                               and encrypt the data before sending the response to the client
 * </pre>
 */
@SuppressWarnings("restriction")
public class DummyServer {

	/**
	 * Every debug entry goes both to this logger and to stderr.
	 */
	public static Logger dummyLogger = LoggerFactory.getLogger("dummy");

	final int port;

	final int timeout;

	/**
	 * Sizes the fixed thread pool that runs every handler call, so up to this many requests are
	 * served at once.
	 */
	final int numThread;

	/**
	 * Set only by start; help prefixes every listed link with it.
	 */
	String httpurl;

	protected DummyServer(int port, int timeout, int numThread)
			throws Exception {
		this.port = port;
		this.timeout = timeout;
		this.numThread = numThread;
	}

	/**
	 * Builds the pool, server, decryptor and helper once, so all request threads share them, then
	 * starts the server and returns.
	 */
	void start() throws Exception {
		ExecutorService service = Executors.newFixedThreadPool(numThread);

		InetSocketAddress address = new InetSocketAddress(port);

		// Used only for the displayed URL; the server itself binds to the wildcard address for the
		// port.
		String host = InetAddress.getLocalHost().getHostAddress();
		httpurl = String.format("http://%s:%s", host, port);

		debug("address", address);
		debug("host", host);
		debug("port", port);
		debug("httpurl", httpurl);

		// A backlog of 0 lets the system choose the default queue length.
		HttpServer server = HttpServer.create(address, 0);

		final SM2Decryptor callback = buildCallbackImpl();

		final ServerHelper helper = new ServerHelper(true);

		// The "/" context receives every path, and the dispatch below chooses by prefix.
		HttpContext context = server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.err.println();
				
				OutputStream output = null;
				try {

					long strTime = System.currentTimeMillis();

					// get context attributes
					HttpContext context = exchange.getHttpContext();

					URI requestURI = exchange.getRequestURI();
					debug("RequestURI", requestURI);

					// call business method
					String callResult;
					// Matching uses startsWith in this order, so "/helpme" runs help and
					// "/sessionX" runs session.
					if (requestURI.getPath().startsWith("/help")) {
						callResult = help();
					}
					else if (requestURI.getPath().startsWith("/certs")) {
						callResult = certs(context);
					}
					else if (requestURI.getPath().startsWith("/clear")) {
						callResult = clear(context);
					}
					else if (requestURI.getPath().startsWith("/session")) {
						callResult = session(context);
					}
					else if (requestURI.getPath().startsWith("/serverRandomRequest")) {
						callResult = serverRandomRequest(context, exchange,
								callback, helper);
					}
					else if (requestURI.getPath().startsWith("/businessRequest")) {
						callResult = serverBusinessRequest(context, exchange,
								callback, helper);
					}
					else {
						// An unknown path still gets a 200 response with the body "none".
						callResult = "none";
					}

					// set return headers
					setHeaders(exchange);

					// what was returned
					debug("CallResult", callResult);

					// prepare returned body
					byte[] dataResult = callResult.getBytes(Charset
							.defaultCharset());

					// set return headers
					Headers responseHeaders = exchange.getResponseHeaders();
					// Headers must be set before sendResponseHeaders, because they are sent with
					// it; this is also why setHeaders runs earlier.
					responseHeaders.set("Content-Type", "text/plain");
					// A length of 0 selects chunked encoding, so a body of any size can follow.
					exchange.sendResponseHeaders(200, 0);

					// send returned body
					output = exchange.getResponseBody();
					output.write(dataResult, 0, dataResult.length);
					output.flush();
					output.close();
					// Clearing the reference keeps the finally block from closing the stream
					// again.
					output = null;

					long callTime = System.currentTimeMillis() - strTime;
					debug("CallTime", callTime);
				}
				catch (Exception e) {
					// The failure is returned as a 403 whose body is the exception text and one
					// stack frame per CRLF line.
					Loggings.errorLogger.error("call failed", e);
					e.printStackTrace();
					StackTraceElement[] trace = e.getStackTrace();
					StringBuilder builder = new StringBuilder(512);
					builder.append(e).append("\r\n");
					for (int i = 0; i < trace.length; i++) {
						builder.append(trace[i]).append("\r\n");
					}
					byte[] dataResult = builder.toString().getBytes();
					exchange.sendResponseHeaders(403, 0);

					// send returned body
					output = exchange.getResponseBody();
					output.write(dataResult, 0, dataResult.length);
					output.flush();
					output.close();
				}
				finally {
					// On the normal path output is null here, so this close runs only if the error
					// path opened the stream or a write threw midway.
					if (null != output) {
						try {
							output.close();
						}
						catch (IOException e) {
							Loggings.errorLogger.error("http close failed", e);
						}
					}
					// close http exchange
					exchange.close();
				}
			}
		});

		// The filter runs before the handler, so the "parameters" attribute read by getParameter
		// exists for every request that reaches the handler.
		context.getFilters().add(new ParameterFilter());
		server.setExecutor(service);
		server.start();
	}

	/**
	 * Lists the endpoints, one per CRLF line; the two request endpoints take their payload in the
	 * message query parameter.
	 */
	protected String help() throws Exception {
		StringBuilder builder = new StringBuilder(512);
		builder.append(httpurl).append("/help").append("\r\n");
		builder.append(httpurl).append("/certs").append("\r\n");
		builder.append(httpurl).append("/clear").append("\r\n");
		builder.append(httpurl).append("/session").append("\r\n");
		builder.append(httpurl).append("/serverRandomRequest?message=XXXX").append("\r\n");
		builder.append(httpurl).append("/businessRequest?message=XXXX").append("\r\n");
		builder.append(httpurl).append("/help").append("\r\n");
		return builder.toString();
	}

	/**
	 * Removes every context attribute, including the shared session handle, so session then
	 * returns "none" and setHeaders adds no headers for any client.
	 */
	protected String clear(HttpContext context) throws Exception {
		context.getAttributes().clear();
		return "clear finished.";
	}

	/**
	 * Parses the embedded SM2 data with CertUtil.getCertFromSM2 and returns the certificate's DER
	 * encoding in Base64.
	 */
	protected String certs(HttpContext context) throws Exception {
		// build the server certificate
		X509Cert serverSign = CertUtil
						.getCertFromSM2("MIIDIAIBATBHBgoqgRzPVQYBBAIBBgcqgRzPVQFoBDBNe4z4rmAMmXcLYA4h59nf2h8h0Z8B91BKu0BLVvY9HqxUtyoqP1f3ri1Fo5Le33QwggLQBgoqgRzPVQYBBAIBBIICwDCCArwwggJhoAMCAQICBSBFeQKBMAwGCCqBHM9VAYN1BQAwXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBURVNUIFNNMiBPQ0ExMTAeFw0yMTA4MDIwODQzNDlaFw0yMjA4MDIwODQzNDlaMGAxCzAJBgNVBAYTAkNOMQ4wDAYDVQQKDAVPQ0ExMTEPMA0GA1UECwwGVFBDLVMzMRUwEwYDVQQLDAxJbmRpdmlkdWFsLTIxGTAXBgNVBAMMEGJlY2xvdTAwMDAwMDAyMDUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATaBKotB2Uo5hrHcFlg/SxbF9scsB0EXbstlu9NWhxnHlyy08EROMV0yPxuGHGI6N5V0FO1HRT0sq3kIpTAP2qgo4IBBzCCAQMwHwYDVR0jBBgwFoAUvqZ+TT18j6BV5sEvCS4sIEOzQn8wDAYDVR0TAQH/BAIwADBIBgNVHSAEQTA/MD0GCGCBHIbvKgECMDEwLwYIKwYBBQUHAgEWI2h0dHA6Ly93d3cuY2ZjYS5jb20uY24vdXMvdXMtMTUuaHRtMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly8yMTAuNzQuNDIuMy9PQ0ExMS9TTTIvY3JsMTIzMDAuY3JsMA4GA1UdDwEB/wQEAwIDODAdBgNVHQ4EFgQU4gHRss+gdI7AAQMzBmhG3cFONvswHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAwGCCqBHM9VAYN1BQADRwAwRAIgUQ9UwAjVCvKR6tefOzBarjGPCcK9gk+LydZUTOUt6NwCID+cBqRBaDAE/eUbiZc8P0IBK10+ckB7PbNa4O4Jm9Ak"
										.getBytes());

		return Strings.encodeBase64(serverSign.getEncoded());
	}

	/**
	 * Rebuilds a ServerRandom from the stored handle string and reports its mode, randoms and
	 * session key in Base64, with each label right-aligned to 32 characters.
	 */
	protected String session(HttpContext context) throws Exception {
		String sessionHandle = (String) context.getAttributes().get("sessionHandle");
		debugHandle("sessionHandle", sessionHandle);
		String sessionInfo = "none";
		if(sessionHandle != null) {
			StringBuilder builder = new StringBuilder(256);
			ServerRandom srandom = new ServerRandom(sessionHandle);
			builder.append(String.format("%32s: %s", "#isGCMMode", srandom.isGCMMode())).append("\r\n");
			builder.append(String.format("%32s: %s", "#clientRandom", Strings.encodeBase64(srandom.getClientRandom()))).append("\r\n");
			builder.append(String.format("%32s: %s", "#serverRandom", Strings.encodeBase64(srandom.getServerRandom()))).append("\r\n");
			builder.append(String.format("%32s: %s", "#sessionKey", Strings.encodeBase64(srandom.getSessionKey()))).append("\r\n");
			sessionInfo = builder.toString();
		}
		return sessionInfo;
	}

	protected String serverRandomRequest(HttpContext context,
										 HttpExchange exchange,
										 SM2Decryptor callback,
										 ServerHelper helper)
			throws Exception {
		
		// 16 random bytes encode to 24 Base64 characters, which are 6 groups of 4 with "=="
		// padding, and this string is handed to exchangeKey.
		String serverRandom = Strings.encodeBase64(RandomHelper.genBytes(16));
		debug("serverRandom", serverRandom);

		// get parameter
		String serverRandomRequest = getParameter(exchange, "message");
		debug("serverRandomRequest", serverRandomRequest);

		// exchange key
		String[] exchangeKeyHandle = new String[1];
		// The message parameter carries the client's request as Base64.
		byte[] serverRandomRequestBytes = Strings.decodeBase64(serverRandomRequest);
		// exchangeKeyHandle is a one-element out-parameter that exchangeKey fills with the new
		// session handle; the returned bytes are the response for the client.
		byte[] serverRandomResponseBytes = helper.exchangeKey(callback, serverRandom, serverRandomRequestBytes, exchangeKeyHandle);

		String serverRandomResponse = Strings.encodeBase64(serverRandomResponseBytes);
		debug("serverRandomResponse", serverRandomResponse);
		
		String sessionHandle = exchangeKeyHandle[0];
		debugHandle("exchangeKeyHandle", sessionHandle);
		
		// Stored in the context and not per connection, so a key exchange from any client replaces
		// the handle used by every later business request.
		context.getAttributes().put("sessionHandle", exchangeKeyHandle[0]);
		return serverRandomResponse;
	}

	protected String serverBusinessRequest(HttpContext context,
										   HttpExchange exchange,
										   SM2Decryptor callback,
										   ServerHelper helper)
			throws Exception {

		// Null if no key exchange has happened yet or after clear.
		String sessionHandle = (String) context.getAttributes().get("sessionHandle");
		debugHandle("sessionHandle", sessionHandle);
		
		// get parameter
		String clientEncryptData = getParameter(exchange, "message");
		debug("clientEncryptData", clientEncryptData);

		// decrypt business message
		byte[] clientEncryptBytes = Strings.decodeBase64(clientEncryptData);
		// decryptionKeyHandle is in-out: it passes the stored handle, and its element 0 is checked
		// afterwards for a change. encryptionKeyHandle is only filled by decryptMessage.
		String[] decryptionKeyHandle = new String[] { sessionHandle };
		String[] encryptionKeyHandle = new String[1];
		byte[] decryptResult = helper.decryptMessage(callback, clientEncryptBytes, decryptionKeyHandle, encryptionKeyHandle);
		debug("decryptBase64Result", Strings.encodeBase64(decryptResult));
		// Decoded as UTF-8 for logging only; the reply does not depend on the plaintext.
		debug("decryptResult", new String(decryptResult, "UTF8"));

		// debugging
		if(sessionHandle == null
			|| !sessionHandle.equals(decryptionKeyHandle[0])) {
			// When nothing was stored, or decryption reported a different handle, that handle
			// becomes the stored session for later requests and for the response headers.
			debugHandle("exchangeKeyHandle", decryptionKeyHandle[0]);
			context.getAttributes().put("sessionHandle", decryptionKeyHandle[0]);
		}
		// This overload also parses the client message and compares its key tag with the
		// session's.
		debugHandle("encryptionKeyHandle", encryptionKeyHandle[0], clientEncryptBytes);

		// call business process
		String randomData = randomData();
		byte[] sourceData = randomData.getBytes("UTF8");
		debug("sourceRandomxData", new String(sourceData));
		debug("sourceRandomxData", Strings.encodeBase64(sourceData));

		// encrypt business message
		byte[] serverEncryptData = helper.encryptMessage(sourceData, encryptionKeyHandle[0]);

		// The encrypted reply goes back as Base64 in the plain-text body.
		String serverEncryptResult = Strings.encodeBase64(serverEncryptData);
		debug("serverEncryptResult", serverEncryptResult);

		return serverEncryptResult;
	}

	/**
	 * Reads the map set by ParameterFilter; a missing key gives null, and a key sent twice holds a
	 * List, which makes the String cast throw ClassCastException.
	 */
	final String getParameter(HttpExchange exchange,
							  String parameter)
			throws Exception {
		Map<String, Object> parameters = (Map<String, Object>) exchange
				.getAttribute("parameters");
		return (String) parameters.get(parameter);
	}

	/**
	 * When a session handle is stored, adds its session key and both randoms as hex response
	 * headers; returns the handle or null. It must run before sendResponseHeaders.
	 */
	final String setHeaders(HttpExchange exchange) throws Exception {
		String sessionKey = (String) exchange.getHttpContext().getAttributes().get(
				"sessionHandle");
		if (sessionKey != null) {
			ServerRandom srandom = new ServerRandom(sessionKey);
			setHeader(exchange, "#sessionKey", Strings.encodeHex(srandom
					.getSessionKey()));
			setHeader(exchange, "#clientRandom", Strings.encodeHex(srandom
					.getClientRandom()));
			setHeader(exchange, "#serverRandom", Strings.encodeHex(srandom
					.getServerRandom()));
		}
		return sessionKey;
	}
	
	
	/**
	 * Produces text such as "ServerHello#" followed by yyyyMMddHHmmss and a zone offset like
	 * +0800.
	 */
	final String randomData() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and
        // handlers run on pool threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
        return String.format("ServerHello#%s", dateFormat.format(new Date()));
	}

	/**
	 * Base64 SM2 file text that buildCallbackImpl registers on the decryptor and also reads the
	 * certificate from.
	 */
	final String sm2FileData = "MIIDIAIBATBHBgoqgRzPVQYBBAIBBgcqgRzPVQFoBDBNe4z4rmAMmXcLYA4h59nf2h8h0Z8B91BKu0BLVvY9HqxUtyoqP1f3ri1Fo5Le33QwggLQBgoqgRzPVQYBBAIBBIICwDCCArwwggJhoAMCAQICBSBFeQKBMAwGCCqBHM9VAYN1BQAwXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBURVNUIFNNMiBPQ0ExMTAeFw0yMTA4MDIwODQzNDlaFw0yMjA4MDIwODQzNDlaMGAxCzAJBgNVBAYTAkNOMQ4wDAYDVQQKDAVPQ0ExMTEPMA0GA1UECwwGVFBDLVMzMRUwEwYDVQQLDAxJbmRpdmlkdWFsLTIxGTAXBgNVBAMMEGJlY2xvdTAwMDAwMDAyMDUwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATaBKotB2Uo5hrHcFlg/SxbF9scsB0EXbstlu9NWhxnHlyy08EROMV0yPxuGHGI6N5V0FO1HRT0sq3kIpTAP2qgo4IBBzCCAQMwHwYDVR0jBBgwFoAUvqZ+TT18j6BV5sEvCS4sIEOzQn8wDAYDVR0TAQH/BAIwADBIBgNVHSAEQTA/MD0GCGCBHIbvKgECMDEwLwYIKwYBBQUHAgEWI2h0dHA6Ly93d3cuY2ZjYS5jb20uY24vdXMvdXMtMTUuaHRtMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly8yMTAuNzQuNDIuMy9PQ0ExMS9TTTIvY3JsMTIzMDAuY3JsMA4GA1UdDwEB/wQEAwIDODAdBgNVHQ4EFgQU4gHRss+gdI7AAQMzBmhG3cFONvswHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAwGCCqBHM9VAYN1BQADRwAwRAIgUQ9UwAjVCvKR6tefOzBarjGPCcK9gk+LydZUTOUt6NwCID+cBqRBaDAE/eUbiZc8P0IBK10+ckB7PbNa4O4Jm9Ak";
	
 	final SM2Decryptor buildCallbackImpl() throws Exception {
		final String sm2FilePass = "Cfca+1234@Tex";

		SM2Decryptor callback = new SM2Decryptor("<DECRYPTOR_PASSWORD>");

		 // Registers the SM2 file and its password on the decryptor; start passes this decryptor
		 // to exchangeKey and decryptMessage for every request.
		 callback.addDecryptCert(sm2FileData, sm2FilePass);
		
		X509Cert cert = CertUtil
				.getCertFromSM2(Strings.decodeBase64(sm2FileData));
		
		// Prints the certificate so it can be matched with what clients hold.
		System.err.println("mycert: " + Strings.encodeBase64(cert.getEncoded()));
		System.err.println("mycert: " + new SM2Cert(cert));
		return callback;
	}

	/**
	 * Skips null values instead of setting an empty header; returns the value either way.
	 */
	final String setHeader(HttpExchange exchange,
						   String parameter,
						   String value) throws Exception {
		if (value != null) {
			exchange.getResponseHeaders().set(parameter, value);
		}
		return value;
	}

	/**
	 * Stores the value in the context attributes, which every request on the context shares.
	 */
	final String setContext(HttpExchange exchange,
							String parameter,
							String value) throws Exception {
		exchange.getHttpContext().getAttributes().put(parameter, value);
		return value;
	}

	/**
	 * Parses the query string into a map of name to String, or to a List of Strings for repeated
	 * names, and stores it on the exchange as "parameters".
	 */
	@SuppressWarnings("unchecked")
	final class ParameterFilter extends Filter {

		/**
		 * Read once when the filter is built, and used as the charset for URL decoding.
		 */
		final String encoding = System.getProperty("file.encoding");

		public String description() {
			return "Parses the requested URI for parameters";
		}

		public void doFilter(HttpExchange exchange,
							 Chain chain)
				throws IOException {
			// If parsing throws, chain.doFilter is not reached and the handler does not run for
			// that request.
			parseQueryParameters(exchange);
			chain.doFilter(exchange);
		}

		/**
		 * @throws UnsupportedEncodingException
		 */
		@SuppressWarnings("deprecation")
		protected void parseQueryParameters(HttpExchange exchange)
				throws UnsupportedEncodingException {
			// A fresh map is made per exchange and set even when there is no query, so
			// getParameter always finds a map.
			Map<String, Object> parameters = new HashMap<String, Object>();

			// get query string
			String rawQuery = exchange.getRequestURI().getRawQuery();
			debug("rawQuery", rawQuery);

			// The whole query is decoded and spaces are turned back into '+', because URLDecoder
			// maps '+' to a space and Base64 uses '+'. For example "message=ab+c" decodes to "ab
			// c" and becomes "ab+c" again.
			if (rawQuery != null) {
				// parse query strings
				String newQuery = URLDecoder.decode(rawQuery, encoding).replace(
						' ', '+');
				debug("newQuery", newQuery);

				if (newQuery != null) {
					String[] pairs = newQuery.split("[&]");

					for (String pair : pairs) {
						int index = pair.indexOf('=');

						// A pair with no '=' or with nothing after the first '=' rejects the whole
						// request, while "=abc" passes with an empty key.
						if (index < 0 || index == pair.length() - 1) {
							throw new UnsupportedEncodingException(
									"pair invalid");
						}

						// The split happens at the first '=', so "message=abc==" gives the key
						// "message" and the value "abc==", which keeps Base64 padding.
						String key = pair.substring(0, index);
						String value = pair.substring(index + 1);

						// The first value is stored as a String, a second one turns it into a List
						// of both, and later values are appended.
						if (parameters.containsKey(key)) {
							Object obj = parameters.get(key);
							if (obj instanceof List) {
								List<String> values = (List<String>) obj;
								values.add(value);
							} else if (obj instanceof String) {
								List<String> values = new ArrayList<String>();
								values.add((String) obj);
								values.add(value);
								parameters.put(key, values);
							}
						} else {
							parameters.put(key, value);
						}
					}
				}
			}

			// set httpexchange attribute
			exchange.setAttribute("parameters", parameters);
		}

	}

	/**
	 * @param name
	 * @param value
	 */
	final void debug(String name,
					 Object value) {
		// Writes the entry to the logger and to stderr with the name right-aligned to 32
		// characters.
		dummyLogger.info("{}: {}", name, value);
		System.err.println(String.format("%32s: %s", name, value));
	}

	/**
	 * @throws Exception
	 */
	final void debugHandle(String name,
						   String sessionHandle)
			throws Exception {
		debug(name, sessionHandle);
		// The fields are read from a ServerRandom rebuilt from the handle string, so only a
		// non-null handle is parsed.
		if(sessionHandle != null) {
			ServerRandom srandom = new ServerRandom(sessionHandle);
			debug("isGCMMode", srandom.isGCMMode());
			debug("clientRandom", Strings.encodeBase64(srandom.getClientRandom()));
			debug("serverRandom", Strings.encodeBase64(srandom.getServerRandom()));
			debug("sessionKey", Strings.encodeBase64(srandom.getSessionKey()));
		}
	}

	/**
	 * @throws Exception
	 */
	final void debugHandle(String name,
						   String sessionHandle,
						   byte[] encryptData)
			throws Exception {
		debug(name, sessionHandle);
		byte[] keyTagRsp = null;
		if(sessionHandle != null) {
			ServerRandom srandom = new ServerRandom(sessionHandle);
			debug("isGCMMode", srandom.isGCMMode());
			debug("clientRandom", Strings.encodeBase64(srandom.getClientRandom()));
			debug("serverRandom", Strings.encodeBase64(srandom.getServerRandom()));
			debug("sessionKey", Strings.encodeBase64(srandom.getSessionKey()));
			debug("keyTagRsp", Strings.encodeBase64(srandom.getKeyTag()));
			keyTagRsp = srandom.getKeyTag();
		}
		// Unwraps SeMessage, then ContentInfo, then EnvelopedData, and takes only the first
		// recipient's SM2-encrypted key.
		ContentInfo contentInfo = ContentInfo.getInstance(SeMessage.getInstance(encryptData).getEncryptData());
		EnvelopedData data = EnvelopedData.getInstance(contentInfo.getContent());
		KeyTransRecipientInfo recipientInfo = KeyTransRecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(0));
		ASN1SM2Cipher cipher = ASN1SM2Cipher.getInstance(recipientInfo.getEncryptedKey().getOctets());
		// raw cipher bytes in C1C3C2 order
		byte[] rawC1C3C2 = cipher.getEncryptedBytes(4);
		// Takes the first REQ_LENGTH bytes (96). Arrays.copyOfRange pads with zeros if the cipher
		// is shorter.
		byte[] keyTagReq = Arrays.copyOfRange(rawC1C3C2, 0, REQ_LENGTH);
		debug("keyTagReq", Strings.encodeBase64(keyTagReq));
		// With no session handle keyTagRsp is null, so the comparison is false.
		boolean keyTagComparedResult = Arrays.equals(keyTagRsp, keyTagReq);
		debug("keyTagComparedResult", keyTagComparedResult);
	}

	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Prints the options with their default values.
		System.err.println("-port=7001 -numThread=64 -timeout=0");

		int port = 7001;
		int numThread = 64;
		int timeout = 0;

		// Unknown arguments are ignored, a later repeat of an option overrides an earlier one, and
		// a non-numeric value throws NumberFormatException.
		for (String arg : args) {
			if (arg.startsWith("-numThread=")) {
				numThread = Integer.parseInt(arg
						.substring("-numThread=".length()));
			}
			else if (arg.startsWith("-port=")) {
				port = Integer.parseInt(arg.substring("-port=".length()));
			}
			else if (arg.startsWith("-timeout=")) {
				timeout = Integer.parseInt(arg.substring("-timeout=".length()));
			}
		}

		System.err.println("numThread: " + numThread);
		System.err.println("port: " + port);
		System.err.println("soTimeout: " + timeout);

		// start server
		DummyServer server = new DummyServer(port, timeout, numThread);
		server.start();
	}

	/**
	 * Length of the key tag taken from the start of the SM2 encrypted key (96).
	 */
	private static final int REQ_LENGTH = 32 * 3;

}
