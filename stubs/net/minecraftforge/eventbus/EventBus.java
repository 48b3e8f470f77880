// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.EventBus (host program; see README).
package net.minecraftforge.eventbus;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Listeners kept in priority order (registration order within a priority), dispatched by event type. */
public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(f -> f.getDeclaringClass() != EventBus.class).findFirst()).orElseThrow();
        // The type is read from the caller's class file, not from the Consumer as Forge does. A
        // Consumer that the calling method did not make with a lambda or method reference makes
        // eventType throw IllegalArgumentException.
        add(new Listener(EventPriority.NORMAL, eventType(caller), cast(consumer)));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, eventType, cast(consumer)));
    }

    @Override
    public void post(Event event) {
        // Returns nothing here; Forge's post returns whether the event was cancelled.
        for (Listener l : listeners) {
            if (l.type.isInstance(event)) {
                l.consumer.accept(event);
            }
        }
    }

    private synchronized void add(Listener listener) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= listener.priority.ordinal()) {
            i++;
        }
        listeners.add(i, listener);
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Event> cast(Consumer<?> consumer) {
        return (Consumer<Event>) consumer;
    }

    // The event type is the parameter type javac records in the invokedynamic that made the Consumer
    // (lambda or method reference) last before the addListener call on the caller's line, read with ASM.
    private static Class<?> eventType(StackWalker.StackFrame caller) {
        Class<?> owner = caller.getDeclaringClass();
        try (InputStream in = owner.getClassLoader().getResourceAsStream(owner.getName().replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            for (MethodNode m : node.methods) {
                if (!m.name.equals(caller.getMethodName()) || !m.desc.equals(caller.getDescriptor())) {
                    continue;
                }
                int line = -1;
                Type last = null;
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof LineNumberNode ln) {
                        line = ln.line;
                    } else if (insn instanceof InvokeDynamicInsnNode indy && indy.desc.endsWith(")Ljava/util/function/Consumer;")
                            && indy.bsmArgs.length > 2 && indy.bsmArgs[2] instanceof Type t) {
                        last = t.getArgumentTypes()[0];
                    } else if (insn instanceof MethodInsnNode call && call.name.equals("addListener")
                            && line == caller.getLineNumber() && last != null) {
                        return Class.forName(last.getClassName(), false, owner.getClassLoader());
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot read the event type of the listener added at " + caller, e);
        }
        throw new IllegalArgumentException("Cannot find the event type of the listener added at " + caller);
    }
}
