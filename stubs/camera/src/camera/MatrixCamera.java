package camera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for a Matrix wireless body camera, for runs and tests on 127.0.0.1. Commands come as
 * JSON objects, one after another with no separator, on TCP cmdPort (7878):
 * {"token":T,"msg_id":M,...}. Each gets {"rval":R,"msg_id":M,...}; notifications go out on the
 * same socket as {"msg_id":7,"type":...}. File bytes go out on TCP dataPort (8787) after a GET_FILE
 * reply. UDP "amba discovery" on discoveryPort (7877), at the host address or at the broadcast
 * address of its network, is answered with "name:<name>". The folder stands for the camera's
 * /tmp/SD0/; recordings and photos go to DCIM/100MEDIA/. Session, recording, viewfinder, settings,
 * clock and files are its state. Its live view over RTSP (/live) is LiveView.
 */
public class MatrixCamera {
	static final String SD = "/tmp/SD0/";
	static final String MEDIA = SD + "DCIM/100MEDIA/";
	static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static final SimpleDateFormat FILE_NAME = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	public final File folder;
	public final String name;
	public final String version;
	/** Copied into each recording when set; else recordings are empty files. */
	public File clip;
	public int battery = 80;

	private final ServerSocket cmdSocket;
	private final ServerSocket dataSocket;
	private final List<DatagramSocket> discovery = new ArrayList<DatagramSocket>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private volatile Socket dataClient;
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private int lastToken = 0;
	private int session = 0;
	private boolean viewfinder = false;
	private long recordingSince = 0;
	private long clockOffset = 0;
	private int bitrate = 0;
	private int shots = 0;

	public MatrixCamera(String host, int cmdPort, int dataPort, int discoveryPort, String name, String version, File folder)
			throws IOException {
		this.folder = folder;
		this.name = name;
		this.version = version;
		new File(folder, "DCIM/100MEDIA").mkdirs();
		settings.put("video_resolution", "HD1080p");
		settings.put("video_quality", "S.Fine");
		settings.put("video_split", "off");
		settings.put("video_pre_record", "off");
		settings.put("std_def_video", "off");
		InetAddress address = InetAddress.getByName(host);
		cmdSocket = new ServerSocket(cmdPort, 5, address);
		dataSocket = new ServerSocket(dataPort, 5, address);
		final DatagramSocket unicast = new DatagramSocket(new InetSocketAddress(address, discoveryPort));
		discovery.add(unicast);
		InetAddress broadcast = broadcast(address);
		if (broadcast != null && !broadcast.equals(address)) {
			try {
				// shared with other stand-ins on this machine: each gets the broadcast
				DatagramSocket socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(broadcast, discoveryPort));
				discovery.add(socket);
			} catch (IOException e) {
				System.err.println("matrix stand-in: no discovery on " + broadcast + ": " + e);
			}
		}
		for (final DatagramSocket socket : discovery)
			NovatekCamera.daemon("matrix-discovery", () -> {
				byte[] buf = new byte[256];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						if ("amba discovery".equals(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8))) {
							byte[] reply = ("name:" + name).getBytes(StandardCharsets.UTF_8);
							unicast.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
						}
					} catch (IOException e) {
						// closed
					}
				}
			});
		NovatekCamera.daemon("matrix-data-accept", () -> {
			while (!dataSocket.isClosed()) {
				try {
					dataClient = dataSocket.accept();
				} catch (IOException e) {
					// closed
				}
			}
		});
		NovatekCamera.daemon("matrix-cmd-accept", () -> {
			while (!cmdSocket.isClosed()) {
				try {
					final Socket client = cmdSocket.accept();
					synchronized (clients) {
						clients.add(client);
					}
					NovatekCamera.daemon("matrix-cmd", () -> serve(client));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	public void close() {
		try {
			cmdSocket.close();
			dataSocket.close();
			for (DatagramSocket socket : discovery)
				socket.close();
			synchronized (clients) {
				for (Socket client : clients)
					client.close();
			}
			if (dataClient != null)
				dataClient.close();
		} catch (IOException e) {
		}
	}

	public synchronized boolean isRecording() {
		return recordingSince != 0;
	}

	/** A setting, or one of the status values: app_status, camera_clock, bitrate. */
	public synchronized String setting(String type) {
		return status().get(type);
	}

	/** The broadcast address of the network that holds the address; its prefix, all ones, on loopback. */
	static InetAddress broadcast(InetAddress address) throws IOException {
		NetworkInterface nif = NetworkInterface.getByInetAddress(address);
		if (nif != null)
			for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
				if (!address.equals(ia.getAddress()))
					continue;
				if (ia.getBroadcast() != null)
					return ia.getBroadcast();
				byte[] bytes = address.getAddress();
				for (int bit = ia.getNetworkPrefixLength(); bit < bytes.length * 8; bit++)
					bytes[bit / 8] |= 0x80 >> (bit % 8);
				return InetAddress.getByAddress(bytes);
			}
		// any other loopback address (127.0.0.5): the loopback network 127.0.0.0/8
		return address.isLoopbackAddress() ? InetAddress.getByName("127.255.255.255") : null;
	}

	/** What one command sends back: its reply, then file bytes on the data socket, then notifications. */
	private static class Answer {
		final List<String> notes = new ArrayList<String>();
		File file;
		long offset, size;
	}

	private void serve(Socket client) {
		try {
			Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = client.getOutputStream();
			String json;
			while ((json = readObject(in)) != null) {
				Answer answer = new Answer();
				String reply;
				synchronized (this) {
					reply = command(parse(json), answer);
				}
				send(out, reply);
				if (answer.file != null) {
					OutputStream data = dataClient.getOutputStream();
					data.write(Files.readAllBytes(answer.file.toPath()), (int) answer.offset, (int) answer.size);
					data.flush();
					answer.notes.add("{\"msg_id\":7,\"type\":\"get_file_complete\",\"param\":[{\"bytes sent\":" + answer.size + "}]}");
				}
				for (String note : answer.notes)
					send(out, note);
			}
		} catch (IOException e) {
			// client gone
		} finally {
			synchronized (clients) {
				clients.remove(client);
			}
		}
	}

	private static void send(OutputStream out, String json) throws IOException {
		synchronized (out) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private String command(Map<String, String> request, Answer answer) throws IOException {
		int msgId = Integer.parseInt(request.get("msg_id"));
		String type = request.get("type"), param = request.get("param");
		if (msgId == 257) { // START_SESSION
			session = ++lastToken;
			return "{\"rval\":0,\"msg_id\":257,\"param\":" + session + "}";
		}
		if (session == 0 || !String.valueOf(session).equals(request.get("token")))
			return rval(-4, msgId); // INVALID_SESSION
		switch (msgId) {
		case 258: // STOP_SESSION
			session = 0;
			return rval(0, msgId);
		case 1: // GET_SETTING
			String value = status().get(type);
			if (value == null)
				return rval(-24, msgId);
			return "{\"rval\":0,\"msg_id\":1,\"type\":" + q(type) + ",\"param\":" + q(value) + "}";
		case 2: // SET_SETTING
			if ("camera_clock".equals(type)) {
				try {
					clockOffset = CLOCK.parse(param).getTime() - System.currentTimeMillis();
				} catch (ParseException e) {
					return rval(-25, msgId);
				}
			} else if (settings.containsKey(type)) {
				settings.put(type, param);
			} else {
				return rval(-24, msgId);
			}
			return "{\"rval\":0,\"msg_id\":2,\"type\":" + q(type) + "}";
		case 3: { // GET_ALL
			StringBuilder all = new StringBuilder();
			for (Map.Entry<String, String> e : status().entrySet())
				all.append(all.length() == 0 ? "" : ",").append("{").append(q(e.getKey())).append(":").append(q(e.getValue())).append("}");
			return "{\"rval\":0,\"msg_id\":3,\"param\":[" + all + "]}";
		}
		case 11: // GET_DEVINFO
			return "{\"rval\":0,\"msg_id\":11,\"brand\":\"stand-in\",\"model\":" + q(name) + ",\"chip\":\"none\",\"app_type\":\"recorder\""
					+ ",\"fw_ver\":" + q(version) + ",\"api_ver\":\"1.0\",\"media_folder\":" + q(SD + "DCIM/") + ",\"event_folder\":" + q(SD + "EVENT/")
					+ ",\"http\":\"Disabled\"}";
		case 13: // BATTERY_LEVEL
			return "{\"rval\":0,\"msg_id\":13,\"type\":\"battery\",\"param\":" + battery + "}";
		case 16: // SET_BITRATE
			bitrate = Integer.parseInt(param);
			return rval(0, msgId);
		case 259: // RESETVF: (re)start the viewfinder stream
			viewfinder = true;
			answer.notes.add(note("vf_start", null));
			return rval(0, msgId);
		case 260: // STOP_VF
			viewfinder = false;
			answer.notes.add(note("vf_stop", null));
			return rval(0, msgId);
		case 513: // RECORD_START
			if (recordingSince != 0)
				return rval(-14, msgId);
			recordingSince = now();
			answer.notes.add(note("starting_video_record", null));
			return rval(0, msgId);
		case 514: { // RECORD_STOP
			if (recordingSince == 0)
				return rval(-14, msgId);
			String path = MEDIA + FILE_NAME.format(new Date(recordingSince)) + ".MP4";
			File movie = file(path);
			if (clip != null)
				Files.copy(clip.toPath(), movie.toPath());
			else
				movie.createNewFile();
			recordingSince = 0;
			answer.notes.add(note("video_record_complete", path));
			return "{\"rval\":0,\"msg_id\":514,\"param\":" + q(path) + "}";
		}
		case 515: // RECORD_TIME, seconds
			return "{\"rval\":0,\"msg_id\":515,\"param\":" + (recordingSince == 0 ? 0 : (now() - recordingSince) / 1000) + "}";
		case 769: { // TAKE_PHOTO
			String path = MEDIA + FILE_NAME.format(new Date(now())) + "_" + shots + ".JPG";
			BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((shots++ % 12) / 12f, 0.6f, 0.9f);
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					image.setRGB(x, y, rgb);
			ImageIO.write(image, "jpg", file(path));
			answer.notes.add(note("photo_taken", path));
			return "{\"rval\":0,\"msg_id\":769,\"param\":" + q(path) + "}";
		}
		case 1282: { // LS "<dir> -D -S"
			File dir = file(param.split(" -")[0]);
			if (dir == null || !dir.isDirectory())
				return rval(-26, msgId);
			StringBuilder listing = new StringBuilder();
			File[] children = dir.listFiles();
			java.util.Arrays.sort(children);
			for (File f : children)
				listing.append(listing.length() == 0 ? "" : ",").append("{")
						.append(q(f.getName() + (f.isDirectory() ? "/" : ""))).append(":")
						.append(q((f.isDirectory() ? "" : f.length() + " bytes|") + CLOCK.format(new Date(f.lastModified()))))
						.append("}");
			return "{\"rval\":0,\"msg_id\":1282,\"listing\":[" + listing + "]}";
		}
		case 1281: { // DEL
			File f = file(param);
			return rval(f != null && f.isFile() && f.delete() ? 0 : -26, msgId);
		}
		case 1285: { // GET_FILE from offset; fetch_size 0 means to the end
			File f = file(param);
			if (f == null || !f.isFile())
				return rval(-26, msgId);
			// the app opens the data socket just before it asks
			for (int i = 0; i < 100 && dataClient == null; i++)
				sleep(20);
			if (dataClient == null)
				return rval(-14, msgId);
			long offset = Long.parseLong(request.containsKey("offset") ? request.get("offset") : "0");
			long fetch = Long.parseLong(request.containsKey("fetch_size") ? request.get("fetch_size") : "0");
			long size = fetch > 0 ? Math.min(fetch, f.length() - offset) : f.length() - offset;
			answer.file = f;
			answer.offset = offset;
			answer.size = size;
			return "{\"rval\":0,\"msg_id\":1285,\"size\":" + size + ",\"rem_size\":" + (f.length() - offset - size) + "}";
		}
		default:
			return rval(-23, msgId); // OPERATION_UNSUPPORTED
		}
	}

	private Map<String, String> status() {
		Map<String, String> all = new LinkedHashMap<String, String>(settings);
		all.put("app_status", recordingSince != 0 ? "record" : viewfinder ? "vf" : "idle");
		all.put("camera_clock", CLOCK.format(new Date(now())));
		all.put("bitrate", String.valueOf(bitrate));
		return all;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** The file at a camera path under /tmp/SD0/, or null outside it. */
	private File file(String path) {
		if (path == null || !path.startsWith(SD))
			return null;
		try {
			File f = new File(folder, path.substring(SD.length())).getCanonicalFile();
			String root = folder.getCanonicalPath();
			return f.getPath().equals(root) || f.getPath().startsWith(root + File.separator) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String rval(int rval, int msgId) {
		return "{\"rval\":" + rval + ",\"msg_id\":" + msgId + "}";
	}

	private static String note(String type, String param) {
		return "{\"msg_id\":7,\"type\":" + q(type) + (param != null ? ",\"param\":" + q(param) : "") + "}";
	}

	static String q(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The next whole JSON object of the stream, null at its end. */
	static String readObject(Reader in) throws IOException {
		StringBuilder json = new StringBuilder();
		int depth = 0, c;
		boolean string = false, escape = false;
		while ((c = in.read()) >= 0) {
			if (depth == 0 && c != '{')
				continue;
			json.append((char) c);
			if (escape)
				escape = false;
			else if (string && c == '\\')
				escape = true;
			else if (c == '"')
				string = !string;
			else if (!string && (c == '{' || c == '['))
				depth++;
			else if (!string && (c == '}' || c == ']') && --depth == 0)
				return json.toString();
		}
		return null;
	}

	/** The members of a flat JSON object: strings unquoted, other values as written. */
	static Map<String, String> parse(String json) {
		Map<String, String> members = new LinkedHashMap<String, String>();
		int i = json.indexOf('{') + 1;
		while (true) {
			int key = json.indexOf('"', i);
			if (key < 0)
				return members;
			int keyEnd = json.indexOf('"', key + 1);
			i = json.indexOf(':', keyEnd) + 1;
			while (Character.isWhitespace(json.charAt(i)))
				i++;
			StringBuilder value = new StringBuilder();
			if (json.charAt(i) == '"') {
				for (i++; json.charAt(i) != '"'; i++) {
					char c = json.charAt(i);
					if (c == '\\') {
						c = json.charAt(++i);
						if (c == 'u') {
							c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (c == 'n') {
							c = '\n';
						} else if (c == 't') {
							c = '\t';
						}
					}
					value.append(c);
				}
				i++;
			} else {
				while (",}".indexOf(json.charAt(i)) < 0)
					value.append(json.charAt(i++));
			}
			members.put(json.substring(key + 1, keyEnd), value.toString().trim());
			i = json.indexOf(',', i);
			if (i < 0)
				return members;
		}
	}
}
