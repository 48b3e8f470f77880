// Stand-in for ModLauncher's transforming class loader: loads the game's and the mod's classes child-first
// and runs the Mixin transformer on each class's bytes (see README).
package launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

final class GameLoader extends URLClassLoader {
    private static final String[] GAME = {"net.minecraft.", "com.mojang.", "net.minecraftforge.", "dev.refine.", "launch.Client"};

    static { registerAsParallelCapable(); }

    GameLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean game = false;
        for (String p : GAME) game |= name.startsWith(p);
        if (!game) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Game classes need MixinHost.transformer to be set before they load, and it stays
                // null until Mixin offers its factory to MixinHost.
                bytes = MixinHost.transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
