/*
 * Runs DiscoveryClient.main against two unit processes and a socket in the test that answers only
 * the first broadcast, and only with 4 bytes. It captures what main prints and splits it into
 * rounds, then checks each of the first three rounds. startUnit is also used by ModelTest.
 */
package com.melravel.client.discovery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DiscoveryClientTest {

    /** Starts the stand-in unit of stubs/ as its own process and waits until it listens. */
    public static Process startUnit(String ip) throws IOException {
        // Launches the java of the running JDK in source-file mode, so the unit runs without being
        // compiled first.
        Process unit = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LodeUnit.java", ip).redirectErrorStream(true).start();
        // The unit prints its first line only after binding, so when this returns the unit already
        // receives broadcasts; with stderr merged, an early error line also ends the wait.
        new BufferedReader(new InputStreamReader(unit.getInputStream())).readLine();
        return unit;
    }

    @Test
    void mainPrintsTheUnitsEveryRoundThenStops() throws Exception {
        Process unit2 = startUnit("127.0.0.2");
        Process unit3 = startUnit("127.0.0.3");
        // A faulty unit that answers the first broadcast with 4 bytes only.
        DatagramSocket udp = new DatagramSocket(null);
        // Must be set before bind so this socket can share UDP 10696 with the unit processes.
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(10696));
        Thread shortReply = new Thread(() -> {
            // Closing udp after the one reply means this socket answers only the first broadcast;
            // connectBack blocks until that broadcast arrives.
            try (udp; Socket back = connectBack(udp)) {
                // Half the 8 bytes a unit writes, so the client must skip this reply rather than
                // list an address from it.
                back.getOutputStream().write(new byte[]{127, 0, 0, 9});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        shortReply.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DiscoveryClient.main(new String[0]);
        } finally {
            System.setOut(stdout);
            // Destroyed in finally so the unit processes never outlive a failing run.
            unit2.destroy();
            unit3.destroy();
        }
        // Rounds start 10 s apart from 0.1 s on, so three fall within the 30 s; the short reply
        // of the first round is skipped.
        String[] rounds = out.toString().replace("done\n", "").split("Discovered:\n");
        // rounds[0] is the text before the first header, so four parts mean at least three rounds.
        assertTrue(rounds.length >= 4, out.toString());
        for (int i = 1; i <= 3; i++) {
            assertEquals(Set.of("127.0.0.2", "127.0.0.3"), Set.of(rounds[i].strip().split("\n")), out.toString());
        }
        assertTrue(out.toString().contains("done\n"), out.toString());
    }

    private static Socket connectBack(DatagramSocket udp) throws IOException {
        // Only the sender's address is used; what the datagram holds is ignored.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        udp.receive(packet);
        return new Socket(packet.getAddress(), 10696);
    }
}
