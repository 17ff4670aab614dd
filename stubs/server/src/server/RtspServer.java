// Stand-in for the app's media server (stubs/server), not part of the app: the RTSP part of the
// server stand-in, for the users and state of a Server.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * RTSP/1.0 on 127.0.0.1 with RTP interleaved over the TCP connection ('$', channel, 16-bit
 * length), CRLF everywhere. A connection authenticates once, with Digest (RFC 2069, as lib/AuthInfo
 * answers it): a broadcaster with its password or the broadcast password of CreateBroadcastOffline,
 * a viewer with its password or a viewing session id of CreateViewerSessionByAccounts.
 * <ul>
 * <li>Broadcaster (lib/broadcaster/RawBroadcaster): ANNOUNCE rtsp://host:port/&lt;user&gt; with the SDP,
 * SETUP and PLAY per stream. Its user is live (Server.live) until the connection ends. The server
 * sends it ARRIVED and DEPARTED as viewers come and go, SNAP when a snapshot is asked for, and an
 * RTCP receiver report a second for each stream; the JPEG that comes back on the stills stream is
 * kept, and the GPS stream sets Server.positions.</li>
 * <li>Viewer (lib/streaming/mviewClient): DESCRIBE gives the broadcast's SDP rewritten for it (m= port
 * = interleaved channel, rtpmap before fmtp, no spaces in fmtp, no chat), SETUP (with Session), PLAY
 * relays the broadcaster's packets from a key frame on, TEARDOWN; SET_PARAMETER with MOVE, ZOOM or
 * GOTO is kept as a PTZ command, SNAP asks the broadcaster for a snapshot.</li>
 * <li>Either: RECORD &lt;uri&gt;/video writes the video (H.264 Annex B, from a key frame on) to
 * &lt;dir&gt;/&lt;user&gt;/&lt;id&gt;.h264; SAVE with x-mview-recording-name/-desc/-keywords keeps it in
 * Server.recordings and answers a=&lt;id&gt;&amp;b=&lt;id of the snapshot taken while recording, or -1&gt;;
 * DISCARD drops it. Chat (the SETUP'd chat channel, text lines of lib/chat/ChatClient) is relayed to
 * everyone in the broadcast's chat.</li>
 * </ul>
 * Rights from the data file: Broadcast, ViewLiveVideo, Record, ControlCamera (403 without).
 */
public class RtspServer {
	private static final String REALM = "server stand-in";
	private static final AtomicInteger ids = new AtomicInteger(1);

	/** One stream of an announced broadcast: m= type, channel and control. */
	static final class Stream {
		final String type, control;
		final int channel;

		Stream(String type, int channel, String control) {
			this.type = type;
			this.channel = channel;
			this.control = control;
		}
	}

	/** A server recording in progress. */
	static final class Recording {
		final String id, by;
		final File file;
		final OutputStream out;
		final ByteArrayOutputStream nal = new ByteArrayOutputStream();
		final long start = System.currentTimeMillis();
		boolean keyFrame;
		String still = "-1";

		Recording(String id, String by, File file) throws IOException {
			this.id = id;
			this.by = by;
			this.file = file;
			out = new FileOutputStream(file);
		}
	}

	/** A live broadcast: its streams, viewers, chat, snapshot, PTZ commands and recording. */
	public final class Broadcast {
		public final String user;
		final Conn source;
		final String sdp;
		final List<Stream> streams = new ArrayList<>();
		final Set<Conn> viewers = ConcurrentHashMap.newKeySet();
		final Map<Conn, String> chat = new ConcurrentHashMap<>();
		final ByteArrayOutputStream still = new ByteArrayOutputStream();
		volatile Recording recording;
		/** the last snapshot (JPEG) from the broadcaster, and how many came */
		public volatile byte[] snapshot;
		public volatile int snapshots;
		/** PTZ commands from viewers, e.g. "MOVE: LEFT" */
		public final List<String> ptz = new CopyOnWriteArrayList<>();
		/** RTP channel -> the sender's SSRC and the highest sequence number received, for receiver reports */
		final Map<Integer, int[]> received = new ConcurrentHashMap<>();

		Broadcast(String user, Conn source, String sdp) {
			this.user = user;
			this.source = source;
			this.sdp = sdp;
			String type = null;
			int channel = -1;
			for (String line : sdp.split("\r\n")) {
				if (line.startsWith("m=")) {
					String[] w = line.substring(2).split(" ");
					type = w[0];
					channel = Integer.parseInt(w[1].split("/")[0]);
				} else if (line.startsWith("a=control:") && type != null) {
					streams.add(new Stream(type, channel, line.substring(10)));
				}
			}
		}

		/** The stream with this control, or whose RTP or RTCP channel this is; or null. */
		Stream stream(String control, int channel) {
			for (Stream s : streams) {
				if (s.control.equals(control) || s.channel == channel || (s.channel + 1 == channel && !s.type.equals("application")))
					return s;
			}
			return null;
		}

		/** The SDP for viewers. */
		String describe() {
			StringBuilder out = new StringBuilder();
			List<String> media = new ArrayList<>();
			boolean chatStream = false;
			for (String line : (sdp + "m=").split("\r\n")) {
				if (line.startsWith("m=")) {
					media.sort(Comparator.comparingInt(l -> l.startsWith("m=") ? 0 : l.startsWith("a=rtpmap:") ? 1 : 2));
					media.forEach(l -> out.append(l).append("\r\n"));
					media.clear();
					String[] w = line.split(" ");
					chatStream = w[0].equals("m=application");
					if (w.length > 3)
						line = w[0] + " " + w[1].split("/")[0] + " " + w[2] + " " + w[3];
				}
				if (chatStream || line.equals("m="))
					continue;
				line = line.startsWith("a=fmtp:") ? line.replace("; ", ";") : line;
				if (line.startsWith("m=") || !media.isEmpty())
					media.add(line);
				else
					out.append(line).append("\r\n");
			}
			return out.toString();
		}
	}

	/** One RTSP connection, broadcaster or viewer. */
	final class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		final String session = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		final String nonce = UUID.randomUUID().toString().replace("-", "");
		String user;
		Broadcast broadcast, watching;
		/** broadcast channel -> own channel: streams set up, and streams played */
		final Map<Integer, Integer> setup = new ConcurrentHashMap<>(), relay = new ConcurrentHashMap<>();
		volatile boolean keyFrame, arrived;
		int cseq;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				for (int b; (b = in.read()) >= 0;) {
					if (b == '$') {
						int channel = in.read(), length = (in.read() << 8) | in.read();
						packet(this, channel, readFully(in, length));
					} else if (b != '\r' && b != '\n') {
						message(in, b);
					}
				}
			} catch (IOException e) {
				// the connection ended
			} finally {
				closed(this);
			}
		}

		private void message(InputStream in, int first) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int b = first, n = 0; n < 4 && b >= 0; b = (n < 4) ? in.read() : b) {
				head.write(b);
				n = (b == "\r\n\r\n".charAt(n)) ? n + 1 : (b == '\r') ? 1 : 0;
			}
			String[] lines = head.toString("UTF-8").split("\r\n");
			Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0)
					h.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			byte[] body = readFully(in, h.containsKey("Content-Length") ? Integer.parseInt(h.get("Content-Length")) : 0);
			String[] w = lines[0].split(" ");
			if (!w[0].startsWith("RTSP/") && w.length >= 3) // the answers to our requests need nothing
				request(this, w[0], w[1], h, body);
		}

		synchronized void write(byte[] data) {
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void frame(int channel, byte[] data) {
			byte[] f = new byte[data.length + 4];
			f[0] = '$';
			f[1] = (byte) channel;
			f[2] = (byte) (data.length >> 8);
			f[3] = (byte) data.length;
			System.arraycopy(data, 0, f, 4, data.length);
			write(f);
		}

		/** A request of the server to this peer: ARRIVED, DEPARTED or SNAP. */
		void send(String method, Broadcast b) {
			write((method + " rtsp://127.0.0.1:" + port() + "/" + b.user + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private final Server server;
	private final File dir;
	private final ServerSocket listener;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final ScheduledExecutorService reports = Executors.newSingleThreadScheduledExecutor();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	/** live broadcasts by user */
	public final Map<String, Broadcast> broadcasts = new ConcurrentHashMap<>();

	/** Serves on 127.0.0.1:port (0: a free port); recordings go to dir/&lt;user&gt;/. */
	public RtspServer(Server server, int port, File dir) throws IOException {
		this.server = server;
		this.dir = dir;
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool.execute(() -> {
			try {
				while (true) {
					Conn c = new Conn(listener.accept());
					conns.add(c);
					pool.execute(c);
				}
			} catch (IOException e) {
				// stopped
			}
		});
		reports.scheduleAtFixedRate(() -> broadcasts.values().forEach(this::report), 1, 1, TimeUnit.SECONDS);
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() throws IOException {
		listener.close();
		conns.forEach(Conn::close);
		pool.shutdownNow();
		reports.shutdownNow();
	}

	/** Asks the user's broadcaster for a snapshot; false when the user is not live. */
	public boolean snap(String user) {
		Broadcast b = broadcasts.get(user);
		if (b != null)
			b.source.send("SNAP", b);
		return b != null;
	}

	private void request(Conn c, String method, String uri, Map<String, String> h, byte[] body) throws IOException {
		String[] path = uri.replaceFirst("^rtsp://[^/]*/?", "").split("/", 2);
		String account = path[0], control = (path.length > 1) ? path[1] : "";
		List<String> reply = new ArrayList<>(Arrays.asList("CSeq: " + h.get("CSeq")));
		int status = 200;
		byte[] text = null;
		if (c.user == null && !authenticated(c, method, account, h.get("Authorization"))) {
			reply.add("WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + c.nonce + "\"");
			respond(c, 401, reply, null);
			if (h.containsKey("Authorization")) // a wrong password: the connection ends
				c.close();
			return;
		}
		Element user = server.users.get(c.user);
		Broadcast b = (c.broadcast != null) ? c.broadcast : broadcasts.get(account);
		Stream s = (b != null) ? b.stream(control, -1) : null;
		if (h.containsKey("Transport"))
			reply.add("Transport: " + h.get("Transport"));
		if (b == null && !method.equals("ANNOUNCE")) {
			status = 404;
		} else if ((method.equals("ANNOUNCE") && !(account.equals(c.user) && Server.right(user, "Broadcast")))
				|| (method.equals("DESCRIBE") && !Server.right(user, "ViewLiveVideo"))
				|| (method.matches("RECORD|SAVE|DISCARD") && !Server.right(user, "Record"))
				|| (method.equals("SET_PARAMETER") && !Server.right(user, "ControlCamera"))) {
			status = 403;
		} else {
			switch (method) {
			case "ANNOUNCE":
				c.broadcast = new Broadcast(account, c, new String(body, StandardCharsets.UTF_8));
				Broadcast old = broadcasts.put(account, c.broadcast);
				if (old != null)
					old.source.close();
				server.live.add(account);
				break;
			case "DESCRIBE":
				reply.add("Content-Type: application/sdp");
				text = b.describe().getBytes(StandardCharsets.UTF_8);
				break;
			case "SETUP":
				if (s == null) {
					status = 404;
				} else if (c.broadcast == null) {
					String[] interleaved = h.getOrDefault("Transport", "").replaceAll(".*interleaved=", "").split("-");
					c.watching = b;
					c.setup.put(s.channel, interleaved[0].matches("\\d+") ? Integer.parseInt(interleaved[0]) : s.channel);
				}
				reply.add("Session: " + c.session);
				break;
			case "PLAY":
				reply.add("Session: " + c.session);
				if (c.broadcast == null) {
					for (Map.Entry<Integer, Integer> e : c.setup.entrySet()) {
						if (s == null || s.channel == e.getKey())
							c.relay.put(e.getKey(), e.getValue());
					}
					b.viewers.add(c);
					if (!c.arrived) {
						c.arrived = true;
						b.source.send("ARRIVED", b);
					}
				}
				break;
			case "TEARDOWN":
				respond(c, 200, reply, null);
				c.close();
				return;
			case "SNAP":
				b.source.send("SNAP", b);
				break;
			case "SET_PARAMETER":
				String command = new String(body, StandardCharsets.UTF_8).trim();
				if (command.matches("(MOVE|ZOOM|GOTO): .+"))
					b.ptz.add(command);
				else
					status = 451;
				break;
			case "RECORD":
				synchronized (b) {
					if (b.recording != null) {
						status = 455;
					} else {
						File folder = new File(dir, b.user);
						folder.mkdirs();
						String id = String.valueOf(ids.getAndIncrement());
						b.recording = new Recording(id, c.user, new File(folder, id + ".h264"));
					}
				}
				break;
			case "SAVE":
			case "DISCARD":
				Recording r;
				synchronized (b) {
					r = b.recording;
					b.recording = null;
				}
				if (r == null) {
					status = method.equals("SAVE") ? 455 : 200;
					break;
				}
				synchronized (r) {
					r.out.close();
				}
				if (method.equals("DISCARD")) {
					r.file.delete();
					new File(r.file.getParentFile(), r.still + ".jpg").delete();
					break;
				}
				for (String id : new String[] { r.id, r.still }) {
					if (id.equals("-1"))
						continue;
					Map<String, String> fields = new ConcurrentHashMap<>();
					fields.put("user", b.user);
					fields.put("by", r.by);
					fields.put("file", b.user + "/" + id + (id.equals(r.id) ? ".h264" : ".jpg"));
					fields.put("start", String.valueOf(r.start));
					fields.put("end", String.valueOf(System.currentTimeMillis()));
					for (String field : new String[] { "name", "desc", "keywords" })
						fields.put(field, h.getOrDefault("x-mview-recording-" + field, ""));
					server.recordings.put(id, fields);
					server.log("SAVE", c.user, new HashMap<>(fields), "recordingId=" + id);
				}
				reply.add("Content-Type: text/parameters");
				text = ("a=" + r.id + "&b=" + r.still).getBytes(StandardCharsets.UTF_8);
				break;
			default:
				status = 501;
			}
		}
		respond(c, status, reply, text);
	}

	/** Digest of the connection's first request, with one of the passwords this use allows. */
	private boolean authenticated(Conn c, String method, String account, String authorization) {
		Map<String, String> a = new HashMap<>();
		if (authorization == null || !authorization.startsWith("Digest "))
			return false;
		for (String pair : authorization.substring(7).split(",")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2)
				a.put(kv[0], kv[1].replace("\"", ""));
		}
		Element user = server.users.get(a.get("username"));
		if (user == null || !c.nonce.equals(a.get("nonce")))
			return false;
		List<String> passwords = new ArrayList<>(Arrays.asList(user.getAttribute("Password")));
		if (method.equals("ANNOUNCE") && server.broadcasts.containsKey(a.get("username")))
			passwords.add(server.broadcasts.get(a.get("username")));
		server.viewers.forEach((session, viewed) -> {
			if (!method.equals("ANNOUNCE") && viewed.equals(account))
				passwords.add(session);
		});
		for (String password : passwords) {
			String ha1 = md5(a.get("username") + ":" + REALM + ":" + password), ha2 = md5(method + ":" + a.get("uri"));
			if (md5(ha1 + ":" + c.nonce + ":" + ha2).equals(a.get("response"))) {
				c.user = a.get("username");
				return true;
			}
		}
		return false;
	}

	private void respond(Conn c, int status, List<String> headers, byte[] body) {
		StringBuilder text = new StringBuilder("RTSP/1.0 " + status + " " + reason(status) + "\r\n");
		for (String header : headers)
			text.append(header).append("\r\n");
		if (body != null)
			text.append("Content-Length: ").append(body.length).append("\r\n");
		byte[] head = text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
		byte[] all = Arrays.copyOf(head, head.length + ((body != null) ? body.length : 0));
		if (body != null)
			System.arraycopy(body, 0, all, head.length, body.length);
		c.write(all);
	}

	/** An interleaved frame from a connection: recorded, kept, relayed. */
	private void packet(Conn c, int channel, byte[] p) throws IOException {
		Broadcast b = (c.broadcast != null) ? c.broadcast : c.watching;
		Stream s = (b != null) ? b.stream(null, channel) : null;
		if (s == null || s.type.equals("application")) {
			if (s != null)
				chat(b, c, s.channel, new String(p, StandardCharsets.UTF_8));
			return;
		}
		if (c != b.source)
			return;
		boolean rtp = channel == s.channel, video = s.type.equals("video");
		int at = rtp ? payload(p) : 0;
		if (rtp && at >= p.length)
			return;
		boolean keyFrame = video && rtp && (p[at] & 0x1F) == 7;
		if (rtp)
			b.received.put(channel, new int[] { ByteBuffer.wrap(p, 8, 4).getInt(), ((p[2] & 0xFF) << 8) | (p[3] & 0xFF) });
		if (video && rtp)
			record(b, p, at);
		else if (rtp && s.control.equals("stills"))
			still(b, p, at);
		else if (rtp && s.control.equals("GPS"))
			position(b, p, at);
		for (Conn v : b.viewers) {
			Integer to = v.relay.get(s.channel);
			if (to != null && (!video || v.keyFrame || (v.keyFrame = keyFrame)))
				v.frame(to + channel - s.channel, p);
		}
	}

	/** An RTCP receiver report (RFC 3550) to the broadcaster for each stream it sends, no loss. */
	private void report(Broadcast b) {
		b.received.forEach((channel, source) -> b.source.frame(channel + 1, ByteBuffer.allocate(32).put((byte) 0x81)
				.put((byte) 201).putShort((short) 7).putInt(0x5eed).putInt(source[0]).putInt(0).putInt(source[1]).array()));
	}

	/** Where an RTP packet's payload starts. */
	private static int payload(byte[] p) {
		int at = 12 + 4 * (p[0] & 0x0F);
		return ((p[0] & 0x10) != 0) ? at + 4 + 4 * (((p[at + 2] & 0xFF) << 8) | (p[at + 3] & 0xFF)) : at;
	}

	/** The video's NAL units (single or FU-A) to the recording, from the first SPS on. */
	private void record(Broadcast b, byte[] p, int at) throws IOException {
		Recording r = b.recording;
		if (r == null)
			return;
		synchronized (r) {
			if ((p[at] & 0x1F) == 28) {
				if ((p[at + 1] & 0x80) != 0) {
					r.nal.reset();
					r.nal.write((p[at] & 0xE0) | (p[at + 1] & 0x1F));
				}
				r.nal.write(p, at + 2, p.length - at - 2);
				if ((p[at + 1] & 0x40) == 0)
					return;
			} else {
				r.nal.reset();
				r.nal.write(p, at, p.length - at);
			}
			byte[] nal = r.nal.toByteArray();
			r.keyFrame |= (nal[0] & 0x1F) == 7;
			if (r.keyFrame && b.recording == r) {
				r.out.write(new byte[] { 0, 0, 0, 1 });
				r.out.write(nal);
			}
		}
	}

	/** Snapshot packets (7-byte header, then caption length, caption and JPEG) to the snapshot. */
	private void still(Broadcast b, byte[] p, int at) throws IOException {
		synchronized (b.still) {
			if ((p[at + 3] | p[at + 4] | p[at + 5] | p[at + 6]) == 0)
				b.still.reset();
			b.still.write(p, at + 7, p.length - at - 7);
			if ((p[1] & 0x80) == 0)
				return;
			byte[] data = b.still.toByteArray();
			b.snapshot = Arrays.copyOfRange(data, 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)), data.length);
			b.snapshots++;
		}
		Recording r = b.recording;
		if (r != null && r.still.equals("-1")) {
			r.still = String.valueOf(ids.getAndIncrement());
			Files.write(new File(r.file.getParentFile(), r.still + ".jpg").toPath(), b.snapshot);
		}
	}

	/** GPS packets (TLV: 1 latitude, 2 longitude, in 1/360000 degree) to the user's position. */
	private void position(Broadcast b, byte[] p, int at) {
		double[] value = new double[3];
		for (int i = at; i + 6 <= p.length && (p[i + 1] == 4 || p[i + 1] == 8); i += 2 + p[i + 1]) {
			if (p[i] == 1 || p[i] == 2)
				value[p[i]] = (((p[i + 2] & 0xFF) << 24) | ((p[i + 3] & 0xFF) << 16) | ((p[i + 4] & 0xFF) << 8) | (p[i + 5] & 0xFF)) / 360000.0;
		}
		if (value[1] != 0 && value[2] != 0)
			server.positions.put(b.user, new String[] { String.valueOf(value[1]), String.valueOf(value[2]),
					String.valueOf(System.currentTimeMillis()) });
	}

	/** A chat line: the ChatClient handshake (ENA, NICK, JOIN) is answered, messages go to all. */
	private void chat(Broadcast b, Conn c, int channel, String line) {
		String command = line.replaceFirst("^:\\S* ", "");
		String[] w = command.split(" ", 2);
		switch (w[0]) {
		case "ENA":
			c.frame(channel, "ENA".getBytes(StandardCharsets.UTF_8));
			break;
		case "NICK":
			b.chat.put(c, (w.length > 1) ? w[1] : c.user);
			c.frame(channel, "000".getBytes(StandardCharsets.UTF_8));
			break;
		case "JOIN":
			c.frame(channel, "JOIN".getBytes(StandardCharsets.UTF_8));
			say(b, c, channel, "JOIN", false);
			break;
		case "MSG":
			say(b, c, channel, command, true);
			break;
		}
	}

	/** ":nick <what>" to the broadcast's chat, with or without the one who said it. */
	private void say(Broadcast b, Conn from, int channel, String what, boolean all) {
		String nick = b.chat.get(from);
		if (nick == null)
			return;
		byte[] line = (":" + nick + " " + what).getBytes(StandardCharsets.UTF_8);
		for (Conn member : b.chat.keySet()) {
			if (all || member != from)
				member.frame(channel, line);
		}
	}

	/** A connection ended: its broadcast ends, or its viewer leaves. */
	private void closed(Conn c) {
		conns.remove(c);
		c.close();
		Broadcast b = (c.broadcast != null) ? c.broadcast : c.watching;
		if (b == null)
			return;
		Stream chat = b.stream("chat", -1);
		if (chat != null)
			say(b, c, chat.channel, "PART", false);
		b.chat.remove(c);
		if (c == b.source) {
			if (broadcasts.remove(b.user, b))
				server.live.remove(b.user);
			Recording r = b.recording;
			b.recording = null;
			if (r != null) {
				synchronized (r) {
					try {
						r.out.close();
					} catch (IOException e) {
						// dropped anyway
					}
				}
				r.file.delete();
			}
			b.viewers.forEach(Conn::close);
		} else if (b.viewers.remove(c) && c.arrived) {
			b.source.send("DEPARTED", b);
		}
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		for (int n = 0, r; n < length; n += r) {
			if ((r = in.read(data, n, length - n)) < 0)
				throw new IOException("connection ended");
		}
		return data;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 451: return "Parameter Not Understood";
		case 455: return "Method Not Valid in This State";
		default: return "Not Implemented";
		}
	}
}
