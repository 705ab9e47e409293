/*
 * Writes a memory snapshot of the current process as name=value lines to android-game-memory.txt
 * in the app files directory, replacing the previous snapshot. Unforced calls made less than five
 * seconds after the last attempt are dropped, based on a shared static time. Forced snapshots are
 * also written to the log.
 */
package org.obdania.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

final class MemoryDiagnostics {
    /**
     * elapsedRealtime in milliseconds of the last attempted snapshot; starts at 0.
     */
    private static long last;

    static void snapshot(Context context, boolean force, String reason) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - last < 5000) return;
        // Updated before any work is done, so a failing attempt still delays the next unforced one
        // by five seconds.
        last = now;
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            Runtime runtime = Runtime.getRuntime();
            StringBuilder text = new StringBuilder();
            text.append("pid=").append(android.os.Process.myPid()).append('\n')
                    .append("elapsed_ms=").append(now).append('\n')
                    .append("reason=").append(reason).append('\n')
                    .append("physical_total_bytes=").append(info.totalMem).append('\n')
                    .append("available_bytes=").append(info.availMem).append('\n')
                    .append("low_memory=").append(info.lowMemory).append('\n')
                    .append("java_heap_max_bytes=").append(runtime.maxMemory()).append('\n')
                    .append("java_heap_total_bytes=").append(runtime.totalMemory()).append('\n')
                    .append("java_heap_free_bytes=").append(runtime.freeMemory()).append('\n')
                    .append("native_heap_allocated_bytes=").append(
                            Debug.getNativeHeapAllocatedSize()).append('\n')
                    .append("java_heap_is_not_native_process_limit=true").append('\n');
            // Copies only the resident, peak, swap and split RSS lines from the kernel status
            // file, verbatim with their units.
            try (java.io.BufferedReader status = new java.io.BufferedReader(
                    new java.io.FileReader("/proc/self/status"))) {
                String value;
                while ((value = status.readLine()) != null) {
                    if (value.startsWith("VmRSS:") || value.startsWith("VmHWM:") ||
                            value.startsWith("VmSwap:") ||
                            value.startsWith("RssAnon:") ||
                            value.startsWith("RssFile:"))
                        text.append(value).append('\n');
                }
            }
            // FileOutputStream truncates the file, so it only ever holds the latest snapshot.
            try (FileOutputStream output = new FileOutputStream(new File(
                    context.getFilesDir(), "android-game-memory.txt"))) {
                output.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (force) Log.i("PostalMemory", text.toString());
        } catch (Exception error) {
            Log.w("PostalMemory", "Snapshot unavailable", error);
        }
    }
}
