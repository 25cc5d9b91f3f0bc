package pribevo.ots.client.sound;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/// Plays a [Jingle] by scheduling each note at its offset on a daemon scheduler thread, then
/// handing it to the client thread to actually play.
public final class JinglePlayer {
    private JinglePlayer() {
    }

    public static void play(Jingle jingle) {
        // Token taken before scheduling, so every note of this jingle checks against the same
        // value.
        long token = generation.incrementAndGet();
        for (JingleNote note : jingle.notes()) {
            // The scheduler thread only does the timing; playing the sound is handed to the client
            // thread.
            SCHEDULER.schedule(() ->
                    Minecraft.getInstance().execute(() -> {
                        // Checked when the note is due, not at schedule time, so a newer play()
                        // drops stale notes that are still queued.
                        if (generation.get() == token) {
                            playNote(note);
                        }
                    }), note.offsetMs(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A single daemon thread keeps notes ordered by offset and never stops the JVM from exiting.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ots-jingle");
                thread.setDaemon(true);
                return thread;
            });
    /// Bumped per [#play], so a new jingle cancels any notes still scheduled from the last one.
    private static final AtomicLong generation = new AtomicLong();

    private static void playNote(JingleNote note) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(note.instrument().sound(), note.pitch(), note.volume()));
    }
}
