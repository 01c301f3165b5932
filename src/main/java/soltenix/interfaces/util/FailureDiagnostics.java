/*
 * Turns a failure into one line of text for log messages, so a log entry names the exception and
 * every cause without a stack trace.
 */
package soltenix.interfaces.util;

/**
 * One-line failure descriptions for logs.
 */
public final class FailureDiagnostics {
    private FailureDiagnostics() {}

    /** Class name and message of the failure and of each of its causes, joined by " <- ". */
    public static String describe(Throwable failure) {
        final StringBuilder text = new StringBuilder();
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (text.length() > 0) {
                text.append(" <- ");
            }
            text.append(current.getClass().getName()).append(": ").append(current.getMessage());
        }
        return text.toString();
    }
}
