/*
 * Replacement for the BASS audio library, which no registry serves: only the members the app
 * calls, written from those callers. The network side is real: an HTTP/ICY stream client with
 * headers, ICY metadata, Ogg Vorbis comments, playlists, buffering figures and the download and
 * sync callbacks. Only the sound output is a stand-in, since there is no sound device: a playing
 * channel's output takes the data as it arrives, so the buffer keeps its level; a stopped or
 * paused one lets the buffer fill and the download wait.
 * Constant values are this file's own.
 */
package com.un4seen.bass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BASS {

	public static final int BASS_CONFIG_NET_PREBUF = 1;
	public static final int BASS_CONFIG_NET_PLAYLIST = 2;

	public static final int BASS_STREAM_BLOCK = 1;
	public static final int BASS_STREAM_STATUS = 2;
	public static final int BASS_STREAM_AUTOFREE = 4;

	public static final int BASS_FILEPOS_END = 1;
	public static final int BASS_FILEPOS_CONNECTED = 2;
	public static final int BASS_FILEPOS_BUFFER = 3;

	public static final int BASS_TAG_OGG = 1;
	public static final int BASS_TAG_HTTP = 2;
	public static final int BASS_TAG_ICY = 3;
	public static final int BASS_TAG_META = 4;

	public static final int BASS_SYNC_END = 1;
	public static final int BASS_SYNC_META = 2;
	public static final int BASS_SYNC_OGG_CHANGE = 3;

	// Error codes given by BASS_ErrorGetCode.
	public static final int BASS_OK = 0;
	public static final int BASS_ERROR_INIT = 1;
	public static final int BASS_ERROR_ALREADY = 2;
	public static final int BASS_ERROR_HANDLE = 3;
	public static final int BASS_ERROR_FILEOPEN = 4;
	public static final int BASS_ERROR_FILEFORM = 5;
	public static final int BASS_ERROR_NOPLAY = 6;

	/** Size of a stream's download buffer, in bytes. */
	static final int BUFFER_SIZE = 64 * 1024;

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC {
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
	private static final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
	private static final Map<Integer, Integer> config = new ConcurrentHashMap<Integer, Integer>();
	private static boolean initialised;
	private static int lastHandle;
	private static float volume = 1f;

	private static boolean fail(int code) {
		error.set(code);
		return false;
	}

	private static boolean ok() {
		error.set(BASS_OK);
		return true;
	}

	public static int BASS_ErrorGetCode() {
		return error.get();
	}

	/**
	 * The device, freq and flags arguments are ignored, and the first call always succeeds; real
	 * BASS opens the given output device at the given rate and can fail on a device it cannot use.
	 */
	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		if (initialised)
			return fail(BASS_ERROR_ALREADY);
		initialised = true;
		return ok();
	}

	public static synchronized boolean BASS_Free() {
		if (!initialised)
			return fail(BASS_ERROR_INIT);
		for (Stream s : new ArrayList<Stream>(streams.values()))
			s.free();
		initialised = false;
		return ok();
	}

	public static synchronized boolean BASS_Start() {
		return initialised ? ok() : fail(BASS_ERROR_INIT);
	}

	/**
	 * Any option and value is stored and reported as success, whereas real BASS rejects an option
	 * it does not know. The BASS_CONFIG_NET_PREBUF value is kept but nothing reads it, so playback
	 * here never waits for a prebuffer fill.
	 */
	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return ok();
	}

	/**
	 * The value is only stored, with no range check; real BASS refuses a volume outside 0 to 1 and
	 * sets an error.
	 */
	public static synchronized boolean BASS_SetVolume(float value) {
		if (!initialised)
			return fail(BASS_ERROR_INIT);
		volume = value;
		return ok();
	}

	private static synchronized Stream get(int handle) {
		Stream s = streams.get(handle);
		if (s == null)
			fail(BASS_ERROR_HANDLE);
		return s;
	}

	/**
	 * The offset is ignored and so are the BLOCK and STATUS flags, and only plain HTTP is spoken.
	 * The download thread always hands the status line and headers to the DOWNLOADPROC first,
	 * while real BASS does that only when BASS_STREAM_STATUS is set. No audio format is checked.
	 */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		synchronized (BASS.class) {
			if (!initialised) {
				fail(BASS_ERROR_INIT);
				return 0;
			}
		}
		Stream s = new Stream(flags, proc, user);
		try {
			s.open(url, true);
		} catch (IOException | RuntimeException e) {
			s.close();
			fail(s.error != BASS_OK ? s.error : BASS_ERROR_FILEOPEN);
			return 0;
		}
		synchronized (BASS.class) {
			if (!initialised) { // freed while connecting
				s.close();
				fail(BASS_ERROR_INIT);
				return 0;
			}
			s.handle = ++lastHandle;
			streams.put(s.handle, s);
		}
		Thread t = new Thread(s::download, "BASS download " + s.handle);
		t.setDaemon(true);
		t.start();
		ok();
		return s.handle;
	}

	public static boolean BASS_StreamFree(int handle) {
		Stream s = get(handle);
		if (s == null)
			return false;
		s.free();
		return ok();
	}

	public static long BASS_StreamGetFilePosition(int handle, int mode) {
		Stream s = get(handle);
		if (s == null)
			return -1;
		synchronized (s) {
			switch (mode) {
			case BASS_FILEPOS_BUFFER:
				return s.buffered;
			case BASS_FILEPOS_END:
				return BUFFER_SIZE;
			case BASS_FILEPOS_CONNECTED:
				return s.connected ? 1 : 0;
			default:
				return -1;
			}
		}
	}

	public static Object BASS_ChannelGetTags(int handle, int tags) {
		Stream s = get(handle);
		if (s == null)
			return null;
		synchronized (s) {
			switch (tags) {
			case BASS_TAG_ICY:
				return s.icy;
			case BASS_TAG_HTTP:
				return s.http;
			case BASS_TAG_META:
				return s.meta;
			case BASS_TAG_OGG:
				return s.ogg;
			default:
				return null;
			}
		}
	}

	/**
	 * The param is ignored, and fire matches the type exactly, so a type combined with sync flags
	 * such as mixtime or onetime never fires here, unlike in BASS. The returned value is the
	 * sync's one-based place in the stream's list.
	 */
	public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Stream s = get(handle);
		if (s == null)
			return 0;
		synchronized (s) {
			s.syncs.add(new Sync(type, proc, user));
			ok();
			return s.syncs.size();
		}
	}

	/**
	 * The restart argument is ignored: play only resumes the channel and never starts the stream
	 * over.
	 */
	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		Stream s = get(handle);
		if (s == null)
			return false;
		synchronized (s) {
			s.playing = true;
			s.notifyAll();
		}
		s.checkEnd();
		return ok();
	}

	public static boolean BASS_ChannelPause(int handle) {
		Stream s = get(handle);
		if (s == null)
			return false;
		synchronized (s) {
			if (!s.playing)
				return fail(BASS_ERROR_NOPLAY);
			s.playing = false;
		}
		return ok();
	}

	static class Sync {
		final int type;
		final SYNCPROC proc;
		final Object user;

		Sync(int type, SYNCPROC proc, Object user) {
			this.type = type;
			this.proc = proc;
			this.user = user;
		}
	}

	/** One network stream: its connection, tags, buffer figures and callbacks. */
	static class Stream {
		final int flags;
		final DOWNLOADPROC proc;
		final Object user;
		final List<Sync> syncs = new ArrayList<Sync>();
		int handle;
		int error = BASS_OK;
		Socket socket;
		InputStream in;
		String status;
		String[] http, icy, ogg;
		String meta;
		int metaint;
		long buffered;
		boolean connected = true, playing, freed, ended;

		Stream(int flags, DOWNLOADPROC proc, Object user) {
			this.flags = flags;
			this.proc = proc;
			this.user = user;
		}

		/** Connects and reads the answer's headers; a playlist's first entry is opened instead. */
		void open(String url, boolean playlistAllowed) throws IOException {
			URI uri = URI.create(url);
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			if (uri.getRawQuery() != null)
				path += "?" + uri.getRawQuery();
			socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\nIcy-MetaData: 1\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			in = socket.getInputStream();
			status = readLine();
			List<String> headers = new ArrayList<String>(), icyHeaders = new ArrayList<String>();
			String contentType = "";
			for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
				headers.add(line);
				String lower = line.toLowerCase();
				if (lower.startsWith("icy-"))
					icyHeaders.add(line);
				if (lower.startsWith("icy-metaint:"))
					metaint = Integer.parseInt(line.substring(12).trim());
				if (lower.startsWith("content-type:"))
					contentType = lower;
			}
			String[] parts = status == null ? new String[0] : status.split(" ");
			if (parts.length < 2 || !parts[1].equals("200"))
				throw new IOException("no stream at " + url + ": " + status);
			http = headers.toArray(new String[0]);
			icy = icyHeaders.isEmpty() ? null : icyHeaders.toArray(new String[0]);

			String lowerPath = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
			boolean playlist = contentType.contains("scpls") || contentType.contains("mpegurl")
					|| lowerPath.endsWith(".pls") || lowerPath.endsWith(".m3u");
			if (playlist && playlistAllowed && config.getOrDefault(BASS_CONFIG_NET_PLAYLIST, 0) != 0) {
				String entry = firstEntry(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
				close();
				if (entry == null) {
					error = BASS_ERROR_FILEFORM;
					throw new IOException("empty playlist " + url);
				}
				metaint = 0;
				open(entry, false);
			}
		}

		/** The first entry of a .pls (File1=) or .m3u (first line that is no comment). */
		static String firstEntry(String body) {
			for (String line : body.split("\r?\n")) {
				line = line.trim();
				if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0)
					return line.substring(line.indexOf('=') + 1).trim();
				if (line.startsWith("http://"))
					return line;
			}
			return null;
		}

		String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0 && b != '\n')
				if (b != '\r')
					line.write(b);
			return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
		}

		void download() {
			StringBuilder tags = new StringBuilder(status).append('\0');
			for (String h : http)
				tags.append(h).append('\0');
			deliver(ByteBuffer.wrap(tags.append('\0').toString().getBytes(StandardCharsets.ISO_8859_1)), 0);
			OggComments oggParser = new OggComments();
			byte[] buf = new byte[4096];
			int sinceMeta = 0;
			try {
				while (!freed) {
					int want = metaint > 0 ? Math.min(buf.length, metaint - sinceMeta) : buf.length;
					int n = in.read(buf, 0, want);
					if (n < 0)
						break;
					String[] comments = oggParser.feed(buf, n);
					if (comments != null)
						setTag(BASS_SYNC_OGG_CHANGE, null, comments);
					synchronized (this) {
						if (!playing)
							buffered += n;
						while (!playing && !freed && buffered >= BUFFER_SIZE)
							wait();
					}
					deliver(ByteBuffer.wrap(Arrays.copyOf(buf, n)), n);
					if (metaint > 0 && (sinceMeta += n) == metaint) {
						sinceMeta = 0;
						readMeta();
					}
				}
			} catch (IOException | InterruptedException e) {
				// a closed connection ends the download like the end of the stream
			}
			synchronized (this) {
				connected = false;
			}
			if (!freed)
				deliver(null, 0);
			close();
			synchronized (this) {
				ended = true;
			}
			checkEnd();
		}

		void readMeta() throws IOException {
			int len = in.read() * 16;
			if (len <= 0)
				return;
			byte[] block = in.readNBytes(len);
			String text = new String(block, StandardCharsets.ISO_8859_1).replace("\0", "");
			if (!text.isEmpty())
				setTag(BASS_SYNC_META, text, null);
		}

		void setTag(int syncType, String newMeta, String[] newOgg) {
			synchronized (this) {
				if (newMeta != null) {
					if (newMeta.equals(meta))
						return;
					meta = newMeta;
				} else {
					if (Arrays.equals(newOgg, ogg))
						return;
					ogg = newOgg;
				}
			}
			fire(syncType);
		}

		void deliver(ByteBuffer buffer, int length) {
			if (proc != null && !freed)
				proc.DOWNLOADPROC(buffer, length, user);
		}

		/** The end of a stream is reached once its download ended and the channel plays. */
		void checkEnd() {
			synchronized (this) {
				if (!ended || !playing || freed)
					return;
				playing = false;
			}
			fire(BASS_SYNC_END);
			if ((flags & BASS_STREAM_AUTOFREE) != 0)
				free();
		}

		void fire(int type) {
			List<Sync> due = new ArrayList<Sync>();
			synchronized (this) {
				for (Sync s : syncs)
					if (s.type == type)
						due.add(s);
			}
			for (Sync s : due)
				s.proc.SYNCPROC(syncs.indexOf(s) + 1, handle, 0, s.user);
		}

		void free() {
			synchronized (BASS.class) {
				streams.remove(handle);
			}
			synchronized (this) {
				freed = true;
				notifyAll();
			}
			close();
		}

		void close() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Finds the Vorbis comment packets in an Ogg stream as its bytes arrive. */
	static class OggComments {
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		private boolean notOgg;

		/** Returns the comments of a comment packet completed by these bytes, else null. */
		String[] feed(byte[] data, int n) {
			if (notOgg)
				return null;
			pending.write(data, 0, n);
			byte[] b = pending.toByteArray();
			if (b.length >= 4 && !new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) {
				notOgg = true;
				return null;
			}
			String[] found = null;
			int pos = 0;
			while (b.length - pos >= 27) {
				int segments = b[pos + 26] & 0xff;
				if (b.length - pos < 27 + segments)
					break;
				int body = 0;
				for (int i = 0; i < segments; i++)
					body += b[pos + 27 + i] & 0xff;
				if (b.length - pos < 27 + segments + body)
					break;
				int at = pos + 27 + segments;
				for (int i = 0; i < segments; i++) {
					int len = b[pos + 27 + i] & 0xff;
					packet.write(b, at, len);
					at += len;
					if (len < 255) {
						String[] c = comments(packet.toByteArray());
						if (c != null)
							found = c;
						packet.reset();
					}
				}
				pos = at;
			}
			pending.reset();
			pending.write(b, pos, b.length - pos);
			return found;
		}

		static String[] comments(byte[] p) {
			if (p.length < 7 || p[0] != 3 || !new String(p, 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis"))
				return null;
			ByteBuffer in = ByteBuffer.wrap(p, 7, p.length - 7).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			int vendorLength = in.getInt();
			in.position(in.position() + vendorLength);
			String[] list = new String[in.getInt()];
			for (int i = 0; i < list.length; i++) {
				byte[] c = new byte[in.getInt()];
				in.get(c);
				list[i] = new String(c, StandardCharsets.UTF_8);
			}
			return list;
		}
	}
}
