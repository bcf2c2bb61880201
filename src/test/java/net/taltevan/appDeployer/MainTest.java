/*
 * Tests the deployer's command-line entry point by calling Main.main directly and comparing what
 * it prints to System.out. Usage and file checks run against a port nothing listens on. The upload
 * test starts stubs/DeployServer.java as a separate JVM, waits for it to accept connections, and
 * checks the stored bytes and the wrong-password error.
 */
package net.taltevan.appDeployer;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.junit.Test;

public class MainTest {
    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally, even if main throws, so
     * later tests print normally.
     */
    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    /**
     * Binding port 0 makes the OS choose a free port; the socket closes and only the number is
     * returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        assertEquals("deploy <url> <password> <zipFile> <appName> <appId>\nargs.length == 2\n", run("a", "b"));
    }

    @Test
    public void missingOrDirectoryZipFileSendsNothing() throws Exception {
        // The test expects these file errors to be printed before any request, so no server is
        // started.
        String url = "http://127.0.0.1:" + freePort() + "/deploy";
        Path dir = Files.createTempDirectory("dir");
        String missing = dir + "/none.zip";
        assertEquals("文件不存在：" + missing + "\n", run(url, "p", missing, "a", "1"));
        assertEquals("不是有效的文件：" + dir + "\n", run(url, "p", dir.toString(), "a", "1"));
    }

    @Test
    public void deployStoresZipAndWrongPasswordFails() throws Exception {
        int port = freePort();
        Path dir = Files.createTempDirectory("deployed");
        // The source file is launched directly, and its path is resolved against the working
        // directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DeployServer.java", "" + port, "secret", dir.toString()).start();
        try {
            // Polls at most 200 times, 100 ms apart (about 20 seconds), until the server accepts a
            // connection.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    assertTrue(tries < 200);
                    Thread.sleep(100);
                }
            }
            // 0xff and CR LF would break the byte comparison below if the upload changed their
            // encoding or line endings.
            byte[] bytes = {'P', 'K', 3, 4, 0, (byte) 0xff, '\r', '\n'};
            Path zip = Files.write(Files.createTempFile("app", ".zip"), bytes);
            String url = "http://127.0.0.1:" + port + "/deploy";
            assertEquals("ok\n", run(url, "secret", zip.toString(), "应用", "7"));
            assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("7/应用.zip")));
            try {
                run(url, "wrong", zip.toString(), "app", "8");
                // fail() throws AssertionError, an Error, so the catch below does not swallow it.
                fail();
            } catch (Exception e) {
                assertEquals("deploy failed.response=wrong password", e.getMessage());
            }
            // No folder for app id 8 shows nothing was stored after the password was rejected.
            assertFalse(Files.exists(dir.resolve("8")));
        } finally {
            server.destroy();
        }
    }
}
