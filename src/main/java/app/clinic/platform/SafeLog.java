package app.clinic.platform;

/**
 * A throwable as a log entry that must not carry patient data: each link of the
 * cause chain by its headline and stack frames.
 *
 * <p>Jdbi statement errors show the statement, shortened to one line and cut at
 * {@link #MAX_SQL}; SQL errors show only SQLState and code. Messages of
 * exceptions that may echo input values are left out; other messages are kept.
 */
public final class SafeLog {

    /** Longest statement text kept in a headline. */
    private static final int MAX_SQL = 400;

    private SafeLog() {}

    /** The throwable as one log entry, with each causing link in turn. */
    public static String describe(Throwable error) {
        var out = new StringBuilder();
        // By identity, so a cycle in the cause chain ends the walk.
        var seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Throwable, Boolean>());
        // add returns false for a throwable seen before, which stops a cyclic cause chain.
        for (var t = error; t != null && seen.add(t); t = t.getCause()) {
            out.append(t == error ? "" : "\nCaused by: ").append(headline(t));
            for (var frame : t.getStackTrace()) {
                out.append("\n\tat ").append(frame);
            }
        }
        return out.toString();
    }

    /**
     * The class name always survives; only messages of shapes that may carry
     * data are left out.
     */
    static String headline(Throwable t) {
        var type = t.getClass().getName();
        if (t instanceof org.jdbi.v3.core.statement.StatementException s) {
            // The raw SQL holds the statement text, not the bound values.
            var sql = s.getStatementContext() == null ? null : s.getStatementContext().getRawSql();
            return type + " [statement: " + (sql == null ? "?" : oneLine(sql)) + "]";
        }
        if (t instanceof java.sql.SQLException sqlEx) {
            // Only SQLState and code are kept, because driver messages can echo values.
            return type + " [SQLState " + sqlEx.getSQLState() + ", code " + sqlEx.getErrorCode() + "]";
        }
        // Parse errors, URI errors, Jackson errors and argument errors naming a URL
        // may repeat the input they refused.
        if (t instanceof NumberFormatException
                || t instanceof java.time.format.DateTimeParseException
                || t instanceof java.net.URISyntaxException
                || type.startsWith("com.fasterxml.jackson.")
                || t instanceof IllegalArgumentException && String.valueOf(t.getMessage()).contains("://")) {
            return type + " [message left out: it may contain patient data]";
        }
        return t.getMessage() == null ? type : type + ": " + t.getMessage();
    }

    private static String oneLine(String sql) {
        var s = sql.replaceAll("\\s+", " ").strip();
        // A 500-character statement is cut to its first 400 characters plus " …".
        return s.length() > MAX_SQL ? s.substring(0, MAX_SQL) + " …" : s;
    }
}
