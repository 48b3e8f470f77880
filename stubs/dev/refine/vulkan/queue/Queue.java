// Inert stand-in for the Vulkan renderer backend's queue.Queue (no GPU here; see README).
package dev.refine.vulkan.queue;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.lwjgl.vulkan.VkQueue;

public class Queue {
    private final Lock lock = new ReentrantLock();

    public Lock lock() { return lock; }
    public VkQueue queue() { return null; }
}
