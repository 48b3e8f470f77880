package dev.refine.mixin.refine;

import dev.refine.refine.ReFinePace;
import dev.refine.refine.core.LightPacer;

import java.util.Deque;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Meters the queue drained by {@link ClientLevel#m_194141_()}.
 *
 * <p>With pacing enabled, a {@link LightPacer} decides per task whether the frame
 * may run more, based on the queue size and the time spent so far; the result is
 * reported to {@link ReFinePace#lightFrame}.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelLightPaceMixin {

    @Shadow @Final private Deque<Runnable> f_194122_;

    @Unique private final LightPacer refine$lightPacer = new LightPacer();

    @Overwrite
    public void m_194141_() {
        Deque<Runnable> queue = this.f_194122_;
        if (!ReFinePace.lightEnabled) {
            // Pacing off: a tenth of a small queue (at least ten tasks), the
            // whole queue once it reaches 1000.
            int size = queue.size();
            // Example: 50 queued gives max(10, 5) = 10 tasks; 500 gives 50; 1000 or more runs all
            // of them.
            int budget = size < LightPacer.VANILLA_CLIFF ? Math.max(10, size / 10) : size;
            for (int i = 0; i < budget; i++) {
                Runnable runnable = queue.poll();
                // The queue can drain before the budget is spent.
                if (runnable == null) break;
                runnable.run();
            }
            return;
        }
        LightPacer pacer = this.refine$lightPacer;
        // One clock read per task: the end time of each task becomes the start of the next, so the
        // cost passed to ran covers the task alone.
        long now = System.nanoTime();
        pacer.beginFrame(now, queue.size());
        // The pacer sees the live queue size before each task, so it can stop as the backlog
        // shrinks.
        while (pacer.mayRun(queue.size(), now)) {
            Runnable task = queue.poll();
            if (task == null) break;
            task.run();
            long after = System.nanoTime();
            pacer.ran(after - now);
            now = after;
        }
        // Reported once per frame after the loop, with what remains queued.
        ReFinePace.lightFrame(pacer.doneThisFrame(), queue.size(), pacer.spentThisFrame());
    }
}
