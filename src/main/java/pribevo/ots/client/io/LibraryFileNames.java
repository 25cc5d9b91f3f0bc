package pribevo.ots.client.io;

/** Turns a user-entered library name into a safe file name for the saved folders.
 *  Replaces control characters and characters file systems reject, and strips trailing
 *  dots and spaces so a name like ".." cannot point outside the folder. */
public final class LibraryFileNames {
    private LibraryFileNames() {}

    public static String sanitise(String name, String fallback) {
        StringBuilder sanitised = new StringBuilder();
        // Each character is handled as a UTF-16 unit; path separators and reserved characters
        // become '_'.
        for (char character : name.toCharArray()) {
            sanitised.append(character < 0x20 || "\\/:*?\"<>|".indexOf(character) >= 0 ? '_' : character);
        }
        // Trailing dots and spaces go first, so ".." and "a. " end up empty or plain; leading dots
        // stay.
        while (!sanitised.isEmpty() && (sanitised.charAt(sanitised.length() - 1) == '.'
                || sanitised.charAt(sanitised.length() - 1) == ' ')) {
            sanitised.deleteCharAt(sanitised.length() - 1);
        }
        String trimmed = sanitised.toString().trim();
        // An empty or all-whitespace result uses the fallback, so the caller always gets a usable
        // base name.
        return trimmed.isEmpty() ? fallback : trimmed;
    }
}
