package pribevo.ots.client.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import pribevo.ots.Ots;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.sound.GenerationJingles;
import pribevo.ots.client.sound.JingleEvent;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.telemetry.TelemetrySanitizer;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.importer.GlbImporter;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatImporter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Client-side coordinator for the text/image-to-3D generation flow. Submits jobs to the API, polls it for progress, and downloads + imports finished artifacts into the scene. */
public final class AiGenerationTracker {

	/**
	 * 6 MB is 6 * 1024 * 1024 = 6,291,456 bytes; files strictly larger are rejected before being
	 * read.
	 */
	private static final long MAX_IMAGE_BYTES = 6L * 1024 * 1024;

	private static final long JOBS_POLL_SECONDS = 10;
	private static final long TOKENS_POLL_SECONDS = 30;

	/**
	 * Replaced wholesale and never mutated in place, so readers on any thread see a consistent
	 * list.
	 */
	private static volatile List<AiJobDto> jobs = List.of();
	private static volatile boolean jobsLoaded = false;
	private static volatile int tokens = 0;
	private static volatile boolean tokensLoaded = false;
	private static volatile AiModels models = AiModels.BOOTSTRAP;
	private static volatile boolean modelsLoaded = false;
	private static volatile boolean screenWantsPolling = false;

	/** Jobs this session started, so polling only force-imports artifacts of generations the user just watched finish. */
	private static final Set<String> sessionJobIds = ConcurrentHashMap.newKeySet();
	/**
	 * Guards against importing the same succeeded job twice, whether by auto-import or a manual
	 * import.
	 */
	private static final Set<String> importedJobIds = ConcurrentHashMap.newKeySet();
	/**
	 * Ensures the failure message and sound fire once per failed job across repeated polls.
	 */
	private static final Set<String> failedNotifiedJobIds = ConcurrentHashMap.newKeySet();
	/** Jobs an artifact download is in flight for, so the loading panel can show the real download wait. */
	private static final Set<String> downloadingJobIds = ConcurrentHashMap.newKeySet();
	private static final Map<String, BlockPos> spawnPositions = new ConcurrentHashMap<>();
	private static final Map<String, String> progressStages = new ConcurrentHashMap<>();
	private static final String NO_STAGE = "";
	/**
	 * Keyed by a ticket rather than a job id because the id is unknown until the submit request
	 * returns.
	 */
	private static final Map<Long, String> submissions = new ConcurrentHashMap<>();
	private static final AtomicLong submissionTickets = new AtomicLong();

	private static ScheduledFuture<?> jobsPollTask;
	private static ScheduledFuture<?> tokensPollTask;

	private AiGenerationTracker() {}

	public static List<AiJobDto> jobs() {
		return jobs;
	}

	public static boolean jobsLoaded() {
		return jobsLoaded;
	}

	public static int tokens() {
		return tokens;
	}

	public static boolean tokensLoaded() {
		return tokensLoaded;
	}

	public static AiModels models() {
		return models;
	}

	/** Whether any submit request is currently in flight. */
	public static boolean submitting() {
		return !submissions.isEmpty();
	}

	/** In-flight generations for the loading-panel ghost status: pending jobs, artifact downloads in flight, and submissions awaiting a job id. */
	public static List<ActiveGeneration> activeGenerations() {
		List<ActiveGeneration> active = new ArrayList<>();
		// Newest submission first, since higher tickets were issued later.
		submissions.entrySet().stream()
				.sorted(Map.Entry.<Long, String>comparingByKey().reversed())
				.forEach(entry -> active.add(new ActiveGeneration(entry.getValue(), GenerationPhase.SUBMITTING, 0F)));
		for (AiJobDto job : jobs) {
			if (job.status() == AiJobDto.Status.PENDING && sessionJobIds.contains(job.id())) {
				active.add(new ActiveGeneration(job.label(), GenerationPhase.forPendingJob(job, models),
						(float) job.estimatedProgress()));
			}
		}
		for (AiJobDto job : jobs) {
			if (downloadingJobIds.contains(job.id())) {
				active.add(new ActiveGeneration(job.label(), GenerationPhase.DOWNLOADING, 1F));
			}
		}
		// An immutable snapshot, so the panel can iterate while background threads change the
		// sets.
		return List.copyOf(active);
	}

	public static boolean isDownloading(String jobId) {
		return downloadingJobIds.contains(jobId);
	}

	/** The object manager screen toggles this; while it is active, models are loaded and polling runs. */
	public static void setScreenActive(boolean active) {
		screenWantsPolling = active;
		if (active) {
			ensureModelsLoaded();
			ensurePolling();
		} else {
			reevaluatePolling();
		}
	}

	/** Fetches the model catalog once; a failed fetch is retried on the next call. */
	public static void ensureModelsLoaded() {
		if (modelsLoaded) {
			return;
		}
		// Set before the fetch starts so concurrent calls do not submit duplicate fetches; cleared
		// on failure so a later call retries.
		modelsLoaded = true;
		ApiPollExecutor.get().submit(() -> {
			try {
				AiModels fetched = OtsApiClient.fetchModels();
				Minecraft.getInstance().execute(() -> {
					models = fetched;
					refreshPanel();
				});
			} catch (Exception e) {
				Ots.LOGGER.warn("Failed to fetch AI generation models", e);
				modelsLoaded = false;
			}
		});
	}

	/** Fire-and-forget: the panel rebuilds on submit/fail regardless of caller. */
	public static void startTextJob(String prompt, AiModel model, BlockPos spawnPos) {
		// The ticket is taken on the calling thread so the panel shows the submission immediately,
		// before any network work.
		long ticket = beginSubmission(prompt);
		ApiPollExecutor.get().submit(() -> {
			try {
				String jobId = OtsApiClient.generateText(prompt, model.apiName(), model.outputs());
				onJobSubmitted(ticket, jobId, AiJobDto.GenerationType.TEXT, model, prompt, spawnPos);
			} catch (Exception e) {
				reportFailure(ticket, e);
			}
		});
	}

	/** Fire-and-forget: reads and uploads the source image, rejecting files over the size limit. */
	public static void startImageJob(Path imagePath, AiModel model, BlockPos spawnPos) {
		String fileName = imagePath.getFileName().toString();
		long ticket = beginSubmission(stripExtension(fileName));
		ApiPollExecutor.get().submit(() -> {
			try {
				long size = Files.size(imagePath);
				// Checked before reading so an oversized file is never loaded into memory.
				if (size > MAX_IMAGE_BYTES) {
					reportFailure(ticket, new IllegalArgumentException("Image is too large (max 6 MB)."));
					return;
				}
				byte[] bytes = Files.readAllBytes(imagePath);
				String jobId = OtsApiClient.generateImage(fileName, bytes, mimeTypeFor(fileName), model.apiName(),
						model.outputs());
				onJobSubmitted(ticket, jobId, AiJobDto.GenerationType.IMAGE, model, stripExtension(fileName), spawnPos);
			} catch (Exception e) {
				reportFailure(ticket, e);
			}
		});
	}

	/** Main-thread entry point from the active jobs list. Imports regardless of session ownership (it's the user's own job) and marks the job imported, so an auto-import of the same job no-ops. */
	public static void importJob(AiJobDto job, BlockPos fallbackSpawnPos) {
		if (job.status() != AiJobDto.Status.SUCCEEDED || job.artifactUrl() == null) {
			return;
		}
		// A false result means the job was already imported, so this call does nothing.
		if (!importedJobIds.add(job.id())) {
			return;
		}
		BlockPos spawnPos = spawnPositions.getOrDefault(job.id(), fallbackSpawnPos);
		spawnPositions.remove(job.id());
		downloadAndImport(job, spawnPos, false);
	}

	/** Main-thread entry point from the active jobs list: saves the artifact into the import folder without spawning it in the scene. */
	public static void downloadJob(AiJobDto job) {
		if (job.status() != AiJobDto.Status.SUCCEEDED || job.artifactUrl() == null) {
			return;
		}
		beginDownload(job);
		OtsWorkers.submitStandalone("Downloading '" + job.label() + "'", () -> {
			try {
				byte[] artifact = OtsApiClient.downloadArtifact(job.artifactUrl());
				return saveArtifactCopy(job, artifact);
			} finally {
				endDownload(job);
			}
		}, path -> chatMessage("§aDownloaded '" + job.label() + "' to " +
				ImportFolder.directory().relativize(path) + "§r"));
	}

	/** Client-disconnect hook. */
	public static void reset() {
		// Polling stops first so no in-flight poll result is applied to the freshly cleared state
		// afterwards.
		stopPolling();
		jobs = List.of();
		jobsLoaded = false;
		tokensLoaded = false;
		sessionJobIds.clear();
		importedJobIds.clear();
		failedNotifiedJobIds.clear();
		downloadingJobIds.clear();
		spawnPositions.clear();
		progressStages.clear();
		submissions.clear();
		screenWantsPolling = false;
		// Cleared so the model catalog is fetched again on the next session; tokens and models
		// themselves are left as they are.
		modelsLoaded = false;
	}

	/** Sign-out hook: clears the cached account state and stops polling so stale jobs/balance never linger. */
	public static void onLogout() {
		stopPolling();
		tokens = 0;
		tokensLoaded = false;
		jobs = List.of();
		jobsLoaded = false;
		refreshPanel();
	}

	private static long beginSubmission(String name) {
		long ticket = submissionTickets.incrementAndGet();
		submissions.put(ticket, name);
		refreshPanel();
		// Click feedback fires at submit so the request in flight is audible right away.
		GenerationJingles.play(JingleEvent.SUBMIT);
		return ticket;
	}

	private static void onJobSubmitted(long ticket, String jobId, AiJobDto.GenerationType type, AiModel model, String label,
			BlockPos spawnPos) {
		Telemetry.emit("mod_ai_generate_submit", Map.of(
				"generation_type", type.name().toLowerCase(Locale.ROOT),
				"model", model.apiName()));
		// Recorded off the main thread before the panel update so the first poll already treats
		// this job as owned by the session.
		sessionJobIds.add(jobId);
		spawnPositions.put(jobId, spawnPos);
		Minecraft.getInstance().execute(() -> {
			submissions.remove(ticket);
			insertOptimisticPending(jobId, type, model, label);
			ensurePolling();
			refreshPanel();
			// The generation is now committed: leave the audible confirmation.
			GenerationJingles.play(JingleEvent.START);
		});
	}

	/** Lists the just-submitted job immediately so the panel needs no network round-trip after submit; the next poll replaces the list. */
	private static void insertOptimisticPending(String jobId, AiJobDto.GenerationType type, AiModel model, String label) {
		AiJobDto optimistic = new AiJobDto(jobId, null, type, label, AiJobDto.Status.PENDING,
				model.apiName(), model.outputs(), null, null, null, AiJobDto.DEFAULT_ESTIMATED_DURATION_MS,
				Instant.now().toString(), null);
		List<AiJobDto> updated = new ArrayList<>(jobs);
		// Inserted at the front so the newest job lists first.
		updated.add(0, optimistic);
		jobs = updated;
	}

	private static void ensurePolling() {
		// A task is recreated only when missing or cancelled, so repeated calls never stack a
		// second schedule.
		if (jobsPollTask == null || jobsPollTask.isCancelled()) {
			jobsPollTask = ApiPollExecutor.get()
					.scheduleWithFixedDelay(AiGenerationTracker::pollJobsOnce, 0, JOBS_POLL_SECONDS, TimeUnit.SECONDS);
		}
		if (tokensPollTask == null || tokensPollTask.isCancelled()) {
			tokensPollTask = ApiPollExecutor.get()
					.scheduleWithFixedDelay(AiGenerationTracker::pollTokensOnce, 0, TOKENS_POLL_SECONDS, TimeUnit.SECONDS);
		}
	}

	private static void reevaluatePolling() {
		boolean anySessionJobPending = jobs.stream()
				.anyMatch(j -> j.status() == AiJobDto.Status.PENDING && sessionJobIds.contains(j.id()));
		// Polling continues while the screen is closed as long as a job this session started is
		// still pending, so its completion is still imported.
		if (!screenWantsPolling && !anySessionJobPending) {
			stopPolling();
		}
	}

	private static void stopPolling() {
		if (jobsPollTask != null) {
			// Cancelled without interrupting, so a poll already running finishes its request.
			jobsPollTask.cancel(false);
			jobsPollTask = null;
		}
		if (tokensPollTask != null) {
			tokensPollTask.cancel(false);
			tokensPollTask = null;
		}
	}

	private static void pollJobsOnce() {
		// Without a stored token the poll is skipped silently rather than sending an
		// unauthenticated request.
		if (OtsAuthStore.token().isEmpty()) {
			return;
		}
		try {
			List<AiJobDto> fetched = OtsApiClient.fetchJobs();
			// State changes are posted to the main thread; the poll thread only fetches.
			Minecraft.getInstance().execute(() -> applyJobsUpdate(fetched));
		} catch (UnauthorizedException e) {
			Minecraft.getInstance().execute(AiGenerationTracker::handleLoggedOut);
		} catch (Exception e) {
			Ots.LOGGER.warn("Failed to poll AI jobs", e);
		}
	}

	private static void pollTokensOnce() {
		if (OtsAuthStore.token().isEmpty()) {
			return;
		}
		try {
			int fetched = OtsApiClient.fetchTokens();
			Minecraft.getInstance().execute(() -> {
				tokens = fetched;
				tokensLoaded = true;
				refreshPanel();
			});
		} catch (UnauthorizedException e) {
			Minecraft.getInstance().execute(AiGenerationTracker::handleLoggedOut);
		} catch (Exception e) {
			Ots.LOGGER.warn("Failed to poll AI token balance", e);
		}
	}

	private static void applyJobsUpdate(List<AiJobDto> fetched) {
		// The server listing replaces any optimistic entry inserted at submit.
		jobs = fetched;
		jobsLoaded = true;

		// Additive phase sounds: a stage advance is an audible step, but a batch carrying a
		// completion jingles the completion instead so the two never stack.
		boolean progressed = false;
		boolean finished = false;

		for (AiJobDto job : fetched) {
			if (!sessionJobIds.contains(job.id())) {
				continue;
			}
			if (job.status() == AiJobDto.Status.PENDING) {
				progressed |= stageChanged(job);
				continue;
			}
			// The add succeeds only the first time, so a job that stays succeeded across polls is
			// auto-imported once.
			if (job.status() == AiJobDto.Status.SUCCEEDED && importedJobIds.add(job.id())) {
				finished = true;
				GenerationJingles.play(JingleEvent.COMPLETE);
				progressStages.remove(job.id());
				BlockPos spawnPos = spawnPositions.remove(job.id());
				// No spawn position means the job was already imported by hand, which removes it;
				// the completion sound still plays.
				if (spawnPos != null) {
					downloadAndImport(job, spawnPos, true);
				}
			} else if (job.status() == AiJobDto.Status.FAILED && failedNotifiedJobIds.add(job.id())) {
				finished = true;
				GenerationJingles.play(JingleEvent.ERROR);
				progressStages.remove(job.id());
				spawnPositions.remove(job.id());
				chatMessage("§cGeneration '" + job.label() + "' failed, tokens refunded.§r");
			}
		}

		// A completion in the same batch takes precedence, so only one jingle plays per poll.
		if (progressed && !finished) {
			GenerationJingles.play(JingleEvent.PROGRESS);
		}

		refreshPanel();
		reevaluatePolling();
	}

	/** Whether the job's reported stage advanced since its last poll. New job ids only record a baseline: their initial stage was never passed through, so it must not fire an advance. */
	private static boolean stageChanged(AiJobDto job) {
		String stage = job.progressStage() == null ? NO_STAGE : job.progressStage();
		String previous = progressStages.put(job.id(), stage);
		// A null previous value is a first sighting and never counts as an advance; a missing
		// stage is stored as the empty marker so put never receives null.
		return previous != null && !previous.equals(stage);
	}

	/** An unauthorized response during polling means the token went stale: drop the session back to the signed-out state instead of silently erroring forever. */
	private static void handleLoggedOut() {
		// Auth, profile and entitlements are cleared before the tracker, so the panel refresh in
		// onLogout sees the signed-out state.
		OtsAuthStore.clear();
		UserProfile.clear();
		ClientEntitlements.onLogout();
		onLogout();
	}

	private record ImportedArtifact(OtsMesh mesh, SplatCloud splats, String sourcePath) {}

	/** An in-flight download keeps the loading panel's download row visible for the whole wait. The copy is written to the import folder so the spawned object keeps a source path. */
	private static void downloadAndImport(AiJobDto job, BlockPos spawnPos, boolean auto) {
		beginDownload(job);
		OtsWorkers.submitStandalone("Importing '" + job.label() + "'", () -> {
			try {
				// Splat jobs are detected by the presence of a splat URL, matching the URL
				// artifactUrl picks.
				boolean isSplat = job.splatUrl() != null;
				byte[] artifact = OtsApiClient.downloadArtifact(job.artifactUrl());
				Path savedCopy = saveArtifactCopy(job, artifact);
				// Separators are normalised to forward slashes so the stored source path is the
				// same on every operating system.
				String sourcePath = ImportFolder.directory().relativize(savedCopy).toString().replace('\\', '/');
				return isSplat
						? new ImportedArtifact(null, SplatImporter.importSplat(artifact), sourcePath)
						: new ImportedArtifact(GlbImporter.importGlb(artifact), null, sourcePath);
			} catch (Exception e) {
				// A failed import is no import: the job may be imported again by hand, and the poll
				// leaves it alone.
				sessionJobIds.remove(job.id());
				importedJobIds.remove(job.id());
				throw e;
			} finally {
				endDownload(job);
			}
		}, imported -> {
			Telemetry.emit("mod_ai_import_success", Map.of("auto", auto));
			if (imported.splats() != null) {
				ObjectSpawner.spawnSplat(job.label(), imported.splats(), spawnPos, imported.sourcePath());
			} else {
				ObjectSpawner.spawn(job.label(), imported.mesh(), spawnPos, imported.sourcePath());
			}
		});
	}

	private static void beginDownload(AiJobDto job) {
		downloadingJobIds.add(job.id());
		refreshPanel();
	}

	private static void endDownload(AiJobDto job) {
		// Posted to the main thread because it runs on a worker but refreshes the UI.
		Minecraft.getInstance().execute(() -> {
			downloadingJobIds.remove(job.id());
			refreshPanel();
		});
	}

	/** Labelled by generation so the copy is identifiable, and suffixed with the job-id prefix so two jobs sharing a label never collide. */
	private static Path saveArtifactCopy(AiJobDto job, byte[] artifact) throws IOException {
		Path dir = ImportFolder.directory().resolve("generated");
		Files.createDirectories(dir);
		// Runs of any other character become one underscore; for example "red car!" becomes
		// "red_car_".
		String safeLabel = job.label().replaceAll("[^a-zA-Z0-9._-]+", "_");
		// Ids shorter than 8 characters are used whole.
		String jobId8 = job.id().length() >= 8 ? job.id().substring(0, 8) : job.id();
		Path target = dir.resolve(safeLabel + "-" + jobId8 + job.artifactExtension());
		// An existing file with the same name is overwritten.
		Files.write(target, artifact);
		return target;
	}

	private static void reportFailure(long ticket, Exception e) {
		Ots.LOGGER.error("AI generation request failed", e);
		Telemetry.emit("mod_ai_generate_error", Map.of(
				"exception_class", e.getClass().getSimpleName(),
				"message", TelemetrySanitizer.stripPaths(e.getMessage())));
		Minecraft.getInstance().execute(() -> {
			submissions.remove(ticket);
			// The chat message keeps the full exception text that telemetry strips.
			chatMessage("§cGeneration failed: " + e.getMessage() + "§r");
			refreshPanel();
			// The loading panel slides away on the failure; say out loud the request didn't take.
			GenerationJingles.play(JingleEvent.ERROR);
		});
	}

	private static void refreshPanel() {
		ObjectManagerScreenController.refreshAiPanelIfShowing();
	}

	private static void chatMessage(String message) {
		LocalPlayer player = Minecraft.getInstance().player;
		// No player, such as while not in a world, means the message is dropped.
		if (player != null) {
			player.sendSystemMessage(Component.literal(message));
		}
	}

	private static String mimeTypeFor(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png")) {
			return "image/png";
		}
		if (lower.endsWith(".webp")) {
			return "image/webp";
		}
		// .jpg/.jpeg, and the fallback for anything else.
		return "image/jpeg";
	}

	private static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A leading dot does not count, so ".png" stays ".png" rather than becoming empty.
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}
}
