package camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the cameras' live view: an RTSP server (port 554 on the cameras) that plays, at any
 * path (the Novatek-style cameras' rtsp://IP/xxx.mp4, the Matrix camera's rtsp://IP/live), a clip
 * it makes itself: 176x144 H.264 frames, each an IDR picture of one colour coded as I_PCM
 * macroblocks, stepping round the colour wheel ten frames a second, endlessly. DESCRIBE gives the
 * SDP with the parameter sets, SETUP opens an RTP/RTCP port pair and answers with the Transport the
 * app parses (destination, client_port, server_port), PLAY sends the frames over RTP/UDP from the
 * RTP port to the client's (SPS and PPS as single NAL units, the slice as FU-A fragments, marker
 * on its last), GET_PARAMETER keeps the session, TEARDOWN or a closed connection ends it.
 */
public class LiveView {
	static final int WIDTH = 176, HEIGHT = 144, FPS = 10, PAYLOAD = 1400;
	public static final byte[] SPS = sps(), PPS = pps();

	private final ServerSocket server;
	private final AtomicInteger sessions = new AtomicInteger(0x1000);
	private final List<Socket> clients = new ArrayList<Socket>();

	public LiveView(String host, int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName(host));
		NovatekCamera.daemon("rtsp-accept", () -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					synchronized (clients) {
						clients.add(client);
					}
					NovatekCamera.daemon("rtsp", () -> serve(client));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	public void close() {
		try {
			server.close();
			synchronized (clients) {
				for (Socket client : clients)
					client.close();
			}
		} catch (IOException e) {
		}
	}

	/** The colour of frame n, as 0xRRGGBB. */
	public static int colour(int n) {
		return java.awt.Color.HSBtoRGB((n % 30) / 30f, 0.7f, 0.9f) & 0xFFFFFF;
	}

	/** One RTSP connection: its requests in turn, and the stream of its session while it plays. */
	private void serve(Socket client) {
		DatagramSocket rtp = null, rtcp = null;
		Thread sender = null;
		int clientPort = 0;
		String session = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty())
					continue;
				String[] request = line.split(" ");
				Map<String, String> headers = new LinkedHashMap<String, String>();
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					if (colon > 0)
						headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
				if (headers.containsKey("content-length"))
					in.skip(Integer.parseInt(headers.get("content-length")));
				String method = request[0], uri = request.length > 1 ? request[1] : "", more = "", body = "";
				switch (method) {
				case "OPTIONS":
					more = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n";
					break;
				case "DESCRIBE":
					String host = client.getLocalAddress().getHostAddress();
					body = "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=camera live view\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
							+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
							+ "a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets="
							+ Base64.getEncoder().encodeToString(SPS) + "," + Base64.getEncoder().encodeToString(PPS) + "\r\n"
							+ "a=control:track1\r\n";
					more = "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n";
					break;
				case "SETUP":
					String transport = headers.get("transport");
					int at = transport == null ? -1 : transport.indexOf("client_port=");
					if (at < 0 || rtp != null) {
						reply(out, headers, "461 Unsupported Transport", "", "");
						continue;
					}
					clientPort = Integer.parseInt(transport.substring(at + 12).split("[-;]")[0]);
					while (rtcp == null) {
						rtp = new DatagramSocket(0, client.getLocalAddress());
						try {
							rtcp = new DatagramSocket(rtp.getLocalPort() + 1, client.getLocalAddress());
						} catch (SocketException e) {
							rtp.close();
						}
					}
					final DatagramSocket reports = rtcp;
					NovatekCamera.daemon("rtcp", () -> {
						// the app's receiver reports, read and dropped
						byte[] buf = new byte[1500];
						while (!reports.isClosed()) {
							try {
								reports.receive(new DatagramPacket(buf, buf.length));
							} catch (IOException e) {
								// closed
							}
						}
					});
					session = Integer.toHexString(sessions.incrementAndGet());
					more = "Transport: RTP/AVP;unicast;destination=" + client.getInetAddress().getHostAddress() + ";source="
							+ client.getLocalAddress().getHostAddress() + ";client_port=" + clientPort + "-" + (clientPort + 1)
							+ ";server_port=" + rtp.getLocalPort() + "-" + rtcp.getLocalPort() + "\r\nSession: " + session + "\r\n";
					break;
				case "PLAY":
					if (rtp == null) {
						reply(out, headers, "455 Method Not Valid in This State", "", "");
						continue;
					}
					more = "Session: " + session + "\r\nRange: npt=0.000-\r\n";
					if (sender == null)
						sender = NovatekCamera.daemon("rtp", play(rtp, new InetSocketAddress(client.getInetAddress(), clientPort)));
					break;
				case "GET_PARAMETER":
					more = session != null ? "Session: " + session + "\r\n" : "";
					break;
				case "TEARDOWN":
					reply(out, headers, "200 OK", "", "");
					return;
				default:
					reply(out, headers, "501 Not Implemented", "", "");
					continue;
				}
				reply(out, headers, "200 OK", more, body);
			}
		} catch (IOException | RuntimeException e) {
			// client gone
		} finally {
			if (sender != null)
				sender.interrupt();
			if (rtp != null)
				rtp.close();
			if (rtcp != null)
				rtcp.close();
			try {
				client.close();
			} catch (IOException e) {
			}
			synchronized (clients) {
				clients.remove(client);
			}
		}
	}

	private static void reply(OutputStream out, Map<String, String> headers, String status, String more, String body) throws IOException {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		String head = "RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n" + more
				+ (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.flush();
	}

	/** Sends the clip, frame after frame, until interrupted or the socket closes. */
	private static Runnable play(DatagramSocket rtp, InetSocketAddress to) {
		return () -> {
			int seq = 0, ssrc = 0x5eed0001;
			try {
				for (int n = 0; !Thread.interrupted(); n++) {
					long timestamp = n * (90000L / FPS);
					byte[][] nals = { SPS, PPS, slice(n) };
					for (int i = 0; i < nals.length; i++) {
						byte[] nal = nals[i];
						for (int off = 1, first = 1; off < nal.length || first == 1; first = 0) {
							// a NAL unit that fits goes whole; a longer one in FU-A fragments
							boolean whole = nal.length <= PAYLOAD;
							int len = whole ? nal.length : Math.min(PAYLOAD, nal.length - off);
							boolean last = whole || off + len == nal.length;
							byte[] packet = new byte[12 + (whole ? len : len + 2)];
							packet[0] = (byte) 0x80;
							packet[1] = (byte) ((last && i == nals.length - 1 ? 0x80 : 0) | 96);
							packet[2] = (byte) (seq >> 8);
							packet[3] = (byte) seq++;
							for (int b = 0; b < 4; b++) {
								packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
								packet[8 + b] = (byte) (ssrc >> (24 - 8 * b));
							}
							if (whole) {
								System.arraycopy(nal, 0, packet, 12, len);
								off = nal.length;
							} else {
								packet[12] = (byte) ((nal[0] & 0xE0) | 28);
								packet[13] = (byte) ((first == 1 ? 0x80 : 0) | (last ? 0x40 : 0) | (nal[0] & 0x1F));
								System.arraycopy(nal, off, packet, 14, len);
								off += len;
							}
							rtp.send(new DatagramPacket(packet, packet.length, to));
						}
					}
					Thread.sleep(1000 / FPS);
				}
			} catch (IOException | InterruptedException e) {
				// stopped
			}
		};
	}

	/** Bits of a NAL unit's payload, made into its bytes with emulation prevention. */
	private static class Bits {
		final java.io.ByteArrayOutputStream rbsp = new java.io.ByteArrayOutputStream();
		int current, count;

		Bits u(int bits, int value) {
			for (int i = bits - 1; i >= 0; i--) {
				current = current << 1 | ((value >> i) & 1);
				if (++count == 8) {
					rbsp.write(current);
					current = count = 0;
				}
			}
			return this;
		}

		Bits ue(int value) {
			int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(bits - 1, 0).u(bits, value + 1);
		}

		Bits align() {
			while (count != 0)
				u(1, 0);
			return this;
		}

		byte[] nal(int header) {
			u(1, 1).align(); // rbsp trailing bits
			java.io.ByteArrayOutputStream nal = new java.io.ByteArrayOutputStream();
			nal.write(header);
			int zeros = 0;
			for (byte b : rbsp.toByteArray()) {
				if (zeros >= 2 && (b & 0xFF) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	/** Baseline profile, level 3.0, POC type 2, one reference frame, no cropping. */
	private static byte[] sps() {
		return new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(WIDTH / 16 - 1)
				.ue(HEIGHT / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67);
	}

	/** CAVLC, no slice groups, deblocking control present. */
	private static byte[] pps() {
		return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 1)
				.u(1, 0).u(1, 0).nal(0x68);
	}

	/** Frame n: one IDR slice whose macroblocks are all I_PCM samples of the frame's colour. */
	public static byte[] slice(int n) {
		int rgb = colour(n), r = rgb >> 16, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		int y = (int) Math.round(16 + (65.738 * r + 129.057 * g + 25.064 * b) / 256);
		int cb = (int) Math.round(128 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256);
		int cr = (int) Math.round(128 + (112.439 * r - 94.154 * g - 18.285 * b) / 256);
		// first_mb 0, slice_type I (7), PPS 0, frame_num 0, idr_pic_id, no_output_of_prior_pics 0,
		// long_term_reference 0, slice_qp_delta 0, deblocking off (1)
		Bits bits = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(n & 1).u(1, 0).u(1, 0).ue(0).ue(1);
		for (int mb = 0; mb < (WIDTH / 16) * (HEIGHT / 16); mb++) {
			bits.ue(25).align(); // mb_type I_PCM, then byte-aligned samples
			for (int i = 0; i < 256; i++)
				bits.u(8, y);
			for (int i = 0; i < 64; i++)
				bits.u(8, cb);
			for (int i = 0; i < 64; i++)
				bits.u(8, cr);
		}
		return bits.nal(0x65);
	}
}
