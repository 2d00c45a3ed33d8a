package com.GalleRo.KillshotEminemSong;

/** How the player gets its audio. */
public enum PlayerType {
    STREAM
}
