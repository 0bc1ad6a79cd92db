/*
 * Stands in for the Wi-Fi dash camera (a device these machines lack). It serves the camera's
 * HTTP API (the paths in com.example.truelike.util.HttpUtils) on 127.0.0.1 with real state:
 * settings with their options, recording on/off, Wi-Fi name and password, clock, and an SD card
 * folder (a temp copy of stubs/camera/sd: Movie = type 0 video, EMR = 1 event, RO = 2 locked,
 * Photo = 3) whose files record/capture/delete/format really change and whose bytes are served at
 * their paths. It sends XML notices to every client of its notice port, and streams
 * stubs/camera/clip.h264 over RTSP through RtspServer.
 * Ports: system properties camera.http.port (18080), camera.notice.port (18333),
 * camera.rtsp.port (18554). Paths are relative to the project root (the working directory).
 * Status codes: 0 ok, -1 unknown setting name or value, -2 file not found, -3 bad request.
 */
package camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Camera {
	/** Each row: name, default, options. */
	private static final String[][] SETTINGS = {
		{ "picture_resolution", "12M", "12M", "8M", "5M", "3M" },
		{ "video_resolution", "1080P", "1080P", "720P", "WVGA" },
		{ "looping_video", "3MIN", "OFF", "1MIN", "3MIN", "5MIN" },
		{ "white_balance", "AUTO", "AUTO", "DAYLIGHT", "CLOUDY", "TUNGSTEN", "FLUORESCENT" },
		{ "gsensor_sensitivity", "MIDDLE", "CLOSE", "LOW", "MIDDLE", "HIGH" },
		{ "gsensor_parkmonitor", "CLOSE", "CLOSE", "LOW", "MIDDLE", "HIGH" },
		{ "osd_on", "ON", "ON", "OFF" },
		{ "tv", "OFF", "ON", "OFF" },
		{ "sound_indicator", "ON", "ON", "OFF" },
		{ "language", "EN", "SC", "TC", "EN" } };
	/** SD sub folder of each file type 0..3. */
	private static final String[] SUBS = { "Movie", "EMR", "RO", "Photo" };
	private static final String VERSION = "CARDV-STANDIN-1.0";
	private static final String DEFAULT_SSID = "CARDV-1234", DEFAULT_PWD = "12345678";

	private static Camera instance;

	private final File seed = new File("stubs/camera/sd");
	private final File clip = new File("stubs/camera/clip.h264");
	private final File sd;
	private final byte[] videoBytes, photoBytes;
	private final Map<String, String> settings = new LinkedHashMap<>();
	private boolean recording;
	private long recordStart;
	private String ssid, password;
	private long clockOffset;

	private final HttpServer http;
	private final ServerSocket noticeServer;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final int rtspPort = Integer.getInteger("camera.rtsp.port", 18554);
	private RtspServer rtsp;
	private volatile boolean silent;

	public static synchronized Camera get() {
		if (instance == null) {
			try {
				instance = new Camera();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	private Camera() throws IOException {
		sd = Files.createTempDirectory("camera-sd").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(sd)));
		videoBytes = Files.readAllBytes(seedFiles(0)[0].toPath());
		photoBytes = Files.readAllBytes(seedFiles(3)[0].toPath());
		reset();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("camera.http.port", 18080)), 50);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "camera-http");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		noticeServer = new ServerSocket();
		noticeServer.setReuseAddress(true);
		noticeServer.bind(new InetSocketAddress(lo, Integer.getInteger("camera.notice.port", 18333)));
		daemon("camera-notice", this::acceptNotices);
		try {
			startRtsp();
		} catch (UncheckedIOException e) {
			System.err.println("camera: RTSP not started: " + e.getCause());
		}
	}

	// ---- state, for runs and tests ----

	/** Seed files, default settings, not recording, default Wi-Fi name/password, clock = system time, RTSP running. */
	public synchronized void reset() {
		silent = false;
		try {
			for (int t = 0; t < SUBS.length; t++) {
				File dir = new File(sd, SUBS[t]);
				deleteTree(dir);
				dir.mkdirs();
				for (File f : seedFiles(t)) {
					File to = new File(dir, f.getName());
					Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Date d = parseName(f.getName());
					to.setLastModified(d != null ? d.getTime() : f.lastModified());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		resetSettings();
		recording = false;
		ssid = DEFAULT_SSID;
		password = DEFAULT_PWD;
		clockOffset = 0;
		if (http != null && rtsp == null) {
			try {
				startRtsp();
			} catch (UncheckedIOException e) {
				System.err.println("camera: RTSP not started: " + e.getCause());
			}
		}
	}

	/** While silent the camera answers no HTTP request (as when it is out of reach). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public synchronized boolean isRecording() {
		return recording;
	}

	/** Current value of a setting, null for an unknown name. */
	public synchronized String setting(String name) {
		return settings.get(name);
	}

	/** Names of the files of a type (0 video, 1 event, 2 locked, 3 photo), sorted. */
	public synchronized List<String> files(int type) {
		List<String> names = new ArrayList<>();
		for (File f : listFiles(type)) {
			names.add(f.getName());
		}
		return names;
	}

	public synchronized String ssid() {
		return ssid;
	}

	public synchronized String password() {
		return password;
	}

	/** The camera's clock as "yyyy-MM-dd HH:mm:ss". */
	public synchronized String clock() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()));
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int noticePort() {
		return noticeServer.getLocalPort();
	}

	public int rtspPort() {
		return rtspPort;
	}

	public synchronized void startRtsp() {
		if (rtsp == null) {
			try {
				rtsp = new RtspServer(rtspPort, clip);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public synchronized void stopRtsp() {
		if (rtsp != null) {
			rtsp.close();
			rtsp = null;
		}
	}

	// ---- notices ----

	public void notice(int status) {
		sendNotice("<Function><Cmd>3020</Cmd><Status>" + status + "</Status></Function>");
	}

	/** The camera's own record button: toggles recording (stopping adds a video) and tells the clients. */
	public void pressRecordButton() {
		boolean now;
		synchronized (this) {
			setRecording(!recording);
			now = recording;
		}
		sendNotice("<Function><Cmd>2001</Cmd><Value>" + (now ? 0 : 1) + "</Value></Function>");
	}

	public void sendNotice(String xml) {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		for (Socket s : clients) {
			try {
				synchronized (s) {
					OutputStream out = s.getOutputStream();
					out.write(b);
					out.flush();
				}
			} catch (IOException e) {
				close(s);
			}
		}
	}

	public void dropNoticeConnections() {
		for (Socket s : clients) {
			close(s);
		}
	}

	public int noticeClients() {
		return clients.size();
	}

	private void acceptNotices() {
		while (!noticeServer.isClosed()) {
			try {
				final Socket s = noticeServer.accept();
				clients.add(s);
				daemon("camera-notice-client", () -> {
					try {
						InputStream in = s.getInputStream();
						while (in.read() != -1) {
							// the app sends nothing that matters; wait for it to close
						}
					} catch (IOException e) {
						// closed
					}
					close(s);
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void close(Socket s) {
		clients.remove(s);
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (silent) {
				reply(ex, 503, "text/plain", new byte[0]);
				return;
			}
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/SD/")) {
				File f;
				try {
					f = fileAt(decode(path));
				} catch (IllegalArgumentException e) {
					f = null;
				}
				if (f == null) {
					reply(ex, 404, "text/plain", new byte[0]);
				} else {
					String type = f.getName().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
					reply(ex, 200, type, Files.readAllBytes(f.toPath()));
				}
				return;
			}
			String json = api(path, query(ex.getRequestURI().getRawQuery()));
			if (json == null) {
				reply(ex, 404, "text/plain", new byte[0]);
			} else {
				reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	/** The JSON answer to an API request, null for an unknown path. */
	private synchronized String api(String path, Map<String, String> q) {
		switch (path) {
		case "/api/settings": {
			StringBuilder sb = new StringBuilder("{\"status\":0,\"settings\":{");
			for (int i = 0; i < SETTINGS.length; i++) {
				String[] row = SETTINGS[i];
				sb.append(i > 0 ? "," : "").append(str(row[0])).append(":{\"current\":").append(str(settings.get(row[0])))
						.append(",\"options\":[");
				for (int j = 2; j < row.length; j++) {
					sb.append(j > 2 ? "," : "").append(str(row[j]));
				}
				sb.append("]}");
			}
			return sb.append("}}").toString();
		}
		case "/api/deviceinfo":
			return "{\"status\":0,\"version\":" + str(VERSION) + ",\"ssid\":" + str(ssid) + "}";
		case "/api/setting": {
			String v = settings.get(q.get("name"));
			return v == null ? status(-1) : "{\"status\":0,\"value\":" + str(v) + "}";
		}
		case "/api/set": {
			String name = q.get("name"), value = q.get("value");
			if (name == null || value == null) {
				return status(-3);
			}
			String[] row = row(name);
			if (row == null || !Arrays.asList(row).subList(2, row.length).contains(value)) {
				return status(-1);
			}
			settings.put(name, value);
			return status(0);
		}
		case "/api/record": {
			String cmd = q.get("cmd");
			if ("status".equals(cmd)) {
				return "{\"status\":0,\"value\":" + (recording ? 0 : 1) + "}";
			} else if ("start".equals(cmd) || "stop".equals(cmd)) {
				setRecording("start".equals(cmd));
				return status(0);
			}
			return status(-3);
		}
		case "/api/capture":
			addFile(3, now(), ".jpg", photoBytes);
			return status(0);
		case "/api/format":
			for (int t = 0; t < SUBS.length; t++) {
				for (File f : listFiles(t)) {
					f.delete();
				}
			}
			return status(0);
		case "/api/reset":
			resetSettings();
			return status(0);
		case "/api/ssid": {
			String v = q.get("value");
			int colon = v == null ? -1 : v.indexOf(':');
			if (colon < 1 || v.length() - colon - 1 < 8 || v.length() - colon - 1 > 63) {
				return status(-3);
			}
			ssid = v.substring(0, colon);
			password = v.substring(colon + 1);
			return status(0);
		}
		case "/api/datetime": {
			String v = q.get("value");
			if (v == null) {
				return status(-3);
			}
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd$HH:mm:ss");
			f.setLenient(false);
			try {
				clockOffset = f.parse(v.replace(' ', '$')).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				return status(-3);
			}
			return status(0);
		}
		case "/api/files": {
			int t = type(q.get("type"));
			if (t < 0) {
				return status(-3);
			}
			SimpleDateFormat tf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			StringBuilder sb = new StringBuilder("{\"status\":0,\"list\":[");
			File[] fs = listFiles(t);
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				sb.append(i > 0 ? "," : "").append("{\"name\":").append(str(f.getName()))
						.append(",\"path\":").append(str("/SD/" + SUBS[t] + "/" + f.getName()))
						.append(",\"size\":").append(f.length())
						.append(",\"timecode\":").append(str(String.valueOf(f.lastModified() / 1000)))
						.append(",\"time\":").append(str(tf.format(new Date(f.lastModified())))).append("}");
			}
			return sb.append("]}").toString();
		}
		case "/api/delete": {
			String file = q.get("file");
			if (file == null) {
				return status(-3);
			}
			File f = fileAt(file);
			return status(f != null && f.delete() ? 0 : -2);
		}
		default:
			return null;
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	/** Query parameters, percent-decoded as UTF-8 ('+' stays '+': the app only encodes spaces). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
				try {
					q.put(decode(k), decode(v));
				} catch (IllegalArgumentException e) {
					// malformed escape: parameter left out
				}
			}
		}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String status(int s) {
		return "{\"status\":" + s + "}";
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// ---- SD card and settings ----

	private void setRecording(boolean on) {
		if (on && !recording) {
			recordStart = now();
		} else if (!on && recording) {
			addFile(0, recordStart, ".mp4", videoBytes);
		}
		recording = on;
	}

	/** Adds a file named from the camera clock (yyyy_MMdd_HHmmss), a second later while the name is taken. */
	private void addFile(int type, long time, String ext, byte[] bytes) {
		SimpleDateFormat nf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
		long t = time / 1000 * 1000;
		File dir = new File(sd, SUBS[type]);
		File f;
		while ((f = new File(dir, nf.format(new Date(t)) + ext)).exists()) {
			t += 1000;
		}
		try {
			dir.mkdirs();
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		f.setLastModified(t);
	}

	/** The working file at an HTTP path "/SD/<Sub>/<name>", null when there is none. */
	private File fileAt(String path) {
		String[] p = path.split("/");
		if (p.length != 4 || !p[0].isEmpty() || !"SD".equals(p[1]) || !Arrays.asList(SUBS).contains(p[2])
				|| p[3].isEmpty() || p[3].startsWith(".")) {
			return null;
		}
		File f = new File(new File(sd, p[2]), p[3]);
		return f.isFile() ? f : null;
	}

	private File[] listFiles(int type) {
		return sorted(new File(sd, SUBS[type]).listFiles(File::isFile));
	}

	private File[] seedFiles(int type) {
		return sorted(new File(seed, SUBS[type]).listFiles(File::isFile));
	}

	private static File[] sorted(File[] fs) {
		if (fs == null) {
			return new File[0];
		}
		Arrays.sort(fs, Comparator.comparing(File::getName));
		return fs;
	}

	private void resetSettings() {
		settings.clear();
		for (String[] row : SETTINGS) {
			settings.put(row[0], row[1]);
		}
	}

	private static String[] row(String name) {
		for (String[] row : SETTINGS) {
			if (row[0].equals(name)) {
				return row;
			}
		}
		return null;
	}

	private static int type(String s) {
		for (int t = 0; t < SUBS.length; t++) {
			if (String.valueOf(t).equals(s)) {
				return t;
			}
		}
		return -1;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private static Date parseName(String name) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy_MMdd_HHmmss");
			f.setLenient(false);
			return f.parse(name.substring(0, Math.min(16, name.length())));
		} catch (ParseException e) {
			return null;
		}
	}

	private static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Runs the camera; stdin commands: notice N, record, drop, quit. */
	public static void main(String[] args) throws IOException {
		Camera c = get();
		System.out.println("camera: http " + c.httpPort() + ", notice " + c.noticePort() + ", rtsp " + c.rtspPort()
				+ ", sd " + c.sd);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("notice") && w.length == 2 && w[1].matches("-?\\d+")) {
				c.notice(Integer.parseInt(w[1]));
			} else if (w[0].equals("record")) {
				c.pressRecordButton();
				System.out.println(c.isRecording() ? "recording" : "not recording");
			} else if (w[0].equals("drop")) {
				c.dropNoticeConnections();
			} else if (w[0].equals("quit")) {
				System.exit(0);
			} else if (!w[0].isEmpty()) {
				System.out.println("commands: notice N, record, drop, quit");
			}
		}
		// stdin closed (e.g. started in the background): keep serving until killed
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			// exit
		}
	}
}
