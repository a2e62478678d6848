package com.evretec.airplane.sounds;

/**
 * How the player reaches its tracks; the soundboard streams them from assets or addresses.
 */
public enum PlayerType {
    STREAM
}
