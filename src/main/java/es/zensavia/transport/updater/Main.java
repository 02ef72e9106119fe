package es.zensavia.transport.updater;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updater stub server: answers the "version" command over TLS.
 * <p>
 * Clients must authenticate with a certificate from the embedded JKS keystore.
 *
 */
public class Main 
{
	private static final Logger log = LoggerFactory.getLogger(Main.class);
	
	/**
	 * This string is the whole reply to "version".
	 */
	private static final String version = "2.0.0b000001stub";
	/**
	 * This port must match the one the client connects to.
	 */
	private static final int port = 8193;

    public static void main( String[] args ) throws Exception
    {
    	log.info("Starting updater stub");
        try {
    		char[] password = "<KEYSTORE_PASSWORD>".toCharArray();
    		KeyStore jks = KeyStore.getInstance("JKS");
    		// The server trusts the certificates in its own keystore, so clients need a
    		// certificate that chains to one of them.
    		String b64Keystore = "/u3+7QAAAAIAAAACAAAAAgABMwAAAUmKe0o5AAVYLjUwOQAAAgswggIHMIIBcKADAgECAgQVBFFFMA0GCSqGSIb3DQEBCwUAMEgxEjAQBgNVBAMMCWxvY2FsaG9zdDENMAsGA1UECwwETm9uZTEUMBIGA1UECgwLTm9uZSBMPU5vbmUxDTALBgNVBAYTBE5vbmUwHhcNMTQxMDA4MTMzOTM2WhcNMzQxMTAyMTMzOTM2WjBIMRIwEAYDVQQDDAlsb2NhbGhvc3QxDTALBgNVBAsMBE5vbmUxFDASBgNVBAoMC05vbmUgTD1Ob25lMQ0wCwYDVQQGEwROb25lMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCjdv5OxdQyviAMAx6YWJSRERABmfh5U0wLXiPzQD8uGbM8Xk0TYMGXM2+jbFXCi2z3Pheu53B1dm7g2VAyib1QaBCZ2NBhyBqSH5BhEsv4I5wvg8x338QkQASEGEt3jbEYTb20kDNO8Spjq0d/V5Zv1jFwBCVVxiG+gKKhFguslwIDAQABMA0GCSqGSIb3DQEBCwUAA4GBAJYZ9Fx85tmrdXAtUQrI9Lk8NsvcPH1A4EBS5toUrGdzjebQua/nn9MZPdGbXa5yBJCrNXfbXbmkcXVP+okmZRXqAxADUu0a2cXJL1DYgpChqRHnCmNhmUtTLPeiteFLXmOS5iGjBjqX08wnN/lkytYoDRp0OpACO4iMN6QyXEraAAAAAQABMgAAAUmKe0oTAAACujCCArYwDgYKKwYBBAEqAhEBAQUABIICor1eFm0NhF7ljWffvcS7RF6t+a4FsCUMcId3dRh7ZhgOCw48zARcSOR+utLaQRKEphG9W5W3ono7VDi0dt5m3zr8FcmarBHxn1qWW6iIewUNWbjnd/u6ybtFhvTbVy1XZQmx2qZKALMrioEu1oKl4Ib79RM2V6I5xCdmzRf8HCws43qfnKH8fM7EI5RzttYxsSgDGybDvt+EvhDTZ19UiB+KCHHiztRUldzRdTpYCwjN8m5qwf1tz9ujKHMzX0e/J8u8kaASpuf69xDgVTIFajBS/TfMU7YeMFkP4oiAaBPoVfg7r8qm8QRQ2eVeuo5xP3s8iksdB/2rzEaLxqGqXbYT7cwiCBJfn8ok2TCZ5kHyahPpewkWM9UHZ1yCf0b3xywzsvybidXKpjlBAQrnvMUOcZ+XIneNZe+quCGKtXWujrIWVIhFNMeRixZ2x2rk7K4CbyD//lRHgfw8XFNwp7p++N5iX18MyHWjarDguq6LelHvYFxzMeGVb9XocnYr/RxIsAkeU+jQv1tsZPXJPHgsvrAthf3e1Z6y/7q0UW0STPXkjO1qQKIRclJPI4JkDcOV+1JgVFH9h1Asncg7RvUTWgKUrWhwdeiixTu9nsqL6vij66jfaqv7yDSRazFhUqA/6KhyUhPReU1nziA/bmC9qVaykQTskcmGpPjzO9XxcCLNYcc6qrYoANG6Hfg+MXEurvdaX5/T4RUWgv6g1vNbr6M/C4+tSe7TO9ezX+VBY4Y1p1FlsCI2iq5kaVwWcwkFUaYxkoOxWkfEMYpeWRwNujnO12Vyoh/JeCRBzSfQVg4LIlozGiJjvnZK3wQcdPSrSnlQi/EnXb2COAQiuQZTRWfRfyncuBF7EqPAwbe6nEEE08tgVxcv5dWFX0tqtCo9AAAAAQAFWC41MDkAAAILMIICBzCCAXCgAwIBAgIEf3azeTANBgkqhkiG9w0BAQsFADBIMRIwEAYDVQQDDAlsb2NhbGhvc3QxDTALBgNVBAsMBE5vbmUxFDASBgNVBAoMC05vbmUgTD1Ob25lMQ0wCwYDVQQGEwROb25lMB4XDTE0MTAwODEzMzkzNVoXDTM0MTEwMjEzMzkzNlowSDESMBAGA1UEAwwJbG9jYWxob3N0MQ0wCwYDVQQLDAROb25lMRQwEgYDVQQKDAtOb25lIEw9Tm9uZTENMAsGA1UEBhMETm9uZTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAtnldfPLHLXXeUuZP0ZjJOpbY9fh/SyJ2ACRYJTTWvlyM8nCWcm+7g+7EYQRcFd6uQrgTjRcsnkrZ7rnvAdiy3CZczr1BZk/nZm548oBLX5VKLyI4Pd07u+ru7RV0i5QqBqSUjjOclErke08bTXAYvkNl4aZC+3IBjgYfOpPMWSUCAwEAATANBgkqhkiG9w0BAQsFAAOBgQAg282cS+cOuZUSvfIu/b9n5O3WUy/a8BmkNurov94h6IIXBFuFTVYtYamxE15D0EVLbljWnQNTYvrH6nB4yVTFzDeUmmsHun4msb8f0wqaSrqCVBRyc/8TqPS9TJ9Gx1UpPfqCWaDs+0IlqK0gkwJ77i0gO5w/3oF2sx6ypjyxo6jmuCXMZJYD1AOF/TbbtSxexz8Y";
    	    ByteArrayInputStream inKeystore = new ByteArrayInputStream(Base64.decodeBase64(b64Keystore.getBytes()));
    	    jks.load(inKeystore, password);
    	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
	        // Key entries must use the keystore password, because init takes only one password.
	        keyManagerFactory.init(jks, password);
	        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
	        trustManagerFactory.init(jks);
	        SSLContext cntx = SSLContext.getInstance("TLS");
	        cntx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	        
	        SSLServerSocketFactory   socketFactory = cntx.getServerSocketFactory();
	        SSLServerSocket sslSocket = (SSLServerSocket) socketFactory
                    .createServerSocket(port);
	        // The handshake fails unless the client presents a trusted certificate. The failure
	        // appears on the first read and is handled by the per-connection catch.
	        sslSocket.setNeedClientAuth(true);
	        boolean run = true;
	        // run never changes, so connections are served one at a time until the process ends,
	        // and a slow client delays all others.
	        while(run) {
	        	String command = null;
	        	// Each connection carries one command and is then closed.
	        	try (Socket clientSocket = sslSocket.accept()) {
		        	try (BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8))) {
		        		try (PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true)) {
		        			// command is assigned here so the catch can log it. It stays null if
		        			// the handshake or the read fails before a line arrives.
		        			log.info("Received command: " + (command = in.readLine()));
		        			// Other commands get no reply, and the client's readLine returns null
		        			// when the socket closes.
		        			if (command.equals("version")) {
		        				out.println(version);
		        			}
		        		}
		        	}
	            }
	        	catch (Exception e) {
					log.error("Processing command failed: " + command, e);
				}
	        }
        }
		catch (Exception e) {
			// Keystore loading or port binding failed, and main returns without serving.
			log.error("Start service failed", e);
		}
    }
}
