/*
 * Derives every coordinate of the settings screen from the GUI size. The screen is a centered box
 * of at most 840x480. Below 450 wide it drops the sidebar and uses smaller margins and padding. It
 * stacks a header bar, a list and a footer bar, and adds an info column beside the list only on
 * wide content. of validates the size and builds the record; sidebarStep then fits the sidebar
 * spacing to a given entry count.
 */
package dev.refine.config.gui;

/** Immutable viewport-fitted coordinates for the custom settings UI. */
public record SettingsLayout(
    int x,
    int y,
    int width,
    int height,
    boolean compact,
    int sidebar,
    int contentX,
    int contentWidth,
    int headerY,
    int categoryX,
    int searchX,
    int searchWidth,
    int listX,
    int listY,
    int listWidth,
    int listHeight,
    int footerY,
    int infoX,
    int infoWidth,
    int rowHeight) {
  public static final int CATEGORY = 100;
  public static final int MAX_WIDTH = 840;
  public static final int MAX_HEIGHT = 480;
  public static final int BAR = 20;
  public static final int BRAND = 40;
  public static final int SIDEBAR_STEP = 26;
  public static final int SIDEBAR_MIN_STEP = 23;

  /**
   * This is the minimum size that of accepts; smaller sizes make it throw.
   */
  public static boolean supported(int width, int height) {
    return width >= 320 && height >= 240;
  }

  public int helpX() {
    return this.contentX + this.contentWidth - 20;
  }

  public int bottom() {
    return this.y + this.height;
  }

  /**
   * The step starts at 26 and drops one at a time until the last entry's bar ends above footerY,
   * stopping at 23 even if it still overflows. For example, with listY 60, footerY 300 and 10
   * entries: 26 gives 314 and 25 gives 305, so it settles on 24, which gives 296.
   */
  public int sidebarStep(int entries) {
    var step = SIDEBAR_STEP;
    while (step > SIDEBAR_MIN_STEP
        && this.listY + Math.max(0, entries - 1) * step + BAR > this.footerY) step--;
    return step;
  }

  public static SettingsLayout of(int screenWidth, int screenHeight) {
    if (!supported(screenWidth, screenHeight)) {
      throw new IllegalArgumentException("Settings need at least 320x240 GUI pixels");
    }
    final var compact = screenWidth < 450;
    // For example, at 800x480 the layout is not compact: marginX is 33 and marginY is 24, giving a
    // 734x432 box.
    final var marginX = compact ? clamp(screenWidth / 32, 6, 16) : clamp(screenWidth / 24, 16, 64);
    final var marginY = compact ? clamp(screenHeight / 28, 6, 14) : clamp(screenHeight / 20, 10, 40);
    final var w = Math.min(MAX_WIDTH, screenWidth - marginX * 2);
    final var h = Math.min(MAX_HEIGHT, screenHeight - marginY * 2);
    final int x = (screenWidth - w) / 2;
    final int y = (screenHeight - h) / 2;
    final var sidebar = compact ? 0 : w < 560 ? 108 : 124;
    final var pad = compact ? 10 : 14;
    final var top = compact ? 8 : 12;
    final var gap = compact ? 6 : 8;
    final var cx = x + sidebar + pad;
    final var cw = w - sidebar - pad * 2;
    final var headerY = y + top;
    final var listY = headerY + BAR + gap;
    final var footerY = y + h - top - BAR;
    final var listHeight = footerY - gap - listY;
    // The info column appears only when the content is at least 560 wide, taking 32% clamped to
    // 180–240. A 12-pixel gap separates it from the list.
    final var info = cw >= 560 ? clamp(cw * 32 / 100, 180, 240) : 0;
    final var listWidth = info == 0 ? cw : cw - info - 12;
    final int categoryX;
    final int searchX;
    final int searchWidth;
    if (compact) {
      // In compact mode the category control moves right by 40 when the content is at least 360
      // wide. The search field fills the space up to a BAR-wide slot plus 4 pixels at the right
      // edge.
      categoryX = cx + (cw >= 360 ? 40 : 0);
      searchX = categoryX + CATEGORY + 6;
      searchWidth = cx + cw - BAR - 4 - searchX;
    } else {
      categoryX = cx;
      // Otherwise the search field is half the content width, clamped to 140–260, and
      // right-aligned against that same slot.
      searchWidth = clamp(cw / 2, 140, 260);
      searchX = cx + cw - BAR - 4 - searchWidth;
    }
    // Rows are taller once the list area reaches 200 pixels.
    final var row = listHeight >= 200 ? 30 : 25;
    return new SettingsLayout(
        x,
        y,
        w,
        h,
        compact,
        sidebar,
        cx,
        cw,
        headerY,
        categoryX,
        searchX,
        searchWidth,
        cx,
        listY,
        listWidth,
        listHeight,
        footerY,
        cx + listWidth + 12,
        info,
        row);
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
