/*
 * Tests WebServer end to end: it is started once through main, as a user would start it, and the
 * tests then inspect its visible Swing window and send HTTP requests to localhost port 8000. The
 * helper window finds the first visible frame, and components flattens that frame's component
 * tree. The helpers get and read open connections and drain their streams. All tests share the one
 * running server and its log file.
 */
package com.nortetix.webserver;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Methods run by name, so stopsOnExit, which ends the server, comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServerTest {

	/**
	 * The server is expected to serve from the working directory; start checks this against the
	 * label text, and files written under target are reached at /target/....
	 */
	private static final File DIR = new File(System.getProperty("user.dir"));
	/**
	 * The server is expected to write its log here; answers404 and logsRequest both rely on this
	 * file.
	 */
	private static final File LOG = new File(System.getProperty("java.io.tmpdir"), "WebServer.log");

	@BeforeClass
	public static void startAsUserDoes() throws Exception {
		WebServer.main(new String[0]);
	}

	@Test
	public void start() {
		List<String> texts = new ArrayList<>();
		for(Component c : components(window()))
			if(c instanceof JLabel) texts.add(((JLabel)c).getText());
		assertTrue(texts.contains("Web Server is running at URL: http://localhost:8000/"));
		assertTrue(texts.contains("Content is being served from "+DIR.getAbsolutePath()));
	}

	@Test
	public void servesFile() throws Exception {
		// 300 KiB from a fixed seed gives reproducible content that is larger than read's
		// 8192-byte buffer, so the body must arrive over several reads.
		byte[] content = new byte[300*1024];
		new Random(1).nextBytes(content);
		Files.write(new File("target/big.bin").toPath(), content);
		HttpURLConnection big = get("/target/big.bin");
		assertEquals(200, big.getResponseCode());
		assertEquals(content.length, big.getContentLengthLong());
		assertArrayEquals(content, read(big.getInputStream()));

		// An empty file must still give 200 with a zero-length body.
		Files.write(new File("target/empty.txt").toPath(), new byte[0]);
		HttpURLConnection empty = get("/target/empty.txt");
		assertEquals(200, empty.getResponseCode());
		assertEquals(0, read(empty.getInputStream()).length);
	}

	@Test
	public void answers404() throws Exception {
		// %C3%B1 is the UTF-8 percent-encoding of ñ, so the message must contain the decoded path.
		HttpURLConnection missing = get("/target/missing-%C3%B1.txt");
		assertEquals(404, missing.getResponseCode());
		// For a 404 the body comes from getErrorStream, because getInputStream throws on 4xx
		// codes.
		byte[] body = read(missing.getErrorStream());
		assertEquals("No file was found at "+new File(DIR, "/target/missing-ñ.txt").getPath(), new String(body, "utf-8"));
		assertEquals(body.length, missing.getContentLengthLong());

		assertTrue(LOG.isFile());
		String up = "";
		// One encoded .. segment per name in DIR climbs to the root; for /home/u/proj that is
		// three segments. A 404 then means the server refuses to serve the log from outside DIR.
		for(int i = 0; i < DIR.toPath().getNameCount(); i++) up += "%2e%2e/";
		assertEquals(404, get("/"+up+LOG.getAbsolutePath().substring(1)).getResponseCode());
	}

	@Test
	public void logsRequest() throws Exception {
		get("/target/logged.txt").getResponseCode();
		String log = new String(Files.readAllBytes(LOG.toPath()), "utf-8");
		assertTrue(log.contains("request: /target/logged.txt"));
	}

	@Test
	public void stopsOnExit() throws Exception {
		AbstractButton exit = null;
		for(Component c : components(window()))
			if(c instanceof AbstractButton && "Exit".equals(((AbstractButton)c).getText())) exit = (AbstractButton)c;
		final List<Integer> statuses = new ArrayList<>();
		// This manager allows every permission but records and blocks System.exit, so the JVM
		// survives the Exit click.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}
			@Override
			public void checkExit(int status) {
				statuses.add(status);
				throw new SecurityException("exit blocked by the test");
			}
		});
		try {
			final AbstractButton button = exit;
			// The click runs on the event thread, where the blocked exit's SecurityException is
			// caught.
			SwingUtilities.invokeAndWait(() -> {
				try { button.doClick(); } catch(SecurityException expected) {}
			});
		} finally {
			// Restored in finally so a failed click cannot leave exit blocked.
			System.setSecurityManager(null);
		}
		assertEquals(1, statuses.size());
		assertEquals(0, (int)statuses.get(0));
		try {
			// A refused connection shows the server socket was closed.
			new Socket("localhost", 8000).close();
			fail("port 8000 still accepts connections");
		} catch(ConnectException refused) {}
	}

	private static Frame window() {
		for(Frame frame : Frame.getFrames())
			if(frame.isVisible()) return frame;
		throw new AssertionError("no window is shown");
	}

	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for(Component c : container.getComponents()) {
			all.add(c);
			if(c instanceof Container) all.addAll(components((Container)c));
		}
		return all;
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection)new URL("http://localhost:8000"+path).openConnection();
	}

	private static byte[] read(InputStream in) throws Exception {
		try(InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; (n = is.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
