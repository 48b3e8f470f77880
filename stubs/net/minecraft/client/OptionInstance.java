// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (host program; see README).
package net.minecraft.client;

/** One game option: its options.txt key and current value. */
public class OptionInstance<T> {
    final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        // Stores the value as given here; Minecraft checks it and runs the option's change
        // callback.
        this.value = value;
    }
}
