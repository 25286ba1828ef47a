package com.telnono.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server, which is not to be had: a small HTTP server on loopback that
 * answers every request of com.telnono.flashlight.util.TorchTask from a data folder, read again
 * at each request (change the data and the app sees the change). Not part of the app.
 *
 * <pre>
 * GET  /recommend    recommend.json   banner, main-screen shortcuts and category apps
 * GET  /flashscreen  flashscreen.json
 * GET  /update       update.json      the newest version (no file: no version)
 * GET  /push         push.json
 * GET  /skins        built from skins/&lt;id&gt;/: skin.json plus id, imageurl, downzip, var6 (size)
 * GET  /skin/&lt;id&gt;    the skin's package: a zip of skins/&lt;id&gt;/drawable/*.png and skin.properties
 * GET  /skins/&lt;id&gt;/icon.png, /files/&lt;name&gt;   files served byte for byte
 * POST /feedback     appends the form to feedback.txt in the data folder, replies {"status":"1"}
 * </pre>
 * "{server}" in the JSON files becomes this server's base URL, e.g. http://127.0.0.1:8090/.
 *
 * Standalone: {@code java stubs/server/src/com/telnono/stubserver/TorchServer.java [port] [dataDir]}
 * (defaults 8090 and stubs/server/data). Tests: {@link #startForTest()} and {@link #stop()}.
 */
public class TorchServer {

	/** The app's setting for its server's base URL (TorchTask.SERVER_PROPERTY). */
	public static final String SERVER_PROPERTY = "torch.server";

	private final HttpServer http;
	private final File data;
	private boolean copy;

	private TorchServer(File data, int port) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TorchServer");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	/** Serves dataDir on loopback; port 0 takes a free port. */
	public static TorchServer start(File dataDir, int port) throws IOException {
		return new TorchServer(dataDir, port);
	}

	/**
	 * Serves a temporary copy of stubs/server/data on a free port and points the app at it
	 * (system property torch.server). {@link #stop()} undoes both and deletes the copy.
	 */
	public static TorchServer startForTest() throws IOException {
		Path copy = Files.createTempDirectory("torch-server");
		Path source = new File("stubs/server/data").toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, copy.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		TorchServer server = start(copy.toFile(), 0);
		server.copy = true;
		System.setProperty(SERVER_PROPERTY, server.url());
		return server;
	}

	/** The base URL, e.g. http://127.0.0.1:8090/ */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The data folder being served. */
	public File dataDir() {
		return data;
	}

	public void stop() {
		String url = url();
		http.stop(0);
		if (url.equals(System.getProperty(SERVER_PROPERTY))) {
			System.clearProperty(SERVER_PROPERTY);
		}
		if (copy) {
			try (Stream<Path> paths = Files.walk(data.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException ignored) {
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/feedback") && ex.getRequestMethod().equals("POST")) {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				StringBuilder line = new StringBuilder();
				for (String pair : form.split("&")) {
					line.append(URLDecoder.decode(pair, "UTF-8")).append('\t');
				}
				synchronized (this) {
					try (OutputStream out = new FileOutputStream(new File(data, "feedback.txt"), true)) {
						out.write((line.toString().trim() + "\n").getBytes(StandardCharsets.UTF_8));
					}
				}
				send(ex, "application/json; charset=utf-8", "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/recommend") || path.equals("/flashscreen") || path.equals("/update")
					|| path.equals("/push")) {
				File file = new File(data, path.substring(1) + ".json");
				send(ex, "application/json; charset=utf-8", file.exists() ? json(file).getBytes(StandardCharsets.UTF_8) : new byte[0]);
			} else if (path.equals("/skins")) {
				send(ex, "application/json; charset=utf-8", skins().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/skin/") && new File(data, "skins/" + path.substring(6)).isDirectory()) {
				send(ex, "application/octet-stream", zip(new File(data, "skins/" + path.substring(6))));
			} else if ((path.startsWith("/files/") || path.startsWith("/skins/")) && !path.contains("..")
					&& new File(data, path).isFile()) {
				send(ex, path.endsWith(".png") ? "image/png" : "application/octet-stream",
						Files.readAllBytes(new File(data, path).toPath()));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private String json(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", url());
	}

	/** The skin list: each skins/<id>/skin.json with the id, icon and package URLs and package size. */
	private String skins() throws IOException {
		File[] dirs = new File(data, "skins").listFiles(File::isDirectory);
		if (dirs == null) {
			dirs = new File[0];
		}
		Arrays.sort(dirs, Comparator.comparingInt((File d) -> Integer.parseInt(d.getName())));
		StringBuilder sb = new StringBuilder("[");
		for (File dir : dirs) {
			String id = dir.getName();
			String meta = json(new File(dir, "skin.json")).trim();
			String inner = meta.substring(1, meta.lastIndexOf('}')).trim();
			sb.append(sb.length() > 1 ? "," : "").append('{').append(inner).append(inner.isEmpty() ? "" : ",")
					.append("\"id\":").append(id)
					.append(",\"imageurl\":\"").append(url()).append("skins/").append(id).append("/icon.png\"")
					.append(",\"downzip\":\"").append(url()).append("skin/").append(id).append('"')
					.append(",\"var6\":\"").append(zip(dir).length).append("\"}");
		}
		return sb.append(']').toString();
	}

	/** The skin package: drawable/*.png and skin.properties at the root. */
	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] pngs = new File(dir, "drawable").listFiles((d, name) -> name.endsWith(".png"));
			if (pngs == null) {
				pngs = new File[0];
			}
			Arrays.sort(pngs);
			for (File png : pngs) {
				put(zip, "drawable/" + png.getName(), png);
			}
			put(zip, "skin.properties", new File(dir, "skin.properties"));
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, File file) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(0);
		zip.putNextEntry(entry);
		try (InputStream in = Files.newInputStream(file.toPath())) {
			in.transferTo(zip);
		}
		zip.closeEntry();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		TorchServer server = start(dir, port);
		System.out.println("TorchServer serving " + dir.getAbsolutePath() + " at " + server.url());
	}
}
