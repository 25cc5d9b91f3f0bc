// Stand-in for the OTS backend (the remote server the mod's OtsApiClient calls), on 127.0.0.1.
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.backend.TinyModels;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the OTS backend, the remote server behind the mod's `OtsApiClient`: the `/api/v2/` routes
 * the mod calls, served on 127.0.0.1 by the JDK's HTTP server, written from the mod's calls only.
 * The device link is approved on the first poll; `/me` always answers the free tier; a generation is
 * pending for the first poll of `ai_jobs` and has succeeded by the next, its artifact being a tiny model
 * built from the request (see {@link TinyModels}).
 * Everything lives in memory, so a restart forgets every issued token.
 */
public final class Backend {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Polls of `ai_jobs` after which a job has succeeded. */
    private static final int POLLS_TO_SUCCEED = 2;
    private static final int START_TOKENS = 100;
    private static final Set<String> AUTHENTICATED = Set.of("GET /api/v2/me", "GET /api/v2/ai_tokens",
            "GET /api/v2/ai_jobs", "POST /api/v2/ai_generate_text", "POST /api/v2/ai_generate_image");
    /** The backends running in this process by base URL, so a test finds the one its client was pointed at. */
    private static final Map<String, Backend> RUNNING = new ConcurrentHashMap<>();

    /** A model as `ai_costs` lists it: API name, display label, and its image and text costs. */
    private record Model(String name, String label, int image, int text) {
    }

    private static final List<Model> MODELS = List.of(new Model("trellis", "v1", 15, 10),
            new Model("triposplat", "v2", 25, 20));

    /** The parts of an image generation request, as this server read them from the multipart body. */
    public record Upload(String fileName, String mimeType, byte[] content, Map<String, String> textParts) {
    }

    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return json(status, body);
        }
    }

    private static final class Job {
        final String id = UUID.randomUUID().toString();
        final String createdAt = Instant.now().toString();
        final String type;
        final String label;
        final String model;
        final String outputs;
        /** What the request carried (prompt or image bytes); the artifact's colour is hashed from it. */
        final byte[] seed;
        int polls;
        String completedAt;

        Job(String type, String label, String model, String outputs, byte[] seed) {
            this.type = type;
            this.label = label;
            this.model = model;
            this.outputs = outputs;
            this.seed = seed;
        }

        String extension() {
            return outputs.equals("splat") ? ".splat" : ".glb";
        }
    }

    private final String baseUrl;
    private final Set<String> pendingLinks = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    private final List<Job> jobs = new ArrayList<>();
    private int tokens = START_TOKENS;
    private Upload lastUpload;

    private Backend(int port) {
        this.baseUrl = "http://127.0.0.1:" + port;
    }

    /** Starts the server on 127.0.0.1 (`port` 0 picks a free one). */
    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Backend backend = new Backend(server.getAddress().getPort());
        server.createContext("/", backend::handle);
        server.start();
        RUNNING.put(backend.baseUrl, backend);
        return backend;
    }

    /** The backend of this process serving `baseUrl`, or null. */
    public static Backend serving(String baseUrl) {
        return RUNNING.get(baseUrl);
    }

    /**
     * Starts a backend for `gameDir` unless its client config already names one on this machine that answers,
     * so a host started without one never lets the client reach the address the code names. A named one that
     * doesn't answer (a backend of an earlier start) is started again on its port. A config that doesn't read
     * as a JSON object is left for the mod, which reports it and writes its defaults in its place.
     */
    public static void pointUnlessLocal(Path gameDir) {
        Path file = gameDir.resolve("config").resolve("ots-client.json");
        try {
            JsonObject config;
            try {
                config = readConfig(file);
            } catch (JsonParseException e) {
                System.out.println("[host] " + file + " is unreadable (" + e.getMessage() + "); left for the mod");
                return;
            }
            JsonElement base = config == null ? null : config.get("apiBaseUrl");
            if (base != null && base.isJsonPrimitive() && base.getAsString().startsWith("http://127.0.0.1:")) {
                int port = URI.create(base.getAsString()).getPort();
                if (answers(port)) return;
                try {
                    System.out.println("[host] OTS backend stand-in on " + start(port).baseUrl());
                    return;
                } catch (BindException e) {
                    // Another program holds the port; a new backend elsewhere is pointed at below.
                }
            }
            Backend backend = start(0);
            backend.pointClientConfig(gameDir);
            System.out.println("[host] OTS backend stand-in on " + backend.baseUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The client config file as a JSON object; null when it is missing or blank, which the mod reads as its defaults. */
    private static JsonObject readConfig(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        JsonElement json = JsonParser.parseString(Files.readString(file));
        if (json.isJsonNull()) return null;
        if (!json.isJsonObject()) throw new JsonParseException("not a JSON object");
        return json.getAsJsonObject();
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** `Backend <gameDir> [port]`: starts the server and points the game folder's client config at it. */
    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Path config = backend.pointClientConfig(Path.of(args[0]));
        System.out.println("OTS backend stand-in on " + backend.baseUrl() + " (" + config + " points at it)");
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Writes `apiBaseUrl` into `<gameDir>/config/ots-client.json`, keeping the file's other fields. */
    public Path pointClientConfig(Path gameDir) throws IOException {
        Path file = gameDir.resolve("config").resolve("ots-client.json");
        JsonObject config = readConfig(file);
        if (config == null) {
            // The client's own defaults, since it reads a missing key as null.
            config = JsonParser.parseString("{\"atlasBlacklist\":[],\"telemetryEnabled\":true,"
                    + "\"easyPlace\":false,\"showSettingDescriptions\":true}").getAsJsonObject();
        }
        config.addProperty("apiBaseUrl", baseUrl);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(config));
        return file;
    }

    /** The last image generation request received, or null. */
    public synchronized Upload lastUpload() {
        return lastUpload;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(route, exchange, request);
                }
            } catch (RuntimeException e) {
                reply = Reply.error(400, "Bad request: " + e.getMessage());
            }
            System.out.println("[backend] " + route + " -> " + reply.status());
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
    }

    private Reply route(String route, HttpExchange exchange, byte[] request) {
        if (AUTHENTICATED.contains(route)) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !sessions.contains(header.replaceFirst("^Bearer ", ""))) {
                return Reply.error(401, "Not logged in.");
            }
        }
        return switch (route) {
            case "POST /api/v2/device_link/start" -> startLink();
            case "POST /api/v2/device_link/poll" -> pollLink(json(request).get("deviceSecret").getAsString());
            case "GET /api/v2/ai_costs" -> costs();
            case "GET /api/v2/me" -> Reply.json(200, object("name", "Stand-in Player", "tier", "free"));
            case "GET /api/v2/ai_tokens" -> Reply.json(200, object("tokens", tokens));
            case "GET /api/v2/ai_jobs" -> listJobs();
            case "POST /api/v2/ai_generate_text" -> {
                JsonObject body = json(request);
                String prompt = body.get("prompt").getAsString();
                yield generate("text", prompt, body.get("model").getAsString(), body.get("outputs").getAsString(),
                        prompt.getBytes(StandardCharsets.UTF_8));
            }
            case "POST /api/v2/ai_generate_image" -> generateImage(exchange.getRequestHeaders().getFirst("Content-Type"), request);
            case "POST /api/v2/feedback" -> {
                System.out.println("[backend] feedback: " + json(request));
                yield Reply.json(200, new JsonObject());
            }
            case "POST /api/v2/telemetry" -> {
                List<String> events = new ArrayList<>();
                json(request).getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject().get("event").getAsString()));
                System.out.println("[backend] telemetry: " + events);
                yield Reply.json(200, new JsonObject());
            }
            default -> route.startsWith("GET /artifacts/") ? artifact(route.substring("GET /artifacts/".length()))
                    : Reply.error(404, "No route " + route);
        };
    }

    private Reply startLink() {
        String secret = UUID.randomUUID().toString();
        pendingLinks.add(secret);
        String userCode = secret.substring(0, 4).toUpperCase() + "-" + secret.substring(4, 8).toUpperCase();
        return Reply.json(200, object("userCode", userCode, "deviceSecret", secret,
                "verificationUrl", baseUrl + "/device?code=" + userCode, "expiresInSeconds", 600, "pollIntervalSeconds", 1));
    }

    private Reply pollLink(String secret) {
        // The player "approves" at once: the first poll of a started link hands out a session token.
        if (!pendingLinks.remove(secret)) {
            return Reply.json(200, object("status", "expired"));
        }
        String token = "stand-in-" + UUID.randomUUID();
        sessions.add(token);
        return Reply.json(200, object("status", "approved", "token", token));
    }

    private Reply costs() {
        JsonArray models = new JsonArray();
        MODELS.forEach(m -> models.add(object("name", m.name(), "label", m.label(), "image", m.image(), "text", m.text())));
        JsonObject body = new JsonObject();
        body.add("models", models);
        body.addProperty("defaultModel", "triposplat");
        return Reply.json(200, body);
    }

    private Reply generate(String type, String label, String modelName, String outputs, byte[] seed) {
        Model model = MODELS.stream().filter(m -> m.name().equals(modelName)).findFirst().orElse(null);
        if (model == null) {
            return Reply.error(400, "Unknown model '" + modelName + "'.");
        }
        int cost = type.equals("text") ? model.text() : model.image();
        if (tokens < cost) {
            return Reply.error(402, "Not enough tokens: " + cost + " needed, " + tokens + " left.");
        }
        tokens -= cost;
        Job job = new Job(type, label, modelName, outputs, seed);
        jobs.add(0, job);
        return Reply.json(200, object("jobId", job.id));
    }

    private Reply generateImage(String contentType, byte[] request) {
        Map<String, String> textParts = new HashMap<>();
        Upload image = null;
        // Read as ISO-8859-1 so each char is one byte of the body and the file part comes back unchanged.
        String body = new String(request, StandardCharsets.ISO_8859_1);
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue; // the preamble and the closing "--"
            }
            String headers = part.substring(0, headerEnd);
            byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerParam(headers, "name");
            if (name.equals("image") && headers.contains("filename=")) {
                String mimeType = headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1");
                image = new Upload(headerParam(headers, "filename"), mimeType, value, textParts);
            } else {
                textParts.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
        if (image == null) {
            return Reply.error(400, "An image file part is needed.");
        }
        lastUpload = image;
        String fileName = image.fileName();
        String label = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        return generate("image", label, textParts.get("model"), textParts.get("outputs"), image.content());
    }

    private static String headerParam(String headers, String param) {
        return headers.replaceAll("(?s).*[; ]" + param + "=\"([^\"]*)\".*", "$1");
    }

    private Reply listJobs() {
        JsonArray listing = new JsonArray();
        for (Job job : jobs) {
            boolean done = job.completedAt != null || ++job.polls >= POLLS_TO_SUCCEED;
            if (done && job.completedAt == null) {
                job.completedAt = Instant.now().toString();
            }
            JsonObject row = object("id", job.id, "generationType", job.type, "label", job.label,
                    "status", done ? "succeeded" : "pending", "model", job.model, "outputs", job.outputs,
                    "progressStage", done ? null : "generating", "estimatedDurationMs", 20_000,
                    "createdAt", job.createdAt, "completedAt", job.completedAt);
            row.addProperty(job.outputs.equals("splat") ? "splatUrl" : "glbUrl",
                    done ? baseUrl + "/artifacts/" + job.id + job.extension() : null);
            listing.add(row);
        }
        return Reply.json(200, listing);
    }

    private Reply artifact(String name) {
        for (Job job : jobs) {
            if (job.completedAt != null && name.equals(job.id + job.extension())) {
                // The colour comes from the request, so two prompts give two tellable models.
                int rgb = Arrays.hashCode(job.seed) & 0xFFFFFF;
                byte[] model = job.outputs.equals("splat") ? TinyModels.splatCube(rgb) : TinyModels.glbBox(rgb);
                return new Reply(200, "application/octet-stream", model);
            }
        }
        return Reply.error(404, "No artifact " + name);
    }

    private static JsonObject json(byte[] request) {
        return JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A JSON object of alternating keys and values (strings, numbers or null). */
    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }
}
