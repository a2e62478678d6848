package com.evretec.airplane.sounds;

/**
 * Holds the task that blinks the current time display; the screen creates it and never starts
 * it.
 */
final class BlinkTimer {
    final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
