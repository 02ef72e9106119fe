/*
 * Runs a TLS server on port 8193 that requires client certificates and answers one line-based
 * command per connection. main decodes an embedded JKS keystore and uses it both for the server's
 * key material and for the certificates it trusts. It then binds the server socket and loops,
 * serving clients one at a time. For each connection it reads a single line and logs it; if that
 * line is exactly version, it replies with the fixed version string before closing. Errors on one
 * connection are logged and the loop continues, while errors during setup end main.
 */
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
	 * Sent verbatim as the whole reply to the version command.
	 */
	private static final String version = "2.0.0b000001stub";
	/**
	 * GetVersionTest connects to this same port.
	 */
	private static final int port = 8193;

    public static void main( String[] args ) throws Exception
    {
    	log.info("Starting updater stub");
        try {
    		// Used both to load the keystore and to recover its private key for the key manager
    		// factory.
    		char[] password = "<KEYSTORE_PASSWORD>".toCharArray();
    		KeyStore jks = KeyStore.getInstance("JKS");
    		String b64Keystore = "/u3+7QAAAAIAAAACAAAAAgABMwAAAaKGUM1MAAVYLjUwOQAAAzcwggMzMIICG6ADAgECAgg3G7pKBs8jgDANBgkqhkiG9w0BAQsFADBIMQ0wCwYDVQQGEwROb25lMRQwEgYDVQQKEwtOb25lIEw9Tm9uZTENMAsGA1UECxMETm9uZTESMBAGA1UEAxMJbG9jYWxob3N0MB4XDTI2MTIxNzIzMjI1MVoXDTQ2MTIxMjIzMjI1MVowSDENMAsGA1UEBhMETm9uZTEUMBIGA1UEChMLTm9uZSBMPU5vbmUxDTALBgNVBAsTBE5vbmUxEjAQBgNVBAMTCWxvY2FsaG9zdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKbiy+iexaijMCLCbp+gVY5aranawuOfS7rLZ/zgDY7Plm3xqbsrIfYmM5X33DTHMe+fZ3kjBssEy93hu1AozCWJjk1PEv5/X6BqxvH8myU+TCiVKBCl71+SgvsiNi79gP415wEU9LWZTIT19bI8C+Mzh5wy82zcIbzfLt7AXdkdQhQfqGBc+P6YernBFyRNWORtmVf1EJDb4HOC1U5Diq+b2oEJ7j5uYElJ87vOAq6tPApQzTmEfDeBvDg3GkS7APLiS25Dg6+wdzBffNiRzXKWvCarJ4oaojD4xlNtFWh8kDEOrIKLnvuBdRUQCnW+ZbUKiWMaPY5a2maT8HSHQu8CAwEAAaMhMB8wHQYDVR0OBBYEFKe36/FmQ9ZvZx2pXiQyfkfM9i6dMA0GCSqGSIb3DQEBCwUAA4IBAQAlcbzEmkZReRe/jRRCtDd9tnMJDZeX+B6k80i9MUsGuC4IuGbveiAyGe2VUbuvq5AbU8YSS8Hx5WRj+FEFONpMNgn9BEm1K/CpHPO1usSvMTuB30l7pop4J+S/CBJttRTw7l5qpkvQcJDSoYFIKd/vbyopZc+JwP69EGfJVgbYhVrVmIdhHmZGDEEWHIHaKP2PRiwobgA+SvSDxxBg6i7XDD591Y1qLrWbT0yGBrXh57odSTBgXMSpvFJ6KbVOepuPetpb6BGsM8OB8ZS/gjZpNXjojcHx43jkSvQ5B1p2Tty6HqvbcuRgGbCElkWQNtIn2U6aZ/NNxs2++qtlJ8eAAAAAAQABMgAAAaKGUMitAAAFATCCBP0wDgYKKwYBBAEqAhEBAQUABIIE6Q9f19TzFxEhZhad5epZH6Kye28tXOS7wP8yQWYk4KYAuaajlcbp6VPtdqHFvltz0vrtXXggoxWqnihUXf7F+dglpS78bZ/B14ObfJCQ/H0SwarB4bSxfjBAQo3FLop4lZpyRR8eyEAisy6oeLuqOdZ1DyKaOM3Q+A61LkoNxFb1/O1yhh8hLfDJxLjGw2GsmsBs7btz3o5Rkuf4/dWwJyweUZnXgXJJaLqZlb0qKF3a/28teLCisyPsQ1o4JvaSgvMZCnVWhLp4FOlSdvVF4cAkKLHfky7EYph4J30BzmmLDQsq7elZe269xpm+MfaT+jdxHh+9CLdQSFqEMpZJRGuXjEoshA9aywle25qFomWVz7bxy/Ml++OkoaQdtBVBt6ppS0fCi95TfKdou/I/Tpg8wOzgyb3zdWHNsGgoHi8UHfia7RQqP/deN1fLCaGVK0Qmu4rAbfXahErNueUnREr6NAVZplBLCwQhPLm7HJwMwn9MFasTATQxdecKVFQtF6awt9/NRo+SnLNl/TURKcPGsfXlNJBWlEyz5NjfgKy8qYdTSlOYUKPAQaCm7OxiC1C6ZTmuL1GiWIGd4ZIg9pEje0g/wiSjU+0j7bzigdHai7z94ooE6dXfY0MBE0FksETcWAzuKXLMEGAgMFLdLJvzuXd9bXQWN60SlLIpwQoqM+thvmvJk+zWzBMs/QU2mZbqlSoiWrAAP4PObEqxi0XXkH5MLqNeJHJo1zz61U3HBcSahc6kesXcn7Rjhl828/ddTprN2SaJQgV+OKgaUTtizAaW5LXMe7V+6s6sOK6q/K7NjX3D2WbI8krz8ChLZqXI7ynf0DbgFcZikLyGSYMQRibOtKyJd+JDB7MIqDKpIInGb++0U6tDOYP0BO9h+wWb8U2Xg0FIOHBLYCI/th9VySC+b5WHdh2N0abcnFKn6q0ILEj6cTcjh0rWOWQif7xozANpHXoXEYF96k8ME3rV2/3NBS2FFsUwXp8Rx8uv8NpA24OofIN1rbBrTeGFR3+xCkXTT2oCVJsjNH76lZPAcZLIg8CvK1WlsGtBTidGaUYV+b4eodqKBuEupJAJtlOLB0ujiCabvm4JsHjvy+IBO4WWqp/xk+qVFbUVMbitct3xeOAZ8t3STxNgJfZOIuPF7l2FktKXX9eXcM2jdiK8LeGtWv+fHF3BICrU9/bwNXytrzst9pMVl6qfGbmGrnarppJyL5tMBe4wy/1X89893cGP/+2AMaiSI61w6+v7XuGoCPUuU1DltaqRiQn87o2kLH4msZC/l0Sc5XqFk3xnTSOEuzr+y3fCXjWBGvMn3FVRjFZsQO6x6Vv1c8TL51g/+we+JjcUGzpiDAxak0t/9GY1VB0FPJ7JJcmPn/t65Zwhq7FA6hKeYpXMVFKh8ENclB03uvptofBsBHn/6YHjdF9jEhGybZ0zjpq4BIJgUOlO5FegvzLsbHklSw+wNOKBfXZYJ6OE2qvGkXyhUcRha54cLDCSAV7NUY5w59XshUzoYzr1dwCcxzBzc3RnQJuo/uBxGTbyvWh5KB+1UcvSunpFhrZVSvPhVr2qHHzzUM7o9vGzE7tlqdmY40p6nAxs8nCTEYLeBuBkdpLQdK0gzBLwnV1opm+TLlJWHMiUNx0sVlBR8uk0KeWwRRUJt9vGJxQWQ5iIqAAAAAEABVguNTA5AAADODCCAzQwggIcoAMCAQICCQCpz0mT06o8tzANBgkqhkiG9w0BAQsFADBIMQ0wCwYDVQQGEwROb25lMRQwEgYDVQQKEwtOb25lIEw9Tm9uZTENMAsGA1UECxMETm9uZTESMBAGA1UEAxMJbG9jYWxob3N0MB4XDTI2MTIxNzIzMjI1MFoXDTQ2MTIxMjIzMjI1MFowSDENMAsGA1UEBhMETm9uZTEUMBIGA1UEChMLTm9uZSBMPU5vbmUxDTALBgNVBAsTBE5vbmUxEjAQBgNVBAMTCWxvY2FsaG9zdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKrGvYVrEQ3FgaUAis8Dd79X1FIedEYBEU9FMn9H4X0v47DzXRw7sKif9C1awsm1AxLcDMUC13g17d6MZAKZDQHuYC6FRwCBfeqc7bIlbp62xE0a/jY1BkIZJeEmiuqN49JfGIAruwmwvAl7ZSa4VWZbMS8lw9X1pedZp/wD4wfCvvCc2EquC4+Fycxfvs9c3R/LkpM6Bxa+1Bj5olDASlyMzsSLao6rNHJQKJ3Dzn5jr0gkLptAaC3G2ke+5vr5efu12dS/WyobYYZYYV2o/vGIV6Cizqovs5kQIY+W5yY1DsEUGEYXOH5P0ULwUigT+c3JolGfX1Y7qva3QMITMssCAwEAAaMhMB8wHQYDVR0OBBYEFHMbHvI0egmS/6zo3hXZjOqx08+5MA0GCSqGSIb3DQEBCwUAA4IBAQAtih3HlHUj3xwegegCSHTULxDNWKSuBKP3G20KLWZxkcaGitXpGYIBikzNIwU9lPaBrjFrLexLIaw+lR6oTZEMgHhP3CoUHu9fmJaraRl8RQm+vIDNiMeC7qtIiJDFyxCXSxQmZjctdoeVozTsdBIepsRsEdrH9TWtYO2XdMWH1boSZniGA81b6sAZUT6aYISP9DOPUsblqjqlnrtlgXRIAe7tR7SFkHlMBxLwg51caTkfOqZoiT/jCi5G9Dsbw7abzNW4lWjO8fBjtyQdeQXoW72vRmB7MSR+nSY8R+aMnriZVqGdBUIay74t+fnaz05k63FDhUlCoGhspUKEwlhv4D8OMzmc78iu9W1rE01GtWP6EYs=";
    	    // Decodes the Base64 text to the keystore's bytes in memory.
    	    ByteArrayInputStream inKeystore = new ByteArrayInputStream(Base64.decodeBase64(b64Keystore.getBytes()));
    	    jks.load(inKeystore, password);
    	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
	        keyManagerFactory.init(jks, password);
	        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
	        // Trust comes from the same keystore, so a client is accepted only if its certificate
	        // chains to a certificate entry stored there.
	        trustManagerFactory.init(jks);
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	        
	        SSLServerSocketFactory   socketFactory = sslContext.getServerSocketFactory();
	        // Binding happens here; if the port is already in use, the exception skips the loop
	        // and is logged as a start failure.
	        SSLServerSocket serverSocket = (SSLServerSocket) socketFactory
                    .createServerSocket(port);
	        // Requiring client authentication makes the handshake fail for any client that sends
	        // no certificate or one the trust managers reject.
	        serverSocket.setNeedClientAuth(true);
	        boolean run = true;
	        while(run) {
	        	String command = null;
	        	// accept blocks until a client connects, and clients are served one after another,
	        	// so a slow client holds up the rest. The nested resources close in reverse order,
	        	// which also closes the socket.
	        	try (Socket clientSocket = serverSocket.accept()) {
		        	try (BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8))) {
		        		try (PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true)) {
		        			// The TLS handshake runs on this first read, so handshake failures are
		        			// caught below. The line is assigned to command inline so the error
		        			// log can report it, and command stays null if reading failed.
		        			log.info("Received command: " + (command = in.readLine()));
		        			// Any other command gets no reply, and the connection is simply
		        			// closed.
		        			if (command.equals("version")) {
		        				// println flushes because auto-flush is on; no charset is given,
		        				// so the platform default encodes the reply.
		        				out.println(version);
		        			}
		        		}
		        	}
	            }
	        	catch (Exception e) {
					// Logging and continuing keeps one failed connection from stopping the server.
					log.error("Processing command failed: " + command, e);
				}
	        }
        }
		catch (Exception e) {
			// Reached only when setup fails, because errors from accept and per-connection
			// handling are caught inside the loop; main then returns.
			log.error("Start service failed", e);
		}
    }
}
