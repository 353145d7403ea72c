// Small working replacement for RxAndroidAudio's AudioRecorder (com.github.piasy.rxandroidaudio):
// records with MediaRecorder into the given file. The file is created when recording is prepared,
// so it exists after stopRecord even where the recorder writes nothing.
package com.github.piasy.rxandroidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder recorder;
    private long startTime;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Sets up a MediaRecorder with the given source, format and encoder writing into file, and
     * creates the file. Returns false if that fails.
     */
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder,
                                              File file) {
        releaseRecorder();
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            file.createNewFile();
            recorder = new MediaRecorder();
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(audioEncoder);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            return false;
        }
    }

    public synchronized boolean startRecord() {
        if (recorder == null) {
            return false;
        }
        try {
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            return true;
        } catch (RuntimeException e) {
            releaseRecorder();
            return false;
        }
    }

    /**
     * Stops and releases the recorder. Returns the seconds recorded, or -1 if nothing was being
     * recorded or stopping failed.
     */
    public synchronized int stopRecord() {
        if (recorder == null) {
            return -1;
        }
        int seconds;
        try {
            recorder.stop();
            seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        } catch (RuntimeException e) {
            seconds = -1;
        }
        releaseRecorder();
        return seconds;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
