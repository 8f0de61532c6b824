package com.melravel.client.admin;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

/**
 * Binds the program's one EventBus and registers on it every object Guice injects, so that the
 * objects' @Subscribe methods receive what is posted.
 */
public class LodeClientModule extends AbstractModule {

    @Override
    protected void configure() {
        // Guava hands exceptions thrown by subscribers to this handler and goes on delivering to
        // the other subscribers.
        final EventBus eventBus = new EventBus(new LodeSubscriptionExceptionHandler());
        bind(EventBus.class).toInstance(eventBus);
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                // Every object Guice builds is registered, even one without @Subscribe methods, so
                // a subscriber gets events only when Guice creates it.
                encounter.register((InjectionListener<I>) eventBus::register);
            }
        });
    }
}
