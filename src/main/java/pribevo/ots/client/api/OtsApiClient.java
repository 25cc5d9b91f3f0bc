package pribevo.ots.client.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.platform.Platform;

import net.minecraft.SharedConstants;

/** HTTP client for the OTS backend `/api/v2/` routes. All methods block, so call off the client thread. */
public final class OtsApiClient {

    private static final Gson GSON = new Gson();
    /**
     * The 10-second timeout covers only connecting. Reads have no timeout, so a stalled response
     * blocks the poll thread.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private OtsApiClient() {
    }

    // === Device-link login ===
    //
    // `startDeviceLink` returns a user code plus a device secret; the secret is then used to poll
    // until the player approves the code in the browser.

    /** `POST /api/v2/device_link/start` (unauthenticated): opens a link session, returning the user code shown in-game. */
    public static DeviceLinkStart startDeviceLink() throws IOException, InterruptedException {
        // An empty JSON object is sent as the body, and there is no auth because there is no
        // session yet.
        JsonObject body = postJson("/api/v2/device_link/start", new JsonObject(), false).getAsJsonObject();
        return new DeviceLinkStart(
                body.get("userCode").getAsString(),
                body.get("deviceSecret").getAsString(),
                body.get("verificationUrl").getAsString(),
                body.get("expiresInSeconds").getAsInt(),
                body.get("pollIntervalSeconds").getAsInt()
        );
    }

    /**
     * `POST /api/v2/device_link/poll` (unauthenticated, the body carries the secret):
     * returns `APPROVED` with the JWT once the player approves, otherwise `PENDING` or
     * `EXPIRED`.
     */
    public static DeviceLinkPollResult pollDeviceLink(String deviceSecret) throws IOException, InterruptedException {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("deviceSecret", deviceSecret);
        JsonObject body = postJson("/api/v2/device_link/poll", requestBody, false).getAsJsonObject();
        // `token` is present only on `APPROVED`.
        String token = body.has("token") ? body.get("token").getAsString() : null;
        return new DeviceLinkPollResult(
                DeviceLinkPollResult.Status.valueOf(body.get("status").getAsString().toUpperCase(Locale.ROOT)),
                token
        );
    }

    // === Polling ===

    /**
     * `GET /api/v2/ai_jobs` (authenticated): every generation job.
     *
     * Malformed rows are skipped, so one bad entry doesn't drop the whole list.
     */
    public static List<AiJobDto> fetchJobs() throws IOException, InterruptedException {
        List<AiJobDto> jobs = new ArrayList<>();
        // A non-array body makes `getAsJsonArray` throw, which fails the whole call.
        for (JsonElement element : getJson("/api/v2/ai_jobs", true).getAsJsonArray()) {
            // The rows are kept in server order.
            AiJobDto.fromJson(element.getAsJsonObject()).ifPresent(jobs::add);
        }
        return jobs;
    }

    /** `GET /api/v2/ai_tokens` (authenticated): the signed-in account's remaining AI credits. */
    public static int fetchTokens() throws IOException, InterruptedException {
        return getJson("/api/v2/ai_tokens", true).getAsJsonObject().get("tokens").getAsInt();
    }

    /**
     * `GET /api/v2/ai_costs` (unauthenticated): the offered models with their per-model costs.
     */
    public static AiModels fetchModels() throws IOException, InterruptedException {
        JsonObject body = getJson("/api/v2/ai_costs", false).getAsJsonObject();
        JsonElement models = body.get("models");
        // An empty list is rejected, because `AiModels` and the `getLast` below both need at least
        // one model.
        if (models == null || !models.isJsonArray() || models.getAsJsonArray().isEmpty()) {
            throw new OtsApiException("Backend offered no AI models.");
        }

        List<AiModel> parsed = new ArrayList<>();
        for (JsonElement element : models.getAsJsonArray()) {
            // A malformed model entry throws and fails the whole fetch, unlike `fetchJobs`.
            JsonObject model = element.getAsJsonObject();
            // `reportsProgress` is optional and defaults to true when absent.
            parsed.add(new AiModel(
                    model.get("name").getAsString(),
                    model.get("label").getAsString(),
                    model.get("image").getAsInt(),
                    model.get("text").getAsInt(),
                    !model.has("reportsProgress") || model.get("reportsProgress").getAsBoolean()
            ));
        }

        JsonElement defaultModel = body.get("defaultModel");
        // A non-primitive `defaultModel` is ignored in favour of the last model.
        String defaultApiName = defaultModel != null && defaultModel.isJsonPrimitive()
                ? defaultModel.getAsString()  // the backend's declared default model
                : parsed.getLast().apiName(); // no `defaultModel` given: fall back to the last listed model

        // The list is copied immutably so callers cannot change the shared model list.
        return new AiModels(List.copyOf(parsed), defaultApiName);
    }

    /** `GET /api/v2/me` (authenticated): the signed-in account's profile. */
    public record MeProfile(String name, boolean pro) {
    }

    /** `GET /api/v2/me` (authenticated): the signed-in account's display name and plan tier. */
    public static MeProfile fetchProfile() throws IOException, InterruptedException {
        JsonObject body = getJson("/api/v2/me", true).getAsJsonObject();
        // Treat a missing/null `name` as "no name".
        JsonElement name = body.get("name");
        // Only `pro` counts as the paid tier; anything else, including absence, reads as free.
        JsonElement tier = body.get("tier");
        return new MeProfile(
                name != null && !name.isJsonNull() ? name.getAsString() : null,
                tier != null && tier.isJsonPrimitive() && tier.getAsString().equals("pro")
        );
    }

    /**
     * `POST /api/v2/feedback` (unauthenticated): the in-game feedback button.
     *
     * Sends the user-written text plus the client's mod and Minecraft versions. The mod version is
     * read through `Platform`.
     */
    public static void submitFeedback(String message) throws IOException, InterruptedException {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("message", message);
        requestBody.addProperty("modVersion", modVersion());
        // Minecraft's own version name, independent of the mod version.
        requestBody.addProperty("minecraftVersion", SharedConstants.getCurrentVersion().name());

        postJson("/api/v2/feedback", requestBody, false);
    }

    /** Version of this mod, read through the loader-aware `Platform`. */
    private static String modVersion() {
        return Platform.get().modVersion();
    }

    /** `POST /api/v2/telemetry` (authenticated when the player is logged in, anonymous otherwise): a batch of mod events. */
    public static void postTelemetry(JsonObject batch) throws IOException, InterruptedException {
        // The `true` only adds a bearer token when one is stored; otherwise the batch goes
        // anonymously.
        postJson("/api/v2/telemetry", batch, true);
    }

    // === Model Generation ===

    /** `POST /api/v2/ai_generate_text`: starts a text-to-model job, returning its id (poll `/api/v2/ai_jobs` for the model URL). */
    public static String generateText(String prompt, String modelApiName, String outputs) throws IOException, InterruptedException {
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("prompt", prompt);
        requestBody.addProperty("model", modelApiName);
        requestBody.addProperty("outputs", outputs);
        JsonObject body = postJson("/api/v2/ai_generate_text", requestBody, true).getAsJsonObject();
        return body.get("jobId").getAsString();
    }

    /** `POST /api/v2/ai_generate_image`: starts an image-to-model job, returning its id (poll `/api/v2/ai_jobs` for the model URL). */
    public static String generateImage(String fileName, byte[] imageBytes, String mimeType, String modelApiName, String outputs) throws IOException, InterruptedException {
        MultipartBody multipart = MultipartBody.ofFileAndTextParts(
                "image", fileName, mimeType, imageBytes,
                Map.of("model", modelApiName, "outputs", outputs)
        );
        // The multipart request bypasses `postJson` because its body is not JSON.
        HttpRequest request = authorizedRequestBuilder("/api/v2/ai_generate_image")
                .header("Content-Type", multipart.contentType())
                .POST(multipart.publisher())
                .build();
        JsonObject body = send(request).getAsJsonObject();
        return body.get("jobId").getAsString();
    }

    /** Fetches the artifact bytes from a presigned download URL, following redirects. */
    public static byte[] downloadArtifact(String presignedUrl) throws IOException, InterruptedException {
        // There are no backend headers or auth, since the presigned URL carries its own access.
        HttpRequest request = HttpRequest.newBuilder(URI.create(presignedUrl)).GET().build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        int status = response.statusCode();
        // For example, a 404 gives 4 and throws; any 2xx gives 2.
        if (status / 100 != 2) {
            throw new OtsApiException("Failed to download model: HTTP " + status);
        }
        return response.body();
    }

    // === Transport ===

    private static JsonElement postJson(String path, JsonObject requestBody, boolean auth) throws IOException, InterruptedException {
        HttpRequest request = (auth ? authorizedRequestBuilder(path) : plainRequestBuilder(path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestBody)))
                .build();
        return send(request);
    }

    private static JsonElement getJson(String path, boolean auth) throws IOException, InterruptedException {
        HttpRequest request = (auth ? authorizedRequestBuilder(path) : plainRequestBuilder(path))
                .GET()
                .build();
        return send(request);
    }

    /** The configured backend `path`, with the Vercel bypass header. Auth must be added separately (`authorizedRequestBuilder`). */
    private static HttpRequest.Builder plainRequestBuilder(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(OtsClientConfig.get().apiBaseUrlOrDefault() + path));
        String bypass = OtsClientConfig.get().vercelProtectionBypass();
        if (bypass != null && !bypass.isBlank()) {
            builder.header("x-vercel-protection-bypass", bypass);
        }
        return builder;
    }

    /** `plainRequestBuilder` plus the `Authorization: Bearer` JWT when a session is present. */
    private static HttpRequest.Builder authorizedRequestBuilder(String path) {
        HttpRequest.Builder builder = plainRequestBuilder(path);
        OtsAuthStore.token().ifPresent(token -> builder.header("Authorization", "Bearer " + token));
        return builder;
    }

    private static JsonElement send(HttpRequest request) throws IOException, InterruptedException {
        // Redirects are already followed by `HTTP`, so the status seen here is the final one.
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        String rawBody = response.body();
        JsonElement parsed;
        // Non-JSON body, for example a reverse proxy splash page. Surface that as an exception.
        try {
            // A blank body becomes an empty object, so body-less 2xx replies succeed.
            parsed = rawBody != null && !rawBody.isBlank() ? JsonParser.parseString(rawBody) : new JsonObject();
        } catch (JsonParseException e) {
            // This check runs before the status checks, so a non-JSON 401 throws a plain
            // `OtsApiException`, not `UnauthorizedException`.
            throw new OtsApiException("Unexpected non-JSON response (HTTP " + response.statusCode() + "): "
                    + preview(rawBody));
        }

        // 401 is split out so pollers can log out instead of retrying.
        if (response.statusCode() == 401) {
            throw new UnauthorizedException(errorMessage(parsed, "Unauthorized"));
        }

        if (response.statusCode() / 100 != 2) {
            throw new OtsApiException(errorMessage(parsed, "HTTP " + response.statusCode()));
        }

        return parsed;
    }

    /** The backend's `error` field from `parsed`, or `fallback` when absent. */
    private static String errorMessage(JsonElement parsed, String fallback) {
        if (parsed.isJsonObject()) {
            JsonElement error = parsed.getAsJsonObject().get("error");
            if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
        }
        return fallback;
    }

    /** One-line `body` snippet for error messages. */
    private static String preview(String body) {
        if (body == null) {
            return "";
        }

        String oneLine = body.strip().replace('\n', ' ');
        // Bodies over 120 characters are cut to 120 plus an ellipsis; for example, 300 characters
        // become 121.
        return oneLine.length() > 120 ? oneLine.substring(0, 120) + "…" : oneLine;
    }
}
