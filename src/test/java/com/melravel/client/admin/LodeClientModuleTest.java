/*
 * Builds an injector from LodeClientModule and gets a failing and a collecting subscriber from it,
 * which registers both on its bus. It then posts one DiscoveryEvent with standard output captured.
 * The test expects the collecting subscriber to get the event whether it is called before or after
 * the failing one, and expects the printed text to name the failing class and method.
 */
package com.melravel.client.admin;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.melravel.client.discovery.DiscoveryEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LodeClientModuleTest {

    /**
     * Throws on every DiscoveryEvent it receives.
     */
    public static class Failing {
        @Subscribe
        public void fail(DiscoveryEvent event) {
            throw new IllegalStateException("subscriber failed");
        }
    }

    public static class Collecting {
        final List<DiscoveryEvent> events = new ArrayList<>();

        @Subscribe
        public void collect(DiscoveryEvent event) {
            events.add(event);
        }
    }

    @Test
    void aFailingSubscriberIsLoggedAndDeliveryGoesOn() {
        Injector injector = Guice.createInjector(new LodeClientModule());
        // Getting the instance is enough to register it on the bus, so the object itself is not
        // kept.
        injector.getInstance(Failing.class);
        Collecting collecting = injector.getInstance(Collecting.class);
        DiscoveryEvent event = new DiscoveryEvent(Set.of("127.0.0.2"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Guava's EventBus delivers on the posting thread, so both subscribers have run, and
            // the failure has been printed, by the time post returns.
            injector.getInstance(EventBus.class).post(event);
        } finally {
            // Restored in finally so a failing post does not leave standard output redirected for
            // other tests.
            System.setOut(stdout);
        }
        assertEquals(List.of(event), collecting.events);
        assertTrue(out.toString().contains("from Failing method fail"), out.toString());
    }
}
