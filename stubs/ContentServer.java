// Stand-in for the app's content server (downloads.example), which can't be had here: it serves
// overlay_android.zip on loopback behind HTTP basic auth, built from placeholder media.
//
//   java stubs/ContentServer.java [port [user:password]]   serves; prints "port N" once it listens
//   java stubs/ContentServer.java --zip FILE                writes the zip only
//
// The app reaches it through the JVM's http.proxyHost/http.proxyPort, so its address stays as
// the code has it. It answers 401 until the credentials come (by default those TitleActivity
// sends). The zip holds every file the app reads from its work folder: one solid PNG per frame
// name (a solid oval), a colour per set, and a short silent placeholder per sound and movie.

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer {

	static final String[] SOUNDS = {"touched", "left_bgm", "front_bgm", "error", "top_bgm", "right_bgm", "door", "intro_bgm", "camera_se"};
	static final String[] MOVIES = {"front_back", "ending", "top7_1", "top7_1r", "top7_2", "top7_2r", "top7_3", "top7_3r",
			"top8_1", "top8_1r", "top8_2", "top8_2r", "top8_3", "top8_3r", "right_s1", "right_s2", "right_s3", "left_touched"};
	/** The body names MainActivity sends, spelled as there; each has a left and a right movie. */
	static final String[] BODIES = {"aearo_ageha", "aearo_black", "aearo_bordeaux", "aearo_mint", "aearo_white", "aearo_silver", "aearo_violet",
			"hv_ageha", "hv_black", "hv_bordeaux", "hv_mint", "hv_whilte", "hv_silver", "hv_violet"};
	/** MainActivity.CAR_LIST: one frame each, in the colour it names. */
	static final String[] CARS = {"aearo_ageha", "aearo_black", "aearo_bordeaux", "aearo_mint", "aearo_white", "aearo_silver", "aearo_violet",
			"hv_ageha", "hv_black", "hv_bordeaux", "hv_mint", "hv_white", "hv_silver", "hv_violet"};
	static final int[] CAR_COLOURS = {0xE8A317, 0x202020, 0x6D1A36, 0x7FD6B5, 0xF4F4F4, 0xB0B4B8, 0x6A3FA0};

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("--zip")) {
			try (FileOutputStream out = new FileOutputStream(args[1])) {
				out.write(buildZip());
			}
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String credentials = args.length > 1 ? args[1] : "USERNAME:PASSWORD";
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		byte[] zip = buildZip();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String path = exchange.getRequestURI().getPath();
			if (!expected.equals(auth)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content\"");
				exchange.sendResponseHeaders(401, -1);
			} else if (!path.endsWith("/overlay_android.zip")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/zip");
				exchange.sendResponseHeaders(200, zip.length);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(zip);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
		System.out.flush();
	}

	static byte[] buildZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			frames(zip, "t16_ring_%05d", 1, 513, 0x1E88E5);
			frames(zip, "t23_ring_%05d", 1, 762, 0x43A047);
			frames(zip, "rf_%05d", 0, 119, 0x26C6DA);
			frames(zip, "ar_%05d", 0, 750, 0xE53935);
			frames(zip, "grid_grow_%05d", 1, 114, 0x8E24AA);
			for (int i = 0; i < CARS.length; i++) {
				put(zip, CARS[i] + ".png", png(CAR_COLOURS[i % 7]));
			}
			byte[] sound = silentMp3();
			for (String name : SOUNDS) {
				put(zip, name + ".mp3", sound);
			}
			byte[] movie = emptyMp4();
			for (String name : MOVIES) {
				put(zip, name + ".mp4", movie);
			}
			for (String body : BODIES) {
				put(zip, body + ".mp4", movie);
				put(zip, "panel_" + body + ".mp4", movie);
			}
		}
		return bytes.toByteArray();
	}

	static void frames(ZipOutputStream zip, String format, int first, int last, int rgb) throws IOException {
		byte[] png = png(rgb);
		for (int i = first; i <= last; i++) {
			put(zip, String.format(format, i) + ".png", png);
		}
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** A 64x36 frame: a solid oval in the middle, transparent around it, as the art is laid over the screen. */
	static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillOval(16, 9, 32, 18);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): about a quarter of a second. */
	static byte[] silentMp3() {
		byte[] data = new byte[417 * 10];
		for (int i = 0; i < 10; i++) {
			data[i * 417] = (byte) 0xFF;
			data[i * 417 + 1] = (byte) 0xFB;
			data[i * 417 + 2] = (byte) 0x90;
			data[i * 417 + 3] = (byte) 0x64;
		}
		return data;
	}

	/** An ISO base media file with its file-type box and an empty media-data box. */
	static byte[] emptyMp4() {
		return new byte[] {
			0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm',
			0, 0, 0, 8, 'm', 'd', 'a', 't'};
	}
}
