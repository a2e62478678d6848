package com.evretec.airplane.sounds;

/**
 * The audio service as the soundboard screen binds it (action
 * com.evretec.airplane.sounds.soundboard.action.START); it plays as AudioService does.
 */
public class SoundboardService extends AudioService {
}
