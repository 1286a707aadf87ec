/*
 * Captures 16 kHz mono 16-bit microphone audio and hands it to a listener in fixed-size chunks.
 * The constructor builds the AudioRecord and, when asked, attaches echo cancellation, gain control
 * and noise suppression to its session. start() then reads on a new thread until a read yields no
 * bytes, and release() frees the recorder and the effects. If the constructor could not initialize
 * the microphone, start() only warns.
 */
package com.platform.asr_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;

public class Recorder {
    private final Context context;
    /**
     * Chunk size in bytes: 16000 * 16 / 8 / 1000 is 32 bytes per millisecond, and times 240 that
     * gives 7680; dividing before multiplying stays exact at this rate.
     */
    private final int bufferSize;
    /**
     * Left false when the microphone fails to initialize; start() checks it before using the
     * recorder.
     */
    private boolean initSuccess;
    private AudioRecord recorder;
    private boolean dual;
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;
    private NoiseSuppressor noiseSuppressor;

    public Recorder(Context context, boolean audioEffects) {
        this.context = context;
        int sampleRate = 16000;
        // 240 ms of 16-bit mono audio.
        bufferSize = sampleRate * 16 / 8 / 1000 * 240;
        if (audioEffects) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Changes the audio mode of the whole device, not just this recorder, and does so
            // before the AudioRecord exists.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // single audio source.
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            // The system buffer requested above is twice the chunk, 15360 bytes. On failure the
            // constructor returns early, so initSuccess stays false and no effects are attached.
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                recorder.release();
                String text = "Microphone initialization failed. Please ensure that the rights are correct and the microphone is not in use...";
                System.out.println(text);
                return;
            }

        initSuccess = true;
        if (audioEffects) {
            initAudioEffects();
        }
    }

    /**
     * Enable sound effects such as noise suppression and echo cancellation.
     *
     */
    private void initAudioEffects() {
        // Effects attach to this recorder's session id, so the constructor calls this only after a
        // successful init. Each effect is created only if the device reports it available, create
        // may return null, and the ones created stay in fields so release() can free them.
        int audioSessionId = recorder.getAudioSessionId();

        // AcousticEchoCanceler
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (echoCanceler != null) {
                int resultCode = echoCanceler.setEnabled(true);
                if (AudioEffect.SUCCESS == resultCode) {
                    System.out.println("AcousticEchoCanceler AudioEffect.SUCCESS");
                }
            } else {
                System.out.println("AcousticEchoCanceler create failed.");
            }
        }

        // AutomaticGainControl
        if (AutomaticGainControl.isAvailable()) {
            gainControl = AutomaticGainControl.create(audioSessionId);
            if (gainControl != null) {
                int resultCode = gainControl.setEnabled(true);
                if (AudioEffect.SUCCESS == resultCode) {
                    System.out.println("AutomaticGainControl AudioEffect.SUCCESS");
                }
            } else {
                System.out.println("AutomaticGainControl create failed.");
            }
        }

        // NoiseSuppressor
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            if (noiseSuppressor != null) {
                int resultCode = noiseSuppressor.setEnabled(true);
                if (AudioEffect.SUCCESS == resultCode) {
                    System.out.println("NoiseSuppressor AudioEffect.SUCCESS");
                }
            } else {
                System.out.println("NoiseSuppressor create failed.");
            }
        }
    }
    private void toast(Context context, String msg) {
        // Posted to the main looper because Toast needs a looper thread and start() may run on any
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public void stop() {
        if (recorder == null) return;
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return;
            recorder.stop();
    }

    private int totalRead = 0;

    public void start(Listener listener) {
        totalRead = 0;

        if (!initSuccess) {
            toast(context, "Microphone initialization failed. ");
            System.out.println("Microphone initialization failed. ");
            return;
        }

            new Thread(() -> {
                // Read once: release() on another thread clears the field while this loop runs.
                AudioRecord recorder = this.recorder;
                recorder.startRecording();

                byte[] buffer;
                listener.onStart();
                int readLen;
                do {
                    // A fresh array for each chunk, so a listener may keep the one it is given. It
                    // holds only what was read: empty once read returns zero or an error.
                    buffer = new byte[bufferSize];
                    readLen = recorder.read(buffer, 0, bufferSize);
                    // Example: a full 7680-byte read passes the array itself, a 3000-byte read
                    // passes a 3000-byte copy, and an error code passes an empty array, after
                    // which the loop ends and onStop runs.
                    listener.getData(readLen == bufferSize ? buffer : Arrays.copyOf(buffer, Math.max(readLen, 0)));
                } while (readLen > 0);
                listener.onStop();
            }).start();

    }


    public void release() {
        if (recorder == null) return;
        // Stops first only when still recording; the effects are freed after the recorder itself.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            recorder.stop();
        }
        recorder.release();
        recorder = null;
        if (echoCanceler != null) echoCanceler.release();
        if (gainControl != null) gainControl.release();
        if (noiseSuppressor != null) noiseSuppressor.release();
    }

    /**
     * Called on the reading thread from start(): onStart before the first read, getData for each
     * chunk including the final short or empty one, and onStop after the loop.
     */
    public interface Listener {
        void onStart();

        void getData(byte[] buffer);

        /**
         * @param leftData split from left audio channel.
         */
        void getLeftData(byte[] leftData);

        /**
         * @param rightData split from right audio channel.
         */
        void getRightData(byte[] rightData);

        void onStop();
    }
}
