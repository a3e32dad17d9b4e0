/*
 * Stand-in for the radio server, which can't be had here: a small HTTP server on 127.0.0.1:80
 * (the hosts file stubs/hosts points radio-list.example at it). It serves the files in
 * stubs/radio (the station list JSON, the station pictures, a .pls playlist) and the streams:
 * ICY answers that send an audio file in a loop, with StreamTitle metadata blocks when the
 * client asks for them, and an Ogg stream whose Vorbis comments carry artist and title.
 * A stream's query "repeat=N" ends it after N passes through its file.
 */
package radioserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class RadioServer {

	static final File ROOT = new File("stubs/radio");
	static final int METAINT = 8192;

	/** path, audio file, content type, icy-name, icy-url, titles ('|'-separated, none for Ogg) */
	static final String[][] STREAMS = {
			{ "/stream/hits", "hits.mp3", "audio/mpeg", "Punjabi Hits FM", "http://radio-list.example/hits",
					"Sohna Pind|Gidha Night|Dhol Di Awaaz" },
			{ "/stream/bhangra", "bhangra.ogg", "application/ogg", "Bhangra Beats", "http://radio-list.example/bhangra", null },
			{ "/stream/gurbani", "gurbani.mp3", "audio/mpeg", "Gurbani Radio", "http://radio-list.example/gurbani",
					"Morning Kirtan|Evening Kirtan" } };

	private static ServerSocket server;

	/** Starts the server unless it runs; a port already bound (from this JVM) is taken as running. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		final ServerSocket socket;
		try {
			socket = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return;
		}
		server = socket;
		daemon(() -> {
			while (true) {
				try {
					Socket client = socket.accept();
					daemon(() -> serve(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Stops taking connections; streams already sent go on. */
	public static synchronized void stop() throws IOException {
		if (server != null)
			server.close();
		server = null;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "radio server");
		t.setDaemon(true);
		t.start();
	}

	static void serve(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			String[] request = readLine(in).split(" ");
			boolean wantsMeta = false;
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				wantsMeta |= h.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			String path = request.length > 1 ? request[1] : "/";
			String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
			path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
			OutputStream out = c.getOutputStream();
			for (String[] s : STREAMS)
				if (s[0].equals(path)) {
					stream(out, s, wantsMeta, query.startsWith("repeat=") ? Integer.parseInt(query.substring(7)) : -1);
					return;
				}
			File file = new File(ROOT, new File(path).getName());
			if (!file.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String type = path.endsWith(".json") ? "application/json" : path.endsWith(".png") ? "image/png" : "audio/x-scpls";
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** Sends the file in a loop, about 80 KB a second, with a metadata block after each METAINT bytes. */
	static void stream(OutputStream out, String[] s, boolean wantsMeta, int repeat) throws IOException, InterruptedException {
		String[] titles = s[5] == null ? null : s[5].split("\\|");
		boolean meta = wantsMeta && titles != null;
		out.write(("ICY 200 OK\r\nicy-name:" + s[3] + "\r\nicy-url:" + s[4] + "\r\ncontent-type:" + s[2] + "\r\n"
				+ (meta ? "icy-metaint:" + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		byte[] data = Files.readAllBytes(new File(ROOT, s[1]).toPath());
		long total = repeat < 0 ? Long.MAX_VALUE : (long) data.length * repeat;
		byte[] chunk = new byte[METAINT];
		for (long sent = 0, blocks = 0; sent < total; blocks++) {
			int n = (int) Math.min(METAINT, total - sent);
			for (int i = 0; i < n; i++)
				chunk[i] = data[(int) ((sent + i) % data.length)];
			out.write(chunk, 0, n);
			sent += n;
			if (meta && n == METAINT)
				out.write(metaBlock(titles[(int) (blocks / 20 % titles.length)]));
			out.flush();
			Thread.sleep(100);
		}
	}

	/** "StreamTitle='...';" padded to whole 16-byte units, after its length in units. */
	static byte[] metaBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.ISO_8859_1);
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
