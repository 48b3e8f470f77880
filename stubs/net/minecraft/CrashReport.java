// Stand-in for Minecraft 1.20.1's net.minecraft.CrashReport (host program; see README).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport m_127521_(Throwable exception, String title) {
        return exception instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, exception);
    }

    /**
     * Vanilla's addCategory also fills in the new category's stack trace and trims the report's
     * own, but this stub only records the category by name.
     */
    public CrashReportCategory m_127514_(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("---- Crash Report ----\nDescription: ").append(title).append("\n\n").append(exception);
        for (CrashReportCategory category : details) b.append("\n\n").append(category);
        return b.toString();
    }
}
