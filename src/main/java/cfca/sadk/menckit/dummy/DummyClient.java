/*
 * Runs a small HTTP test server that plays the client side of a random exchange and message
 * encryption, with one URL path per step and each result returned as plain text. start binds the
 * port, sends every path through one handler that picks a method by path prefix, and installs a
 * filter that parses the query string into a map the methods read their "data" value from. All
 * methods share one ClientConnection kept in the context attributes under "conn". connInit builds
 * it lazily from the held Base64 certificate, /certs replaces it and /clear drops it.
 * serverRandomRequest and importServerRandom feed the exchange, and the two message methods then
 * use the same connection.
 */
package cfca.sadk.menckit.dummy;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.menckit.client.ClientConnection;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DummyClient {

	/**
	 * Named "dummy"; debug writes every traced value here and also to stderr.
	 */
	public static Logger dummyLogger = LoggerFactory.getLogger("dummy");

	final int port;
	final int timeout;
	final int numThread;
	/**
	 * Set only by start; help prefixes every listed path with it.
	 */
	String httpurl;
	
	protected DummyClient(int port, int timeout, int numThread) throws Exception{
		this.port = port;
		this.timeout = timeout;
		this.numThread = numThread;
	}
	
	void start() throws Exception{
		// Becomes the server's executor, so at most numThread requests run at once.
		ExecutorService service = Executors.newFixedThreadPool(numThread);
		InetSocketAddress address = new InetSocketAddress(this.port);
		String host = InetAddress.getLocalHost().getHostAddress();
		this.httpurl = String.format("http://%s:%s", host, this.port);
		
		debug("address", address);
		debug("host", host);
		debug("port", port);
		debug("httpurl", this.httpurl);
		
		// Backlog 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(address, 0);
		// The single "/" context receives every path; dispatch below is by prefix, and the
		// attributes of this one context hold the shared connection.
		HttpContext context = server.createContext("/", new HttpHandler(){
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				System.err.println();
				OutputStream output = null;
				try{
					long strTime = System.currentTimeMillis();
					HttpContext context = exchange.getHttpContext();
					URI requestURI = exchange.getRequestURI();
					debug("RequestURI", requestURI);
					String callResult;
					// startsWith also matches longer paths such as "/helpme". No listed prefix is
					// a prefix of another, so the order of the tests does not change the result.
					if(requestURI.getPath().startsWith("/help")){
						callResult = help();
					}else if(requestURI.getPath().startsWith("/session")){
						callResult = session(context, exchange);
					}else if(requestURI.getPath().startsWith("/clear")){
						callResult = clear(context, exchange);
					}else if(requestURI.getPath().startsWith("/certs")){
						callResult = certs(context, exchange);
					}else if(requestURI.getPath().startsWith("/serverRandomRequest")){
						callResult = serverRandomRequest(context, exchange);
					}else if(requestURI.getPath().startsWith("/importServerRandom")){
						callResult = importServerRandom(context, exchange);
					}else if(requestURI.getPath().startsWith("/encryptMessageBySM2")){
						callResult = encryptMessageBySM2(context, exchange);
					}else if(requestURI.getPath().startsWith("/decryptMessageBySM4")){
						callResult = decryptMessageBySM4(context, exchange);
					}else{
						// Unknown paths get the literal text "/help", not the help listing.
						callResult = "/help";
					}
					debug("CallResult", callResult);
					
					byte[] dataResult = callResult.getBytes(Charset.defaultCharset());
					Headers responseHeaders = exchange.getResponseHeaders();
					responseHeaders.set("Content-Type", "text/plain");
					// A length of 0 makes the body chunked, so its size need not be known before
					// writing.
					exchange.sendResponseHeaders(200, 0);
					output = exchange.getResponseBody();
					output.write(dataResult, 0, dataResult.length);
					output.flush();
					output.close();
					// Nulling output stops the finally block from closing the stream a second
					// time.
					output = null;
					
					long callTime = System.currentTimeMillis() - strTime;
					debug("CallTime", callTime);
				}catch(Exception e){
					Loggings.errorLogger.error("call failed", e);
					e.printStackTrace();
					StackTraceElement[] trace = e.getStackTrace();
					StringBuilder builder = new StringBuilder(512);
					builder.append(e).append("\r\n");
					for (int i = 0; i < trace.length; i++){
						builder.append(trace[i]).append("\r\n");
					}
					byte[] dataResult = builder.toString().getBytes();
					exchange.sendResponseHeaders(403, 0);
					output = exchange.getResponseBody();
					output.write(dataResult, 0, dataResult.length);
					output.flush();
					output.close();
					return;
				}finally{
					if(output != null){
						try{
							output.close();
						}catch(IOException e){
							Loggings.errorLogger.error("http close failed", e);
						}
					}
					// Runs on success and on failure, so each exchange is released.
					exchange.close();
				}
			}
		});
		
		//可以生成ParameterFilter对象，传递到HttpContext对象（HTTP的上下文）
		context.getFilters().add(new ParameterFilter());
		server.setExecutor(service);
		server.start();
	}
	
	protected String help() throws Exception{
		StringBuilder builder = new StringBuilder(512);
		builder.append(this.httpurl).append("/help").append("\r\n");
		builder.append(this.httpurl).append("/session").append("\r\n");
		builder.append(this.httpurl).append("/clear").append("\r\n");
		builder.append(this.httpurl).append("/certs").append("\r\n");
		builder.append(this.httpurl).append("/certs?data=XXXX").append("\r\n");
		builder.append(this.httpurl).append("/serverRandomRequest?data=XXXX").append("\r\n");
		builder.append(this.httpurl).append("/importServerRandom?data=XXXX").append("\r\n");
		builder.append(this.httpurl).append("/encryptMessageBySM2?data=XXXX").append("\r\n");
		builder.append(this.httpurl).append("/decryptMessageBySM4?data=XXXX").append("\r\n");
		builder.append(this.httpurl).append("/help").append("\r\n");
		return builder.toString();
	}
	
	/**
	 * With a non-empty data value, decodes it as a Base64 certificate and stores a new connection
	 * under "conn", dropping any randoms held by the old one. It also keeps the Base64 text so
	 * connInit rebuilds from it after /clear. The current certificate text is returned either way.
	 */
	protected String certs(HttpContext context, HttpExchange exchange) throws Exception{
		String value = getParameter(exchange, "data");
		if(value != null && value.length() != 0){
			SM2Cert sm2Cert = new SM2Cert(Strings.decodeBase64(value));
			ClientConnection client = new ClientConnection("sharkPin", sm2Cert, true);
			context.getAttributes().put("conn", client);
			this.mycert = value;
		}
		return this.mycert;
	}
	
	protected String clear(HttpContext context, HttpExchange exchange) throws Exception{
		// Removes every attribute, including "conn", so the next connInit starts over from mycert.
		context.getAttributes().clear();
		return "clear finished.";
	}
	
	/**
	 * Only reads the connection and never creates one; without it the answer is "none" and no
	 * headers are added.
	 */
	protected String session(HttpContext context, HttpExchange exchange) throws Exception{
		ClientConnection conn = (ClientConnection) context.getAttributes().get("conn");
		String sessionInfo = "none";
		if(conn != null){
			StringBuilder builder = new StringBuilder(256);
			// %32s right-aligns each label in 32 columns, matching the layout of debug.
			builder.append(String.format("%32s: %s", "clientRandom", conn.getClientRandom())).append("\r\n");
			builder.append(String.format("%32s: %s", "serverRandom", conn.getServerRandom())).append("\r\n");
			sessionInfo = builder.toString();
		}
		setHeaders(exchange, conn);
		debug("sessionInfo", sessionInfo);
		return sessionInfo;
	}
	
	protected String serverRandomRequest(HttpContext context, HttpExchange exchange) throws Exception{
		ClientConnection conn = connInit(context);
		String clientRandom = getParameter(exchange, "data");
		// Without data, 16 random bytes are used, which Base64 encodes as 24 characters.
		if(clientRandom == null){
			clientRandom = Strings.encodeBase64(RandomHelper.genBytes(16));
		}
		debug("clientRandom", clientRandom);
		// The random goes to the connection as its Base64 text, and the returned bytes are Base64
		// encoded for the reply.
		byte[] serverRandomRequestBytes = conn.encryptClientRandom(clientRandom);
		String serverRandomRequest = Strings.encodeBase64(serverRandomRequestBytes);
		debug("clientRandom", clientRandom);
		debug("serverRandomRequest", serverRandomRequest);
		setHeaders(exchange, conn);
		return serverRandomRequest;
	}

	protected String importServerRandom(HttpContext context, HttpExchange exchange) throws Exception{
		String serverRandomResponse = getParameter(exchange, "data");
		// The response is required here; a missing value ends in the 403 path.
		if(serverRandomResponse == null){
			throw new IllegalArgumentException("dataInvalid");
		}
		debug("serverRandomResponse", serverRandomResponse);
		byte[] serverRandomResponseBytes = Strings.decodeBase64(serverRandomResponse);
		ClientConnection conn = connInit(context);
		// Uses the same shared connection that produced the client random, so this must follow
		// serverRandomRequest on that connection.
		conn.exchangeKey(serverRandomResponseBytes);
		debug("clientRandom", conn.getClientRandom());
		debug("serverRandom", conn.getServerRandom());
		setHeaders(exchange, conn);
		return "ok";
	}
	
	protected String encryptMessageBySM2(HttpContext context, HttpExchange exchange) throws Exception{
		String randomData = getParameter(exchange, "data");
		if(randomData == null){
			// Without data the message has the shape "ClientHello#yyyyMMddHHmmss" plus the zone
			// offset.
			randomData = randomData();
		}
		debug("sourceData", randomData);
		byte[] sourceData = randomData.getBytes(Charset.defaultCharset());
		ClientConnection conn = connInit(context);
		byte[] clientEncryptData = conn.encryptMessage(sourceData);
		String clientEncryptMessage = Strings.encodeBase64(clientEncryptData);;
		debug("clientEncryptMessage", clientEncryptMessage);
		setHeaders(exchange, conn);
		return clientEncryptMessage;
	}

	protected String decryptMessageBySM4(HttpContext context, HttpExchange exchange) throws Exception{
		String serverEncryptMessage = getParameter(exchange, "data");
		if(serverEncryptMessage == null){
			throw new IllegalArgumentException("dataInvalid");
		}
		debug("serverEncryptData", serverEncryptMessage);
		byte[] serverEncryptData = Strings.decodeBase64(serverEncryptMessage);
		ClientConnection conn = connInit(context);
		byte[] decryptData = conn.decryptMessage(serverEncryptData);
		debug("decryptData", Strings.encodeBase64(decryptData));
		// The bytes are logged as Base64 above so binary output stays readable, then decoded with
		// the default charset for the reply.
		String decryptResult = new String(decryptData, Charset.defaultCharset());
		setHeaders(exchange, conn);
		return decryptResult;
	}
	
	/**
	 * Reads the map stored by ParameterFilter. A repeated key is stored as a List, so the String
	 * cast then throws and the request is answered with 403.
	 */
	final String getParameter(HttpExchange exchange, String parameter) throws Exception{
		@SuppressWarnings("unchecked")
		Map<String, Object> parameters = (Map<String, Object>)exchange.getAttribute("parameters");
		return (String)parameters.get(parameter);
	}
	
	/*
	 * #clientRandom xxx
	 * #serverRandom xxx
	 */
	final void setHeaders(HttpExchange exchange, ClientConnection conn) throws Exception{
		// A null connection adds no headers at all.
		if(conn != null){
			setHeader(exchange, "#clientRandom", conn.getClientRandom());
			setHeader(exchange, "#serverRandom", conn.getServerRandom());
		}
	}
	
	/**
	 * Null values are skipped, so a connection that has no server random yet only gets
	 * "#clientRandom".
	 */
	final String setHeader(HttpExchange exchange, String parameter, String value) throws Exception{
		if (value != null){
			exchange.getResponseHeaders().set(parameter, value);
		}
		return value;
	}
	
	final String randomData(){
		// A new formatter is built on each call, so the pool threads never share one.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
		return String.format("ClientHello#%s", dateFormat.format(new Date()));
	}

	/**
	 * Default certificate as Base64 DER, decoded by connInit when no connection exists; /certs
	 * overwrites it.
	 */
	String mycert = "MIICvDCCAmGgAwIBAgIFIEV5AoEwDAYIKoEcz1UBg3UFADBdMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDDBNDRkNBIFRFU1QgU00yIE9DQTExMB4XDTIxMDgwMjA4NDM0OVoXDTIyMDgwMjA4NDM0OVowYDELMAkGA1UEBhMCQ04xDjAMBgNVBAoMBU9DQTExMQ8wDQYDVQQLDAZUUEMtUzMxFTATBgNVBAsMDEluZGl2aWR1YWwtMjEZMBcGA1UEAwwQYmVjbG91MDAwMDAwMDIwNTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABNoEqi0HZSjmGsdwWWD9LFsX2xywHQRduy2W701aHGceXLLTwRE4xXTI/G4YcYjo3lXQU7UdFPSyreQilMA/aqCjggEHMIIBAzAfBgNVHSMEGDAWgBS+pn5NPXyPoFXmwS8JLiwgQ7NCfzAMBgNVHRMBAf8EAjAAMEgGA1UdIARBMD8wPQYIYIEchu8qAQIwMTAvBggrBgEFBQcCARYjaHR0cDovL3d3dy5jZmNhLmNvbS5jbi91cy91cy0xNS5odG0wOgYDVR0fBDMwMTAvoC2gK4YpaHR0cDovLzIxMC43NC40Mi4zL09DQTExL1NNMi9jcmwxMjMwMC5jcmwwDgYDVR0PAQH/BAQDAgM4MB0GA1UdDgQWBBTiAdGyz6B0jsABAzMGaEbdwU42+zAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwDAYIKoEcz1UBg3UFAANHADBEAiBRD1TACNUK8pHq1587MFquMY8Jwr2CT4vJ1lRM5S3o3AIgP5wGpEFoMAT95RuJlzw/QgErXT5yQHs9s1rg7gmb0CQ=";
	
	/**
	 * Returns the stored connection or creates and stores one from mycert, so every handler after
	 * the first reuses the same instance.
	 */
	final ClientConnection connInit(HttpContext context) throws Exception{
		ClientConnection conn = (ClientConnection) context.getAttributes().get("conn");
		if(conn == null){
			SM2Cert sm2Cert = new SM2Cert(Strings.decodeBase64(mycert));
			conn = new ClientConnection("sharkPin", sm2Cert, true);
			context.getAttributes().put("conn", conn);
			System.err.println("mycert: " + this.mycert);
			System.err.println("mycert: " + sm2Cert);
		}
		return conn;
	}
	
	//filter对象可以在url中解析出来参数，存到map中，再存到参数中
	final class ParameterFilter extends Filter{
        /**
         * The URL decoding charset comes from the JVM's file.encoding property.
         */
        final String encoding = System.getProperty("file.encoding");

		@Override
		public String description(){
			return "Parses the requested URI for parameters";
		}

		@Override
		public void doFilter(HttpExchange exchange, Chain chain) throws IOException{
			// Parsing runs before the handler, so the "parameters" attribute is always present
			// when getParameter reads it.
			parseQueryParameters(exchange);
			chain.doFilter(exchange);
		}

		protected void parseQueryParameters(HttpExchange exchange) throws UnsupportedEncodingException{
			Map<String, Object> parameters = new HashMap<String, Object>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			debug("rawQuery", rawQuery);
			if(rawQuery != null){
				// The whole query is decoded before splitting, so %26 and %3D inside a value act
				// as separators. URLDecoder turns '+' into a space, so swapping spaces back
				// restores Base64 plus signs, e.g. "data=ab+c%2F" becomes "data=ab c/" and then
				// "data=ab+c/".
				String newQuery = URLDecoder.decode(rawQuery, encoding).replace(' ', '+');
				debug("newQuery", newQuery);
				if(newQuery != null){
					String[] pairs = newQuery.split("[&]");
					for(String pair : pairs){
						int index = pair.indexOf('=');
						// A pair without '=' or with nothing after it is rejected by throwing
						// before the handler runs; a bare trailing '?' yields one empty pair and
						// is rejected the same way.
						if(index < 0 || index == pair.length() - 1){
							throw new UnsupportedEncodingException("pair invalid");
						}
						// Only the first '=' splits, so Base64 padding survives: "data=QQ==" gives
						// key "data" and value "QQ==".
						String key = pair.substring(0,index);
						String value = pair.substring(index + 1);
						// A repeated key turns its entry into a List holding the values in order,
						// and later repeats append to it.
						if(parameters.containsKey(key)){
							Object obj = parameters.get(key);
							if (obj instanceof List) {
								@SuppressWarnings("unchecked")
								List<String> values = (List<String>) obj;
								values.add(value);
							}else if (obj instanceof String) {
								List<String> values = new ArrayList<String>();
								values.add((String) obj);
								values.add(value);
								parameters.put(key, values);
							}
						}else{
							parameters.put(key, value);
						}
					}
				}
			}
			// Stored even when there is no query, so absent keys read as null.
			exchange.setAttribute("parameters", parameters);
		}
	}
	
	final void debug(String name, Object value){
		dummyLogger.info("{}: {}", name, value);
		System.err.println(String.format("%32s: %s", name, value));
	}
	
	public static void main(String[] args) throws Exception{
		// Prints the accepted flags with their defaults.
		System.err.println("-port=7002 -numThread=64 -timeout=0");
		int port = 7002;
		int numThread = 64;
		int timeout = 0;
		// Unrecognised arguments are ignored, a repeated flag keeps its last value, and a
		// non-numeric value throws NumberFormatException before the server starts.
		for(String arg : args){
			if(arg.startsWith("-numThread=")){
				numThread = Integer.parseInt(arg.substring("-numThread=".length()));
			}else if (arg.startsWith("-port=")){
				port = Integer.parseInt(arg.substring("-port=".length()));
			}else if (arg.startsWith("-timeout=")){
				timeout = Integer.parseInt(arg.substring("-timeout=".length()));
			}
		}
		System.err.println("numThread: " + numThread);
		System.err.println("port: " + port);
		System.err.println("soTimeout: " + timeout);
		DummyClient server = new DummyClient(port, timeout, numThread);
		server.start();
	}
}
