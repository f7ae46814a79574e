// Stands in for the STUN server ShuvService asks for its public address (StunRequestTask): answers each
// RFC 5389 Binding request with a Binding success response whose XOR-MAPPED-ADDRESS is the address and
// port the request came from.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class StunServer {
  static final int PORT = 3478;

  static void start() throws IOException {
    DatagramSocket socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
    Thread loop = new Thread(() -> {
      byte[] in = new byte[548];
      for (;;) {
        DatagramPacket request = new DatagramPacket(in, in.length);
        try {
          socket.receive(request);
        } catch (IOException e) {
          return;
        }
        // Unchecked magic cookie: RFC 3489 requests get XOR-MAPPED-ADDRESS, where RFC 5389 servers
        // should send MAPPED-ADDRESS.
        if (request.getLength() < 20 || in[0] != 0 || in[1] != 1) {
          continue;
        }
        byte[] out = new byte[32];
        out[0] = 1;
        out[1] = 1;
        out[3] = 12;
        // magic cookie and transaction id as the request had them
        System.arraycopy(in, 4, out, 4, 16);
        out[21] = 0x20;
        out[23] = 8;
        out[25] = 1;
        int port = request.getPort();
        out[26] = (byte) ((port >> 8) ^ out[4]);
        out[27] = (byte) (port ^ out[5]);
        byte[] address = request.getAddress().getAddress();
        for (int i = 0; i < 4; i++) {
          out[28 + i] = (byte) (address[i] ^ out[4 + i]);
        }
        try {
          socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
        } catch (IOException e) {
          // the client asks again
        }
      }
    }, "stun");
    loop.setDaemon(true);
    loop.start();
  }
}
