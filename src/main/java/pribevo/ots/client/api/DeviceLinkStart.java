package pribevo.ots.client.api;

/**
 * Newly started device-link login: the user code to enter in the browser, the secret used to poll
 * for approval, and where/when to send the user. Parsed from `POST /api/v2/device_link/start`.
 */
public record DeviceLinkStart(
        String userCode,
        String deviceSecret,
        String verificationUrl,
        int expiresInSeconds,
        int pollIntervalSeconds
) {
}
