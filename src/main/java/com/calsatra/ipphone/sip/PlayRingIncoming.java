package com.calsatra.ipphone.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

public class PlayRingIncoming {
    private static MediaPlayer player;

    /**
     * Any ringtone that is already playing is stopped and released first, so two calls never
     * overlap. A custom ringtone that cannot be opened falls back to the system default.
     */
    public static void play(Context ctx) {
        IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

        if (player != null) player.release();
        if (ipPref.getSettings(ctx, "settings_rington", "default").equals("default")) {
            player = MediaPlayer.create(ctx, Settings.System.DEFAULT_RINGTONE_URI);
        } else {
            player = MediaPlayer.create(ctx, Uri.parse(ipPref.getSettings(ctx, "settings_rington", "")));
            if (player == null) player = MediaPlayer.create(ctx, Settings.System.DEFAULT_RINGTONE_URI);
        }
        // The ringtone plays on the music stream and loops until stop() is called. If even the
        // default cannot be created, the call goes on without a ringtone.
        if (player == null) return;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(true);
        player.start();
    }

    public static void stop() {
        // The player is stopped but not released; the next play() releases it before replacing it.
        if (player != null) player.stop();
    }
}
