/*
 * Reports event bus subscriber failures by printing the subscriber's class, its method and the
 * stack trace.
 */
package com.melravel.client.admin;

import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

public class LodeSubscriptionExceptionHandler implements SubscriberExceptionHandler {
    @Override
    public void handleException(Throwable exception, SubscriberExceptionContext context) {
        System.out.println("An exception was throws from " + context.getSubscriber().getClass().getSimpleName() +
                " method " + context.getSubscriberMethod().getName());
        exception.printStackTrace();
    }
}
