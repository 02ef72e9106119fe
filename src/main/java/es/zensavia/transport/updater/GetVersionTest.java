package es.zensavia.transport.updater;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;

/**
 * Sends a command to the updater TLS server and prints the reply.
 * <p>
 * The client authenticates with the certificate from the embedded keystore.
 * </p>
 */
public class GetVersionTest {
    /**
     * Connects once, sends the command as one line and prints the first reply line, or "null" if
     * the server closes without answering.
     */
    public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 8193;
		String command = "version";
		String passphrase = "<KEYSTORE_PASSWORD>";
		char[] passwordKeystore = passphrase.toCharArray();
		// One keystore serves as both the client identity and the trust store.
		String b64Keystore = "/u3+7QAAAAIAAAACAAAAAQABNAAAAUmKe0o7AAACuzCCArcwDgYKKwYBBAEqAhEBAQUABIICo4rRn6FwSJTOwddPmD4WXXCWd7G1k+jyCzZFPDOHn8mio4BaXG085cdTQWG0bLH/rtIQ4dZuzNNtTU09rz00UxLj79SV/kuyOGZYf9YBhKbfjvg0IsstWAlQnJnnhxDsUazOIUCTsbPBaaZYwHT/aUpWVapM9VLS36J7eCoAonWCibTdVRWCnEhLpZZ3C4CPf/flWktlm2TEgW5SHivUfIjhOITzzM1n1xlS1aK11HpjDIPBQJLcJ1Kq1p95AH76Wd1lb1sgr79VC1AQBuT/zCi7z8+FbIv43MOO34mE4866I0PbbYHyXhGQiRIjResE+7T7U+fNOjB4nxrvbezXkmpMRqr3KHVtY8e4W4HG6MNke/eFMSHNAHDmmtrgdTtTSgOOEAF3fyraHb4FWKpQ7Uts61kGfHTAcRH1J+ColTUtJ9isL0RZMj25pNs88sfYORjUsvhxeOtNCVluhJAgMuKC969NQ1zNiz1j2UDiHuKfZKtCGFMKieMPf1iqO2/y0/dxw0YMLMvVflhtsoOQ1jM3kj9EFf6bRxKme325sdp2jzO89h+yiVHylapnGqdbm7y6KyVAXLpJhZP5UkoM7DYOFRcuSJysRHDXtu1g3wX9V/2LzxVbQ3BXTPOieccbXqyiyeVryj6Bf1bNoiTGa7rj3BXP1T0aHh2Vp846kvTa+AbYEGIKAzll8H17s12GGTgkTuy7oM0A2E31ogAW1c2Yb7P9do2/tznmjawQKHpAcUlKwESNLnCruxetRC33sjHHYL5beVQ5LDElc9YE4sDR/GOQj1F9Dp07oRwVjwo0XMGJ+/iYYwbJbICPst1i4+bdAE0MJ5IFTJq8L8DfW/VIkCGry5yenP56y6Qdh4N8LEbsH0oYyrRmIsuEzXjpkND5rAAAAAEABVguNTA5AAACCzCCAgcwggFwoAMCAQICBBUEUUUwDQYJKoZIhvcNAQELBQAwSDESMBAGA1UEAwwJbG9jYWxob3N0MQ0wCwYDVQQLDAROb25lMRQwEgYDVQQKDAtOb25lIEw9Tm9uZTENMAsGA1UEBhMETm9uZTAeFw0xNDEwMDgxMzM5MzZaFw0zNDExMDIxMzM5MzZaMEgxEjAQBgNVBAMMCWxvY2FsaG9zdDENMAsGA1UECwwETm9uZTEUMBIGA1UECgwLTm9uZSBMPU5vbmUxDTALBgNVBAYTBE5vbmUwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAKN2/k7F1DK+IAwDHphYlJEREAGZ+HlTTAteI/NAPy4ZszxeTRNgwZczb6NsVcKLbPc+F67ncHV2buDZUDKJvVBoEJnY0GHIGpIfkGESy/gjnC+DzHffxCRABIQYS3eNsRhNvbSQM07xKmOrR39Xlm/WMXAEJVXGIb6AoqEWC6yXAgMBAAEwDQYJKoZIhvcNAQELBQADgYEAlhn0XHzm2at1cC1RCsj0uTw2y9w8fUDgQFLm2hSsZ3ON5tC5r+ef0xk90ZtdrnIEkKs1d9tduaRxdU/6iSZlFeoDEANS7RrZxckvUNiCkKGpEecKY2GZS1Ms96K14UteY5LmIaMGOpfTzCc3+WTK1igNGnQ6kAI7iIw3pDJcStoAAAACAAExAAABSYp7ShIABVguNTA5AAACCzCCAgcwggFwoAMCAQICBH92s3kwDQYJKoZIhvcNAQELBQAwSDESMBAGA1UEAwwJbG9jYWxob3N0MQ0wCwYDVQQLDAROb25lMRQwEgYDVQQKDAtOb25lIEw9Tm9uZTENMAsGA1UEBhMETm9uZTAeFw0xNDEwMDgxMzM5MzVaFw0zNDExMDIxMzM5MzZaMEgxEjAQBgNVBAMMCWxvY2FsaG9zdDENMAsGA1UECwwETm9uZTEUMBIGA1UECgwLTm9uZSBMPU5vbmUxDTALBgNVBAYTBE5vbmUwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALZ5XXzyxy113lLmT9GYyTqW2PX4f0sidgAkWCU01r5cjPJwlnJvu4PuxGEEXBXerkK4E40XLJ5K2e657wHYstwmXM69QWZP52ZuePKAS1+VSi8iOD3dO7vq7u0VdIuUKgaklI4znJRK5HtPG01wGL5DZeGmQvtyAY4GHzqTzFklAgMBAAEwDQYJKoZIhvcNAQELBQADgYEAINvNnEvnDrmVEr3yLv2/Z+Tt1lMv2vAZpDbq6L/eIeiCFwRbhU1WLWGpsRNeQ9BFS25Y1p0DU2L6x+pweMlUxcw3lJprB7p+JrG/H9MKmkq6glQUcnP/E6j0vUyfRsdVKT36glmg7PtCJaitIJMCe+4tIDucP96BdrMesqY8saMxhHlrXkdlF2ODodjtrwo4zm5u2g==";
	    ByteArrayInputStream inKeystore = new ByteArrayInputStream(Base64.decodeBase64(b64Keystore));
	    KeyStore jks = KeyStore.getInstance("JKS");
	    jks.load(inKeystore, passwordKeystore);
	    // Every key entry must share the keystore password, because init takes a single password
	    // for all keys.
	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(jks, passwordKeystore);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        // Only servers whose certificate chains to an entry in this same keystore pass the
        // handshake.
        trustManagerFactory.init(jks);
        SSLContext cntx = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        cntx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        
        SSLSocketFactory socketFactory = cntx.getSocketFactory();
        // createSocket connects over TCP; the TLS handshake runs on the first read or write.
        SSLSocket sslSocket = (SSLSocket) socketFactory.
                createSocket(host, port);
        String result = exchange(sslSocket, command);
        System.out.print(result);
    }

    /**
     * Handles a socket that is already connected, e.g. a {@link SSLSocket} for exchange.
     */
    private static String exchange(Socket socket, String command) throws IOException {
    	// Closing a socket stream closes the socket, so the whole reply must be read inside these
    	// blocks.
    	try (OutputStream outputStream = socket.getOutputStream()) {
	    	try (InputStream inputStream = socket.getInputStream()) {
                // Autoflush sends the line on println. The server's readLine accepts \n, \r or
                // \r\n, so the platform line ending works.
                PrintStream printStream = new PrintStream(outputStream, true, "UTF-8");
                printStream.println(command);
                printStream.flush();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // Reads only the first line. It returns null if the server closes without sending
                // a line, as Main does for any command other than "version".
                command = reader.readLine();
	    	}
		}
		// The command parameter now holds the reply.
		return command;
    }

    /**
     * Handles a plain socket that is specified by host and port number.
     */
    private static String exchangeWithHost(String host, int port, String command) throws IOException {
    	// This is a plain TCP socket with no TLS.
    	try (Socket socket = new Socket(host, port)) {
    		command = exchange(socket, command);
		}
		return command;
    }
}
