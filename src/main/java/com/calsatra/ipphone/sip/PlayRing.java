package com.calsatra.ipphone.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Ring-back tone of an outgoing call while the other side rings. The tone repeats on its own until
 * stop() is called.
 */
public class PlayRing {
    /**
     * Static, so stop() ends a tone started from anywhere. At most one generator exists at a time.
     */
    private static ToneGenerator tone;

    public static void play(Context ctx) {
        // Releases any tone still playing before a new generator is made.
        stop();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Scales the call volume to the generator's 0–100 range: 3 of 5 gives 100 * 3 / 5 = 60.
        // Math.max keeps a zero maximum from dividing by zero.
        int volume = ToneGenerator.MAX_VOLUME * audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                / Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public static void stop() {
        if (tone != null) {
            tone.stopTone();
            tone.release();
            tone = null;
        }
    }
}
