package com.bi.common.utils;

import java.time.Duration;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Speed of one transfer; call {@link #invoke()} before reading the results.
 */
public class FileTransferSpeed {

    private static final double BYTES_PER_MB = 1024d * 1024d;
    private final long bytes;
    private final Duration duration;
    private double transferSpeed;
    private String durationHMS;

    public FileTransferSpeed(final long bytes, final Duration duration) {
        this.bytes = bytes;
        this.duration = duration;
    }

    /**
     * Until this runs, getTransferSpeed returns 0 and getDurationHMS returns null.
     */
    public FileTransferSpeed invoke() {
        // Converted from nanoseconds, so short transfers still give a speed. Example: 10 MB
        // (10,485,760 bytes) in 2 s gives 5.0.
        final double seconds = duration.toNanos() / 1_000_000_000d;
        transferSpeed = seconds > 0 ? bytes / BYTES_PER_MB / seconds : 0d;
        // A negative duration is shown as zero instead of as negative digits.
        durationHMS = DurationFormatUtils.formatDurationHMS(Math.max(0, duration.toMillis()));
        return this;
    }

    /** MB per second (1 MB = 1024 * 1024 bytes); 0 for an empty duration. */
    public double getTransferSpeed() {
        return transferSpeed;
    }

    /** Duration as H:mm:ss.SSS. */
    public String getDurationHMS() {
        return durationHMS;
    }
}
