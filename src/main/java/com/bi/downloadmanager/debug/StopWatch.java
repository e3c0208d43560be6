/*
 * Measures elapsed time per key. start records System.nanoTime in a map, overwriting any earlier
 * start for that key. stop does not remove the key, so it can be called repeatedly and always
 * measures from the same start. An unknown key gives Duration.ZERO, and log prints the result as
 * HH:mm:ss.SSS.
 */
package com.bi.downloadmanager.debug;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * warning this class is not thread safe at this time
 */
public class StopWatch {
	private final Map<String, List<Long>> testPoints = new HashMap<>();

	public void start(String key) {
		testPoints.put(key, Arrays.asList(System.nanoTime()));
	}

	public Duration stop(String key) {
		if (testPoints.containsKey(key)) {
			Long startTime = testPoints.get(key).get(0);
			// Gives the current nanoTime minus the recorded start, e.g. 5,000,000,000 minus
			// 2,000,000,000 is 3 seconds.
			return Duration.ofNanos(System.nanoTime()).minus(startTime, ChronoUnit.NANOS);
		}

		return Duration.ZERO;
	}

	public void log(String key, Consumer<String> logger) {
		String message = MessageFormat.format("{0} time: {1}", key, DurationFormatUtils.formatDurationHMS(stop(key).toMillis()));
		logger.accept(message);
	}
}
