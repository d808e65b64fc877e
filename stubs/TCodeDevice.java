// Stand-in for a TCode stroker device (hardware these machines lack); not part of the app.
// Run: java stubs/TCodeDevice.java [port]   (default 8000, the app's discovery port)
// Listens on UDP on all addresses, answers each "D1" probe with "TCode v0.3", prints every other line it receives.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TCodeDevice {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        byte[] reply = "TCode v0.3\n".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(port))) {
            System.out.println("TCode device listening on UDP " + port);
            byte[] buffer = new byte[4096];
            for (;;) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                for (String line : text.split("\n")) {
                    if (line.trim().equals("D1")) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } else if (!line.isEmpty()) {
                        System.out.println(line);
                    }
                }
            }
        }
    }
}
