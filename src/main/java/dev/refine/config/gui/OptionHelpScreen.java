/*
 * Shows one option's help in a centered panel: its title, an optional value line, and the
 * description wrapped into lines in a text area that can scroll, with a back button in the footer.
 * m_7856_ works out the panel and text-area bounds from the window size and the number of wrapped
 * lines, then stores them in fields. maxScroll, the scroll and key handlers, and m_88315_ all read
 * those fields, so they depend on m_7856_ having run first. The scroll offset survives a re-layout
 * but is clamped to the new limit.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.refine.ui.Theme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Scrollable help panel showing the description of a single option. */
public final class OptionHelpScreen extends Screen {
  /**
   * Pixel height of one wrapped line, used for the panel height, the scroll step and the spacing
   * between drawn lines.
   */
  private static final int LINE = 11;
  private final Screen parent;
  private final @Nullable Component value;
  private final Component description;
  private List<FormattedCharSequence> lines;
  private int left;
  private int right;
  private int top;
  private int bottom;
  private int textTop;
  private int textBottom;
  private int scroll;
  private VButtonWidget back;
  /**
   * Set by key presses and cleared by mouse moves and clicks; each frame it is copied to
   * VAbstractWidget.focusVisible.
   */
  private boolean keyboard;

  public OptionHelpScreen(
      Screen parent, Component title, @Nullable Component value, Component description) {
    super(title);
    this.parent = parent;
    this.value = value;
    this.description = description;
  }

  @Override
  protected void m_7856_() {
    MenuScale.apply(this.f_96541_);
    this.f_96543_ = this.f_96541_.m_91268_().m_85445_();
    this.f_96544_ = this.f_96541_.m_91268_().m_85446_();
    // The panel is at most 520 wide and otherwise leaves 16 pixels on each side; the text is
    // wrapped 34 pixels narrower than the panel.
    var w = Math.min(520, this.f_96543_ - 32);
    this.lines = this.f_96547_.m_92923_(this.description, w - 34);
    var header = this.value == null ? 34 : 46;
    // The height is the header, an 8-pixel gap, the lines, 12 pixels and a 44-pixel footer, kept
    // between 150 and the screen height minus 24. For example, 10 lines with no value gives
    // 34+8+110+12+44 = 208.
    var h = Math.max(150, Math.min(this.f_96544_ - 24, header + 8 + this.lines.size() * LINE + 12 + 44));
    this.left = (this.f_96543_ - w) / 2;
    this.right = this.left + w;
    this.top = (this.f_96544_ - h) / 2;
    this.bottom = this.top + h;
    this.textTop = this.top + header + 8;
    this.textBottom = this.bottom - 44;
    // This keeps the earlier offset but clamps it when the new layout leaves less to scroll.
    this.scroll = Math.min(this.scroll, this.maxScroll());
    // The back button fits its label plus 24 pixels of padding, and is never narrower than 72.
    var bw = Math.max(72, this.f_96547_.m_92852_(CommonComponents.f_130660_) + 24);
    this.back = new VButtonWidget(
        this.right - 14 - bw, this.bottom - 12 - 20, bw, 20, CommonComponents.f_130660_, b -> this.m_7379_());
    this.m_7787_(this.back);
    this.m_7522_(this.back);
    this.back.m_93692_(true);
  }

  private int maxScroll() {
    // Returns the text height that overflows the visible area, or 0 when it fits. For example, 30
    // lines are 330 pixels; in a 120-pixel area the limit is 210.
    return Math.max(0, this.lines.size() * LINE - (this.textBottom - this.textTop));
  }

  @Override
  public boolean m_6050_(double mx, double my, double amount) {
    // Each unit of amount moves two lines (22 pixels), and a positive amount moves toward the top.
    // The event is always reported as handled.
    this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll - (int) (amount * LINE * 2.0)));
    return true;
  }

  @Override
  public void m_94757_(double mx, double my) {
    this.keyboard = false;
    super.m_94757_(mx, my);
  }

  @Override
  public boolean m_6375_(double mx, double my, int button) {
    this.keyboard = false;
    return super.m_6375_(mx, my, button);
  }

  @Override
  public boolean m_7933_(int key, int scan, int modifiers) {
    this.keyboard = true;
    if (key == GLFW.GLFW_KEY_UP
        || key == GLFW.GLFW_KEY_DOWN
        || key == GLFW.GLFW_KEY_PAGE_UP
        || key == GLFW.GLFW_KEY_PAGE_DOWN) {
      // Page keys move by roughly one visible page, expressed in scroll units of two lines
      final var amount = key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN
          ? Math.max(1, (this.textBottom - this.textTop) / (LINE * 2) - 1)
          : 1;
      // Up and PageUp pass a positive amount. For example, a 220-pixel area gives 220/22-1 = 9
      // units, so PageUp moves 198 pixels.
      return this.m_6050_(
          0, 0, key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP ? amount : -amount);
    } else if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
      // Home and End jump straight to the first or last scroll position.
      this.scroll = key == GLFW.GLFW_KEY_HOME ? 0 : this.maxScroll();
      return true;
    }
    return super.m_7933_(key, scan, modifiers);
  }

  @Override
  public void m_7379_() {
    this.f_96541_.m_91152_(this.parent);
  }

  @Override
  public void m_7861_() {
    // Pairs with the MenuScale.apply call in m_7856_.
    MenuScale.restore(this.f_96541_);
  }

  @Override
  public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
    // GuiRenderer keeps the current graphics and pose stack in statics, so they are set before any
    // of its drawing calls.
    GuiRenderer.guiGraphics = g;
    GuiRenderer.setPoseStack(g.m_280168_());
    VAbstractWidget.focusVisible = this.keyboard;
    GuiRenderer.backdrop(g, this.f_96541_, this, this.f_96543_, this.f_96544_);
    GuiRenderer.panel(g, this.left, this.top, this.right - this.left, this.bottom - this.top);
    final var tx = this.left + 14;
    final var tw = this.right - this.left - 28;
    // The title and value are cut to the inner width; the value sits one line below the title, in
    // the accent colour.
    g.m_280056_(this.f_96547_, OptionWidget.fit(this.f_96539_.getString(), tw), tx, this.top + 14, Theme.TEXT, false);
    if (this.value != null) {
      g.m_280056_(this.f_96547_, OptionWidget.fit(this.value.getString(), tw), tx, this.top + 27, Theme.ACCENT, false);
    }
    g.m_280509_(tx, this.textTop - 9, this.right - 14, this.textTop - 8, Theme.LINE);
    // The bounds passed here extend 2 pixels past the text area and are undone by m_280618_ after
    // the loop.
    g.m_280588_(this.left + 1, this.textTop - 2, this.right - 1, this.textBottom + 2);
    var yy = this.textTop - this.scroll;
    for (final var line : this.lines) {
      // Lines lying wholly outside that padded area are skipped, but yy still advances for them.
      if (yy + LINE > this.textTop - 2 && yy < this.textBottom + 2) {
        g.m_280649_(this.f_96547_, line, tx, yy, Theme.TEXT_DIM, false);
      }
      yy += LINE;
    }
    g.m_280618_();
    final var max = this.maxScroll();
    if (max > 0) {
      final var track = this.textBottom - this.textTop;
      // The thumb length follows the visible share of the content: track+max is the full text
      // height. For example, a 120-pixel track with max 210 gives 14400/330 = 43, and the thumb is
      // never shorter than 14.
      final var thumb = Math.max(14, track * track / (track + max));
      // The long arithmetic keeps the product from overflowing; the thumb reaches textTop at
      // scroll 0 and track-thumb below it at max.
      final var ty = this.textTop + (int) ((long) this.scroll * (track - thumb) / max);
      g.m_280509_(this.right - 9, this.textTop, this.right - 7, this.textBottom, Theme.LINE);
      g.m_280509_(this.right - 10, ty, this.right - 6, ty + thumb, Theme.ACCENT_DIM);
      // The scroll hint appears only when there is text to scroll, and is cut to fit left of the
      // back button.
      g.m_280056_(
          this.f_96547_,
          OptionWidget.fit(
              Component.m_237115_("refine.options.help.scroll").getString(),
              this.back.getX() - tx - 10),
          tx,
          this.back.getY() + 6,
          Theme.TEXT_FAINT,
          false);
    }
    this.back.render(mx, my);
  }
}
