/*
 * Inspects graphics failure evidence for a process running the Vulkan backend. schedulerStall
 * scans logcat text for one process's lines. backtrace turns a crash record into numbered frame
 * text: it returns the record as-is when it is already text, or walks a protobuf encoding through
 * fields, varint, number and string. driverCrash checks a crash reason and tombstone frames for
 * GPU driver libraries. Every method is static and keeps no state between calls.
 */
package org.obdania.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class GpuFallback {
    /**
     * True only when the pid's lines include one marker line and at least three distinct retry
     * lines. Identical retry lines count once because they share a set, so three copies of one
     * line give false, while three lines that differ in their timestamp columns give true.
     */
    static boolean schedulerStall(String backend, int pid, String logcat) {
        if (!"Vulkan".equals(backend) || pid <= 0) return false;
        // Matches logcat lines whose third column is the pid, followed by a numeric column and a
        // single capital level letter. The \s+ after the pid keeps pid 12 from matching a line for
        // pid 123.
        final Pattern line = Pattern.compile("^\\S+\\s+\\S+\\s+" + pid +
                "\\s+\\d+\\s+[A-Z]\\s+.*");
        boolean marker = false;
        Set<String> retries = new HashSet<>();
        for (String text : logcat.split("\n")) {
            if (!line.matcher(text).matches()) continue;
            if (text.contains("cmarp_handle_cmar_signals_in_backend"))
                marker = true;
            if (text.contains(
                    "issue_work() failed, scheduling resubmission in 500 ms"))
                retries.add(text);
        }
        return marker && retries.size() >= 3;
    }

    static String backtrace(byte[] record, int pid) {
        String direct = new String(record, StandardCharsets.UTF_8);
        // A record that already reads as a text tombstone with a #00 frame line is returned
        // unchanged; (?s) lets .* span lines, so the #00 line may appear anywhere after the first
        // line.
        if (direct.contains("backtrace:") && direct.matches(
                "(?s).*\\n\\s*#00\\s+.*")) return direct;
        try {
            final List<Field> root = fields(record);
            // Field 5 must equal pid and field 6 gives a time. Absent fields read as 0, so a
            // record without field 6 matches only headers that also lack field 1.
            if (number(root, 5) != pid) return "";
            final long time = number(root, 6);
            for (Field child : root) {
                if (child.id != 16 || child.data == null) continue;
                final List<Field> header = fields(child.data);
                // Only the first field-2 submessage of the first matching header is used, and its
                // text is returned even when it holds no frame fields.
                if (number(header, 1) != time) continue;
                for (Field metadata : header) {
                    if (metadata.id != 2 || metadata.data == null) continue;
                    StringBuilder stack = new StringBuilder();
                    int index = 0;
                    // At most the first 16 frames are listed.
                    for (Field frame : fields(metadata.data)) {
                        if (frame.id != 4 || frame.data == null || index >= 16)
                            continue;
                        List<Field> values = fields(frame.data);
                        // Each frame becomes a line such as "#03 name (path)" built from string
                        // fields 6 and 4, with empty text for either one when it is absent.
                        stack.append(String.format(
                                        Locale.ROOT, "#%02d ", index++))
                                .append(string(values, 6))
                                .append(" (").append(string(values, 4))
                                .append(")\n");
                    }
                    return stack.toString();
                }
            }
        } catch (IOException ignored) {
        }
        // Reached when the pid differs, no header matches, or any parse step throws.
        return "";
    }

    /**
     * Decodes a base-128 varint at at[0] and advances that shared cursor, taking the low seven
     * bits first. Example: bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300. Ten bytes that all carry the
     * continue bit throw.
     */
    private static long varint(byte[] data, int[] at) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (at[0] >= data.length)
                throw new IOException("Truncated varint");
            int next = data[at[0]++] & 0xFF;
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IOException("Invalid varint");
    }

    // Splits a protobuf-encoded message into its top-level fields.
    private static List<Field> fields(byte[] data) throws IOException {
        List<Field> values = new ArrayList<>();
        int[] at = {0};
        while (at[0] < data.length) {
            // The tag packs the field id and wire type as id << 3 | type; tag 0x2A gives id 5 and
            // type 2.
            long tag = varint(data, at);
            Field item = new Field();
            item.id = (int) (tag >>> 3);
            int type = (int) (tag & 7);
            if (item.id <= 0) throw new IOException("Invalid field");
            if (type == 0) {
                item.value = varint(data, at);
            } else if (type == 2) {
                long length = varint(data, at);
                // A length with its top bit set decodes as a negative long, hence the length < 0
                // check.
                if (length < 0 || length > data.length - at[0])
                    throw new IOException("Truncated field");
                item.data = Arrays.copyOfRange(data, at[0],
                        at[0] + (int) length);
                at[0] += (int) length;
            } else if (type == 1 || type == 5) {
                int width = type == 1 ? 8 : 4;
                if (width > data.length - at[0])
                    throw new IOException("Truncated fixed field");
                at[0] += width;
            } else {
                // Group wire types 3 and 4 and types 6 and 7 throw, which aborts the whole parse.
                throw new IOException("Unsupported wire type");
            }
            values.add(item);
        }
        return values;
    }

    /**
     * Returns the first varint or fixed field with this id, telling it apart from a
     * length-delimited field by its null data; returns 0 when there is none.
     */
    private static long number(List<Field> values, int id) {
        for (Field item : values) {
            if (item.id == id && item.data == null) return item.value;
        }
        return 0;
    }

    /**
     * Returns the first length-delimited field with this id decoded as UTF-8, or an empty string.
     */
    private static String string(List<Field> values, int id) {
        for (Field item : values) {
            if (item.id == id && item.data != null)
                return new String(item.data, StandardCharsets.UTF_8);
        }
        return "";
    }

    /**
     * True only for Vulkan when the reporter is the parent itself, the report is not older than
     * the parent, reason is a native crash, and one of frames #00 to #15 names a Vulkan, glnext
     * or Mali library.
     */
    static boolean driverCrash(String backend, int parent, long parentTime,
                               int reporter, long reporterTime, int reason,
                               String tombstone) {
        if (!"Vulkan".equals(backend) || parent <= 0 || reporter != parent ||
                parentTime <= 0 || reporterTime < parentTime ||
                reason != android.app.ApplicationExitInfo.REASON_CRASH_NATIVE)
            return false;
        for (String line : tombstone.split("\n")) {
            String stripped = line.trim().toLowerCase(Locale.ROOT);
            // Lines are trimmed first, so indented frame lines match. Exactly two digits are
            // required, so #16 and later frames are ignored.
            if (stripped.matches("#(?:0[0-9]|1[0-5])\\s+.*") &&
                    (stripped.contains("vulkan") ||
                            stripped.contains("libllvm-glnext") ||
                            stripped.contains("libgles_mali")))
                return true;
        }
        return false;
    }

    /**
     * One decoded top-level field: value holds a varint, and data holds a copy of a
     * length-delimited payload and stays null otherwise.
     */
    private static final class Field {
        int id;
        long value;
        byte[] data;
    }
}
