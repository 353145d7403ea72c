// Small working replacement for RxAndroidAudio's RxAudioPlayer (com.github.piasy.rxandroidaudio):
// plays a file with MediaPlayer, reporting through an RxJava 2 Observable.
package com.github.piasy.rxandroidaudio;

import android.media.MediaPlayer;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxAudioPlayer {

    private static final RxAudioPlayer INSTANCE = new RxAudioPlayer();

    private MediaPlayer player;

    private RxAudioPlayer() {
    }

    public static RxAudioPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Plays the config's file, replacing whatever was playing. Emits true once playing has
     * started, and true again then completes when it has played to the end; errors end it with
     * onError.
     */
    public Observable<Boolean> play(final PlayConfig config) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                stopPlay();
                MediaPlayer mediaPlayer = new MediaPlayer();
                synchronized (RxAudioPlayer.this) {
                    player = mediaPlayer;
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        emitter.tryOnError(new IOException("MediaPlayer error " + what + ", " + extra));
                        return true;
                    }
                });
                try {
                    mediaPlayer.setDataSource(config.getFile().getAbsolutePath());
                    mediaPlayer.setLooping(config.isLooping());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    emitter.onNext(true);
                } catch (IOException | RuntimeException e) {
                    stopPlay();
                    emitter.tryOnError(e);
                }
            }
        });
    }

    /** Stops and releases the current player. Returns false if nothing was playing. */
    public synchronized boolean stopPlay() {
        if (player == null) {
            return false;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException ignored) {
            // Not started or already released by the framework: releasing is all that is left.
        }
        player.release();
        player = null;
        return true;
    }
}
