package host;

// Placeholder until the host stand-ins land.
final class Placeholder {
}
