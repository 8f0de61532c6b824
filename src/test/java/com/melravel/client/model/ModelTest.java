/*
 * Tests Model once through the program's module and a real unit process, and once by calling
 * discovery directly. The FX toolkit is started once for the class because fx and the players list
 * need it. Players are always read through fx, which runs after tasks already queued on the FX
 * thread.
 */
package com.melravel.client.model;

import com.google.inject.Guice;
import com.melravel.client.admin.LodeClientModule;
import com.melravel.client.discovery.DiscoveryClientTest;
import com.melravel.client.discovery.DiscoveryEvent;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.melravel.client.admin.ApplicationTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ModelTest {

    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException if the toolkit is already running in this
        // JVM.
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopFx() {
        Platform.exit();
    }

    private static List<String> ips(Model model) throws Exception {
        return fx(() -> model.getPlayers().stream().map(Player::getIp).collect(Collectors.toList()));
    }

    @Test
    void discoveryOnTheProgramsBusFillsThePlayers() throws Exception {
        Process unit = DiscoveryClientTest.startUnit("127.0.0.2");
        // Getting Model from an injector built on LodeClientModule registers it on that module's
        // bus.
        Model model = Guice.createInjector(new LodeClientModule()).getInstance(Model.class);
        try {
            model.init();
            // Waits up to 50 × 100 ms for the first round to list the unit.
            for (int i = 0; i < 50 && ips(model).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of("127.0.0.2"), ips(model));
        } finally {
            // In finally, so the model is shut down and the unit process ends even when the
            // assertion fails.
            model.destroy();
            unit.destroy();
        }
    }

    @Test
    void aRoundKeepsThePlayersThereDropsTheMissingAndAddsTheNew() throws Exception {
        Model model = new Model(null);
        Player b = new Player("127.0.0.3");
        fx(() -> model.getPlayers().setAll(new Player("127.0.0.2"), b));
        model.discovery(new DiscoveryEvent(Set.of("127.0.0.3", "127.0.0.4")));
        assertEquals(List.of("127.0.0.3", "127.0.0.4"), ips(model));
        // The kept player must be the same object, not a new one with an equal address.
        assertSame(b, fx(() -> model.getPlayers().get(0)));
    }
}
