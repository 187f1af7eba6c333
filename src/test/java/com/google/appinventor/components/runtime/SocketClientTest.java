/*
 * Runs a real loopback ServerSocket on a free port and connects SocketClient to it. SendBytes must
 * turn a list of numbers and numeric text into raw bytes and must reject a non-numeric entry with
 * ErrorOccurred. Incoming bytes must arrive as unsigned numbers through BytesReceived, and closing
 * the peer must raise RemoteConnectionClosed.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.appinventor.components.runtime.util.YailList;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import testsupport.TestScreen;
import org.junit.Test;
import testsupport.ScreenTest;

public class SocketClientTest extends ScreenTest {

  @Test
  public void bytesTravelBothWaysAsNumbers() throws Exception {
    // Port 0 asks for any free port, with a backlog of one; the ten-second accept and read
    // timeouts keep a stalled client from hanging the test.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(10000);
      SocketClient client = new SocketClient(screen);
      screen.listen(client, "Connected", "BytesReceived", "MessageReceived",
          "RemoteConnectionClosed");
      client.ServerAddress("127.0.0.1");
      client.ServerPort(String.valueOf(server.getLocalPort()));
      client.Connect();
      try (Socket peer = server.accept()) {
        peer.setSoTimeout(10000);
        await("Connected");

        // 165 becomes 0xA5 and −1 becomes 0xFF, so values keep only their low eight bits; the text
        // 16 is parsed as a number.
        client.SendBytes(YailList.makeList(new Object[] {165, 1, -1, "16"}));
        byte[] got = new byte[4];
        InputStream in = peer.getInputStream();
        // read may return fewer bytes than asked for, so it loops until all four have arrived.
        for (int n = 0; n < 4; ) n += in.read(got, n, 4 - n);
        assertArrayEquals(new byte[] {(byte) 0xA5, 1, (byte) 0xFF, 16}, got);

        // an entry that is not a byte number is reported and nothing is sent
        client.SendBytes(YailList.makeList(new Object[] {1, "x"}));
        TestScreen.Event error = await("ErrorOccurred");
        assertEquals("SendBytes", error.arg(1));
        // The fourth argument is the error message, expected to start with −100; the whole event
        // text is shown if the assertion fails.
        assertTrue(error.toString(), error.arg(3).toString().startsWith("-100"));

        peer.getOutputStream().write(new byte[] {(byte) 0xA5, 1, (byte) 0xFF});
        // Received bytes are given as unsigned values, so 0xFF arrives as 255.
        assertEquals(Arrays.asList(165, 1, 255), await("BytesReceived").arg(0));
      }
      // Leaving the try block closes the peer socket, which the client sees as the remote end
      // closing.
      await("RemoteConnectionClosed");
      assertTrue(!client.ConnectionState());
    }
  }
}
