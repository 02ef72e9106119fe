/*
 * Starts the updater stub's Main once in a background daemon thread, waits until its port accepts
 * connections, then exercises that one shared server from the tests. Because the server is shared,
 * the test where a client is rejected then checks that the server still answers a normal version
 * request. The version client's output is captured by swapping System.out and must equal the
 * expected string exactly, so any extra printed text fails the match.
 */
package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the updater stub server on port 8193 and talks to it with the version client and with a
 * TLS client that has no certificate.
 */
class UpdaterStubTest {
	private static final int port = 8193;

	@BeforeAll
	static void startServer() throws Exception {
		Thread server = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				// Wrapping the checked exception lets the lambda compile; the exception only ends
				// this thread, and startup then fails when the deadline passes.
				throw new IllegalStateException(e);
			}
		}, "updater-stub");
		// A daemon thread keeps the still-running server from holding the JVM open after the
		// tests.
		server.setDaemon(true);
		server.start();
		// Polls every 100 ms for up to 30 s and rethrows the last connection failure once the
		// deadline has passed.
		long deadline = System.currentTimeMillis() + 30_000;
		while (true) {
			// A plain TCP connect only proves the port is listening; the probe socket is closed at
			// once.
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYetListening) {
				if (System.currentTimeMillis() > deadline) {
					throw notYetListening;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void versionClientPrintsServerVersion() throws Exception {
		assertEquals("2.0.0b000001stub", runVersionClient());
	}

	@Test
	void clientWithoutCertificateGetsNoVersionAndServerKeepsServing() throws Exception {
		// Trusts the server's certificate whatever it is, so only the server's check of the
		// client can stop the exchange.
		TrustManager anyServer = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext noCertificate = SSLContext.getInstance("TLS");
		// Null key managers mean the client has no certificate to offer during the handshake.
		noCertificate.init(null, new TrustManager[] { anyServer }, null);
		String reply;
		try (Socket socket = noCertificate.getSocketFactory().createSocket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			out.write("version\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (IOException refused) {
			// A failed handshake or a reset connection counts as no reply, the same as readLine
			// returning null at end of stream.
			reply = null;
		}
		assertNull(reply);
		assertEquals("2.0.0b000001stub", runVersionClient());
	}

	@Test
	void serverReturnsWhenPortIsTaken() {
		// The port is already held by the server from startServer, so this second Main.main must
		// return within 30 s; the preemptive timeout stops it if it blocks.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Main.main(new String[0]));
	}

	private static String runVersionClient() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			GetVersionTest.main(new String[0]);
		} finally {
			// Restoring in finally keeps System.out from staying redirected for later tests if the
			// client throws.
			System.setOut(console);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}
}
