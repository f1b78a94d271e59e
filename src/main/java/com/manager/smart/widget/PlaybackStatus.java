package com.manager.smart.widget;

import android.content.Context;

/**
 * Whether a file is the one the music player plays. The list badge asks it for audio files. This
 * build has no music player (the library the list called for it is not part of the project), so
 * no file is ever playing or paused.
 */
public final class PlaybackStatus {

    public enum State {
        NONE, PLAYING, PAUSED
    }

    private PlaybackStatus() {
    }

    /**
     * Always NONE in this build, so the list badge never marks an audio file as playing or paused.
     */
    public static State of(Context context, String fileName) {
        return State.NONE;
    }
}
