/*
 * Keeps the observable player list that the admin view shows, synchronized with discovery results.
 * init starts the discovery client and destroy stops it. Each DiscoveryEvent delivered to
 * discovery replaces the list's contents with that round's addresses on the JavaFX thread.
 */
package com.melravel.client.model;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melravel.client.discovery.DiscoveryClient;
import com.melravel.client.discovery.DiscoveryEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@Singleton
public class Model {
    private DiscoveryClient discoveryClient;

    /**
     * Bound to the UI list, so it is only changed on the FX thread.
     */
    private ObservableList<Player> players = FXCollections.observableList(new ArrayList<Player>());

    @Inject
    public Model(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }

    public void init() throws IOException {
        discoveryClient.start();
    }

    public ObservableList<Player> getPlayers() {
        return players;
    }

    /**
     * Existing Player objects are kept for addresses still present. For example, players [a, b]
     * with event [b, c] lose a and gain c, giving [b, c]. An empty event empties the list.
     */
    @Subscribe
    public void discovery(DiscoveryEvent event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                players.removeAll(
                        players.stream().
                                filter(p -> !event.getIps().stream().anyMatch(ip -> ip.equals(p.getIp()))).
                                collect(Collectors.toList()));
                List<String> newIps = event.getIps().stream().
                        filter(i -> players.stream().allMatch(p -> !p.getIp().equals(i))).
                        collect(Collectors.toList());
                newIps.forEach(ip -> players.add(new Player(ip)));
            }
        });
    }

    /**
     * Failures while stopping are printed, not passed on, so closing the window still proceeds.
     */
    public void destroy() {
        try {
            discoveryClient.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
