// Stand-in for Minecraft 1.20.1's net.minecraft.CrashReportCategory (host program; see README).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object value) {
        // A repeated name overwrites its earlier entry and null prints as "null", while vanilla
        // keeps every entry and marks null values specially.
        entries.put(name, String.valueOf(value));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("-- ").append(title).append(" --\nDetails:");
        entries.forEach((k, v) -> b.append("\n\t").append(k).append(": ").append(v));
        return b.toString();
    }
}
