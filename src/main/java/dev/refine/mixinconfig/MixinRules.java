package dev.refine.mixinconfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/** Resolves which ReFine mixins are turned off; pure logic, no loader dependencies. */
public final class MixinRules {

    /** Config keys are mixin names with this prefix: {@code mixin.<package or class>=false}. */
    static final String PREFIX = "mixin.";

    /** One rule: its key, whether it enables the mixin, and where it came from. */
    public record Rule(String key, boolean enabled, String source) {}

    private final Map<String, Rule> rules = new HashMap<>();

    public int size() {
        return rules.size();
    }

    /** A user-written rule from the config file. */
    public void user(String key, String value, Logger log) {
        // A null value turns into an empty string and is then rejected as not true or false.
        var v = value == null ? "" : value.trim();
        // A bare "mixin." with nothing after it is rejected as well.
        if (!key.startsWith(PREFIX) || key.length() == PREFIX.length()) {
            log.warn("Ignoring '{}': rules are named {}<package or class>", key, PREFIX);
            return;
        }
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
            log.warn("Ignoring '{}={}': the value is true or false", key, value);
            return;
        }
        // A later user rule with the same key replaces the earlier one. Case is folded, so TRUE
        // and False are both accepted.
        rules.put(key, new Rule(key, Boolean.parseBoolean(v.toLowerCase()), "user configuration"));
    }

    /** A rule a mod puts in its mods.toml - mods can only disable ReFine mixins. */
    public void mod(String key, Object value, String modId, Logger log) {
        // Only real Booleans are accepted; the string "false" is rejected.
        if (!key.startsWith(PREFIX) || !(value instanceof Boolean enabled)) {
            log.warn("Mod '{}' sets an invalid ReFine mixin rule '{}' = {}, ignored", modId, key, value);
            return;
        }
        if (enabled) {
            log.warn("Mod '{}' tries to force-enable '{}', ignored: mods can only disable ReFine mixins", modId, key);
            return;
        }
        // Mod rules share one map with user rules, so a mod rule replaces a user rule with the
        // same key.
        rules.put(key, new Rule(key, false, "mod " + modId));
    }

    /**
     * The rule that disables this mixin, or null. Walks up by dots, so one rule
     * covers a whole package.
     */
    public Rule disabling(String name) {
        // Checks every dotted prefix, shortest first, so a package rule wins over a class rule.
        // For "a.b.C" it checks mixin.a, then mixin.a.b, then mixin.a.b.C.
        for (var from = 0; ; ) {
            var dot = name.indexOf('.', from);
            var part = dot < 0 ? name : name.substring(0, dot);
            var rule = rules.get(PREFIX + part);
            // A rule set to true never stops the walk, so it cannot turn a shorter disabled prefix
            // back on.
            if (rule != null && !rule.enabled()) return rule;
            if (dot < 0) return null;
            from = dot + 1;
        }
    }
}
