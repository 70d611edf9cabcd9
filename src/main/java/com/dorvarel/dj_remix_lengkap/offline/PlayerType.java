/*
 * Lists the ways the playback service can play a track; streaming is the only one.
 */
package com.dorvarel.dj_remix_lengkap.offline;

/**
 * How the service plays a track. The PLAYER_TYPE extra carries it as its ordinal, so STREAM,
 * which the screens send as 0, must stay first.
 */
public enum PlayerType {
    STREAM
}
