// Stand-in for the game's server (the *.php endpoints under WordsInAPic2.API_HOST). A plain HTTP server
// on 127.0.0.1 that answers each endpoint from in-memory state (GameState) seeded from
// stubs/gameserver/seed.json; the image endpoints answer small one-colour placeholder PNGs.
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	// Image endpoints and the colour of their placeholder.
	private static final Map<String, Integer> IMAGE_COLOURS = new HashMap<String, Integer>();
	static {
		IMAGE_COLOURS.put("avatar.php", 0x3F7FBF);
		IMAGE_COLOURS.put("test-avatar.php", 0x7FBFFF);
		IMAGE_COLOURS.put("category_image.php", 0x3FA34D);
		IMAGE_COLOURS.put("level_image.php", 0xF28C28);
		IMAGE_COLOURS.put("reward_image.php", 0xE6C229);
		IMAGE_COLOURS.put("item_image.php", 0x8E44AD);
		IMAGE_COLOURS.put("daily_image.php", 0x16A085);
		IMAGE_COLOURS.put("app_image.php", 0x7F8C8D);
	}

	private static GameServer started;

	private final HttpServer server;
	private final GameState state;

	private GameServer(HttpServer server, GameState state) {
		this.server = server;
		this.state = state;
	}

	/**
	 * Starts a server with fresh state from the seed file (System property gameserver.seed, default
	 * stubs/gameserver/seed.json in the working directory). Port 0 takes a free port.
	 */
	public static GameServer start(int port) {
		try {
			GameState state = new GameState(System.getProperty("gameserver.seed", "stubs/gameserver/seed.json"));
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			final GameServer gameServer = new GameServer(server, state);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					gameServer.handle(exchange);
				}
			});
			server.start();
			return gameServer;
		} catch (Exception e) {
			throw new IllegalStateException("Game server did not start", e);
		}
	}

	/**
	 * Starts one server for this JVM unless wiap2.api_host is already set, and points wiap2.api_host
	 * at it. Returns the API host.
	 */
	public static synchronized String ensureStarted() {
		if (System.getProperty("wiap2.api_host") == null) {
			started = start(0);
			System.setProperty("wiap2.api_host", started.url());
		}
		return System.getProperty("wiap2.api_host");
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		GameServer gameServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Game server at " + gameServer.url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<String, String>();
		readParams(exchange.getRequestURI().getRawQuery(), params);
		readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		// Image URLs in the replies point back at the host the app used.
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host != null ? "http://" + host + "/" : url();

		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		if (IMAGE_COLOURS.containsKey(endpoint)) {
			// Not image/png: the JDK's content handler would turn getContent() into an image source, where
			// the app casts it to the body's InputStream as Android gives it.
			type = "application/octet-stream";
			body = png(IMAGE_COLOURS.get(endpoint));
		}
		else {
			String reply;
			try {
				reply = state.answer(endpoint, params, host);
			} catch (Exception e) {
				reply = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
			}
			if (reply == null) {
				status = 404;
				reply = "{\"error\":\"unknown endpoint\"}";
			}
			body = reply.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static void readParams(String text, Map<String, String> params) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	// A 64x64 PNG of one colour (RGB, 8 bits per channel).
	private static byte[] png(int rgb) throws IOException {
		int size = 64;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			int row = y * (1 + size * 3);
			raw[row] = 0; // filter: none
			for (int x = 0; x < size; x++) {
				raw[row + 1 + x * 3] = (byte)(rgb >> 16);
				raw[row + 2 + x * 3] = (byte)(rgb >> 8);
				raw[row + 3 + x * 3] = (byte)rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			deflated.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, size);
		writeInt(header, size);
		header.write(new byte[] { 8, 2, 0, 0, 0 }); // bit depth 8, colour type RGB
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", deflated.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int)crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
