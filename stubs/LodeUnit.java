// Stand-in for one Lode unit, the device on the network that the admin program discovers; this
// machine has none. Run one process per unit, each with its own loopback address:
//     java stubs/LodeUnit.java 127.0.0.2
// It answers every discovery datagram on UDP 10696 by connecting to the sender's TCP port 10696
// and writing 8 bytes, the last 4 of which are the address it was given.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LodeUnit {

    public static void main(String[] args) throws IOException {
        byte[] reply = new byte[8];
        System.arraycopy(InetAddress.getByName(args[0]).getAddress(), 0, reply, 4, 4);
        try (DatagramSocket socket = new DatagramSocket(null)) {
            // Several units share the port on one machine, and each gets every broadcast.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(10696));
            System.out.println("Lode unit " + args[0] + " listening on UDP 10696");
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            while (true) {
                socket.receive(packet);
                try (Socket back = new Socket(packet.getAddress(), 10696)) {
                    back.getOutputStream().write(reply);
                } catch (IOException e) {
                    System.out.println("No answer from " + packet.getAddress() + ": " + e.getMessage());
                }
            }
        }
    }
}
