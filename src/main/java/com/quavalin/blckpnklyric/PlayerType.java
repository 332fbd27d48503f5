/*
 * Declares the only way the player accepts tracks.
 */
package com.quavalin.blckpnklyric;

/**
 * How tracks reach the player. The screens send the ordinal as the PLAYER_TYPE extra, 0 being
 * STREAM.
 */
public enum PlayerType {
    STREAM
}
