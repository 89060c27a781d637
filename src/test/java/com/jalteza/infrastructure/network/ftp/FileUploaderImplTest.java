package com.jalteza.infrastructure.network.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.network.NetworkTestLayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploaderImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TinyFtpServer ftpServer;
    private InfrastructureLayer layer;

    @Before
    public void setUp() throws Exception {
        ftpServer = new TinyFtpServer();
        // NetworkTestLayer.start points ice.user.appdir at a folder in temp; the assertions read
        // that property back to find the ftp spool folder.
        layer = NetworkTestLayer.start(temp, new Class[] {FileUploaderImpl.class});
    }

    @After
    public void tearDown() throws Exception {
        layer.stop();
        ftpServer.close();
    }

    @Test(timeout = 20000)
    public void anErrorReportIsSpooledThenUploadedAndRemoved() throws Exception {
        File report = temp.newFile("report.txt");
        Files.write(report.toPath(), "stack trace".getBytes("UTF-8"));
        FileUploader uploader = (FileUploader) layer.getService(FileUploader.class);

        // The error id contains '/', '+' and '='; the name check below shows they do not reach the
        // uploaded file name as they are.
        uploader.uploadError("a/b+c=", report);

        assertEquals(1, ftpServer.stored.size());
        String name = (String) ftpServer.stored.keySet().iterator().next();
        // The name must be arbWce, a dot, one or more digits and .err; the name is also the
        // assertion message, so a failure prints it.
        assertTrue(name, name.matches("arbWce\\.\\d+\\.err"));
        assertArrayEquals("stack trace".getBytes("UTF-8"), (byte[]) ftpServer.stored.get(name));
        // An empty spool folder shows that the file was removed once the upload succeeded.
        assertEquals(0, new File(System.getProperty("ice.user.appdir"), "ftp").list().length);
    }

    @Test(timeout = 20000)
    public void aFailedUploadKeepsTheFileSpooled() throws Exception {
        // With the control socket closed, the uploader cannot connect, so the report must remain
        // in the spool folder.
        ftpServer.close();
        File report = temp.newFile("report.txt");
        FileUploader uploader = (FileUploader) layer.getService(FileUploader.class);

        uploader.uploadError("id", report);

        assertEquals(1, new File(System.getProperty("ice.user.appdir"), "ftp").list().length);
    }

    /** Test-only FTP server on 127.0.0.1:21: login, TYPE, PASV and STOR. */
    static class TinyFtpServer implements Runnable {
        /**
         * The server thread writes this map and the test thread reads it, hence a concurrent map;
         * keys are STOR arguments and values are the received bytes.
         */
        final Map stored = new ConcurrentHashMap();
        /**
         * Binds the fixed port 21 with a backlog of 5 on the loopback address; construction throws
         * if the port cannot be bound.
         */
        private final ServerSocket control = new ServerSocket(21, 5, InetAddress.getByName("127.0.0.1"));
        private final Thread thread = new Thread(this, "TinyFtpServer");

        TinyFtpServer() throws Exception {
            // As a daemon, the thread does not keep the JVM alive if close is never reached.
            thread.setDaemon(true);
            thread.start();
        }

        void close() throws Exception {
            // Closing the control socket makes accept throw and ends the run loop; join then waits
            // up to 5 seconds for the thread to finish.
            control.close();
            thread.join(5000);
        }

        public void run() {
            // Clients are served one at a time; once the socket is closed, accept throws, the
            // catch swallows it, and the loop condition ends the thread.
            while (!control.isClosed()) {
                try (Socket client = control.accept()) {
                    serve(client);
                } catch (Exception e) {
                    // closed
                }
            }
        }

        /**
         * Handles just enough of the control protocol for one upload: the first word of each line,
         * upper-cased, picks the reply, and any other command gets 200.
         */
        private void serve(Socket client) throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            ServerSocket passive = null;
            // The greeting goes out before the first command is read, because an FTP client waits
            // for it after connecting.
            out.print("220 ready\r\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                String verb = line.split(" ")[0].toUpperCase();
                String reply;
                if (verb.equals("USER")) {
                    reply = "331 password";
                } else if (verb.equals("PASS")) {
                    reply = "230 logged in";
                } else if (verb.equals("PASV")) {
                    // Port 0 picks a free port; a backlog of 1 is enough for the single data
                    // connection that a STOR uses.
                    passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    int port = passive.getLocalPort();
                    // The port is sent as a high byte and a low byte: port 50000 becomes 195,80,
                    // since 195*256+80 = 50000.
                    reply = "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")";
                } else if (verb.equals("STOR")) {
                    // The preliminary 150 reply goes out before the data is read; the final 226
                    // follows only after the client closes the data connection.
                    out.print("150 sending\r\n");
                    out.flush();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // transferTo reads until the client closes the data socket, which marks the
                    // end of the file.
                    try (Socket dataSocket = passive.accept()) {
                        dataSocket.getInputStream().transferTo(data);
                    }
                    passive.close();
                    // substring(5) drops the "STOR " prefix to leave the file name; a STOR without
                    // an earlier PASV has no passive socket and throws, and run's catch ends that
                    // session.
                    stored.put(line.substring(5), data.toByteArray());
                    reply = "226 stored";
                } else if (verb.equals("QUIT")) {
                    // QUIT replies and returns, and the try-with-resources in run closes the
                    // client socket.
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                } else {
                    reply = "200 ok";
                }
                out.print(reply + "\r\n");
                out.flush();
            }
        }
    }
}
