package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Stand-in for a Novatek-style wireless body camera (Lite, Pro or Firecam), for runs and tests on
 * 127.0.0.1. It answers the HTTP command API, GET /?custom=1&cmd=N[&par=P|&str=S], with the
 * <Function><Cmd>N</Cmd><Status>S</Status>...</Function> replies NovatekControl parses, serves the
 * files of its folder over HTTP at their FPATH, returns the last snapshot as JPEG for cmd 2018, and
 * pushes <Function><Cmd>3020</Cmd><Status>N</Status></Function> to the clients of its notification
 * socket, at most one every 2 s (the app reads that socket every 2 s). Recording, snapshots, clock,
 * settings, Wi-Fi name and files are its state; every reply is read from that state.
 * Its live view over RTSP (port 554) is LiveView.
 */
public class NovatekCamera {
	static final SimpleDateFormat FILE_TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static final SimpleDateFormat FILE_NAME = new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US);
	// the settings the status command (3014) lists, by the command that sets each
	static final int[] SETTINGS = { 2002, 2008, 3007, 3011, 9001, 9002, 9004, 9005, 9006, 9007, 9009, 9010, 9011,
			9012, 9013, 9014, 9015, 9016, 9025, 9027, 9029, 9031, 9033, 9035 };

	public final File folder;
	public final String version;
	public final int functionType;
	/** Copied into each recording when set; else recordings are empty files. */
	public File clip;
	public String ssid = "CAMERA", password = "12345678";
	public int battery = 5;

	private final HttpServer http;
	private final ExecutorService httpThreads = Executors.newFixedThreadPool(4);
	private final ServerSocket notifySocket;
	private final List<Socket> notifyClients = new CopyOnWriteArrayList<Socket>();
	private final BlockingQueue<Integer> notifications = new LinkedBlockingQueue<Integer>();
	private final Thread notifier;
	private final Map<Integer, Integer> settings = new TreeMap<Integer, Integer>();
	private long clockOffset = 0;
	private long recordingSince = 0;
	private File lastSnapshot;
	private int shots = 0;

	public NovatekCamera(String host, int httpPort, int notifyPort, String version, int functionType, File folder)
			throws IOException {
		this.folder = folder;
		this.version = version;
		this.functionType = functionType;
		new File(folder, "DCIM/MOVIE").mkdirs();
		new File(folder, "DCIM/PHOTO").mkdirs();
		resetSettings();
		InetAddress address = InetAddress.getByName(host);
		notifySocket = new ServerSocket(notifyPort, 5, address);
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 10);
		http.createContext("/", this::handle);
		http.setExecutor(httpThreads);
		http.start();
		daemon("novatek-notify-accept", () -> {
			while (!notifySocket.isClosed()) {
				try {
					notifyClients.add(notifySocket.accept());
				} catch (IOException e) {
					// closed
				}
			}
		});
		notifier = daemon("novatek-notify", () -> {
			try {
				while (true) {
					byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>3020</Cmd>\n<Status>"
							+ notifications.take() + "</Status>\n</Function>").getBytes(StandardCharsets.UTF_8);
					for (Socket client : notifyClients) {
						try {
							OutputStream out = client.getOutputStream();
							out.write(xml);
							out.flush();
						} catch (IOException e) {
							notifyClients.remove(client);
						}
					}
					Thread.sleep(2100);
				}
			} catch (InterruptedException e) {
				// closed
			}
		});
	}

	public void close() {
		http.stop(0);
		httpThreads.shutdownNow();
		try {
			notifySocket.close();
			for (Socket client : notifyClients)
				client.close();
		} catch (IOException e) {
		}
		notifier.interrupt();
	}

	public synchronized boolean isRecording() {
		return recordingSince != 0;
	}

	public synchronized int setting(int cmd) {
		return settings.get(cmd);
	}

	/** The camera's clock, in ms since the epoch. */
	public synchronized long clock() {
		return now();
	}

	static Thread daemon(String name, Runnable run) {
		Thread thread = new Thread(run, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void notifyApp(int status) {
		notifications.offer(status);
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private void resetSettings() {
		for (int cmd : SETTINGS)
			settings.put(cmd, cmd >= 9009 && cmd <= 9016 ? 1 : 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (!"1".equals(query.get("custom"))) {
				File file = file(exchange.getRequestURI().getPath());
				if (file == null || !file.isFile())
					reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
			}
			int cmd = Integer.parseInt(query.get("cmd"));
			if (cmd == 2018) {
				File shot;
				synchronized (this) {
					shot = lastSnapshot;
				}
				if (shot == null)
					reply(exchange, 404, "text/plain", "no snapshot".getBytes(StandardCharsets.UTF_8));
				else
					reply(exchange, 200, "image/jpeg", Files.readAllBytes(shot.toPath()));
				return;
			}
			String xml;
			synchronized (this) {
				xml = command(cmd, query.get("par"), query.get("str"));
			}
			reply(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + xml).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String command(int cmd, String par, String str) throws IOException {
		int status = 0;
		String more = "";
		switch (cmd) {
		case 3012: // firmware version
			more = "<String>" + version + "</String>\n";
			break;
		case 9021: // function type: 0 Lite, 1 Pro
			status = functionType;
			break;
		case 2001: // record on (1) or off (0)
			if ("1".equals(par) && recordingSince == 0) {
				recordingSince = now();
				notifyApp(11);
			} else if ("0".equals(par) && recordingSince != 0) {
				saveRecording();
				recordingSince = 0;
				notifyApp(12);
			}
			break;
		case 2003: // cyclic recording, listed as 9005
			settings.put(9005, Integer.parseInt(par));
			break;
		case 2009: // seconds of recording the free space holds, at 1 MB/s
			more = value(Math.min(Integer.MAX_VALUE, folder.getUsableSpace() / 1000000));
			break;
		case 2016: // seconds recorded so far
			more = value(recordingSince == 0 ? 0 : (now() - recordingSince) / 1000);
			break;
		case 2015: // live stream on or off
			notifyApp("1".equals(par) ? 1 : 2);
			break;
		case 2017: // take a snapshot, fetched with 2018
			snapshot();
			break;
		case 3003:
			ssid = str;
			break;
		case 3004:
			password = str;
			break;
		case 3005: // date yyyy-MM-dd, keeping the time
		case 3006: // time HH:mm:ss, keeping the date
			String[] clock = CLOCK.format(new Date(now())).split(" ");
			clock[cmd == 3005 ? 0 : 1] = str;
			try {
				clockOffset = CLOCK.parse(clock[0] + " " + clock[1]).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				status = -1;
			}
			break;
		case 3007: // power mode; 4 switches the camera off
			settings.put(3007, Integer.parseInt(par));
			if ("4".equals(par))
				notifyApp(4);
			break;
		case 3011: // reset settings
			resetSettings();
			break;
		case 3014: // status: each setting as a Cmd/Status pair
			for (Map.Entry<Integer, Integer> e : settings.entrySet())
				more += "<Cmd>" + e.getKey() + "</Cmd>\n<Status>" + e.getValue() + "</Status>\n";
			return "<Function>\n" + more + "</Function>";
		case 3015:
			return fileList();
		// In this stub 3018 only answers status 0, and the name and password set by 3003 and 3004
		// are just stored in ssid and password. On the camera this command drops and restarts its
		// Wi-Fi with them.
		case 3018: // reconnect Wi-Fi with the new name and password
			break;
		case 3019: // battery 0-5
			more = value(battery);
			break;
		case 4003: // delete one file, str=A:\DCIM\...
			File file = file(str.substring(2).replace('\\', '/'));
			status = file != null && file.isFile() && file.delete() ? 0 : -5;
			break;
		case 4004:
			for (File f : files(new File(folder, "DCIM"), new ArrayList<File>()))
				f.delete();
			break;
		case 9008: // recording? with pre-record on
		case 9018: // recording? with pre-record off
			status = recordingSince != 0 ? 1 : 0;
			break;
		case 9019: // pre-record state
			status = settings.get(9007);
			break;
		default:
			if (settings.containsKey(cmd) && par != null)
				settings.put(cmd, Integer.parseInt(par));
			else
				status = -256;
			break;
		}
		return "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + more + "</Function>";
	}

	private static String value(long value) {
		return "<Value>" + value + "</Value>\n";
	}

	private void saveRecording() throws IOException {
		File movie = new File(folder, "DCIM/MOVIE/" + FILE_NAME.format(new Date(recordingSince)) + ".MP4");
		if (clip != null)
			Files.copy(clip.toPath(), movie.toPath());
		else
			movie.createNewFile();
		movie.setLastModified(now());
	}

	private void snapshot() throws IOException {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((shots++ % 12) / 12f, 0.6f, 0.9f);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		File shot = new File(folder, "DCIM/PHOTO/" + FILE_NAME.format(new Date(now())) + ".JPG");
		ImageIO.write(image, "jpg", shot);
		shot.setLastModified(now());
		lastSnapshot = shot;
	}

	private String fileList() {
		StringBuilder xml = new StringBuilder("<LIST>\n");
		String root = folder.getAbsolutePath();
		for (File f : files(new File(folder, "DCIM"), new ArrayList<File>())) {
			String time = FILE_TIME.format(new Date(f.lastModified()));
			xml.append("<ALLFile><File>\n<NAME>").append(escape(f.getName())).append("</NAME>\n<FPATH>")
					.append(escape(f.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/')))
					.append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>")
					.append(f.lastModified() / 1000).append("</TIMECODE>\n<TIMECREAT>").append(time)
					.append("</TIMECREAT>\n<TIME>").append(time).append("</TIME>\n<ATTR>32</ATTR>\n</File>\n</ALLFile>\n");
		}
		return xml.append("</LIST>").toString();
	}

	static List<File> files(File dir, List<File> into) {
		File[] children = dir.listFiles();
		if (children != null) {
			java.util.Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory())
					files(child, into);
				else
					into.add(child);
			}
		}
		return into;
	}

	/** The file at a camera path ("/DCIM/..."), or null outside the folder. */
	private File file(String path) {
		try {
			File file = new File(folder, path).getCanonicalFile();
			return file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return query;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
