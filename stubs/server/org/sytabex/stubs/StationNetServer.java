/*
 * Stands in for the station network's servers, which can't be had here: api.stationnet.example
 * (beacon, account registration, datalogger upload), www.stationnet.example (OTA settings file)
 * and query.phenomena-service.example:8080 (phenomena). Written for the tests and the start: one
 * JDK HTTP server on the loopback address, ports 80 and 8080 (both serve every path); the hosts
 * file stubs/hosts points the names at it. The data files are read from stubs/data under the
 * working directory.
 *
 * Robolectric may load this class once per sandbox, so everything that must be shared (the
 * running servers, the issued keys, the received records, the switches) lives in one map of JDK
 * types kept in the system properties.
 */
package org.sytabex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.simpleframework.xml.core.Persister;
import org.sytabex.android.datalogger.model.Phenomena;
import org.sytabex.android.datalogger.model.PhenomenaGroupedByCategory;
import org.sytabex.android.datalogger.model.dto.CommonResponse;
import org.sytabex.android.datalogger.model.dto.PhenomenaResponse;
import org.sytabex.android.datalogger.model.dto.RegistrationRequest;
import org.sytabex.android.datalogger.model.dto.RegistrationResponse;
import org.sytabex.android.datalogger.model.dto.ResponseStatusCode;
import org.sytabex.common.util.StreamUtil;
import org.sytabex.core.model.RawObservationData;
import org.sytabex.core.model.RawObservationDataDeserializer;

public final class StationNetServer {

	private static final int[] PORTS = { 80, 8080 };
	private static final File DATA_DIR = new File("stubs/data");
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final SecureRandom random = new SecureRandom();

	private StationNetServer() {
	}

	/** Starts the server once per JVM; later calls, from any class loader, do nothing. */
	public static void start() throws IOException {
		Map<String, Object> state = state();
		synchronized (state) {
			if (state.containsKey("servers")) {
				return;
			}
			List<HttpServer> servers = new ArrayList<HttpServer>();
			for (int port : PORTS) {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				server.createContext("/", StationNetServer::handle);
				server.start();
				servers.add(server);
			}
			state.put("servers", servers);
		}
	}

	/** While down, every request gets its connection closed without an answer. */
	public static void setDown(boolean down) {
		state().put("down", down);
	}

	/** Serves these bytes as the OTA settings file; null serves stubs/data again. */
	public static void setSettings(byte[] xml) {
		if (xml == null) {
			state().remove("settings");
		} else {
			state().put("settings", xml);
		}
	}

	/** Moves the beacon's clock by this many ms. */
	public static void setClockOffset(long ms) {
		state().put("clockOffset", ms);
	}

	/** Serves this body from the beacon (a network that intercepts it); null serves the clock again. */
	public static void setBeaconBody(String body) {
		if (body == null) {
			state().remove("beaconBody");
		} else {
			state().put("beaconBody", body);
		}
	}

	/** The records taken by uploads, in order, each as "stationId|sensorId|type". */
	public static List<String> receivedRecords() {
		return new ArrayList<String>(records());
	}

	/** The number of uploads answered 200. */
	public static int acceptedUploads() {
		return counter("uploads").get();
	}

	/** The Accept header of the last upload request, "null" when it had none. */
	public static String lastUploadAccept() {
		return (String) state().get("uploadAccept");
	}

	/** The write keys issued by registrations. */
	public static List<String> issuedWriteKeys() {
		return new ArrayList<String>(writeKeys().keySet());
	}

	/** Forgets records, uploads, devices and keys, and resets down, settings, clock offset and beacon body. */
	public static void clear() {
		records().clear();
		counter("uploads").set(0);
		writeKeys().clear();
		devices().clear();
		Map<String, Object> state = state();
		state.remove("down");
		state.remove("settings");
		state.remove("clockOffset");
		state.remove("beaconBody");
		state.remove("uploadAccept");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> state() {
		System.getProperties().putIfAbsent("stationnet.state", new ConcurrentHashMap<String, Object>());
		return (Map<String, Object>) System.getProperties().get("stationnet.state");
	}

	@SuppressWarnings("unchecked")
	private static List<String> records() {
		state().putIfAbsent("records", new CopyOnWriteArrayList<String>());
		return (List<String>) state().get("records");
	}

	private static AtomicInteger counter(String name) {
		state().putIfAbsent(name, new AtomicInteger());
		return (AtomicInteger) state().get(name);
	}

	/** write key -> user id */
	@SuppressWarnings("unchecked")
	private static Map<String, String> writeKeys() {
		state().putIfAbsent("writeKeys", new ConcurrentHashMap<String, String>());
		return (Map<String, String>) state().get("writeKeys");
	}

	/** device id -> user id */
	@SuppressWarnings("unchecked")
	private static Map<String, String> devices() {
		state().putIfAbsent("devices", new ConcurrentHashMap<String, String>());
		return (Map<String, String>) state().get("devices");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			if (Boolean.TRUE.equals(state().get("down"))) {
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			boolean post = "POST".equals(exchange.getRequestMethod());
			byte[] body = StreamUtil.readFully(exchange.getRequestBody());
			if (path.equals("/v1/beacon.do")) {
				Long offset = (Long) state().get("clockOffset");
				long now = System.currentTimeMillis() + (offset == null ? 0 : offset);
				String beaconBody = (String) state().get("beaconBody");
				reply(exchange, 200, "text/plain", beaconBody != null ? beaconBody : Long.toString(now));
			} else if (path.equals("/v1/account.do") && post && "action=register".equals(query)) {
				register(exchange, body);
			} else if (path.equals("/v1/datalogger.do") && post) {
				upload(exchange, body);
			} else if (path.equals("/ota/datalogger-settings-v1.xml")) {
				byte[] xml = (byte[]) state().get("settings");
				if (xml == null) {
					xml = Files.readAllBytes(new File(DATA_DIR, "datalogger-settings-v1.xml").toPath());
				}
				reply(exchange, 200, "application/xml", xml);
			} else if (path.equals("/v1/phenomena")) {
				phenomena(exchange, query);
			} else {
				reply(exchange, 404, "text/plain", "Not found: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (exchange.getResponseCode() < 0) {
				reply(exchange, 500, "text/plain", String.valueOf(e));
			}
		} finally {
			// Closing before an answer was sent drops the connection.
			exchange.close();
		}
	}

	private static void register(HttpExchange exchange, byte[] body) throws Exception {
		RegistrationResponse response = new RegistrationResponse();
		RegistrationRequest request = null;
		try {
			request = new Persister().read(RegistrationRequest.class, new String(body, "UTF-8"));
		} catch (Exception e) {
			response.setDescription("The request is not a RegistrationRequest: " + e.getMessage());
		}
		if (request != null) {
			String deviceId = request.getDeviceId();
			String email = request.getEmail();
			if (deviceId == null || deviceId.trim().isEmpty()) {
				response.setDescription("The request has no deviceId.");
			} else if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				response.setDescription("The email address is not valid: " + email);
			} else {
				String userId = devices().computeIfAbsent(deviceId, d -> UUID.randomUUID().toString());
				String writeKey = newKey();
				writeKeys().put(writeKey, userId);
				response.setUserId(userId);
				response.setApiReadKey(newKey());
				response.setApiWriteKey(writeKey);
				response.setDescription("Registered.");
			}
		}
		response.setCode(response.getApiWriteKey() != null ? ResponseStatusCode.SUCCESS_CODE : ResponseStatusCode.BASIC_FAILURE_CODE);
		StringWriter xml = new StringWriter();
		new Persister().write(response, xml);
		reply(exchange, 200, "application/xml", XML + xml);
	}

	private static void upload(HttpExchange exchange, byte[] body) throws IOException {
		state().put("uploadAccept", String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
		String key = exchange.getRequestHeaders().getFirst("X-Auth-Token");
		if (key == null || !writeKeys().containsKey(key)) {
			reply(exchange, 403, "application/xml", XML + "<error><errorCode>403</errorCode><shortMessage>Forbidden</shortMessage>"
					+ "<longMessage>Unknown or missing X-Auth-Token.</longMessage></error>");
			return;
		}
		RawObservationDataDeserializer<RawObservationData> deserializer = new RawObservationDataDeserializer<RawObservationData>();
		RawObservationData[] decoded;
		try {
			// The workers send the serialized records as a gzip payload
			boolean gzip = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
			decoded = gzip ? deserializer.deserializeFromZip(new RawObservationData[0], body)
					: deserializer.deserialize(new RawObservationData[0], body);
		} catch (IOException e) {
			reply(exchange, 400, "application/xml", XML + "<error><errorCode>400</errorCode><shortMessage>Bad Request</shortMessage>"
					+ "<longMessage>" + e.getMessage() + "</longMessage></error>");
			return;
		}
		for (RawObservationData r : decoded) {
			records().add(r.getStationId() + "|" + r.getSensorId() + "|" + r.getType());
		}
		counter("uploads").incrementAndGet();
		reply(exchange, 200, "application/xml", XML + "<response><code>" + ResponseStatusCode.SUCCESS_CODE
				+ "</code><records>" + decoded.length + "</records></response>");
	}

	private static void phenomena(HttpExchange exchange, String query) throws IOException {
		String min = null;
		String max = null;
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (name.equals("minLatLon")) {
				min = value;
			} else if (name.equals("maxLatLon")) {
				max = value;
			}
		}
		PhenomenaResponse response = new PhenomenaResponse();
		double[] lo = parseLatLon(min);
		double[] hi = parseLatLon(max);
		if (lo == null || hi == null) {
			response.setResponse(new CommonResponse(ResponseStatusCode.BASIC_FAILURE_CODE, "Failed.",
					"minLatLon and maxLatLon must be given as lat,lon."));
		} else {
			Gson gson = new Gson();
			Phenomena[] all = gson.fromJson(new String(Files.readAllBytes(new File(DATA_DIR, "phenomena.json").toPath()), "UTF-8"),
					Phenomena[].class);
			PhenomenaGroupedByCategory grouped = new PhenomenaGroupedByCategory();
			int count = 0;
			for (Phenomena p : all) {
				if (p.getLatitude() >= lo[0] && p.getLatitude() <= hi[0] && p.getLongitude() >= lo[1] && p.getLongitude() <= hi[1]) {
					grouped.add(p);
					count++;
				}
			}
			response.setResponse(new CommonResponse(ResponseStatusCode.SUCCESS_CODE, "OK.", count + " phenomena."));
			response.setResults(grouped);
		}
		reply(exchange, 200, "application/json", new Gson().toJson(response));
	}

	private static double[] parseLatLon(String s) {
		String[] parts = s == null ? new String[0] : s.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String newKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		reply(exchange, status, contentType, body.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
