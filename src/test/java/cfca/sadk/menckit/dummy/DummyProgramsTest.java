/*
 * Runs the demo programs and relays each one's output into the other to complete a key exchange
 * and one encrypted message round trip. The HTTP test starts the server and client in this JVM
 * through their main methods and passes each response on as a URL-encoded query parameter of the
 * next GET. The console test starts each program in its own JVM through Program. A reader thread
 * queues that program's console lines, and await takes them in order until one matches, while send
 * writes to its stdin. Each await must find its line before the next send forwards it, so the
 * steps must stay in this order.
 */
package cfca.sadk.menckit.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The demo programs, started as their main methods start them. */
public class DummyProgramsTest {

    /**
     * Binding to port 0 lets the system pick an unused port. The socket is closed on return, so
     * only the number is kept for a demo program to bind later.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The status is asserted before any body is read, with the URL as the message, so a failing
     * endpoint is named in the test report.
     */
    private static HttpURLConnection call(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        return connection;
    }

    /**
     * Reads the whole response and decodes it as UTF-8; try-with-resources closes the stream
     * afterwards.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Combines call and body for endpoints where only the text is needed.
     */
    private static String get(String url) throws IOException {
        return body(call(url));
    }

    /**
     * Form-encodes a value so that characters such as '+', '/' and '=' survive in the query
     * string; a raw '+' would arrive as a space.
     */
    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Test
    public void httpServerAndClient() throws Exception {
        String server = "http://127.0.0.1:" + freePort();
        String client = "http://127.0.0.1:" + freePort();
        // Both main methods return while their servers keep answering, which lets the GETs below
        // reach them.
        DummyServer.main(new String[] {"-port=" + server.substring(server.lastIndexOf(':') + 1), "-numThread=4"});
        DummyClient.main(new String[] {"-port=" + client.substring(client.lastIndexOf(':') + 1), "-numThread=4"});

        String request = get(client + "/serverRandomRequest");
        // The server answers the client's request, and the client imports that answer, which must
        // report "ok".
        String response = get(server + "/serverRandomRequest?message=" + enc(request));
        assertEquals("ok", get(client + "/importServerRandom?data=" + enc(response)));
        String message = get(client + "/encryptMessageBySM2?data=" + enc("ClientHello#1"));
        // Kept as a connection rather than read at once, so its headers can be checked before the
        // body is taken.
        HttpURLConnection business = call(server + "/businessRequest?message=" + enc(message));
        assertNotNull(business.getHeaderField("#sessionKey"));
        assertNotNull(business.getHeaderField("#serverRandom"));
        String reply = body(business);
        // The server's reply must open on the client and begin with "ServerHello#".
        assertTrue(get(client + "/decryptMessageBySM4?data=" + enc(reply)).startsWith("ServerHello#"));

        // Each side's session page must show what the exchange left behind, and the client's
        // server random is shown in its ENCRYPT@ form.
        assertTrue(get(server + "/session").contains("#sessionKey"));
        assertTrue(get(client + "/session").contains("serverRandom: ENCRYPT@"));
    }

    /** a demo program in its own JVM, its console lines read as they come */
    static final class Program {
        /**
         * The child JVM; the console test force-stops it when done.
         */
        final Process process;
        final OutputStream stdin;
        /**
         * Filled by the reader thread and drained by await; unbounded, so reading never waits on
         * the test.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Program(Class<?> main) throws IOException {
            String java = System.getProperty("java.home") + "/bin/java";
            // Uses the running JVM's java binary and class path. The export lets code on the class
            // path reach java.base's sun.security.action package. Merging stderr into stdout lets
            // one reader see every console line in the order it is printed.
            process = new ProcessBuilder(java, "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
                    "-cp", System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
            stdin = process.getOutputStream();
            // Reading on a separate thread keeps the child's output pipe drained while the test
            // blocks elsewhere, and lets await wait with a timeout.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            // A daemon thread, so a reader still blocked on a live child never keeps the test JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) throws IOException {
            // The newline ends the line the program reads, and flush pushes it through the pipe
            // buffer at once.
            stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }

        /** the first group of the next line that matches */
        String await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            // Waits up to 60 seconds for each next line. Lines that do not match are consumed and
            // dropped, so a later await only sees lines after this match.
            for (String line; (line = lines.poll(60, TimeUnit.SECONDS)) != null; ) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // The regex must have a capturing group; its text is what gets relayed.
                    return matcher.group(1);
                }
            }
            // Reached when no line arrives within 60 seconds, for example after the program has
            // exited.
            throw new AssertionError("no line matched " + regex);
        }
    }

    @Test
    public void consoleServerAndClient() throws Exception {
        Program server = new Program(CommandsServer.class);
        Program client = new Program(CommandsClient.class);
        try {
            // The inputs that start each program's exchange are sent before any relaying, and the
            // client gets an empty line first.
            server.send("1");
            client.send("");
            client.send("1");
            // Each tagged value is relayed to the other side: the client's request to the server,
            // the server's response to the client, the client's encrypted data to the server, and
            // the server's encrypted data back.
            server.send(client.await("serverRandomRequest<<<<<<(\\S+)"));
            client.send(server.await("serverRandomResponse<<<<<<(\\S+)"));
            server.send(client.await("clientEncryptData<<<<<<(\\S+)"));
            client.send(server.await("serverEncryptData<<<<<<(\\S+)"));
            assertTrue(client.await("clientDecryptData: (ServerHello#\\S+)").startsWith("ServerHello#"));
        } finally {
            // In finally, so a failed await does not leave either JVM running.
            server.process.destroyForcibly();
            client.process.destroyForcibly();
        }
    }
}
