// Small working replacement for RxAndroidAudio's PlayConfig (com.github.piasy.rxandroidaudio):
// what RxAudioPlayer plays (a file) and whether it loops.
package com.github.piasy.rxandroidaudio;

import java.io.File;

/**
 * Carries only a file and a looping flag to RxAudioPlayer, unlike the library's PlayConfig, which
 * also takes other sound sources.
 */
public final class PlayConfig {

    private final File file;
    private final boolean looping;

    private PlayConfig(Builder builder) {
        this.file = builder.file;
        this.looping = builder.looping;
    }

    public static Builder file(File file) {
        return new Builder(file);
    }

    File getFile() {
        return file;
    }

    boolean isLooping() {
        return looping;
    }

    public static final class Builder {

        private final File file;
        private boolean looping;

        private Builder(File file) {
            this.file = file;
        }

        public Builder looping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
