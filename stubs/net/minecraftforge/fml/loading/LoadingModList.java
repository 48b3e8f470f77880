// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.LoadingModList (host program; see README).
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/** The mod files found as {@code META-INF/mods.toml} resources on the classpath. */
public class LoadingModList {
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*([A-Za-z0-9_\\-]+)\\s*=\\s*(.*?)\\s*$");

    private final List<ModFileInfo> modFiles;

    private LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    static LoadingModList fromClasspath(ClassLoader loader) {
        List<ModFileInfo> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                files.add(read(url));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new LoadingModList(files);
    }

    /** Reads the plain {@code key = value} lines of each {@code [[mods]]} table; other tables are skipped. */
    private static ModFileInfo read(URL url) throws IOException {
        ModFileInfo file = new ModFileInfo();
        Map<String, String> current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String t = line.trim();
                // The file is read line by line, so multi-line arrays or strings and inline tables
                // are not parsed the way Forge's TOML parser reads mods.toml.
                if (t.startsWith("[")) {
                    current = t.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    if (current != null) {
                        file.getMods().add(new ModInfo(current));
                    }
                    continue;
                }
                Matcher m = KEY_VALUE.matcher(t);
                if (current != null && m.matches()) {
                    current.put(m.group(1), unquote(m.group(2)));
                }
            }
        }
        return file;
    }

    private static String unquote(String v) {
        for (String q : new String[] {"'''", "\"\"\"", "\"", "'"}) {
            // One matching pair of quotes is stripped with no unescaping. A value such as "a" #
            // note stays whole, because it does not end in a quote.
            if (v.length() >= 2 * q.length() && v.startsWith(q) && v.endsWith(q)) {
                return v.substring(q.length(), v.length() - q.length());
            }
        }
        return v;
    }

    /** The file declaring a mod with this id, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) {
            for (ModInfo mod : file.getMods()) {
                if (mod.getModId().equals(modId)) {
                    return file;
                }
            }
        }
        return null;
    }

    public List<ModInfo> getMods() {
        List<ModInfo> mods = new ArrayList<>();
        for (ModFileInfo file : modFiles) {
            mods.addAll(file.getMods());
        }
        return mods;
    }
}
