// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (host program; see README).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * A literal text or a translation key with arguments, plus siblings. Translations are resolved
 * when the string is read, from {@code assets/<namespace>/lang/en_us.json} on the classpath with
 * the language selected in the options laid on top.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String translate() {
        String template = language().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(template, end, m.start());
            end = m.end();
            String type = m.group(2);
            if (m.group(0).equals("%%")) {
                out.append('%');
            } else if (type.equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) {
                    return template; // like vanilla, a bad template is shown as it is
                }
                Object arg = args[index];
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            } else {
                return template;
            }
        }
        return out.append(template, end, template.length()).toString();
    }

    /** en_us, with the selected language (Minecraft options) on top. */
    private static Map<String, String> language() {
        Minecraft mc = Minecraft.m_91087_();
        String code = mc == null || mc.f_91066_ == null || mc.f_91066_.f_92075_ == null ? "en_us" : mc.f_91066_.f_92075_;
        // Each language code's table is built once and kept for the class's lifetime, and the
        // options' language chooses the table at each read, while vanilla swaps in one table on
        // each resource reload.
        return LANGUAGES.computeIfAbsent(code, c -> {
            Map<String, String> table = new HashMap<>(load("en_us"));
            if (!c.equals("en_us")) {
                table.putAll(load(c));
            }
            return table;
        });
    }

    private static Map<String, String> load(String code) {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = MutableComponent.class.getClassLoader();
        try {
            for (String namespace : namespaces(loader)) {
                // Reads the files straight from the classpath, while vanilla reads them through
                // the resource manager, so resource packs can add or override entries.
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/" + code + ".json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            // As vanilla's loader does, numeric formats become %s.
                            table.put(e.getKey(), e.getValue().getAsString().replaceAll("%(\\d+\\$)?[\\d.]*[df]", "%$1s"));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failed read throws here, while vanilla logs a warning and goes on with the other
            // files.
            throw new IllegalStateException("could not read language " + code, e);
        }
        return table;
    }

    /** Names of the folders under assets/ in every classpath root, directories and jars alike. */
    private static TreeSet<String> namespaces(ClassLoader loader) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources("assets");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String[] parts = entries.nextElement().getName().split("/");
                    if (parts.length > 1 && parts[0].equals("assets")) {
                        names.add(parts[1]);
                    }
                }
            } else if (root.getProtocol().equals("file")) {
                try {
                    String[] dirs = new File(root.toURI()).list();
                    if (dirs != null) {
                        names.addAll(List.of(dirs));
                    }
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        }
        return names;
    }
}
