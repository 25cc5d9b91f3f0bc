package pribevo.ots.client.telemetry;

import java.util.Map;

/// One event recorded by [Telemetry#emit], buffered in memory until the next flush.
public record TelemetryEvent(String event, long timestampMs, Map<String, Object> properties) {
}
