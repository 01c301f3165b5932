/*
 * Keeps paths written by a cloud run inside its outputs folder. SharingCapabilityCheck passes
 * each statically known output path parameter to requireRelative and treats a SecurityException
 * as a refusal.
 */
package soltenix.interfaces.engine;

/**
 * Output path rule for cloud runs: only relative paths that stay inside the outputs folder.
 */
public final class CloudOutputPolicy {
    private CloudOutputPolicy() {}

    /**
     * Throws SecurityException for an absolute path (a leading "/" or "\", or a drive letter such
     * as "C:") or a path with any ".." segment; both "/" and "\" separate segments.
     */
    public static void requireRelative(String path) {
        if (path.startsWith("/") || path.startsWith("\\") || path.matches("(?s)[A-Za-z]:.*")) {
            throw new SecurityException("Output path must be relative: " + path);
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new SecurityException("Output path leaves the outputs folder: " + path);
            }
        }
    }
}
