package pribevo.ots.client.telemetry;

import java.util.Locale;
import java.util.regex.Pattern;

/// Strips filesystem paths from free-text error messages before they're reported to telemetry, so
/// reports can't leak a username or directory structure via a path embedded in an exception message.
/// Stateless and pure. Safe to call anywhere.
public final class TelemetrySanitizer {
    /**
     * Matches an optional drive letter, then a slash or backslash, then everything up to
     * whitespace or a quote, so "C:\\Users\\x\\a.txt" becomes "<path>".
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("([A-Za-z]:)?[\\\\/][^\\s'\"]+");
    private static final Pattern QUOTED_PATTERN = Pattern.compile("'[^']*'");
    private static final int MAX_MESSAGE_LENGTH = 200;

    private TelemetrySanitizer() {
    }

    /// Replaces every filesystem-path-looking run of characters in `message` with `<path>`, and
    /// caps the result at 200 characters. Returns `""` for null input, and `message` unchanged
    /// when already under the cap and containing no path-looking tokens.
    public static String stripPaths(String message) {
        if (message == null) {
            return "";
        }
        // The replacement runs before the length cap, so a long path cannot push its tail past the
        // cut.
        String stripped = PATH_PATTERN.matcher(message).replaceAll("<path>");
        // The cap works on UTF-16 units, so a cut may split a surrogate pair.
        return stripped.length() > MAX_MESSAGE_LENGTH ? stripped.substring(0, MAX_MESSAGE_LENGTH) : stripped;
    }

    /// Normalises a human-readable operation description into a stable snake_case "job kind" name:
    /// quoted segments stripped, lowercased, spaces to underscores. For example,
    /// `jobKind("Generate 'foo.model.json'")` returns `"generate"`, not a string containing `foo`.
    public static String jobKind(String verb) {
        if (verb == null) {
            return "";
        }
        // Quotes must come in pairs; an unmatched quote and the text after it are left in place.
        String stripped = QUOTED_PATTERN.matcher(verb).replaceAll("").trim();
        // Only single spaces are replaced, so "a  b" gives "a__b" and tabs stay as they are.
        return stripped.toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
