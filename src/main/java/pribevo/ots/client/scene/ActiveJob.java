package pribevo.ots.client.scene;

import pribevo.ots.core.ProgressTracker;

/**
 * The job occupying a scene object: the verb shown in the action bar and its progress.
 */
public record ActiveJob(String verb, ProgressTracker tracker) {
}
