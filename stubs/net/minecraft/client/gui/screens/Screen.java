// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (host program; see README).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A screen: title, size, child listeners with focus and dragging. Mouse events go to the child
 * under the pointer (or the dragged, focused one), key and character events to the focused child.
 */
public abstract class Screen implements GuiEventListener {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    @Nullable
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called when the screen is shown: the first time it builds its widgets, later it rebuilds them. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!initialized) {
            m_7856_();
        } else {
            m_232761_();
        }
        initialized = true;
    }

    /** Called when the window changes size. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** Client tick. */
    public void m_86600_() {
    }

    /** Called when another screen replaces this one. */
    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    /**
     * This stub draws nothing, while Minecraft's Screen draws every renderable widget it holds, so
     * each subclass here must draw its own widgets.
     */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Darkens the world behind the screen; without a world a flat stand-in for the dirt texture. */
    public void m_280273_(GuiGraphics g) {
        // When a world is loaded, Minecraft fills the screen with a vertical gradient, not the
        // single translucent colour used in this stub.
        if (f_96541_.f_91073_ != null) {
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xC8101010);
        } else {
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF211811);
        }
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(@Nullable GuiEventListener listener) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        focused = listener;
    }

    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return focused != null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            m_7897_(false);
            if (focused != null) {
                return focused.m_6348_(mouseX, mouseY, button);
            }
        }
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, amount);
    }

    /** Escape closes the screen; other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft's Screen, Tab and the arrow keys do not move focus between children
        // here. Escape also always closes, without first asking whether the screen allows closing
        // on Escape.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    @Nullable
    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    /**
     * On macOS, Minecraft's Screen checks the Command keys instead, while this stub checks the
     * Control keys on every platform.
     */
    public static boolean m_96637_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || keyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean m_96638_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || keyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static boolean keyDown(int key) {
        return GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(), key) == GLFW.GLFW_PRESS;
    }
}
