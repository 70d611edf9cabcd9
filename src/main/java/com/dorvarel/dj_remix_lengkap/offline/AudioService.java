package com.dorvarel.dj_remix_lengkap.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of one playlist. Screens bind to it through ServiceBinder and drive it with
 * start intents.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * The running service, so the playlist managers can hand it a reloaded list without binding.
     * Set and cleared on the main thread.
     */
    private static AudioService instance;

    private Playlist playlist;
    private State state = State.Stopped;

    /**
     * A manager read this list from its file; a running service holding the list with the same id
     * takes it over.
     */
    static void playlistLoaded(Playlist playlist) {
        refreshRunning(playlist);
    }

    /**
     * A manager is about to hand out the expansion of this list; a running service holding the
     * list with the same id takes it over.
     */
    static void playlistExpanded(Playlist playlist) {
        refreshRunning(playlist);
    }

    /**
     * The managers call from their worker thread; the service's fields belong to the main thread.
     */
    private static void refreshRunning(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.refreshPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Keeps the current track and modes of the held list. A list with no tracks (the source a
     * manager expands) has nothing to offer and is ignored.
     */
    private void refreshPlaylist(Playlist newPlaylist) {
        if (playlist == null || newPlaylist == playlist || !playlist.isSameAs(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        AudioItem current = playlist.getCurrentItem();
        newPlaylist.setCurrentIndex(current != null ? newPlaylist.indexOf(current) : -1);
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
