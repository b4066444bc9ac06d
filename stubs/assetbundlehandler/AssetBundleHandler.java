/*
 * Stand-in for the AssetBundleHandler web service, a server that cannot be had here, written from
 * BundleDownloaderService's calls. POST {"fileNames":[...],"mode":"prepare"} zips those named
 * files that exist below its folder, keeps the zip under a hash of its bytes and answers
 * {"hash": ..., "size": bytes}; GET .../hash answers that zip, an unknown hash 404.
 * Alone: mvn -q compile exec:java -Dexec.args="PORT FOLDER"
 */
package assetbundlehandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBundleHandler implements HttpHandler {
	private final Path folder;
	private final Map<String, byte[]> bundles = new ConcurrentHashMap<String, byte[]>();

	public AssetBundleHandler(File folder) throws IOException {
		this.folder = folder.getCanonicalFile().toPath();
	}

	/** Serves the handler on 127.0.0.1 at the given port (0 for a free one). */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new AssetBundleHandler(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AssetBundleHandler on http://127.0.0.1:" + server.getAddress().getPort() + "/dttwebservice/AssetBundleHandler");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("POST")) {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!request.optString("mode").equals("prepare")) {
					answer(exchange, 400, "text/plain", new byte[0]);
					return;
				}
				byte[] zip = zip(request.getJSONArray("fileNames"));
				String hash = hash(zip);
				bundles.put(hash, zip);
				JSONObject response = new JSONObject();
				response.put("hash", hash);
				response.put("size", zip.length);
				answer(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String path = exchange.getRequestURI().getPath();
				byte[] zip = bundles.get(path.substring(path.lastIndexOf('/') + 1));
				if (zip == null) {
					answer(exchange, 404, "text/plain", new byte[0]);
				} else {
					answer(exchange, 200, "application/zip", zip);
				}
			}
		} catch (Exception e) {
			answer(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] zip(JSONArray fileNames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < fileNames.length(); i++) {
			String name = fileNames.getString(i);
			Path file = folder.resolve(name).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String hash(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
