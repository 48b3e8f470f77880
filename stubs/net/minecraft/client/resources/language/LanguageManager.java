// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager (host program; see README).
package net.minecraft.client.resources.language;

/** The selected language code; translations follow the options' language after a resource reload. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String m_264236_() {
        return selected;
    }

    public void m_264110_(String code) {
        this.selected = code;
    }
}
