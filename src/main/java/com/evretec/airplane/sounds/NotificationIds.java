package com.evretec.airplane.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids, each one different within the process.
 */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
