package com.evretec.airplane.sounds;

/**
 * Animates the status image of a list row; the soundboard's rows have none, so it holds no
 * state of its own.
 */
final class StatusImageAnimator {
}
