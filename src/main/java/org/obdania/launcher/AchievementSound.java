package org.obdania.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plays a short tone when the engine appends an unlocked achievement to
 * android-achievements.txt. While active, the file is checked every 200 ms on the main looper;
 * lines that were there at creation make no sound.
 */
final class AchievementSound {
    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
    private int seen;
    private final Runnable check = new Runnable() {
        @Override public void run() {
            int lines = lines();
            if (lines > seen) tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
            seen = lines;
            handler.postDelayed(this, 200);
        }
    };

    AchievementSound(Context context) {
        file = new File(context.getFilesDir(), "android-achievements.txt");
        seen = lines();
    }

    /** A missing or unreadable file counts as no lines. */
    private int lines() {
        try {
            return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    void setActive(boolean active) {
        handler.removeCallbacks(check);
        if (active) handler.postDelayed(check, 200);
    }

    void close() {
        handler.removeCallbacks(check);
        tone.release();
    }
}
