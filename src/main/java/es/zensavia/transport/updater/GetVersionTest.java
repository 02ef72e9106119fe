/*
 * Connects as a TLS client to a server on the local machine at port 8193, sends one text command
 * and prints the single-line reply to standard output. main builds an SSLContext from an embedded
 * Base64-encoded JKS keystore that supplies both the client's own key material and the
 * certificates it trusts. It then hands the connected socket to exchange, which writes the
 * command, reads one line back and closes the connection. exchangeWithHost runs the same exchange
 * over a plain, unencrypted socket.
 */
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
     * Host, port and command are fixed, so args is ignored; the port must match the one Main
     * listens on.
     */
    public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 8193;
		String command = "version";
		// The same password loads the keystore and recovers its private key in the key manager
		// factory below, so both must share it.
		char[] passwordKeystore = "<KEYSTORE_PASSWORD>".toCharArray();
		String b64Keystore = "/u3+7QAAAAIAAAACAAAAAQABNAAAAaKGUMsNAAAFADCCBPwwDgYKKwYBBAEqAhEBAQUABIIE6JolVcQvcdd/B/vQecuxIzC9Q++U9RnopEITVJLAdoI+IFAEuVO04NIRjcACuYHzvANlb6wSSU4FB6eyuvdi1R7C2Lw7ggW5ROVra9kIlYhZ3o03BDz/Zuw9XbhrV8KvJDYC4ZJLsmIMO7Ogh9eKLrsBegV3oqWU2leJ4svR2XqWmkrQnOL+FuLJIoTLOC+EYxFxRVOpWnWIRmNo1+4t3v+jGbtiYQ5vVAvHU2X8UngKBm+fPDzelu1JTDF8E4PvuIegJHmbbnAuY8W0JlmWB8tPodNsMm1n61Azjjri3+XDQ6BzvLUYysQOM3hr51vf3c2h6wlcnu+dPSNUiDl68s+1DbpYAxLLz8Z9vR5bPGs/nohZICwMB2oFbwhBb01NPYw0H/FACrq7QQmBN55TA5Hut0Hdiu+nJKd2qfgJdiYHVL6LCsnEz18MSaw710zYxIuApyBaA2vfVwuXuBGtzhrLS23h1F3WiaXocUMB+yaaCRQT0LhVJDWhT8wNR25fi4kGfN9fu/jOOaJxcJuYD8oT3/+4EuJ9wHEG+pIWTVwxN4rqsGAzTbWJxMh6Zhm/IcbXq5/U3plJLsSYZ/0OdnAtymMfxYyKLTHXFngEosJK/83261RQ3LaVI6GItF1rUvnz2Yf9BKVgOkHNG7ZzdPshEpbvH23/HuInvKvd23v2H/9UyIjEfBWxgtoyprIPRjKA0+m3wHrUm0+i8/IEr1V6X5YDhBKrTa2JnamJDrTnUpJlZ2ZuJ1SKUYx9Or/HT25dqaJ3TLxJmoSA2aANoerhQwThOBJvk2WgOtuNqqi+N1QvU2NyD+NlOA+zUYwpHCKroHbjTS94hcJ1zmLZCp6KKYavACoxasOxw09K5btMNFa6WAk7JhVnw9Eb3bgZojGnto8X20wODjzaCcMlNp0GW5K0NIv24EV1kuAkwnOq+jwVe5sKvKChf+C1sOvXr2bdJHZltCujoUeg0sZAKMUPOozi9LK/ZL/g7P/cS2X3pi4tvtYHjdk93ttfMR+qT5rMUzOq7JaUacBkMN2LmmzDqdlBXdyqMCTBuC2q5C6/kdE89+zxm7rgm5YW2h4guW/5LiFJuH9Ov7TNKiLZQff9LZVSL7f5w76AdnZGKC2NAjHZyxi7nGrxY8xQbP7kI2nzKCiwf0WhIe28a9s0q1AlYBaNR9ApC3hcQjU6CbL+NUUFkrmXt5yefCvkoGeQ7dOEbytRze417AoTAZa8oi8JDH2w0WbyqqN6bO+2CW3sWVteVU9Tu8S394Cd6rPXXEkFFUz9ozsyNqrcjQWyH6UsFsKw1dME/lEkDxShDSNhXbLs9Bxvc8Y73f95z9PcILDp2cqiwmEjBd7ICzT29d51YrLQz88tEFj55z2yO8UA1SSBwHyCa0yvbJaK8dGjXSj1XTbPqKpxRh5oYBLT83PJTH3Qdlv/p/IZVjsH5Fgy98f4/RWnLANEygY370VevvOiJvUnC8svAAxWbVViXHZsUU04Caud1H4lR+JwuP/xU4EmlkTeN8SPzxst4H8cv6Uj2sbq8RPYPy2d92oftEk8pNjtS3aUpScrSGqX51lhRWXzon7loodHkGsQbL2ZWn7WI4td3Tk4Hlzm9q874S8HkTuFAuhBPRYzSLVjCFZ14kuoPl2L7gDjv8QMBUidf7R5Xoxn+V6zAAAAAQAFWC41MDkAAAM3MIIDMzCCAhugAwIBAgIINxu6SgbPI4AwDQYJKoZIhvcNAQELBQAwSDENMAsGA1UEBhMETm9uZTEUMBIGA1UEChMLTm9uZSBMPU5vbmUxDTALBgNVBAsTBE5vbmUxEjAQBgNVBAMTCWxvY2FsaG9zdDAeFw0yNjEyMTcyMzIyNTFaFw00NjEyMTIyMzIyNTFaMEgxDTALBgNVBAYTBE5vbmUxFDASBgNVBAoTC05vbmUgTD1Ob25lMQ0wCwYDVQQLEwROb25lMRIwEAYDVQQDEwlsb2NhbGhvc3QwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCm4svonsWoozAiwm6foFWOWq2p2sLjn0u6y2f84A2Oz5Zt8am7KyH2JjOV99w0xzHvn2d5IwbLBMvd4btQKMwliY5NTxL+f1+gasbx/JslPkwolSgQpe9fkoL7IjYu/YD+NecBFPS1mUyE9fWyPAvjM4ecMvNs3CG83y7ewF3ZHUIUH6hgXPj+mHq5wRckTVjkbZlX9RCQ2+BzgtVOQ4qvm9qBCe4+bmBJSfO7zgKurTwKUM05hHw3gbw4NxpEuwDy4ktuQ4OvsHcwX3zYkc1ylrwmqyeKGqIw+MZTbRVofJAxDqyCi577gXUVEAp1vmW1ColjGj2OWtpmk/B0h0LvAgMBAAGjITAfMB0GA1UdDgQWBBSnt+vxZkPWb2cdqV4kMn5HzPYunTANBgkqhkiG9w0BAQsFAAOCAQEAJXG8xJpGUXkXv40UQrQ3fbZzCQ2Xl/gepPNIvTFLBrguCLhm73ogMhntlVG7r6uQG1PGEkvB8eVkY/hRBTjaTDYJ/QRJtSvwqRzztbrErzE7gd9Je6aKeCfkvwgSbbUU8O5eaqZL0HCQ0qGBSCnf728qKWXPicD+vRBnyVYG2IVa1ZiHYR5mRgxBFhyB2ij9j0YsKG4APkr0g8cQYOou1ww+fdWNai61m09Mhga14ee6HUkwYFzEqbxSeim1Tnqbj3raW+gRrDPDgfGUv4I2aTV46I3B8eN45Er0OQdadk7cuh6r23LkYBmwhJZFkDbSJ9lOmmfzTcbNvvqrZSfHgAAAAAIAATEAAAGihlDOBQAFWC41MDkAAAM4MIIDNDCCAhygAwIBAgIJAKnPSZPTqjy3MA0GCSqGSIb3DQEBCwUAMEgxDTALBgNVBAYTBE5vbmUxFDASBgNVBAoTC05vbmUgTD1Ob25lMQ0wCwYDVQQLEwROb25lMRIwEAYDVQQDEwlsb2NhbGhvc3QwHhcNMjYxMjE3MjMyMjUwWhcNNDYxMjEyMjMyMjUwWjBIMQ0wCwYDVQQGEwROb25lMRQwEgYDVQQKEwtOb25lIEw9Tm9uZTENMAsGA1UECxMETm9uZTESMBAGA1UEAxMJbG9jYWxob3N0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqsa9hWsRDcWBpQCKzwN3v1fUUh50RgERT0Uyf0fhfS/jsPNdHDuwqJ/0LVrCybUDEtwMxQLXeDXt3oxkApkNAe5gLoVHAIF96pztsiVunrbETRr+NjUGQhkl4SaK6o3j0l8YgCu7CbC8CXtlJrhVZlsxLyXD1fWl51mn/APjB8K+8JzYSq4Lj4XJzF++z1zdH8uSkzoHFr7UGPmiUMBKXIzOxItqjqs0clAoncPOfmOvSCQum0BoLcbaR77m+vl5+7XZ1L9bKhthhlhhXaj+8YhXoKLOqi+zmRAhj5bnJjUOwRQYRhc4fk/RQvBSKBP5zcmiUZ9fVjuq9rdAwhMyywIDAQABoyEwHzAdBgNVHQ4EFgQUcxse8jR6CZL/rOjeFdmM6rHTz7kwDQYJKoZIhvcNAQELBQADggEBAC2KHceUdSPfHB6B6AJIdNQvEM1YpK4Eo/cbbQotZnGRxoaK1ekZggGKTM0jBT2U9oGuMWst7EshrD6VHqhNkQyAeE/cKhQe71+YlqtpGXxFCb68gM2Ix4Luq0iIkMXLEJdLFCZmNy12h5WjNOx0Eh6mxGwR2sf1Na1g7Zd0xYfVuhJmeIYDzVvqwBlRPppghI/0M49SxuWqOqWeu2WBdEgB7u1HtIWQeUwHEvCDnVxpOR86pmiJP+MKLkb0OxvDtpvM1biVaM7x8GO3JB15Behbva9GYHsxJH6dJjxH5oyeuJlWoZ0FQhrLvi35+drPTmTrcUOFSUKgaGylQoTCWG8qy5UA+wPz3oXBG9GUIBtFNYtoSA==";
	    // The Base64 text is decoded to raw keystore bytes in memory; no keystore file is read.
	    ByteArrayInputStream inKeystore = new ByteArrayInputStream(Base64.decodeBase64(b64Keystore));
	    KeyStore jks = KeyStore.getInstance("JKS");
	    jks.load(inKeystore, passwordKeystore);
	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        // These key managers present the keystore's private key and certificate chain when the
        // server asks for a client certificate.
        keyManagerFactory.init(jks, passwordKeystore);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        // Trust comes from the same keystore, so the server's certificate is accepted only if it
        // chains to a certificate entry stored there.
        trustManagerFactory.init(jks);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null for the SecureRandom lets the provider use its default source of
        // randomness.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        // createSocket opens the TCP connection, while the TLS handshake runs on the first read or
        // write, so certificate failures surface inside exchange as an IOException.
        Socket sslSocket = socketFactory.
                createSocket(host, port);
        String result = exchange(sslSocket, command);
        // print adds no newline because readLine has already stripped the reply's line terminator;
        // a null reply prints the text null.
        System.out.print(result);
    }

    /**
     * Handles a socket that is already connected, e.g. a {@link SSLSocket} for exchange.
     */
    private static String exchange(Socket socket, String command) throws IOException {
    	// Closing either stream of a socket closes the socket itself, so once these blocks end the
    	// connection is gone and the socket cannot be reused.
    	try (OutputStream outputStream = socket.getOutputStream()) {
	    	try (InputStream inputStream = socket.getInputStream()) {
                // Auto-flush is on and the text is encoded as UTF-8; println appends the line
                // separator that a line-based reader on the other end takes as the end of the
                // command.
                PrintStream printStream = new PrintStream(outputStream, true, "UTF-8");
                printStream.println(command);
                printStream.flush();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // Blocks until a full line arrives or the peer closes; the reply overwrites
                // command and is null if the stream ends before any character. For example,
                // sending version to Main returns its version string without the newline.
                command = reader.readLine();
	    	}
		}
		return command;
    }

    /**
     * Handles a plain socket that is specified by host and port number.
     */
    private static String exchangeWithHost(String host, int port, String command) throws IOException {
    	// The try block closes the socket at the end, though exchange has already closed it
    	// through its streams.
    	try (Socket socket = new Socket(host, port)) {
    		command = exchange(socket, command);
		}
		return command;
    }
}
