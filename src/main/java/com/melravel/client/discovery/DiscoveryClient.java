/*
 * Finds units on the local network in rounds. A timer thread sends a fixed four-byte UDP broadcast
 * to port 10696 every 10 seconds. Units reply by TCP connection to the same port, and a daemon
 * thread accepting on it records each reply's address. After a 500 ms wait the timer thread posts
 * that round's addresses as a DiscoveryEvent on the event bus. start must run before stop, which
 * closes the socket to end the listener.
 */
package com.melravel.client.discovery;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class DiscoveryClient implements Runnable {

    /**
     * Payload sent in every broadcast round.
     */
    private static final byte[] MAGIC = new byte[]{
            (byte) 0xFF, (byte) 0x11, (byte) 0xFF, (byte) 0x11
    };

    private final EventBus eventBus;
    /**
     * Written by the listener thread and cleared and copied by the timer thread, hence the
     * synchronized set; duplicate replies collapse to one entry.
     */
    protected Set<String> ips = Collections.synchronizedSet(new HashSet<>());
    private ServerSocket serverSocket;
    private Timer timer;
    private BroadcastTimerTask task;
    /**
     * Volatile because stop() sets it on another thread while the listener loop reads it.
     */
    private volatile boolean stop = false;

    class BroadcastTimerTask extends TimerTask {
        @Override
        public void run() {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Each round starts empty, so units that stop replying drop out of the next event.
                ips.clear();
                socket.setBroadcast(true);
                DatagramPacket packet = new DatagramPacket(MAGIC, MAGIC.length);
                packet.setPort(10696);
                // The target can be overridden with the lode.broadcast system property; the
                // default is the limited broadcast address.
                packet.setAddress(InetAddress.getByName(System.getProperty("lode.broadcast", "255.255.255.255")));
                socket.send(packet);
                // Replies are accepted on the listener thread during this 500 ms wait; later ones
                // are dropped when the next round clears the set.
                Thread.sleep(500);

                // The event gets a copy of this round's set, so a late reply or the next clear
                // cannot change it while a subscriber reads it.
                eventBus.post(new DiscoveryEvent(new ArrayList<>(ips)));
            } catch (Exception e) {
            }
        }
    }

    @Inject
    public DiscoveryClient(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * The server socket is bound before the timer is scheduled, so the first broadcast, sent 100
     * ms later, already has a listener for replies.
     */
    public void start() throws IOException {
        stop = false;
        serverSocket = new ServerSocket(10696);
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();

        timer = new Timer();
        task = new BroadcastTimerTask();
        timer.schedule(task, 100, 10 * 1000L);
    }

    /**
     * The flag makes a second call do nothing. Closing the server socket makes a blocked accept
     * throw, which ends the listener loop.
     */
    public void stop() throws IOException {
        if (!stop) {
            stop = true;
            serverSocket.close();
            task.cancel();
            timer.cancel();
            serverSocket = null;
            task = null;
            timer = null;
        }
    }

    @Override
    public void run() {
        System.out.println("Listening for discovery response.");
        while (!stop && !serverSocket.isClosed()) {
            try (Socket clientSocket = serverSocket.accept()) {
                // A connection accepted while stopping is dropped unread.
                if (stop) {
                    break;
                }

                // A reply must have at least 8 bytes; readFully throws on a shorter one and the
                // exception is ignored, so that unit is not recorded.
                byte[] response = new byte[8];
                DataInputStream in = new DataInputStream(clientSocket.getInputStream());
                in.readFully(response);

                // bytes 4..7 of the response carry the unit's IPv4 address
                StringBuilder sb = new StringBuilder();
                // Masking turns signed bytes into 0..255; for example byte -64 becomes 192.
                sb.append(response[4] & 0xFF).append('.')
                        .append(response[5] & 0xFF).append('.')
                        .append(response[6] & 0xFF).append('.')
                        .append(response[7] & 0xFF);

                ips.add(sb.toString());
            } catch (IOException e) {
            }
        }
        System.out.println("done");
    }


    /**
     * Demo: prints each round's addresses for 30 seconds, stops, then waits another 30 seconds
     * before exiting.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        EventBus eventBus = new EventBus();
        DiscoveryClient client = new DiscoveryClient(eventBus);
        eventBus.register(new Object() {
            @Subscribe
            public void discovered(DiscoveryEvent event) {
                System.out.println("Discovered:");
                for (String ip : event.getIps()) {
                    System.out.println(ip);
                }
            }
        });
        client.start();
        Thread.sleep(30000);
        client.stop();
        Thread.sleep(30000);
    }

}
