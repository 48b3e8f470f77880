package dev.refine.refine.framegen;

import dev.refine.Initializer;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.scale.RefineTemporal;
import dev.refine.refine.sync.PreciseSleep;
import dev.refine.vulkan.Renderer;
import dev.refine.vulkan.Vulkan;
import dev.refine.vulkan.device.DeviceManager;
import dev.refine.vulkan.framebuffer.Framebuffer;
import dev.refine.vulkan.framebuffer.RenderPass;
import dev.refine.vulkan.framebuffer.SwapChain;
import dev.refine.vulkan.queue.Queue;
import dev.refine.vulkan.shader.GraphicsPipeline;
import dev.refine.vulkan.shader.Uniforms;
import dev.refine.vulkan.texture.VTextureSelector;
import dev.refine.vulkan.texture.VulkanImage;
import dev.refine.vulkan.util.MappedBuffer;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkPresentInfoKHR;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;

/**
 * Frame generation: each real frame is preceded by a generated frame, rendered from the current and
 * previous world frames, the final image, depth and hand, along the camera motion supplied by
 * {@link RefineTemporal}.
 *
 * <p>The generated frame is rendered into a separately acquired swapchain image; a presenter thread
 * then presents the generated image and afterwards the real one.
 */
public final class FrameGen
{
   /**
    * Upper bound on the warp distance in UV units, passed to the shader in the fourth component of
    * PARAMS.
    */
   private static final float MAX_MOTION_UV = 0.25f;

   private static volatile boolean enabled;
   private static boolean failed;

   private static GraphicsPipeline pipeline;
   private static RenderPass worldPass; // renders the world into the ping-pong targets
   /** Writes straight into a borrowed swapchain image - no staging, no copies. */
   private static RenderPass genPass;

   private static int genPassFormat;

   /**
    * Ping-pong pair: world[cur] is the frame just rendered and world[cur ^ 1] is the one before
    * it.
    */
   private static final Framebuffer[] world = new Framebuffer[2];

   private static int cur;

   private static boolean prevWorldValid;
   private static boolean worldReady;
   private static boolean handValid;
   private static boolean generated;

   private static VulkanImage depth;
   private static VulkanImage hand;

   private static int depthW;
   private static int depthH;
   /**
    * Swapchain index of the generated image; set only after record succeeds and read by
    * queuePresent.
    */
   private static int imageB;

   /** Per frame in flight. */
   private static long[] acquireSems = new long[0];

   private static long[] doneSems = new long[0];

   private static Presenter presenter;

   private static final MappedBuffer INV = new MappedBuffer(64);
   private static final MappedBuffer PREV = new MappedBuffer(64);
   private static final MappedBuffer SIZE = new MappedBuffer(16);
   private static final MappedBuffer DELTA = new MappedBuffer(16);
   private static final MappedBuffer PARAMS = new MappedBuffer(16);
   private static final MappedBuffer EXTRA = new MappedBuffer(16);

   private FrameGen()
   {
   }

   public static void setEnabled(boolean on)
   {
      if (enabled == on)
      {
         return;
      }
      enabled = on;
      // Toggling drops the history, so the next frame cannot blend against a stale previous frame.
      prevWorldValid = false;

      // the swapchain image count depends on extraSwapchainImages()
      if (Renderer.getInstance() != null)
      {
         Renderer.scheduleSwapChainUpdate();
      }
   }

   public static boolean active()
   {
      return enabled && !failed;
   }

   /** Extra swapchain images to request while generation is active. */
   public static int extraSwapchainImages()
   {
      return active() ? 2 : 0;
   }

   /** Flips the ping-pong pair and returns the target the next world frame renders into. */
   public static Framebuffer worldTarget(int w, int h)
   {
      // A size change rebuilds both targets, and that invalidates the previous-frame history.
      if (world[0] == null || world[0].getWidth() != w || world[0].getHeight() != h)
      {
         releaseWorld();

         for (int i = 0; i < 2; i++)
         {
            world[i] = Framebuffer.builder(w, h, 1, false).setLinearFiltering(true).build();
         }

         if (worldPass == null)
         {
            RenderPass.Builder b = RenderPass.builder(world[0]);
            b.getColorAttachmentInfo().setOps(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK10.VK_ATTACHMENT_STORE_OP_STORE)
               .setFinalLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            worldPass = b.build();
         }

         prevWorldValid = false;
      }

      // The flip comes after the rebuild check, so the frame just finished becomes world[cur ^ 1].
      cur ^= 1;
      return world[cur];
   }

   public static void beginWorldOut(Framebuffer target)
   {
      RefineScale.begin(worldPass, target);
   }

   /** Called once the world has been rendered, with the views the generation pass reads. */
   public static void worldRendered(VulkanImage depthView, VulkanImage handView, boolean handDrawn, int w, int h)
   {
      worldReady = true;
      depth = depthView;
      hand = handView;
      handValid = handDrawn;
      depthW = w;
      depthH = h;
   }

   /**
    * Renders the generated frame into a freshly acquired swapchain image, when a previous world frame
    * and valid motion data exist. Runs once per frame.
    */
   public static void record()
   {
      // Cleared first so that every early return leaves generated set to false.
      generated = false;

      if (!active())
      {
         if (world[0] != null)
         {
            releaseWorld(); // no point keeping the pair alive while disabled
         }
      }

      if (!worldReady)
      {
         // Generation needs two consecutive captured frames; one missing capture breaks the chain.
         prevWorldValid = false; // a frame without the capture breaks the history
         return;
      }
      worldReady = false;

      boolean havePrev = prevWorldValid;
      // Set before the remaining checks, so this capture becomes the previous frame even when no
      // image is generated this time.
      prevWorldValid = true;

      if (!active() || !havePrev || !RefineTemporal.motionValid() || !ensurePipeline())
      {
         return;
      }

      Renderer renderer = Renderer.getInstance();
      SwapChain swap = renderer.getSwapChain();

      // The world targets are sampled at swapchain resolution; if the extents differ, generation
      // is skipped.
      if (swap.getWidth() != world[cur].getWidth() || swap.getHeight() != world[cur].getHeight())
      {
         // the world targets must match the swapchain extent
         return;
      }

      int slot = Renderer.getCurrentFrame();
      ensureSync(Renderer.getFramesNum());

      int b;

      try (MemoryStack stack = MemoryStack.stackPush())
      {
         IntBuffer pIndex = stack.mallocInt(1);

         // 30 ms cap on the acquire
         int r = acquire(swap.getId(), acquireSems[slot], pIndex, 30_000_000L);

         // An OUT_OF_DATE result only schedules a rebuild; acquiring is not retried within this
         // frame.
         if (r == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR)
         {
            Renderer.scheduleSwapChainUpdate();
         }

         // Negative VkResult values are errors; the positive VK_SUBOPTIMAL_KHR still delivers an image.
         // no image acquired: no generated frame this time
         if (r != VK10.VK_SUCCESS && r != KHRSwapchain.VK_SUBOPTIMAL_KHR)
         {
            return;
         }
         b = pIndex.get(0);
      }

      // The pass depends on the swapchain format, so it is created or rebuilt here, after a
      // successful acquire.
      ensureGenPass(swap);

      // close the current pass so the generation pass can begin
      renderer.endRenderPass();

      VulkanImage finalImage = swap.getColorAttachment();

      RefineScale.readable(finalImage);
      RefineScale.readable(world[cur].getColorAttachment());
      RefineScale.readable(world[cur ^ 1].getColorAttachment());

      RefineTemporal.invViewProj().get(INV.buffer);
      RefineTemporal.prevViewProj().get(PREV.buffer);
      SIZE.putFloat(0, depthW);
      SIZE.putFloat(4, depthH);
      SIZE.putFloat(8, swap.getWidth());
      SIZE.putFloat(12, swap.getHeight());
      DELTA.putFloat(0, RefineTemporal.deltaX());
      DELTA.putFloat(4, RefineTemporal.deltaY());
      DELTA.putFloat(8, RefineTemporal.deltaZ());
      // The fourth DELTA value of 0.5 places the generated frame halfway between the two world
      // frames.
      DELTA.putFloat(12, 0.5f);
      PARAMS.putFloat(0, 1f);
      PARAMS.putFloat(4, handValid ? 1f : 0f);
      PARAMS.putFloat(8, 1f / 170f);
      PARAMS.putFloat(12, MAX_MOTION_UV); // the warp bound
      EXTRA.putFloat(0, RefineTemporal.entityCount());

      // The renderer state and current image are restored in finally, so a failed draw cannot
      // leave the real frame pointing at image b.
      RefineScale.State saved = RefineScale.State.capture();
      int real = Renderer.getCurrentImage();

      try
      {
         RefineScale.State.fullscreen();

         // inputs: current and previous world frame, final image, depth, hand
         VTextureSelector.bindTexture(0, world[cur].getColorAttachment());
         VTextureSelector.bindTexture(1, world[cur ^ 1].getColorAttachment());
         VTextureSelector.bindTexture(2, finalImage);
         VTextureSelector.bindTexture(3, depth);
         VTextureSelector.bindTexture(4, hand);

         GpuFrameTimer.mark(GpuFrameTimer.MARK_FG, false);
         // The generation pass targets the borrowed image b, not the real frame's image.
         Renderer.setCurrentImage(b);
         RefineScale.begin(genPass, swap);
         RefineScale.drawFullscreen(pipeline);
         renderer.endRenderPass();
         GpuFrameTimer.mark(GpuFrameTimer.MARK_FG, true);
      }
      finally
      {
         Renderer.setCurrentImage(real);
         saved.restore();
      }

      generated = true;
      imageB = b;
   }

   public static boolean generated()
   {
      return generated;
   }

   public static long acquireSemaphore(int slot)
   {
      return acquireSems[slot];
   }

   public static long doneSemaphore(int slot)
   {
      return doneSems[slot];
   }

   /** Hands the generated and the real image of this frame to the presenter thread. */
   public static void queuePresent(int slot, long swapchain, int realImage, long realSemaphore, long fence, boolean vsync)
   {
      generated = false;

      if (presenter == null)
      {
         presenter = new Presenter();
      }

      // The generated image is presented on doneSems[slot], which the generation submit must
      // signal.
      presenter.submit(new Presenter.Job(slot, swapchain, imageB, realImage, doneSems[slot], realSemaphore, fence, vsync));
   }

   /** Blocks until the presents queued for this slot have been issued. */
   public static void awaitSlot(int slot)
   {
      if (presenter != null)
      {
         presenter.awaitSlot(slot);
      }
   }

   /** Blocks until every queued present has been issued. */
   public static void drain()
   {
      if (presenter != null)
      {
         presenter.drain();
      }
   }

   /**
    * {@code vkAcquireNextImageKHR} under the present queue lock. Once the presenter thread exists, the
    * acquire is polled with a zero timeout and the lock is released between attempts, so presents are
    * not held up; when the deadline passes (2 s for a negative timeout) OUT_OF_DATE is returned.
    */
   public static int acquire(long swapchain, long semaphore, IntBuffer pIndex, long timeoutNs)
   {
      if (presenter == null)
      {
         Queue presentQueue = DeviceManager.getPresentQueue();
         presentQueue.lock().lock();

         try
         {
            return KHRSwapchain.vkAcquireNextImageKHR(Vulkan.getVkDevice(), swapchain, timeoutNs, semaphore, VK10.VK_NULL_HANDLE, pIndex);
         }
         finally
         {
            presentQueue.lock().unlock();
         }
      }

      // A negative timeout would wait forever, so it is capped at 2 s.
      long deadline = System.nanoTime() + (timeoutNs < 0 ? 2_000_000_000L : timeoutNs);

      while (true)
      {
         int r;
         Queue presentQueue = DeviceManager.getPresentQueue();

         presentQueue.lock().lock();

         try
         {
            // A zero timeout keeps the queue lock held only briefly, so the presenter thread can
            // present between polls.
            r = KHRSwapchain.vkAcquireNextImageKHR(Vulkan.getVkDevice(), swapchain, 0, semaphore, VK10.VK_NULL_HANDLE, pIndex);
         }
         finally
         {
            presentQueue.lock().unlock();
         }

         if (r != VK10.VK_NOT_READY && r != VK10.VK_TIMEOUT)
         {
            return r;
         }

         // Subtracting before comparing stays correct if nanoTime wraps around.
         if (System.nanoTime() - deadline > 0)
         {
            // an expired deadline is reported as out of date
            return KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR;
         }

         // A 50 µs park between polls.
         LockSupport.parkNanos(50_000L);
      }
   }

   public static void onSwapchainRecreated()
   {
      // Semaphores are created per frame in flight and are rebuilt together with the swapchain.
      destroySync();

      if (genPass != null)
      {
         genPass.cleanUp();
         genPass = null;
      }

      prevWorldValid = false;
      worldReady = false;
      generated = false;
   }

   private static boolean ensurePipeline()
   {
      if (pipeline != null)
      {
         return true;
      }

      // A failed pipeline build is not retried; active() stays false for the rest of the session.
      if (failed)
      {
         return false;
      }

      try
      {
         Uniforms.mat4f_uniformMap.put("RefineFgInvViewProj", () -> INV);
         Uniforms.mat4f_uniformMap.put("RefineFgPrevViewProj", () -> PREV);
         Uniforms.vec4f_uniformMap.put("RefineFgSize", () -> SIZE);
         Uniforms.vec4f_uniformMap.put("RefineFgDelta", () -> DELTA);
         Uniforms.vec4f_uniformMap.put("RefineFgParams", () -> PARAMS);
         Uniforms.vec4f_uniformMap.put("RefineFgExtra", () -> EXTRA);
         RefineTemporal.registerEntityUniforms();

         pipeline = RefineScale.createPipeline("refine_fg");
         Initializer.LOGGER.info("ReFine Frame Generation: pipeline ready");
         return true;
      }
      catch (Throwable t)
      {
         failed = true;
         Initializer.LOGGER.error("ReFine Frame Generation disabled: pipeline could not be created", t);
         return false;
      }
   }

   private static void ensureGenPass(SwapChain swap)
   {
      // rebuilt only when the swapchain format changes
      if (genPass != null && genPassFormat == swap.getFormat())
      {
         return;
      }
      if (genPass != null)
      {
         genPass.cleanUp();
      }
      RenderPass.Builder b = RenderPass.builder(swap);
      b.getColorAttachmentInfo().setOps(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK10.VK_ATTACHMENT_STORE_OP_STORE)
         .setFinalLayout(KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);
      // Depth is neither loaded nor stored, since the generated frame only writes colour.
      b.getDepthAttachmentInfo().setOps(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE);
      genPass = b.build();
      genPassFormat = swap.getFormat();
   }

   private static void ensureSync(int frames)
   {
      // Only the array length is checked; a change in frame count recreates both arrays.
      if (acquireSems.length == frames)
      {
         return;
      }

      destroySync();
      acquireSems = new long[frames];
      doneSems = new long[frames];

      try (MemoryStack stack = MemoryStack.stackPush())
      {
         VkSemaphoreCreateInfo info = VkSemaphoreCreateInfo.calloc(stack).sType$Default();
         LongBuffer p = stack.mallocLong(1);

         for (int i = 0; i < frames; i++)
         {
            VK10.vkCreateSemaphore(Vulkan.getVkDevice(), info, null, p);
            acquireSems[i] = p.get(0);
            VK10.vkCreateSemaphore(Vulkan.getVkDevice(), info, null, p);
            doneSems[i] = p.get(0);
         }
      }
   }

   private static void destroySync()
   {
      for (long s : acquireSems)
      {
         VK10.vkDestroySemaphore(Vulkan.getVkDevice(), s, null);
      }

      for (long s : doneSems)
      {
         VK10.vkDestroySemaphore(Vulkan.getVkDevice(), s, null);
      }
      acquireSems = new long[0];
      doneSems = new long[0];
   }

   private static void releaseWorld()
   {
      for (int i = 0; i < 2; i++)
      {
         if (world[i] != null)
         {
            world[i].cleanUp();
            world[i] = null;
         }
      }
      prevWorldValid = false;
   }

   public static void cleanUp()
   {
      if (presenter != null)
      {
         presenter.stop();
         presenter = null;
      }

      releaseWorld();
      destroySync();

      if (worldPass != null)
      {
         worldPass.cleanUp();
         worldPass = null;
      }

      if (genPass != null)
      {
         genPass.cleanUp();
         genPass = null;
      }

      if (pipeline != null)
      {
         pipeline.cleanUp();
         pipeline = null;
      }
   }

   /** Presented frames per second, generated and real together; 0 without a presenter or when idle. */
   public static double outputFps()
   {
      return presenter != null ? presenter.outputFps() : 0;
   }

   /**
    * Presents the generated and then the real image of each frame on its own thread. Without vsync the
    * real image follows half a measured frame interval after the generated one.
    */
   static final class Presenter implements Runnable
   {
      record Job(int slot, long swapchain, int genImage, int realImage, long genSemaphore, long realSemaphore, long fence, boolean vsync)
      {
      }

      private final ArrayDeque<Job> jobs = new ArrayDeque<>();

      /**
       * Indexed by frame slot, so the frame count must not exceed 16.
       */
      private final boolean[] busy = new boolean[16];

      private final Thread thread;

      private boolean running = true;

      private boolean working;

      private final PreciseSleep sleep = new PreciseSleep();

      private volatile long lastDone;
      private long intervalNs;

      private volatile double fps;

      private long fpsWindowStart;
      private int fpsFrames;

      Presenter()
      {
         this.thread = new Thread(this, "ReFine FrameGen presenter");
         this.thread.setDaemon(true);
         this.thread.setPriority(Thread.MAX_PRIORITY);
         this.thread.start();
      }

      synchronized void submit(Job job)
      {
         // Marked busy before the job is queued, so awaitSlot cannot miss it.
         this.busy[job.slot()] = true;
         this.jobs.add(job);
         this.notifyAll();
      }

      synchronized void awaitSlot(int slot)
      {
         while (this.busy[slot])
         {
            waitQuietly();
         }
      }

      synchronized void drain()
      {
         // Waits until the queue is empty and the current job has finished, so no present is still
         // in flight.
         while (!this.jobs.isEmpty() || this.working)
         {
            waitQuietly();
         }
      }

      void stop()
      {
         synchronized (this)
         {
            this.running = false;
            this.notifyAll();
         }

         try
         {
            // The thread is a daemon, so a join that times out cannot keep the JVM alive.
            this.thread.join(2000);
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
      }

      double outputFps()
      {
         // Reports 0 once no frame has finished for 500 ms, so the figure does not freeze.
         return System.nanoTime() - this.lastDone > 500_000_000L ? 0 : this.fps;
      }

      private void waitQuietly()
      {
         try
         {
            this.wait();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
      }

      @Override
      public void run()
      {
         while (true)
         {
            Job job;

            synchronized (this)
            {
               while (this.jobs.isEmpty() && this.running)
               {
                  waitQuietly();
               }

               // With running false, leftover jobs are still presented before the thread exits.
               if (this.jobs.isEmpty())
               {
                  return;
               }

               job = this.jobs.poll();
               this.working = true;
            }

            try
            {
               present(job);
            }
            catch (Throwable t)
            {
               // keep the thread alive; a failed present requests a swapchain rebuild
               Initializer.LOGGER.error("ReFine Frame Generation: present failed", t);

               Renderer.scheduleSwapChainUpdate();
            }
            finally
            {
               synchronized (this)
               {
                  // Cleared in finally, so a failed present cannot leave awaitSlot waiting
                  // forever.
                  this.busy[job.slot()] = false;
                  this.working = false;
                  this.notifyAll();
               }
            }
         }
      }

      private void present(Job job)
      {
         // The wait is limited to 1 s; the fence marks the frame's submission as complete before
         // the present.
         VK10.vkWaitForFences(Vulkan.getVkDevice(), job.fence(), true, 1_000_000_000L);

         long t0 = System.nanoTime();

         if (this.lastDone != 0)
         {
            long dt = t0 - this.lastDone;

            // long stalls are left out of the interval estimate
            if (dt > 0 && dt < 250_000_000L)
            {
               // An exponential moving average weighted 1/8: from 16 ms, a 20 ms sample gives 16.5
               // ms.
               this.intervalNs = this.intervalNs == 0 ? dt : this.intervalNs + (dt - this.intervalNs) / 8;
            }
         }
         this.lastDone = t0;

         presentImage(job.swapchain(), job.genImage(), job.genSemaphore());

         if (!job.vsync() && this.intervalNs > 0)
         {
            // sleep to just short of half an interval, then spin to it
            long target = t0 + this.intervalNs / 2;
            // Wakes 0.3 ms early and spins the rest, because sleeping may overshoot.
            long sleepNs = target - System.nanoTime() - 300_000L;

            if (sleepNs > 0)
            {
               this.sleep.sleep(sleepNs);
            }

            while (System.nanoTime() < target)
            {
               Thread.onSpinWait();
            }
         }

         presentImage(job.swapchain(), job.realImage(), job.realSemaphore());

         this.fpsFrames += 2;
         long now = System.nanoTime();

         if (this.fpsWindowStart == 0)
         {
            this.fpsWindowStart = now;
         }

         if (now - this.fpsWindowStart >= 500_000_000L)
         {
            // Counts two presents per job, so 60 jobs in 0.5 s read as 240 fps.
            this.fps = this.fpsFrames * 1e9 / (now - this.fpsWindowStart);
            this.fpsFrames = 0;
            this.fpsWindowStart = now;
         }
      }

      private static void presentImage(long swapchain, int image, long semaphore)
      {
         try (MemoryStack stack = MemoryStack.stackPush())
         {
            VkPresentInfoKHR info = VkPresentInfoKHR.calloc(stack);
            info.sType(KHRSwapchain.VK_STRUCTURE_TYPE_PRESENT_INFO_KHR);
            info.pWaitSemaphores(stack.longs(semaphore));
            info.swapchainCount(1);
            info.pSwapchains(stack.longs(swapchain));
            info.pImageIndices(stack.ints(image));

            Queue presentQueue = DeviceManager.getPresentQueue();
            int r;

            presentQueue.lock().lock();

            try
            {
               r = KHRSwapchain.vkQueuePresentKHR(presentQueue.queue(), info);
            }
            finally
            {
               presentQueue.lock().unlock();
            }

            if (r == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR || r == KHRSwapchain.VK_SUBOPTIMAL_KHR)
            {
               // the rebuild is only scheduled from this thread
               Renderer.scheduleSwapChainUpdate();
            }
            else if (r != VK10.VK_SUCCESS)
            {
               Initializer.LOGGER.warn("ReFine Frame Generation: present returned {}", r);
            }
         }
      }
   }
}
