/*
 * Runs the game's menu screens as a stack of screen ids, drawing each screen from spriteData
 * rectangles and from frameLayouts frames made of sprite-index and offset triples. The static
 * initializer turns each frame's region entries into cached screen rectangles {imageID, x, y, w,
 * h}, which screens fetch with getLayout to place text, panels and arrows. applyPendingMenu hands
 * the pending key to handleKey for the top screen, which moves that screen's cursor and swaps
 * screens with popMenu and pushMenu. drawMenuStack repaints every stacked screen from the bottom
 * up. loadImages must fill the image slots before any sprite is drawn.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the menu state is one shared set of fields rather than per-instance
 * data.
 */
public final class MenuScreens {
  /**
   * Stage chosen by the menus; it indexes the stageInfo rows and is passed to Arena.enterLevel.
   * Chapter selection maps chapters 0 to 4 onto stages 0, 3, 5, 7 and 9, and challenge mode uses
   * 11.
   */
  public static int stageIndex;

  // Each entry: { imageID, srcX, srcY, width, height [, transform] }; a negative imageID marks a layout region.
  private static short[][] spriteData = {
      { 3, 0, 0, 24, 39 }, { 3, 0, 0, 24, 39, 4 }, { 3, 24, 0, 21, 27 }, { 3, 24, 0, 21, 27, 4 }, { 3, 45, 0, 26, 27 }, { 3, 0, 97, 80, 17 }, { 3, 98, 0, 17, 19 },
      { 3, 76, 0, 22, 18 }, { 3, 80, 88, 34, 21 }, { 3, 76, 0, 22, 18, 4 },
      { -1, 1, 0, 0, 136, 132 },
      { 3, 61, 39, 21, 19 }, { 3, 61, 39, 21, 19, 4 }, { 3, 50, 34, 11, 24 }, { 3, 50, 34, 11, 24, 5 }, { 3, 50, 51, 11, 7 },
      { 3, 0, 39, 16, 16 },
      { 3, 0, 65, 16, 16 },
      { 3, 104, 72, 16, 16 },
      { 3, 62, 27, 12, 12 },
      { 3, 31, 27, 12, 12 },
      { 3, 76, 19, 31, 20, 4 },
      { 3, 107, 19, 13, 27, 4 }, { 3, 107, 19, 7, 27 },
      { 3, 107, 19, 13, 27 },
      { 3, 77, 58, 28, 14 },
      { 3, 76, 19, 31, 20 },
      { 3, 107, 19, 7, 27, 4 },
      { 3, 50, 58, 28, 14 },
      { 7, 0, 0, 26, 13 },
      { 7, 26, 0, 26, 13 },
      { 7, 52, 0, 26, 13 },
      { -1, 1, 0, 0, 126, 132 },
      { -1, 0, 0, 0, 154, 141 },
      { 3, 50, 72, 24, 25 }, { 3, 50, 72, 24, 25, 2 },
      { -1, 2, 0, 0, 21, 19 },
      { -1, 0, 0, 0, 60, 17 },
      { -1, 0, 0, 0, 120, 19 },
      { -1, 1, 0, 0, 90, 20 },
      { -1, 2, 0, 0, 158, 67 },
      { -1, 0, 0, 0, 157, 20 },
      { 4, 0, 0, 26, 26 },
      { -1, 1, 0, 0, 157, 30 },
      { -1, 1, 0, 0, 79, 92 },
      { -1, 1, 0, 0, 157, 26 },
      { -1, 1, 0, 0, 61, 19 },
      { -1, 2, 25, 25, 99, 40 },
      { -1, 0, 0, 2, 123, 46 },
      { -1, 2, 0, 0, 125, 122 },
      { -1, 2, 0, 0, 129, 16 },
      { -1, 0, 0, 0, 100, 16 },
      { -1, 1, 0, 0, 12, 12 },
      { 3, 50, 72, 24, 24 }, { 3, 50, 72, 24, 24, 2 },
      { -1, 0, 0, 0, 148, 133 },
      { -1, 1, 0, 0, 130, 100 },
      { -1, 0, 0, 0, 60, 20 },
      { -1, 0, 0, 0, 70, 20 },
      { -1, 1, 0, 0, 147, 137 },
      { 3, 50, 58, 27, 14 },
      { -1, 2, 0, 0, 150, 44 },
      { -1, 1, 0, 1, 165, 125 },
      { 5, 0, 0, 108, 24 },
      { -1, 0, 0, 0, 68, 4 },
      { -1, 2, 0, 0, 68, 3 },
      { 5, 48, 25, 50, 26 },
      { 5, 17, 37, 27, 11 },
      { 5, 29, 34, 19, 3 },
      { 5, 17, 25, 31, 3, 4 },
      { 5, 17, 25, 31, 3 },
      { 5, 32, 0, 53, 3, 3 },
      { 5, 17, 37, 13, 11 },
      { 5, 17, 37, 13, 11, 3 },
      { -1, 0, 0, 0, 32, 32 },
      { -1, 1, 0, 0, 120, 32 },
      { 5, 29, 0, 57, 3 },
      { 5, 0, 5, 2, 12, 4 },
      { 5, 0, 5, 2, 12 },
      { 5, 30, 37, 14, 11 },
      { 5, 30, 37, 14, 11, 4 }, { 5, 17, 37, 14, 11, 5 }, { 5, 30, 37, 14, 11, 5 },
  };

  // Indexed [id][state][frame]; each frame is a list of { spriteIndex, offsetX, offsetY } triples relative to the screen center.
  private static short[][][][] frameLayouts = {
      {
          {
              { 0, -76, -85, 1, 76, -85, 2, -54, -91, 3, 53, -91, 4, -30, -91, 4, -22, -91, 4, 4, -91, 4, 30, -91, 5, 0, -95,
                  6, -8, -77, 7, -26, -77, 6, 8, -77, 8, 0, -79, 9, 27, -77, 10, 0, 5 },
              { 11, -1, -1 }, { 12, -1, -1 },
              { 13, 0, -19, 14, 0, 19, 15, 0, -4, 15, 0, 3 },
              { 16, 0, 0 },
              { 17, 0, 0 },
              { 18, 0, 0 },
              { 19, 0, 0 },
              { 20, 0, 0 },
              { 21, -32, 94, 22, -81, 90, 23, -64, 90, 24, -54, 90, 23, -71, 90, 25, -67, 91 },
              { 26, 32, 94, 24, 81, 90, 27, 64, 90, 22, 54, 90, 27, 71, 90, 28, 67, 91, 26, 32, 94 },
              { 26, 32, 94, 28, 67, 91, 27, 71, 90, 22, 54, 90, 27, 64, 90, 24, 81, 90, 26, 32, 94, 29, 68, 89 },
              { 25, -67, 91, 23, -71, 90, 24, -54, 90, 23, -64, 90, 22, -81, 90, 21, -32, 94, 30, -68, 90 },
              { 25, -68, 91, 23, -72, 90, 24, -55, 90, 23, -65, 90, 22, -82, 90, 21, -33, 94, 31, -68, 90 },
              { 32, 0, 5, 9, 27, -77,
                  8, 0, -79, 6, 8, -77, 7, -26, -77, 6, -8, -77, 5, 0, -95, 4, 30, -91, 4, 4, -91, 4, -22, -91, 4, -30, -91, 3, 53, -91, 2, -54, -91, 1, 76, -85, 0, -76,
                  -85,
                  5, 0, -95, 8, 0, -79,
                  33, 0, 4,
                  34, -66, -55,
                  35, 66, 64 },
          },
      },

      {
          { { 9, 37, -40, 6, -17, -40, 7, -36, -40, 6, 17, -40, 6, 0, -40, 6, 0, -40, 6, 17, -40, 7, -36, -40, 6, -17, -40, 9, 37, -40, 6, 0, -12, 6, 17, -12, 7,
              -36, -12, 6, -17, -12, 9, 37, -12, 9, 38, 17, 6, -16, 17, 7, -35, 17, 6, 18, 17, 6, 1, 17, 9, 38, 46, 7, -35, 46, 6, 18, 46, 6, 1, 46, 6, -16, 46,
              36, -67, -42, 36, -66, -14, 36, -65, 14, 36, -65, 43, 36, 65, -43, 36, 66, -15, 36, 67, 13, 36, 67, 42, 37, 1, -40, 37, 0, -11, 37, -1, 18, 37, -1,
              47 } },
          { { 38, 13, -56, 39, 3, -28, 36, -59, -28, 36, 63, -29, 40, 0, 18, 41, 0, 66, 42, -65, -56, 41, 0, -28, 43, -1, -56 } },
          { { 38, 15, -49, 44, -39, 18, 44, 42, 18, 42, -63, -50, 45, 0, -50 } },
          { { 46, -1, -56, 47, -1, -21, 46, -1, 15, 47, 2, 50, 48, 0, -20, 48, -1, 50, 34, -51, -32, 34, -51, 38, 35, 52, -8, 35, 51, 62 } },
          { { 49, 0, 1 } },
          { { 6, 17, -22, 6, 0, -22, 7, -36, 5, 6, -17, -22, 7, -36, -22, 6, 17, 36, 9, 37, 36, 6, -17, 5, 6, -17, 36, 7, -36, 36, 9, 37, 5, 6, -17, -22, 6, 0,
              -22, 6, 0, 5, 6, 0, 36, 7, -36, -22, 9, 37, -22, 6, 17, 5, 6, 17, -22, 9, 37, -22, 36, -66, -24, 36, -66, 3, 36, -66, 33, 37, 1, -22, 37, 0, 6, 37,
              -1, 37, 36, 65, -25, 36, 66, 2, 36, 66, 32 } },
          { { 20, 3, -46, 20, 57, -46, 20, 30, -46, 20, 44, -46, 20, 16, -46, 20, 3, -20, 20, 16, -20, 20, 30, -20, 20, 44, -20, 20, 57, -20, 20, 3, 6, 20, 16, 6,
              20, 30, 6, 20, 44, 6, 20, 57, 6, 20, 3, 32, 20, 16, 32, 20, 30, 32, 20, 44, 32, 20, 57, 32, 50, 1, -46, 50, 1, -20, 50, 1, 6, 50, 1, 32, 51, -13, 56,
              52, 3, -46, 52, 17, -46, 52, 30, -46, 52, 44, -46, 52, 57, -46, 52, 3, -20, 52, 16, -20, 52, 30, -20, 52, 44, -20, 52, 57, -20, 52, 3, 6, 52, 16, 6,
              52, 30, 6, 52, 44, 6, 52, 57, 6, 52, 3, 32, 52, 16, 32, 52, 30, 32, 52, 44, 32, 52, 57, 32, 53, -64, -55, 54, 64, 60, 55, -1, 0, 56, -1, -6 } },
          { { 57, -1, -51, 58, -1, -30, 58, -28, -6, 58, -28, 15, 58, -28, 36, 58, -28, 57, 59, 0, 2, 34, -63, -56, 35, 64, 60 } },
          { { 0, -76, -85, 1, 76, -85, 2, -54, -91, 3, 53, -91, 4, -30, -91, 4, -22, -91, 4, 4, -91, 4, 30, -91, 5, 0, -95, 26, 33, 94, 21, -34, 94, 22, -82, 90,
              23, -65, 90, 22, 54, 90, 24, -55, 90, 23, -72, 90, 25, -68, 90, 23, 64, 90, 24, 81, 90, 23, 71, 90, 60, 68, 90, 6, -8, -77, 7, -26, -77, 6, 8, -77, 8,
              0, -79, 9, 27, -77, 6, -8, -77, 7, -26, -77, 6, 8, -77, 8, 0, -79, 9, 27, -77, 20, 3, -46, 20, 57, -46, 20, 30, -46, 20, 44, -46, 20, 16, -46, 20, 3,
              -20, 20, 16, -20, 20, 30, -20, 20, 44, -20, 20, 57, -20, 20, 3, 6, 20, 16, 6, 20, 30, 6, 20, 44, 6, 20, 57, 6, 20, 3, 32, 20, 16, 32, 20, 30, 32, 20,
              44, 32, 20, 57, 32, 50, 1, -46, 50, 1, -20, 50, 1, 6, 50, 1, 32, 51, -13, 56, 52, 3, -46, 52, 17, -46, 52, 30, -46, 52, 44, -46, 52, 57, -46, 52, 3,
              -20, 52, 16, -20, 52, 30, -20, 52, 44, -20, 52, 57, -20, 52, 3, 6, 52, 16, 6, 52, 30, 6, 52, 44, 6, 52, 57, 6, 52, 3, 32, 52, 16, 32, 52, 30, 32, 52,
              44, 32, 52, 57, 32 } },
          { { 61, 0, -21, 61, 0, 26, 34, -73, -48, 35, 72, 56, 62, -1, 4 } },
          { { 0, -76, -85, 1, 76, -85, 2, -54, -91, 3, 53, -91, 4, -30, -91, 4, -22, -91, 4, 4, -91, 4, 30, -91, 5, 0, -95, 26, 33, 94, 21, -34, 94, 22, -82, 90,
              23, -65, 90, 22, 54, 90, 24, -55, 90, 23, -72, 90, 25, -68, 90, 23, 64, 90, 24, 81, 90, 23, 71, 90, 60, 68, 90, 6, -8, -77, 7, -26, -77, 6, 8, -77, 8,
              0, -79, 9, 27, -77, 6, -8, -77, 7, -26, -77, 6, 8, -77, 8, 0, -79, 9, 27, -77, 49, 0, 1 } },
          { { 6, 17, -22, 6, 17, -22, 6, 17, 36, 6, 17, 5, 36, 65, -25, 36, 66, 2, 36, 66, 32, 36, -66, -24, 36, -66, 3, 36, -66, 33, 6, 0, 36, 7, -36, 36, 6, -17,
              36, 9, 37, 36, 9, 37, 5, 6, -17, 5, 7, -36, 5, 6, 0, 5, 9, 37, -22, 6, -17, -22, 7, -36, -22, 6, 0, -22, 6, 0, -22, 7, -36, -22, 6, -17, -22, 9, 37, -22,
              37, 1, -22, 37, 0, 6, 37, -1, 37 } },
          { { 6, 17, -15, 6, 17, -15, 6, 0, 17, 36, 65, -19, 36, 66, 15, 36, -66, -17, 36, -66, 15, 9, 37, 17, 6, -17, 17, 7, -36, 17, 6, 17, 17, 9, 37, -15, 6, -17,
              -15, 7, -36, -15, 6, 0, -15, 6, 0, -15, 7, -36, -15, 6, -17, -15, 9, 37, -15, 37, 1, -15, 37, 0, 18 } },
          { { 9, 37, -48, 6, -17, -48, 7, -36, -48, 6, 17, -48, 6, 0, -48, 6, 0, -48, 6, 17, -48, 7, -36, -48, 6, -17, -48, 6, 16, 35, 9, 37, -48, 6, 0, -21, 6,
              -1, 35, 6, 17, -21, 6, -18, 35, 7, -36, -21, 6, -17, -21, 9, 37, -21, 9, 37, 10, 6, -17, 10, 7, -36, 10, 6, 17, 10, 6, 0, 10, 9, 36, 59, 6, -18, 59,
              7, -37, 59, 6, 16, 59, 6, -1, 59, 37, 1, -48, 37, 0, -20, 37, -1, 11, 37, -1, 36, 37, -1, 60, 36, -66, -50, 36, -66, -23, 36, -66, 7, 36, -66, 34, 36,
              -66, 58, 36, 65, -51, 36, 66, -24, 36, 66, 6, 36, 67, 34, 36, 67, 58, 7, -37, 35, 9, 36, 35 } },
          { { 6, -17, -2, 9, 37, -34, 6, 0, -2, 6, -17, -34, 7, -36, -34, 6, 17, -34, 6, 0, -34, 6, 0, -34, 6, 17, -2, 6, 17, -34, 7, -36, -34, 6, -17, -34, 9,
              37, -34, 6, -1, 32, 6, 16, 32, 7, -37, 32, 6, -18, 32, 9, 36, 32, 37, 1, -34, 37, 0, -1, 37, 3, 33, 36, -67, -36, 36, -66, -4, 36, -67, 30, 36, 65, -37,
              36, 66, -5, 36, 65, 29, 9, 37, -2, 7, -36, -2 } },
          { { 9, 38, -28, 6, -16, -28, 7, -35, -28, 6, 18, -28, 6, 1, -28, 6, 1, -28, 6, 18, -28, 7, -35, -28, 6, -16, -28, 9, 38, -28, 6, 1, -1, 6, 18, -1, 7, -35,
              -1, 6, -16, -1, 9, 38, -1, 9, 38, 30, 6, -16, 30, 7, -35, 30, 6, 18, 30, 6, 1, 30, 37, 2, -28, 37, 1, 0, 37, 0, 31, 36, -65, -30, 36, -65, -3, 36, -65,
              27, 36, 66, -31, 36, 67, -4, 36, 67, 26 } },
      },

      {
          { { 63, -34, -92, 64, -29, -99, 65, -29, -95 } },
          {
              { 66, -68, 90, 66, -19, 90, 66, -20, 77, 66, 31, 90, 66, 81, 90, 67, 0, 57, 68, 61, 102, 69, 74, 102, 70, -77, 102, 66, 30, 77, 66, 80, 77, 68, 23,
                  102, 68, -72, 102, 68, -15, 102, 68, 4, 102, 66, -69, 77, 68, 27, 64, 68, 58, 64, 68, 8, 64, 68, -11, 64, 68, -62, 64, 71, 111, 64, 68, -34, 102, 68,
                  -53, 102, 68, 42, 102, 68, 76, 64, 68, -81, 64, 72, 81, 98, 71, -62, 64, 68, -49, 64, 68, -30, 64, 73, -82, 95, 68, 46, 64, 74, -64, 83, 75, 15, 83,
                  74, 64, 83, 75, -20, 83 },
              { 66, -50, -17, 66, -50, 9, 66, 0, 9, 66, 0, -17, 66, 50, 9, 66, 50, -17, 76, -47, -31, 76, 10, -31, 76, 46, -31, 76, 46, 20, 76, 10, 20, 76, -47, 20,
                  77, 76, 16, 77, 76, -26, 77, 76, -14, 77, 76, -2, 77, 76, 5, 78, -76, -26, 78, -76, -14, 78, -76, -2, 78, -76, 10, 78, -76, 16, 79, -68, 14, 80, 68,
                  14, 81, 68, -25, 82, -68, -25 }
          },
      },
  };

  /**
   * Slots are indexed by a sprite's first field. loadImages fills slots 3 to 7 and leaves the
   * others null.
   */
  static private Image[] images = new Image[20];
  /**
   * Id of the screen on top of the stack, or -1 when no menu is open.
   */
  private static int currentMenu = -1;
  /**
   * Fixed-capacity stack of screen ids. Entries from 0 to menuDepth are live, and the rest are
   * ignored.
   */
  private static int[] menuStack = new int[15];
  /**
   * Index of the top entry in menuStack; -1 means the stack is empty.
   */
  private static int menuDepth = -1;
  /**
   * Rows of the frame most recently fetched with getLayout. Each screen reassigns this field
   * before it indexes it, so a row number means something only within the screen that set it.
   */
  public static int[][] layout;

  static {
    // Marks every slot as empty before any screen is pushed.
    for (int i = 0; i < menuStack.length; i++) {
      menuStack[i] = -1;
    }

    try {
      // Builds the region cache when the class loads, so getLayout works on first use. Any
      // exception is printed and swallowed, so class loading still succeeds.
      buildLayoutCache();
    } catch (Exception e) {
      System.out.println("ERROR! UI getImage()");
      e.printStackTrace();
    }

  }

  // A cursor is { selectedIndex, itemCount, orientation }; orientation 0 moves with keys 4/6, 1 with keys 2/8.
  private static void setCursorState(byte[] cursor, int high, int status) {
    // Selection restarts at the first item. moveCursor then keeps it within 0 to high-1.
    cursor[0] = 0;
    cursor[1] = (byte) high;
    cursor[2] = (byte) status;
  }

  /**
   * The full-screen region {0, 0, 0, 176, 208} has its centre at (88, 104), which is the same
   * centre that buildLayoutCache uses. Frame offsets therefore land where the cached rectangles
   * say they are.
   */
  private static void drawFullFrame(Graphics g, byte[] frameID) {
    drawFrame(g, frameID, new int[] { 0, 0, 0, 176, 208 }, 0, 0);
  }

  // Returns -1 on confirm (keys 12 or 5), -2 on back (key 13), otherwise 0.
  private static int moveCursor(byte[] cursor, int key) {
    int event = 0;
    // Key 4 in a horizontal cursor, or key 2 in a vertical one, moves back and wraps to the last
    // item. With 5 items and index 0, the pre-decrement gives -1, which becomes 4.
    if ((cursor[2] == 0 && key == 4) || (cursor[2] == 1 && key == 2)) {
      cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
    }
    // Key 6 or key 8 moves forward and wraps to the first item. With 5 items and index 4, the
    // pre-increment gives 5, which exceeds 4, so the index becomes 0.
    if ((cursor[2] == 0 && key == 6) || (cursor[2] == 1 && key == 8)) {
      cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
    }

    // Confirm and back are checked whatever the orientation, and after any move, so a single key
    // can never both move the cursor and confirm.
    if (key == 12 || key == 5) {
      event = -1;
    } else if (key == 13) {
      event = -2;
    }

    return event;
  }


  /**
   * Maps the decimal string of the packed id i<<16 | j<<8 | k to that frame's region rows. For
   * example, {1, 11, 0} becomes 65536 + 2816 = "68352".
   */
  private static Hashtable frameCache;

  /**
   * Returns the cached rows for a {group, state, frame} id, or null when that frame holds no
   * region entries and so was never cached.
   */
  public static final int[][] getLayout(final byte[] id) {
    byte i = id[0], j = id[1], k = id[2];
    return (int[][]) frameCache.get(String.valueOf(i << 16 | j << 8 | k));
  }

  /**
   * Runs once from the static initializer and fills frameCache. Only region sprites, marked by a
   * negative first field, become rows, so drawable sprites never appear in a layout.
   */
  private final static void buildLayoutCache() {
    frameCache = new Hashtable();

    Hashtable spriteCache = new Hashtable();

    // Collects the region sprites, keyed by their index as a string so they can be looked up from
    // frame triples.
    for (int i = 0; i < spriteData.length; i++) {
      if (spriteData[i][0] < 0) {
        spriteCache.put(String.valueOf(i), spriteData[i]);
      }
    }

    // With no regions at all, nothing is cached and every getLayout call returns null.
    if (spriteCache.size() == 0)
      return;

    for (int i = 0; i < frameLayouts.length; i++) {
      for (int j = 0; j < frameLayouts[i].length; j++) {
        for (int k = 0; k < frameLayouts[i][j].length; k++) {
          Vector region = new Vector();

          // Counts whole triples of {spriteIndex, offsetX, offsetY}; the frame is read in steps of
          // three.
          int length = frameLayouts[i][j][k].length / 3;
          length = length == 0 ? 1 : length;

          for (int l = 0; l < length; l++) {
            // The key format matches the one used for spriteCache. Triples naming a drawable
            // sprite are skipped here, and drawFrame draws them instead.
            String key = "" + frameLayouts[i][j][k][l * 3];
            if (!spriteCache.containsKey(key)) {
              continue;
            }
            short[] sprite = (short[]) spriteCache.get(key);

            // Always negative in this loop, which marks the row as a region rather than an image.
            short imageID = sprite[0];
            // A region holds its width and height one place later than a drawable sprite.
            short spriteW = sprite[4];
            short spriteH = sprite[5];

            short offX = frameLayouts[i][j][k][l * 3 + 1];
            short offY = frameLayouts[i][j][k][l * 3 + 2];

            // Converts a centre offset to a top-left corner. For challenge frame {49, 0, 1},
            // sprite 49 is 125 by 122, so x = 88 + 0 - 62 = 26 and y = 104 + 1 - 61 = 44, giving
            // the row {-1, 26, 44, 125, 122}.
            int[] entry = { imageID, 176 / 2 + offX - (spriteW >> 1), 208 / 2 + offY - (spriteH >> 1), spriteW, spriteH };

            region.addElement(entry);
          }

          if (region.size() == 0)
            continue;

          // Copies the rows in triple order, so row r is the r-th region triple of the frame; the
          // screens' hard-coded row numbers depend on this order.
          int[][] framedata = new int[region.size()][5];
          for (int dst = 0, src = 0; dst < framedata.length; dst++, src++) {
            framedata[dst] = (int[]) region.elementAt(src);
          }

          // Uses the same packing as getLayout so that lookups hit this entry.
          frameCache.put(String.valueOf(i << 16 | j << 8 | k), framedata);
        }
      }
    }


  }

  /**
   * Draws a frame's drawable sprites around the centre of spriteRegion, shifted by positionX and
   * positionY. Screens pass a layout row plus a small arrow offset to place a marker on that row;
   * drawFullFrame passes the whole screen.
   */
  public static final void drawFrame(Graphics g, byte[] id, int[] spriteRegion, int positionX, int positionY) {

    byte i = id[0], j = id[1], k = id[2];

    // Example: for the row {-1, 26, 44, 125, 122}, the centre is 26 + 62 = 88 and 44 + 61 = 105
    // before any shift.
    int linkedSpritePosX = spriteRegion[1] + (spriteRegion[3] >> 1) + positionX;
    int linkedSpritePosY = spriteRegion[2] + (spriteRegion[4] >> 1) + positionY;

    short[] frame = frameLayouts[i][j][k];
    for (int l = 0; l < frame.length;) {

      short id1 = frame[l++];
      short[] data = spriteData[id1];

      // A region entry draws nothing, but both of its offsets are still consumed so that l stays
      // on a triple boundary.
      if (data[0] < 0) {
        l++;

        l++;
        continue;
      }

      // A sixth sprite field is the transform value passed to drawTile; five-field sprites
      // use 0.
      short anchor = data.length > 5 ? data[5] : 0;

      short offX = frame[l++];
      short offY = frame[l++];

      // A missing image is only reported with the ids involved, and the draw call still follows.
      if (images[data[0]] == null) {
        System.out.println("UI image=null! subImgID=" + id1);
        System.out.println("\tid=" + i + "  state=" + j + "  frameID=" + k);
      }

      // Each sprite is centred on its offset by subtracting half of its width and height, matching
      // the cached region positions.
      Arena.drawTile(g, images[data[0]], data[1], data[2], data[3], data[4], linkedSpritePosX + offX - (data[3] >> 1), linkedSpritePosY + offY - (data[4] >> 1), Graphics.TOP | Graphics.LEFT,
          anchor);
    }

  }

  /**
   * Returns the point in a region row that matches a Graphics anchor, so drawString can be given
   * the same anchor. Anchors without a case leave the point at {0, 0}.
   */
  private static int[] computeAnchor(int[] spriteRegion, int anchor) {
    int[] pos = new int[2];
    switch (anchor) {
    case Graphics.HCENTER | Graphics.VCENTER:
      pos[0] = spriteRegion[1] + (spriteRegion[3] >> 1);
      pos[1] = spriteRegion[2] + (spriteRegion[4] >> 1);
      break;
    case Graphics.LEFT | Graphics.VCENTER:
      pos[0] = spriteRegion[1];
      pos[1] = spriteRegion[2] + (spriteRegion[4] >> 1);
      break;
    case Graphics.RIGHT | Graphics.VCENTER:
      pos[0] = spriteRegion[1] + spriteRegion[3];
      pos[1] = spriteRegion[2] + (spriteRegion[4] >> 1);
      break;
    case Graphics.TOP | Graphics.HCENTER:
      pos[0] = spriteRegion[1] + (spriteRegion[3] >> 1);
      pos[1] = spriteRegion[2];
      break;
    case Graphics.TOP | Graphics.LEFT:
      pos[0] = spriteRegion[1];
      pos[1] = spriteRegion[2];
      break;
    case Graphics.TOP | Graphics.RIGHT:
      pos[0] = spriteRegion[1] + spriteRegion[3];
      pos[1] = spriteRegion[2];
      break;
    case Graphics.BOTTOM | Graphics.HCENTER:
      pos[0] = spriteRegion[1] + (spriteRegion[3] >> 1);
      pos[1] = spriteRegion[2] + spriteRegion[4];
      break;
    case Graphics.BOTTOM | Graphics.LEFT:
      pos[0] = spriteRegion[1];
      pos[1] = spriteRegion[2] + spriteRegion[4];
      break;
    case Graphics.BOTTOM | Graphics.RIGHT:
      pos[0] = spriteRegion[1] + spriteRegion[3];
      pos[1] = spriteRegion[2] + spriteRegion[4];
      break;
    case Graphics.BASELINE | Graphics.HCENTER:
      pos[0] = spriteRegion[1] + (spriteRegion[3] >> 1);
      // Baseline text is placed at the vertical middle of the row, shifted by UiFonts.textTop.
      pos[1] = spriteRegion[2] + (spriteRegion[4] >> 1) + UiFonts.textTop;
      break;
    }
    return pos;
  }

  /**
   * The anchor is used twice: once to pick the point in the row, and again to tell drawString how
   * to align the text at that point.
   */
  public static final void drawTextAt(Graphics g, String text, int[] spriteRegion, int anchor) {
    int[] pos = computeAnchor(spriteRegion, anchor);
    g.drawString(text, pos[0], pos[1], anchor);
  }

  /**
   * Loads each image only when its slot is empty, so repeated calls keep the images already held.
   * A createImage failure is passed to the caller.
   */
  public static final void loadImages() throws Exception {
    if (images[3] == null) {
      images[3] = Image.createImage("/UIres/uitukuai.png");
    }

    if (images[4] == null) {
      images[4] = Image.createImage("/UIres/face.png");
    }

    if (images[5] == null) {
      images[5] = Image.createImage("/UIres/Noname3.png");
    }

    if (images[6] == null) {
      images[6] = Image.createImage("/UIres/fenmian.png");
    }

    if (images[7] == null) {
      images[7] = Image.createImage("/UIres/uifont.png");
    }


  }

  /**
   * If menuID is already on the stack, the stack is cut back to that entry instead of growing. For
   * example, the stack [1, 2] followed by pushMenu(1) leaves [1]. Otherwise the id is pushed. In
   * either case onMenuEnter resets the screen. Handlers usually call popMenu first, which replaces
   * the top screen.
   */
  public static final void pushMenu(int menuID) {
    boolean find = false;
    for (int k = 0; k <= menuDepth; k++) {
      if (menuStack[k] == menuID) {
        find = true;
        menuDepth = k;
        currentMenu = menuStack[menuDepth];
        if (menuDepth > 0) {
        }
        break;
      }
    }

    // No stack bound is checked here, so menuDepth has to stay below menuStack.length.
    if (!find) {
      currentMenu = menuID;
      menuStack[++menuDepth] = currentMenu;

    }
    onMenuEnter(currentMenu);
  }


  /**
   * Arena.keyAction is -1 when no key is pending. It is cleared after being handled, so each press
   * acts once.
   */
  public static final void applyPendingMenu() {
    if (Arena.keyAction != -1) {
      handleKey(currentMenu, Arena.keyAction);
      Arena.keyAction = -1;
    }

  }

  /**
   * The bottom screen is drawn first so that the top screen paints last. Each drawScreen call
   * advances blinkPhase and animFrame, so those counters move once per stacked screen.
   */
  public static final void drawMenuStack(Graphics g) {
    for (int k = 0; k <= menuDepth; k++) {
      drawScreen(g, menuStack[k]);
    }
  }

  /**
   * When the last screen is popped, currentMenu becomes -1. Extra pops on an empty stack leave
   * menuDepth at -1.
   */
  public static final void popMenu() {
    menuDepth--;
    if (menuDepth >= 0) {
      currentMenu = menuStack[menuDepth];
      if (menuDepth > 0) {
      }
    } else {
      currentMenu = -1;
      if (menuDepth < -1) {
        menuDepth = -1;
      }
    }

  }

  /**
   * Resets per-screen state whenever a screen is pushed or returned to. Most screens put their
   * cursor back on the first item; the text screens also restart scrolling.
   */
  private static void onMenuEnter(int menuID) {

    switch (menuID) {
    case 0:
      mainMenuCursor[0] = 0;
      break;
    case 1:
      selectModeCursor[0] = 0;
      break;
    case 2:
      startGameCursor[0] = 0;
      break;
    case 3:
      chapterCursor[0] = 0;
      Arena.loadChapterProgress();
      break;
    case 4:
      tacticCursor[0] = 0;
      break;
    case 5:
      helpMenuCursor[0] = 0;
      break;
    case 6:
      Arena.refreshSaveFlags();
      break;
    case 8:
      // scrollY starts at the text row's height, so the text first appears lower by that many
      // pixels and scrolls up. For defaultFrame, layout[0] is {-1, 25, 43, 126, 132}, giving 132.
      layout = getLayout(creditsLayout);
      scrollY = layout[0][4];
      break;
    case 9:
      layout = getLayout(controlsLayout);
      scrollY = layout[0][4];
      break;
    case 10:
      storyPhase = 0;
      layout = getLayout(storyTextLayout);
      scrollY = layout[0][4];
      break;
    case 16:
      // Starts the sliding item description 180 pixels to the right, just past the 176-pixel
      // screen edge.
      slideOffset = 180;
      break;
    case 20:
      // Copies the current skill levels and skill points into the editable rows used by screen 20.
      loadSkillLevels();
      break;
    case 22:
      // Loads the saved table first so that the new total score is ranked against it; rankingRow
      // then marks the row to edit.
      Arena.loadRanking();
      insertRanking(ItemManager.getTotalScore());
      break;
    }
  }

  // menuID is the screen on top of the stack; key is the game key code (2/4/6/8 move, 5/12 confirm, 13 back).
  private static void handleKey(int menuID, int key) {
    int event = 0;
    switch (menuID) {
    // Main menu, with a horizontal cursor. Items 0 to 4 open mode select (1), controls (9),
    // credits (8), toggle sound in place, or quit. Back has no effect on this screen.
    case 0:
      switch (event = moveCursor(mainMenuCursor, key)) {
      case -1:
        switch (mainMenuCursor[0]) {
        case 0:
          popMenu();
          pushMenu(1);
          break;
        case 1:
          popMenu();
          pushMenu(9);
          break;
        case 2:
          popMenu();
          pushMenu(8);
          break;
        case 3:
          Arena.soundOn = !Arena.soundOn;
          break;
        case 4:
          popMenu();
          Arena.quit();
          break;
        }
        break;
      }
      break;
    // Mode select. Items 0 to 2 open the new or load screen (2), chapter select (3) or challenge
    // (13); back returns to the main menu.
    case 1:
      switch (event = moveCursor(selectModeCursor, key)) {
      case -1:
        switch (selectModeCursor[0]) {
        case 0:
          popMenu();
          pushMenu(2);
          break;
        case 1:
          popMenu();
          pushMenu(3);
          break;
        case 2:
          popMenu();
          pushMenu(13);
          break;
        case 3:
          popMenu();
          pushMenu(5);
          break;
        }
        break;

      case -2:
        popMenu();
        pushMenu(0);
        break;
      }
      break;
    case 2:
      switch (event = moveCursor(startGameCursor, key)) {
      case -1:
        switch (startGameCursor[0]) {
        case 0:
          // A new story game starts at stage 0. stageStarted = true makes the chapter intro call
          // enterLevel with 1.
          stageIndex = 0;
          popMenu();

          stageStarted = true;
          pushMenu(10);

          Arena.gameMode = 0;
          break;
        case 1:
          popMenu();

          // savingMode false makes screen 7 load from a slot rather than write one.
          savingMode = false;

          Arena.gameMode = 0;

          pushMenu(7);
          break;
        }
        break;
      case -2:
        if (currentMenu == 7) {
          popMenu();
          pushMenu(2);
        } else {
          popMenu();
          pushMenu(1);
        }
        break;
      }
      break;

    // Chapter select. gameMode is set to 1 on every key. Confirm works only for a chapter whose
    // clearedFlags entry is set, and each chapter maps to its first stageInfo row before the
    // difficulty screen opens.
    case 3:
      event = moveCursor(chapterCursor, key);
      Arena.gameMode = 1;
      switch (event) {
      case -1:
        if (Arena.clearedFlags[chapterCursor[0]]) {
          switch (chapterCursor[0]) {
          case 0:
            stageIndex = 0;
            popMenu();
            pushMenu(6);
            break;
          case 1:
            stageIndex = 3;
            popMenu();
            pushMenu(6);
            break;
          case 2:
            stageIndex = 5;
            popMenu();
            pushMenu(6);
            break;
          case 3:
            stageIndex = 7;
            popMenu();
            pushMenu(6);
            break;
          case 4:
            stageIndex = 9;
            popMenu();
            pushMenu(6);
            break;
          }
        }
        break;

      case -2:
        popMenu();
        pushMenu(1);
        break;
      }
      break;

    // All three choices set stage 11 in mode 2, then go to the challenge screen.
    case 4:
      switch (event = moveCursor(tacticCursor, key)) {
      case -1:
        Arena.gameMode = 2;
        switch (tacticCursor[0]) {
        case 0:
          stageIndex = 11;
          break;
        case 1:
          stageIndex = 11;
          break;
        case 2:
          stageIndex = 11;
          break;
        }
        popMenu();
        pushMenu(13);
        break;
      case -2:
        popMenu();
        pushMenu(1);
        break;
      }
      break;

    // The cursor index is used directly as the difficulty: 0, 1 or 2.
    case 6:
      switch (event = moveCursor(difficultyCursor, key)) {
      case -1:
        switch (difficultyCursor[0]) {
        case 0:
          Arena.difficulty = 0;
          break;
        case 1:
          Arena.difficulty = 1;
          break;
        case 2:
          Arena.difficulty = 2;
          break;
        }

        popMenu();

        // With both save slots empty there is nothing to load, so play goes straight to the story
        // screen with a new hero, as when the save menu is left.
        if (Arena.saveSummary[0] == null && Arena.saveSummary[1] == null) {
          stageStarted = true;
          pushMenu(10);

        } else {
          // Neither onMenuEnter nor pushMenu reads savingMode for screen 7, so setting it after
          // the push still takes effect before the next key or draw.
          pushMenu(7);
          savingMode = false;
        }
        break;
      case -2:
        popMenu();
        pushMenu(3);
        break;
      }
      break;

    // Save-slot screen. The same cursor serves both modes, and savingMode decides whether confirm
    // writes or loads.
    case 7:
      event = moveCursor(saveSlotCursor, key);

      if (savingMode) {
        switch (event) {
        case -1:
          System.out.println("save this info");
          // Arena numbers its slots from 1, while the cursor counts from 0.
          Arena.saveSlot(saveSlotCursor[0] + 1);
          break;
        case -2:
          popMenu();

          // Levels 2, 4, 6 and 8 are the last stageInfo rows of chapters one to four, so the next
          // stage opens a new chapter and its story screen; other levels go straight to the
          // section intro (11).
          if (Arena.currentLevel == 2 || Arena.currentLevel == 4 || Arena.currentLevel == 6 || Arena.currentLevel == 8) {
            storyPhase = 0;
            pushMenu(10);
          } else {
            pushMenu(11);

          }
          break;
        }
      } else {

        switch (event) {
        case -1:
          Arena.refreshSaveFlags();

          // Only a slot with a summary is loaded; confirming an empty slot leaves this screen
          // open.
          if (Arena.saveSummary[saveSlotCursor[0]] != null) {
            Arena.loadSlot(saveSlotCursor[0] + 1);

            popMenu();

            if (Arena.gameMode == 0) {
              stageStarted = false;

              // The game resumes at the stage after the one saved. For example, saved stage 2
              // gives stageIndex 3, the first section of chapter two.
              stageIndex = Arena.saveSummary[saveSlotCursor[0]][1] + 1;
              pushMenu(10);
            } else if (Arena.gameMode == 1) {
              stageStarted = false;
              pushMenu(10);

            }

          }
          break;
        // In mode 0, back returns to the new or load choice. In mode 1 it starts the chapter fresh
        // from the stage that chapter selection chose.
        case -2:
          popMenu();
          if (Arena.gameMode == 0) {
            pushMenu(2);
          } else if (Arena.gameMode == 1) {
            stageStarted = true;
            pushMenu(10);
          }
          break;
        }
      }
      break;

    case 8:
      switch (event = moveCursor(creditsCursor, key)) {
      case -1:
        popMenu();
        pushMenu(0);
        break;
      case -2:
        popMenu();
        pushMenu(0);
        break;
      }
      break;
    case 9:
      switch (event = moveCursor(controlsCursor, key)) {
      case -1:
        popMenu();
        // Arena.state tells this screen where it was opened from: 2 returns to the main menu, and
        // 6 returns to the in-game settings screen (19), which is what pushes 9.
        if (Arena.state == 2) {
          pushMenu(0);
        } else if (Arena.state == 6) {
          pushMenu(19);
        }
        break;
      case -2:
        popMenu();
        if (Arena.state == 2) {
          pushMenu(0);
        } else if (Arena.state == 6) {
          pushMenu(19);
        }
        break;
      }

      break;

    case 10:
      switch (event = moveCursor(storyCursor, key)) {
      case -1:
        // The first confirm switches from the chapter title to the scrolling story; the second
        // moves on to the section intro.
        if (storyPhase == 0) {
          storyPhase = 1;
        } else if (storyPhase == 1) {
          popMenu();
          pushMenu(11);
        }

        break;
      }
      break;

    case 11:
      switch (event = moveCursor(chapterIntroCursor, key)) {
      case -1:
        popMenu();
        // A stage reached through the menus enters with 1. A stage resumed from a save enters with
        // 64, and stageStarted is then set so later stages use 1.
        if (stageStarted) {
          Arena.enterLevel(stageIndex, 1);
        } else {
          Arena.enterLevel(stageIndex, 64);
          stageStarted = true;
        }
        break;
      }
      break;

    case 13:
      // This screen moves the same cursor as screen 4, so both show the same selection.
      switch (event = moveCursor(tacticCursor, key)) {
      case -1:
        popMenu();
        stageStarted = true;
        Arena.gameMode = 2;
        stageIndex = 11;
        Arena.enterLevel(stageIndex, 1);
        break;
      case -2:
        popMenu();
        pushMenu(1);
        break;
      }
      break;

    // In-game menu. Items 0 to 3 open equipment (16), status (17), victory conditions (18) and
    // settings (19); back pops the menu and calls Arena.setState(4).
    case 15:
      switch (event = moveCursor(gameMenuCursor, key)) {
      case -1:
        switch (gameMenuCursor[0]) {
        case 0:
          popMenu();
          pushMenu(16);
          break;
        case 1:
          popMenu();
          pushMenu(17);
          break;
        case 2:
          popMenu();
          pushMenu(18);
          break;
        case 3:
          popMenu();
          pushMenu(19);
          break;
        }
        break;
      case -2:
        popMenu();
        Arena.setState((byte) 4);
        break;
      }
      break;
    case 16:
      // Without the confirmation dialog, keys 4 and 6 choose the category while keys 2 and 8 move
      // through its items. Each item move restarts the description slide at 176.
      if (!confirmUseItem) {
        event = moveCursor(itemCategoryCursor, key);


        if (key == 2) {
          slideOffset = 176;
          equipSlotIndex--;
          if (equipSlotIndex < 0) {
            equipSlotIndex = 0;
          }
        } else if (key == 8) {
          slideOffset = 176;
          equipSlotIndex++;

          // equipSlotIndex is not reset when the category changes; every equipSlots row has 4
          // entries, so the index stays valid.
          if (equipSlotIndex >= equipSlots[itemCategoryCursor[0]].length) {
            equipSlotIndex = equipSlots[itemCategoryCursor[0]].length - 1;
          }
        }

        switch (event) {
        case -1:
          // An item whose count is 0 or less cannot be equipped, so the dialog is not opened.
          if (ItemManager.itemCounts[equipSlots[itemCategoryCursor[0]][equipSlotIndex]] <= 0) {
            return;
          }
          confirmUseItem = true;
          break;
        case -2:
          popMenu();
          pushMenu(15);
          break;
        }
      } else {
        // While the dialog is open, any key closes it, and only the confirm keys 12 and 5 equip
        // the item.
        if (key == 12 || key == 5) {
          ItemManager.equip((short) equipSlots[itemCategoryCursor[0]][equipSlotIndex]);
        }
        confirmUseItem = false;
      }
      break;
    case 17:
      switch (event = moveCursor(statusCursor, key)) {
      case -1:
        popMenu();
        pushMenu(20);
        break;
      case -2:
        popMenu();
        pushMenu(15);
        break;
      }
      break;

    case 18:
      switch (event = moveCursor(victoryCursor, key)) {
      case -2:
        popMenu();
        pushMenu(15);
        break;
      }
      break;

    case 19:
      switch (event = moveCursor(settingsCursor, key)) {
      case -1:
        switch (settingsCursor[0]) {
        case 0:
          Arena.soundOn = !Arena.soundOn;
          break;
        case 1:
          popMenu();
          pushMenu(9);
          break;
        case 2:
          popMenu();
          Arena.setState((byte) 2);
          break;

        }
        break;
      case -2:
        popMenu();
        pushMenu(15);
        break;
      }
      break;

    // Key 6 spends one point on the selected skill, up to level 5. At level 5 the increment is
    // clamped straight back and no point is spent.
    case 20:
      event = moveCursor(skillCursor, key);
      if (skillPoints > 0 && key == 6) {
        skillLevels[skillCursor[0]][0]++;
        if (skillLevels[skillCursor[0]][0] > 5) {
          skillLevels[skillCursor[0]][0] = 5;
        } else {
          skillPoints--;
        }
      }
      switch (event) {
      case -1:
        // Confirm writes the levels to ItemManager and reads them back. Back leaves without
        // writing, and the next visit reloads the saved values, which drops unconfirmed raises.
        saveSkillLevels();
        loadSkillLevels();
        break;
      case -2:
        popMenu();
        pushMenu(17);
        break;
      }

      break;

    // Both keys open the save screen in saving mode. onMenuEnter does not read savingMode, so
    // whether it is set before or after the push makes no difference.
    case 21:
      switch (event = moveCursor(resultCursor, key)) {
      case -1:
        popMenu();
        pushMenu(7);
        savingMode = true;
        break;
      case -2:
        popMenu();
        savingMode = true;
        pushMenu(7);
        break;
      }
      break;

    case 22:
      // The cursor result is not used. handleNameKey reads Arena.lastKey itself, and lastKey 6
      // stores the typed name and returns to mode select.
      moveCursor(rankingCursor, key);
      handleNameKey(0);
      switch (Arena.lastKey) {
      case 6:
        commitRankingName();
        popMenu();
        pushMenu(1);
        break;
      }
      break;
    }
  }

  /**
   * Runs 0 to 5 and indexes arrowOffsets, so the arrows bob 0, 1, 2, 3, 2, 1 pixels outward.
   */
  private static int blinkPhase = 0;
  private static int scrollY = 0;
  private static byte[] arrowOffsets = new byte[] { 0, 1, 2, 3, 2, 1 };

  /**
   * Runs 0 to 11; halved, it indexes the six pulseColors, so each colour lasts two draws.
   */
  private static int animFrame = 0;
  private static int[] pulseColors = new int[] { 0xffc8c8, 0xff7d7d, 0xff2f2f, 0xff7d7d, 0xffc8c8, 0xffffff };

  /**
   * Paints one screen by id. Most cases clear the screen, fetch their layout into layout, draw the
   * frame art, then place text and arrows on fixed layout rows.
   */
  private static void drawScreen(Graphics g, int menuID) {

    switch (menuID) {
    // Ids -4, -2 and -1 are plain frames without their own key handling.
    case -4:
      clearScreen(g);
      drawFullFrame(g, backdrop);
      break;

    case -2:
      drawDialogFrame(g, 0);
      break;

    case -1:
      drawDialogFrame(g, 0);
      break;

    case 0:
      {
        // Image 6 is centred on the screen centre (88, 104).
        g.drawImage(images[6], 88, 104, Graphics.HCENTER | Graphics.VCENTER);


        g.setColor(0xffffff);
        // Only the selected item's name is shown, at the bottom centre. Item 3 also shows the
        // sound state.
        if (mainMenuCursor[0] == 3) {
          String sound = Arena.soundOn ? "开" : "关";
          g.drawString(mainMenuItemNames[mainMenuCursor[0]] + "  " + sound, 88, 198, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
          g.drawString(mainMenuItemNames[mainMenuCursor[0]], 88, 198, Graphics.BOTTOM | Graphics.HCENTER);
        }

        g.setColor(0xff);
        // The arrows sit at x = 43 and x = 133 and move outward by the current bob offset.
        g.drawString("<", 43 - arrowOffsets[blinkPhase], 198, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(">", 133 + arrowOffsets[blinkPhase], 198, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0xff0000);
        // For a 3-by-3 marker with direction 2 at (1, y), this draws a downward triangle with
        // corners (1, y), (7, y) and (4, y + 6). The triangle's y steps from 198 to 200 with
        // blinkPhase.
        drawTriangleMarker(g, 1, 198 + blinkPhase / 2, 3, 3, 2, Graphics.TOP | Graphics.LEFT);
      }
      break;

    case 1:
      clearScreen(g);
      // In frame {1, 11, 0}, rows 0–2 are right-side marker boxes at about +65, rows 3–5 are
      // left-side boxes at about -66, and rows 6–8 are the centred text boxes.
      layout = getLayout(storyModeLayout);

      // Drawing the screen's own frame draws only its drawable sprites; its regions were already
      // turned into layout rows.
      drawFullFrame(g, storyModeLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      for (int i = 0; i < selectModeItemNames.length; i++) {
        if (i == selectModeCursor[0]) {
          drawFrame(g, arrowLeft, layout[3 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[i], arrowOffsets[blinkPhase], 0);

          // The selected item is red and the others are white.
          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }

        drawTextAt(g, selectModeItemNames[i], layout[6 + i], Graphics.BASELINE | Graphics.HCENTER);


      }

      break;

    case 2:
      clearScreen(g);
      // In frame {1, 12, 0}, rows 0–1 are on the right, rows 2–3 on the left, and rows 4–5 hold
      // the text.
      layout = getLayout(newGameLayout);
      drawFullFrame(g, newGameLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);
      for (int i = 0; i < newGameItemNames.length; i++) {
        if (i == startGameCursor[0]) {
          drawFrame(g, arrowLeft, layout[2 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[i], arrowOffsets[blinkPhase], 0);
          g.setColor(0xff0000);
        } else {

          g.setColor(0xffffff);
        }
        drawTextAt(g, newGameItemNames[i], layout[4 + i], Graphics.BASELINE | Graphics.HCENTER);


      }

      break;

    case 3:
      clearScreen(g);
      // In frame {1, 13, 0}, the text boxes come first (rows 0–4), then the left markers (5–9),
      // then the right markers (10–14).
      layout = getLayout(chapterLayout);

      drawFullFrame(g, chapterLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      for (int i = 0; i < chapterItemNames.length; i++) {
        if (i == chapterCursor[0]) {
          drawFrame(g, arrowLeft, layout[5 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[10 + i], arrowOffsets[blinkPhase], 0);

          // A chapter not yet cleared is drawn grey: light grey when selected and dark grey
          // otherwise, matching the handler's refusal to start it.
          if (Arena.clearedFlags[chapterCursor[0]]) {
            g.setColor(0xff0000);
          } else {
            g.setColor(0xb0b0b0);
          }

        } else {
          if (Arena.clearedFlags[i]) {
            g.setColor(0xffffff);
          } else {
            g.setColor(0x808080);
          }
        }

        drawTextAt(g, chapterItemNames[i], layout[i], Graphics.BASELINE | Graphics.HCENTER);

      }
      break;

    case 4:
      clearScreen(g);
      // In frame {1, 14, 0}, rows 0–2 are text, rows 3–5 are left markers and rows 6–8 are right
      // markers; the difficulty frame below uses the same order.
      layout = getLayout(tacticLayout);
      drawFullFrame(g, tacticLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);
      for (int i = 0; i < tacticItemNames.length; i++) {
        if (i == tacticCursor[0]) {
          drawFrame(g, arrowLeft, layout[3 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[6 + i], arrowOffsets[blinkPhase], 0);
          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }
        drawTextAt(g, tacticItemNames[i], layout[i], Graphics.BASELINE | Graphics.HCENTER);
      }
      break;

    case 6:
      clearScreen(g);
      layout = getLayout(difficultyLayout);
      drawFullFrame(g, difficultyLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);
      for (int i = 0; i < difficultyItemNames.length; i++) {
        if (i == difficultyCursor[0]) {
          drawFrame(g, arrowLeft, layout[3 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[6 + i], arrowOffsets[blinkPhase], 0);
          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }
        drawTextAt(g, difficultyItemNames[i], layout[i], Graphics.BASELINE | Graphics.HCENTER);
      }
      break;

    case 7: {
      // Frame {1, 9, 0} gives rows 0 and 1 as the two 150-by-44 slot boxes and row 2 as a
      // 165-by-125 background panel at (5, 46).
      layout = getLayout(saveMenuLayout);

      clearScreen(g);

      fillPanel(g, 0x5d743c, layout[2]);
      drawFullFrame(g, saveMenuLayout);
      drawFullFrame(g, backdrop);

      // Saving mode and load mode draw different corner tiles (sprites 29 and 30, or 31) over the
      // bottom strip.
      if (savingMode) {
        drawFullFrame(g, saveSlotActive);
        drawFullFrame(g, saveSlotActiveAlt);
      } else {
        drawFullFrame(g, saveSlotIdle);
        drawFullFrame(g, frameOutline);
      }

      g.setColor(0xffffff);
      // The title is placed one font height plus 3 pixels above the first slot box. drawShadowText
      // then paints it again over a black shadow one pixel down-right.
      g.drawString("选择存档:", 88, layout[0][2] - g.getFont().getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
      drawShadowText(g, "选择存档:", 88, layout[0][2] - g.getFont().getHeight() - 3, 0x000000, Graphics.TOP | Graphics.HCENTER);

      // The selected slot uses the plus tile and a pulsing colour; the other slot uses the minus
      // tile and white text.
      for (int i = 0; i < 2; i++) {
        if (i == saveSlotCursor[0]) {
          g.setColor(0xfff0f0);
          tileFill(g, iconPlus, layout[i]);
          g.setColor(pulseColors[animFrame / 2]);
        } else {
          tileFill(g, iconMinus, layout[i]);
          g.setColor(0xffffff);
        }
        // Summaries are refreshed before each slot is read, so a slot just saved shows its new
        // contents on the next draw.
        Arena.refreshSaveFlags();
        if (Arena.saveSummary[i] == null) {
          drawTextAt(g, "空白", layout[i], Graphics.BASELINE | Graphics.HCENTER);
        } else {

          short kills = Arena.saveSummary[i][0];
          short stage = Arena.saveSummary[i][1];
          short level = Arena.saveSummary[i][2];

          // Mode 0 shows the chapter, title and section of the saved stage, with level and kills
          // on a second line. Mode 1 shows only the level.
          if (Arena.gameMode == 0) {
            // Fields of a save: 0 is the kill count, 1 is the stage index into stageInfo, and 2 is
            // the hero's level.
            drawShadowText(g, "第" + stageInfo[stage][0] + "章" + ":" + stageInfo[stage][1] + "<" + stageInfo[stage][2] + ">", layout[i][1] + layout[i][3] / 2,
                layout[i][2], 0x000000, Graphics.TOP | Graphics.HCENTER);
            drawShadowText(g, "等级:" + level + " " + "斩杀数:" + kills, layout[i][1] + layout[i][3] / 2, layout[i][2] + g.getFont().getHeight() + 2, 0x000000,
                Graphics.TOP | Graphics.HCENTER);

          } else if (Arena.gameMode == 1) {
            drawShadowText(g, "等级:" + level, layout[i][1] + layout[i][3] / 2, layout[i][2] + g.getFont().getHeight() + 2, 0x000000,
                Graphics.TOP | Graphics.HCENTER);

          }

        }

      }

    }
      break;

    case 8: {
      clearScreen(g);

      // defaultFrame gives row 0, the 126-by-132 text box, and row 1, the 154-by-141 panel behind
      // it.
      layout = getLayout(creditsLayout);
      fillPanel(g, 0x5d743c, layout[1]);

      drawFullFrame(g, creditsLayout);
      drawFullFrame(g, frameOutline);

      g.setColor(0xffffff);
      // Each '&' in the text starts a new line, and a doubled '&' leaves a blank line.
      int h = drawWrappedText(g, "示例&工作室&&网址:&www.studio.example&客服电话:&000-00000000&客服邮箱:&help@studio.example&&<策划>&王一" + "   " + "赵二&<程序>&孙三" + "   "
          + "周四&<美工>&赵二&<测试>&吴五&", scrollY, layout[0], Graphics.TOP | Graphics.HCENTER);

      // The text moves up 2 pixels per draw. Once its bottom has passed 10 pixels above the box,
      // it restarts at the box height.
      scrollY -= 2;
      if (scrollY < -h - 10) {
        scrollY = layout[0][4];
      }

    }
      break;

    case 9: {
      clearScreen(g);
      layout = getLayout(controlsLayout);
      fillPanel(g, 0x5d743c, layout[1]);

      drawFullFrame(g, controlsLayout);
      drawFullFrame(g, frameOutline);

      g.setColor(0xffffff);
      // The same scrolling as the credits, but with left-aligned text.
      int h = drawWrappedText(
          g,
          "[人物移动]&方向键或数字2/4/6/8键控制人物移动;&[攻击]&方向键中键或数字5键控制人物普通攻击，按1/3/7/9键释放技能；拥有马镫后，按＊号键切换骑马状态；&[菜单操作]&菜单中左软键确认，右软键返回，游戏中左软键调出菜单。",
          scrollY, layout[0], Graphics.TOP | Graphics.LEFT);

      scrollY -= 2;
      if (scrollY < -h - 10) {
        scrollY = layout[0][4];
      }
    }
      break;

    case 10: {

      clearScreen(g);
      layout = getLayout(storyTextLayout);
      fillPanel(g, 0x5d743c, layout[1]);

      drawFullFrame(g, storyTextLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);

      // Phase 0 shows the chapter numeral and title at fixed rows; phase 1 scrolls the story of
      // that chapter.
      if (storyPhase == 0) {
        drawColoredText(g, "第" + stageInfo[stageIndex][0] + "章", 88, 84, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
        drawColoredText(g, stageInfo[stageIndex][1], 88, 114, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
      } else if (storyPhase == 1) {
        g.setColor(0xffffff);

        // toChapter turns the stage into one of the six storyTexts entries.
        int h = drawWrappedText(g, storyTexts[toChapter(stageIndex)], scrollY, layout[0], Graphics.TOP | Graphics.LEFT);

        // Story text moves 1 pixel per draw and restarts as soon as the returned bottom goes below
        // zero.
        scrollY -= 1;
        if (scrollY < -(h)) {
          scrollY = layout[0][4];
        }

      }

    }
      break;

    case 11: {
      clearScreen(g);
      layout = getLayout(chapterIntroLayout);
      fillPanel(g, 0x5d743c, layout[1]);
      drawFullFrame(g, chapterIntroLayout);
      drawFullFrame(g, panelFrame);
      // Shows the section numeral from the third stageInfo column.
      drawColoredText(g, "第" + stageInfo[stageIndex][2] + "节", 88, 104, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
    }
      break;

    case 13: {
      clearScreen(g);

      // Frame {1, 4, 0} has the single text row {-1, 26, 44, 125, 122}.
      layout = getLayout(challengeLayout);
      drawFullFrame(g, challengeLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      g.setColor(0xffffff);

      // Challenge text is drawn with offset 0, so it does not scroll.
      drawWrappedText(g, storyTexts[5], 0, layout[0], Graphics.TOP | Graphics.LEFT);

    }
      break;

    case 15:
      clearScreen(g);
      // In frame {1, 0, 0}, rows 0–3 are left markers, rows 4–7 are right markers and rows 8–11
      // hold the four item names.
      layout = getLayout(gameMenuLayout);

      drawFullFrame(g, gameMenuLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      for (int i = 0; i < gameMenuItemNames.length; i++) {
        if (i == gameMenuCursor[0]) {
          drawFrame(g, arrowLeft, layout[i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[i + 4], arrowOffsets[blinkPhase], 0);

          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }


        drawTextAt(g, gameMenuItemNames[i], layout[i + 8], Graphics.BASELINE | Graphics.HCENTER);

      }

      break;

    case 16: {
      clearScreen(g);

      // In frame {1, 1, 0}, row 0 is the level and kill line, row 1 the category label, rows 2 and
      // 3 the arrows, row 4 the item list and row 5 the description strip.
      layout = getLayout(itemCategoryLayout);

      tileFill(g, iconMinus, layout[1]);
      tileFill(g, iconPlus, layout[4]);
      tileFill(g, iconMinus, layout[6]);

      fillPanel(g, 0x5d743c, layout[5]);
      fillPanel(g, 0x5d743c, layout[7]);
      drawFullFrame(g, itemCategoryLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      g.setColor(0xffffff);

      g.setFont(UiFonts.smallFont);

      // The line is centred in row 0: half the row height minus half the font height gives its
      // top.
      drawColoredText(g, "级别:" + Arena.hero.stats[0] + "斩杀:" + Arena.killCount, layout[0][1] + layout[0][3] / 2, layout[0][2] + layout[0][4] / 2 - g.getFont().getHeight() / 2,
          0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);

      drawFrame(g, arrowLeft, layout[2], -arrowOffsets[blinkPhase], 0);
      drawFrame(g, arrowRight, layout[3], arrowOffsets[blinkPhase], 0);

      String item = null;
      switch (itemCategoryCursor[0]) {
      case 0:
        // Hero stats 20, 21 and 22 hold the equipped item per category, and -1 shows as "无".
        String weaponName = Arena.hero.stats[20] == -1 ? "无" : ItemManager.itemStrings[Arena.hero.stats[20]][0];
        drawColoredText(g, itemCategoryLabels[itemCategoryCursor[0]] + "(" + weaponName + ")", layout[1][1] + layout[1][3] / 2, layout[1][2] + layout[1][4] / 2
            - g.getFont().getHeight() / 2, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < equipSlots[0].length; i++) {

          if (i == equipSlotIndex) {

            // The clip limits the sliding description to row 5 while it moves across.
            g.setClip(layout[5][1], layout[5][2], layout[5][3], layout[5][4]);

            drawColoredText(g, ItemManager.itemStrings[equipSlots[0][equipSlotIndex]][1], slideOffset, layout[5][2] + layout[5][4] / 2 - g.getFont().getHeight() / 2, 0xffffff,
                0x000000, Graphics.TOP | Graphics.LEFT);


            // The full-screen clip is restored before the list is drawn, so the item names are not
            // cut by row 5.
            g.setClip(0, 0, 176, 208);

            // Red or light grey marks the selected item as owned or not owned; white or dark grey
            // does the same for the others.
            if (ItemManager.itemCounts[equipSlots[0][i]] > 0) {
              g.setColor(0xff0000);
            } else {
              g.setColor(0xb0b0b0);
            }

          } else {

            if (ItemManager.itemCounts[equipSlots[0][i]] > 0) {
              g.setColor(0xffffff);
            } else {
              g.setColor(0x808080);
            }
          }


          // Items are listed one font height apart from the top-left corner of row 4.
          item = ItemManager.itemStrings[equipSlots[0][i]][0];
          g.drawString(item, layout[4][1], layout[4][2] + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        break;

      // Same drawing as the weapon branch, for armour items 9 to 12 and hero stat 21.
      case 1:
        String armorName = Arena.hero.stats[21] == -1 ? "无" : ItemManager.itemStrings[Arena.hero.stats[21]][0];
        drawColoredText(g, itemCategoryLabels[itemCategoryCursor[0]] + "(" + armorName + ")", layout[1][1] + layout[1][3] / 2, layout[1][2] + layout[1][4] / 2
            - g.getFont().getHeight() / 2, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < equipSlots[1].length; i++) {

          if (i == equipSlotIndex) {

            g.setClip(layout[5][1], layout[5][2], layout[5][3], layout[5][4]);

            drawColoredText(g, ItemManager.itemStrings[equipSlots[1][equipSlotIndex]][1], slideOffset, layout[5][2] + layout[5][4] / 2 - g.getFont().getHeight() / 2, 0xffffff,
                0x000000, Graphics.TOP | Graphics.LEFT);


            g.setClip(0, 0, 176, 208);

            if (ItemManager.itemCounts[equipSlots[1][i]] > 0) {
              g.setColor(0xff0000);
            } else {
              g.setColor(0xb0b0b0);
            }

          } else {

            if (ItemManager.itemCounts[equipSlots[1][i]] > 0) {
              g.setColor(0xffffff);
            } else {
              g.setColor(0x808080);
            }
          }


          item = ItemManager.itemStrings[equipSlots[1][i]][0];
          g.drawString(item, layout[4][1], layout[4][2] + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        break;

      // Same drawing again, for treasure items 13 to 16 and hero stat 22.
      case 2:
        String treasureName = Arena.hero.stats[22] == -1 ? "无" : ItemManager.itemStrings[Arena.hero.stats[22]][0];
        drawColoredText(g, itemCategoryLabels[itemCategoryCursor[0]] + "(" + treasureName + ")", layout[1][1] + layout[1][3] / 2, layout[1][2] + layout[1][4] / 2
            - g.getFont().getHeight() / 2, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < equipSlots[2].length; i++) {

          if (i == equipSlotIndex) {

            g.setClip(layout[5][1], layout[5][2], layout[5][3], layout[5][4]);

            drawColoredText(g, ItemManager.itemStrings[equipSlots[2][equipSlotIndex]][1], slideOffset, layout[5][2] + layout[5][4] / 2 - g.getFont().getHeight() / 2, 0xffffff,
                0x000000, Graphics.TOP | Graphics.LEFT);


            g.setClip(0, 0, 176, 208);

            if (ItemManager.itemCounts[equipSlots[2][i]] > 0) {
              g.setColor(0xff0000);
            } else {
              g.setColor(0xb0b0b0);
            }

          } else {

            if (ItemManager.itemCounts[equipSlots[2][i]] > 0) {
              g.setColor(0xffffff);
            } else {
              g.setColor(0x808080);
            }

          }


          item = ItemManager.itemStrings[equipSlots[2][i]][0];
          g.drawString(item, layout[4][1], layout[4][2] + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);

        }
        break;

      }

      // The confirmation dialog is painted over the whole item screen after the list.
      if (confirmUseItem) {
        g.setColor(0x0);
        g.fillRect(0, 0, 176, 208);

        clearScreen(g);
        g.setColor(0xffffff);

        drawFullFrame(g, backdrop);
        drawFullFrame(g, panelFrame);
        drawFullFrame(g, frameOutline);

        g.drawString("是否确定使用该装备?", 88, 104, Graphics.TOP | Graphics.HCENTER);

        drawColoredText(g, "是否确定使用该装备?", 88, 104, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);


      }

      // The description slides left 3 pixels per draw and restarts at 176 after passing -176,
      // which takes about 118 draws.
      slideOffset -= slideSpeed;
      if (slideOffset < -176) {
        slideOffset = 176;
      }


    }
      break;

    case 17: {
      clearScreen(g);
      // In frame {1, 2, 0}, row 0 is the header, row 1 the hero stats list, row 2 the skill levels
      // and row 3 the panel.
      layout = getLayout(statusLayout);
      fillPanel(g, 0x5d743c, layout[3]);
      drawFullFrame(g, statusLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      g.setColor(0x0);

      tileFill(g, iconPlus, layout[1]);
      tileFill(g, iconMinus, layout[2]);

      drawColoredText(g, "级别:" + Arena.hero.stats[0] + "斩杀:" + Arena.killCount, layout[0][1] + layout[0][3] / 2, layout[0][2] + layout[0][4] / 2 - g.getFont().getHeight() / 2,
          0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);

      // Rows step down one font height each, all starting at the top-left of row 1.
      g.drawString("体力:" + Arena.hero.stats[3] + "/" + Arena.hero.stats[4], layout[1][1], layout[1][2], Graphics.LEFT | Graphics.TOP);
      g.drawString("怒气:" + Arena.hero.stats[5] + "/" + Arena.hero.stats[6], layout[1][1], layout[1][2] + 1 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
      g.drawString("武力:" + Arena.hero.stats[7], layout[1][1], layout[1][2] + 2 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);

      g.drawString("防御:" + Arena.hero.stats[8], layout[1][1], layout[1][2] + 3 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
      g.drawString("速度:" + Arena.hero.stats[1], layout[1][1], layout[1][2] + 4 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);

      // The skill lines read ItemManager levels 2, 0, 1 and 3, in that order.
      g.drawString("冲刺:" + ItemManager.getLevel(2), layout[2][1], layout[2][2] + 0 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
      g.drawString("回旋:" + ItemManager.getLevel(0), layout[2][1], layout[2][2] + 1 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
      g.drawString("刀气:" + ItemManager.getLevel(1), layout[2][1], layout[2][2] + 2 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
      g.drawString("无双:" + ItemManager.getLevel(3), layout[2][1], layout[2][2] + 3 * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);

    }
      break;

    case 18: {
      clearScreen(g);
      // In frame {1, 3, 0}, rows 0 and 2 are headings, rows 1 and 3 hold the conditions, and rows
      // 4 and 5 are background panels.
      layout = getLayout(victoryLayout);
      fillPanel(g, 0x5d743c, layout[4]);
      fillPanel(g, 0x5d743c, layout[5]);
      drawFullFrame(g, victoryLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, frameOutline);

      drawColoredText(g, "胜利条件", layout[0][1] + layout[0][3] / 2, layout[0][2] + layout[0][4] / 2 - g.getFont().getHeight() / 2, 0xffffff, 0x000000, Graphics.TOP
          | Graphics.HCENTER);
      drawColoredText(g, "败北条件", layout[2][1] + layout[2][3] / 2, layout[2][2] + layout[2][4] / 2 - g.getFont().getHeight() / 2, 0xffffff, 0x000000, Graphics.TOP
          | Graphics.HCENTER);

      // currentStage returns Arena.currentLevel, which picks one of the 12 victoryConditions rows.
      drawColoredText(g, victoryConditions[currentStage()][0], layout[1][1] + layout[1][3] / 2, layout[1][2] + layout[1][4] / 2 - g.getFont().getHeight() / 2, 0xffffff,
          0x000000, Graphics.TOP | Graphics.HCENTER);
      drawColoredText(g, victoryConditions[currentStage()][1], layout[3][1] + layout[3][3] / 2, layout[3][2] + layout[3][4] / 2 - g.getFont().getHeight() / 2, 0xffffff,
          0x000000, Graphics.TOP | Graphics.HCENTER);

    }
      break;

    case 19:
      clearScreen(g);
      // In frame {1, 5, 0}, rows 0–2 are left markers, rows 3–5 are text and rows 6–8 are right
      // markers.
      layout = getLayout(settingsLayout);

      drawFullFrame(g, settingsLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);

      for (int i = 0; i < settingsItemNames.length; i++) {
        if (i == settingsCursor[0]) {
          drawFrame(g, arrowLeft, layout[0 + i], -arrowOffsets[blinkPhase], 0);
          drawFrame(g, arrowRight, layout[6 + i], arrowOffsets[blinkPhase], 0);

          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }

        // Item 0 shows the sound state after its name.
        if (i == 0) {
          if (Arena.soundOn) {
            drawTextAt(g, settingsItemNames[i] + "<开>", layout[3 + i], Graphics.BASELINE | Graphics.HCENTER);
          } else {
            drawTextAt(g, settingsItemNames[i] + "<关>", layout[3 + i], Graphics.BASELINE | Graphics.HCENTER);
          }
        } else {
          drawTextAt(g, settingsItemNames[i], layout[3 + i], Graphics.BASELINE | Graphics.HCENTER);
        }


      }
      break;

    case 20: {
      clearScreen(g);
      // Frame {1, 6, 0} gives rows 0–3 for the skill names, row 4 for the points line, rows 5–24
      // for five level boxes per skill, row 25 for a panel and row 26 for a tiled box.
      layout = getLayout(skillLayout);
      fillPanel(g, 0x5d743c, layout[25]);
      tileFill(g, iconPlus, layout[26]);
      drawFullFrame(g, skillLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);
      drawFullFrame(g, frameOutline);
      g.setColor(0x0);
      drawTextAt(g, "剩余技能点:" + skillPoints, layout[4], Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < skillLabels.length; i++) {
        if (i == skillCursor[0]) {
          g.setColor(0xff0000);
        } else {
          g.setColor(0xffffff);
        }
        drawShadowText(g, skillPrefixes[i] + ItemManager.getLevel(i), layout[i][1], layout[i][2] + layout[i][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP
            | Graphics.LEFT);

        // Skill i fills boxes from skillLevels[i][1] onward, one per level. For example, skill 1
        // at level 3 fills rows 10, 11 and 12.
        for (int j = 0; j < skillLevels[i][0]; j++) {
          drawFrame(g, bulletIcon, layout[skillLevels[i][1] + j], 0, 0);
        }

      }

    }
      break;

    case 21: {
      clearScreen(g);
      // In frame {1, 7, 0}, row 0 is the title, row 1 the rank name, rows 2 to 5 hold score, time,
      // kills and reward, and row 6 is the panel.
      layout = getLayout(resultLayout);
      fillPanel(g, 0x5d743c, layout[6]);
      drawFullFrame(g, resultLayout);
      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);

      g.setFont(UiFonts.smallFont);
      g.setColor(0x0);
      drawTextAt(g, "过关评定", layout[0], Graphics.TOP | Graphics.HCENTER);

      g.setColor(0xffffff);
      drawShadowText(g, "分数:" + ItemManager.getTotalScore(), layout[2][1], layout[2][2] + layout[2][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP |
          Graphics.LEFT);
      drawShadowText(g, "时间:" + ItemManager.getTimeBonus(), layout[3][1], layout[3][2] + layout[3][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP |
          Graphics.LEFT);
      drawShadowText(g, "斩杀:" + Arena.killCount, layout[4][1], layout[4][2] + layout[4][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP | Graphics.LEFT);

      g.setColor(0xff0000);

      drawShadowText(g, ItemManager.rankName(), layout[1][1] + layout[1][3] / 2, layout[1][2] + layout[1][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP
          | Graphics.HCENTER);

      if (Arena.gameMode == 0) {
        g.setColor(0xffffff);
        // rollDrop is called on each redraw of this screen. Each of its two ids is shown only when
        // it is not -1.
        int[] newSkill = ItemManager.rollDrop(Arena.currentLevel);

        String current = " ";
        if (newSkill[0] != -1) {
          current += ItemManager.itemStrings[newSkill[0]][0];
        }
        current += " ";
        if (newSkill[1] != -1) {
          current += ItemManager.itemStrings[newSkill[1]][0];
        }


        drawShadowText(g, "奖励物品:" + current, layout[5][1], layout[5][2] + layout[5][4] / 2 - g.getFont().getHeight() / 2, 0x000000, Graphics.TOP | Graphics.LEFT);
      }

    }
      break;

    case 22:
      clearScreen(g);
      // Frame {1, 10, 0} has one text row, {-1, 26, 44, 125, 122}, which serves as both the title
      // box and the table area.
      layout = getLayout(rankingLayout);

      drawFullFrame(g, backdrop);
      drawFullFrame(g, panelFrame);

      g.setColor(0xff0000);
      drawTextAt(g, "排行榜", layout[0], Graphics.TOP | Graphics.HCENTER);

      g.setColor(0xffffff);
      drawRankingList(g, layout[0]);

      break;

    case 23:
      clearScreen(g);
      // defaultFrame rows again: row 1 is the panel and the frame art is drawn on top of it.
      layout = getLayout(fallbackLayout);
      fillPanel(g, 0x5d743c, layout[1]);
      drawFullFrame(g, fallbackLayout);
      drawFullFrame(g, fallbackLayout);
      drawFullFrame(g, panelFrame);
      break;
    }


    // Both counters advance once per drawn screen and wrap, at 6 and 12.
    blinkPhase++;
    if (blinkPhase >= 6) {
      blinkPhase = 0;
    }

    animFrame++;
    if (animFrame >= 12) {
      animFrame = 0;
    }
  }

  /**
   * Frame {11, -1, -1}: sprite 11 drawn 1 pixel up and left of a row centre.
   */
  private static final byte[] arrowRight = new byte[] { 0, 0, 1 };
  /**
   * Frame {12, -1, -1}: sprite 11's rectangle with the transform value 4.
   */
  private static final byte[] arrowLeft = new byte[] { 0, 0, 2 };
  /**
   * Frame {19, 0, 0}: a 12-by-12 tile drawn in each skill level box.
   */
  private static final byte[] bulletIcon = new byte[] { 0, 0, 7 };
  /**
   * Frame 9 of group 0 draws sprites about 90 pixels below centre on the left half; frame 10
   * mirrors them on the right.
   */
  private static final byte[] panelFrame = new byte[] { 0, 0, 9 };
  private static final byte[] frameOutline = new byte[] { 0, 0, 10 };
  /**
   * Frames 11, 12 and 13 repeat one half of that bottom strip and add the image-7 tile 29, 30 or
   * 31.
   */
  private static final byte[] saveSlotActive = new byte[] { 0, 0, 11 };
  private static final byte[] saveSlotActiveAlt = new byte[] { 0, 0, 12 };
  private static final byte[] saveSlotIdle = new byte[] { 0, 0, 13 };

  /**
   * Single-sprite frames of 16-by-16 tiles (sprites 16 and 17) that tileFill repeats across a box.
   */
  public static final byte[] iconPlus = new byte[] { 0, 0, 4 };
  public static final byte[] iconMinus = new byte[] { 0, 0, 5 };
  private static byte[] iconUp = new byte[] { 0, 0, 6 };
  /**
   * Frame 0 of group 0 draws the top strip and holds one 136-by-132 region.
   */
  private static final byte[] backdrop = new byte[] { 0, 0, 0 };
  /**
   * Frame 14 of group 0, whose rows are the 126-by-132 text box at (25, 43) and the 154-by-141
   * panel at (11, 38); several text screens share it.
   */
  public static final byte[] defaultFrame = new byte[] { 0, 0, 14 };

  private static final String[] mainMenuItemNames = { "开始游戏", "帮助", "关于", "声音", "退出", };

  /**
   * Cursor arrays are {selected, count, orientation}, each set up in the static block that follows
   * it.
   */
  private static byte[] mainMenuCursor = new byte[3];
  static {
    // Five items moved with keys 4 and 6, matching the five names.
    setCursorState(mainMenuCursor, 5, 0);
  }

  private static final byte[] storyModeLayout = { 1, 11, 0 };

  private static final String[] selectModeItemNames = { "故事模式", "关卡模式", "挑战模式", };
  /**
   * Three items, vertical, so keys 2 and 8 move it.
   */
  private static byte[] selectModeCursor = new byte[3];

  static {
    setCursorState(selectModeCursor, 3, 1);
  }


  private static final byte[] newGameLayout = { 1, 12, 0 };

  private static final String[] newGameItemNames = { "新游戏", " 读取记录", };
  private static byte[] startGameCursor = new byte[3];

  static {
    setCursorState(startGameCursor, 2, 1);
  }

  private static final byte[] chapterLayout = { 1, 13, 0 };
  /**
   * One name per chapter, in stageInfo order; the handler maps index n to that chapter's first
   * stage.
   */
  private static final String[] chapterItemNames = { "黄巾之乱", "先锋军", "温酒斩华雄", "虎牢关", "人中吕布" };
  private static byte[] chapterCursor = new byte[3];

  static {
    setCursorState(chapterCursor, 5, 1);
  }

  private static final byte[] tacticLayout = { 1, 14, 0 };
  private static final String[] tacticItemNames = { "神速", "守护", "暴风", };
  /**
   * Also used by screen 13, so the tactic and challenge screens share one selection.
   */
  private static byte[] tacticCursor = new byte[3];
  static {
    setCursorState(tacticCursor, 3, 1);
  }

  private static byte[] helpMenuCursor = new byte[3];
  static {
    setCursorState(helpMenuCursor, 3, 1);
  }

  private static final byte[] difficultyLayout = { 1, 15, 0 };
  private static final String[] difficultyItemNames = { "简单", "正常", "困难", };
  private static byte[] difficultyCursor = new byte[3];
  static {
    setCursorState(difficultyCursor, 3, 1);
  }

  private static final byte[] saveMenuLayout = { 1, 9, 0 };
  /**
   * True makes screen 7 write the chosen slot; false makes it load one.
   */
  public static boolean savingMode = false;
  private static byte[] saveSlotCursor = new byte[3];
  static {
    setCursorState(saveSlotCursor, 2, 1);
  }

  /**
   * Credits, controls, story text and the section intro all read defaultFrame, whose row 0 is the
   * text box.
   */
  private static final byte[] creditsLayout = defaultFrame;
  private static byte[] creditsCursor = new byte[3];
  static {
    setCursorState(saveSlotCursor, 2, 1);
  }

  private static final byte[] controlsLayout = defaultFrame;
  private static byte[] controlsCursor = new byte[3];
  static {
    setCursorState(saveSlotCursor, 2, 1);
  }

  private static final byte[] storyTextLayout = defaultFrame;
  /**
   * 0 shows the chapter title and 1 scrolls the story text; onMenuEnter(10) resets it to 0.
   */
  private static int storyPhase = 0;

  private static byte[] storyCursor = new byte[3];
  static {
    setCursorState(storyCursor, 2, 1);
  }

  /**
   * True when the next enterLevel call starts a stage fresh, and false right after a save is
   * loaded.
   */
  public static boolean stageStarted = false;

  private static final byte[] chapterIntroLayout = defaultFrame;
  private static byte[] chapterIntroCursor = new byte[3];
  static {
    setCursorState(chapterIntroCursor, 2, 1);
  }

  private static final byte[] challengeLayout = new byte[] { 1, 4, 0 };
  private static byte[] challengeCursor = new byte[3];

  static {
    setCursorState(challengeCursor, 2, 1);
  }

  private static final byte[] gameMenuLayout = new byte[] { 1, 0, 0 };
  private static final String[] gameMenuItemNames = { "武器装备", "人物属性", "胜负条件", "系统设置" };
  private static byte[] gameMenuCursor = new byte[3];

  static {
    setCursorState(gameMenuCursor, 4, 1);
  }

  private static final byte[] itemCategoryLayout = new byte[] { 1, 1, 0 };
  private static final String[] itemCategoryLabels = { "武器", "护甲", "宝物", };
  /**
   * Item row within the chosen category, 0 to 3.
   */
  private static int equipSlotIndex = 0;

  /**
   * True while the equip confirmation dialog is open; screen 16's key handling and drawing both
   * branch on it.
   */
  private static boolean confirmUseItem = false;

  /**
   * X position of the sliding item description, in pixels.
   */
  private static int slideOffset;
  /**
   * Pixels the description moves per draw.
   */
  private static int slideSpeed = 3;

  /**
   * Horizontal, so keys 4 and 6 change the category while keys 2 and 8 stay free for the item
   * list.
   */
  private static byte[] itemCategoryCursor = new byte[3];
  static {
    setCursorState(itemCategoryCursor, 3, 0);
  }

  private static final byte[] statusLayout = new byte[] { 1, 2, 0 };
  private static byte[] statusCursor = new byte[3];
  static {
    setCursorState(statusCursor, 4, 1);
  }

  private static final byte[] victoryLayout = new byte[] { 1, 3, 0 };
  private static byte[] victoryCursor = new byte[3];
  static {
    setCursorState(victoryCursor, 4, 1);
  }

  private static final byte[] settingsLayout = new byte[] { 1, 5, 0 };
  private static final String[] settingsItemNames = { "声音", "操作说明", "退出游戏", };
  private static byte[] settingsCursor = new byte[3];
  static {
    setCursorState(settingsCursor, 3, 1);
  }

  private static final byte[] skillLayout = new byte[] { 1, 6, 0 };
  private static final String[] skillLabels = { "冲刺", "回旋", "刀气", "无双", };
  private static byte[] skillCursor = new byte[3];
  static {
    setCursorState(skillCursor, 4, 1);
  }

  private static final byte[] resultLayout = new byte[] { 1, 7, 0 };
  private static byte[] resultCursor = new byte[3];
  static {
    setCursorState(resultCursor, 4, 1);
  }

  /**
   * Six positions, one per ranking row.
   */
  private static final byte[] rankingLayout = new byte[] { 1, 10, 0 };
  private static byte[] rankingCursor = new byte[3];
  static {
    setCursorState(rankingCursor, 6, 1);
  }

  public final static byte[] fallbackLayout = defaultFrame;

  /**
   * Frame {63, 64, 65}: a 108-by-24 bar image plus two regions, 68 by 4 at (25, 3) for health and
   * 68 by 3 at (25, 8) for rage.
   */
  private final static byte[] hpBarLayout = new byte[] { 2, 0, 0 };
  public final static byte[] dialogLayout = new byte[] { 2, 1, 0 };


  /**
   * Counts 0 to 3 while the rage bar is full, so its red outline shows one draw in four.
   */
  private static int flashPhase = 0;

  /**
   * One {win, lose} pair per Arena.currentLevel value, 0 to 11; row 11 is the timed challenge.
   */
  private final static String[][] victoryConditions = {
      { "占领全部据点", "关羽战死" },
      { "占领全部据点", "关羽战死" },
      { "斩杀张角", "关羽战死" },
      { "占领全部据点", "关羽战死" },
      { "斩杀高顺", "关羽战死" },
      { "占领全部据点", "关羽战死" },
      { "斩杀华雄", "关羽战死" },
      { "占领全部据点", "关羽战死" },
      { "击破张辽军", "关羽战死" },
      { "占领全部据点", "关羽战死" },
      { "击破吕布军", "关羽战死" },
      { "限时杀敌", "关羽战死" },

  };

  /**
   * Rows are {chapter numeral, chapter title, section numeral}, indexed by stage 0 to 10.
   */
  private final static String[][] stageInfo = new String[][] {
      { "一", "黄巾之乱", "一" },
      { "一", "黄巾之乱", "二" },
      { "一", "黄巾之乱", "三" },
      { "二", "先锋军", "一" },
      { "二", "先锋军", "二" },
      { "三", "温酒斩华雄", "一" },
      { "三", "温酒斩华雄", "二" },
      { "四", "虎牢关", "一" },
      { "四", "虎牢关", "二" },
      { "五", "人中吕布", "一" },
      { "五", "人中吕布", "二" },
  };

  /**
   * Indexed by toChapter. Entry 5 is the challenge text, and '&' breaks lines in drawWrappedText.
   */
  public final static String[] storyTexts = new String[] {
      "公元184年，黄巾起义爆发，义军领袖张角以“苍天已死，黄巾当立”为口号，号召广大人民起来推翻腐朽的东汉王朝，一时间，响应者无数。义军所到之处，诛杀官吏，焚毁官衙。惊恐万分的汉灵帝慌忙调集各州兵马进剿，当时还是白身的刘备协关羽张飞加入了讨伐军。&一代名将由此登上了历史的舞台......",
      "十常侍之乱后，西北军阀董卓以“勤王”为名，进兵洛阳，废少帝而改立陈留王为帝，专横跋扈，独揽朝政。&各地诸侯不满，拥立冀州牧袁绍为盟主，集十八路大军讨伐董卓。当时在公孙瓒帐下听用的关羽，也随军出战，首战董卓军先锋高顺。",
      "收到高顺败退的消息后，董卓十分震惊，遂派大将华雄前去迎敌。联合军派孙坚为先部进攻华雄，却因为粮草不足，导致士气降低，结果被华雄军围住，危在旦夕。&此时，身处公孙瓒帐下的刘备，在接到命令后，会同义弟关羽前去营救孙坚。",
      "随着华雄被关羽斩杀，董卓终于恐慌了起来。先锋被击溃，大将被斩，让董卓清楚的认识到联合军的实力，却有动摇其根本的可能。为了巩固自己的统治，董卓派遣自己的首号大将，具有“人中吕布”之称的吕布奉先，随同偏将张辽据守虎牢关。",
      "张辽败退后，联合军继续前进，却遇到了有“人中吕布”之称的吕布奉先，连斩联合军数将，军不得前，士气大跌。眼看虎牢关只差一点便下，却无法突破吕布分毫。",

      "任务：&在10分钟内，敌兵会不断的从四周涌出，斩杀尽可能多的敌兵。", };

  /**
   * Item ids per category in itemCategoryLabels order. They index ItemManager.itemStrings and
   * itemCounts.
   */
  private final static int[][] equipSlots = {
      { 5, 6, 7, 8, },
      { 9, 10, 11, 12, },
      { 13, 14, 15, 16, },

  };

  private final static String[] skillPrefixes = { "回旋:", "刀气:", "冲刺:", "无双:", };
  // Each entry: { current level, index of the first level marker in the skill layout }.
  private static final short[][] skillLevels = new short[][] {

  { 0, 5 }, { 0, 10 }, { 0, 15 }, { 0, 20 },
  };

  /**
   * Copy of hero stat 14 while screen 20 is open; saveSkillLevels writes it back.
   */
  private static int skillPoints = 0;

  /**
   * The ranking holds six rows, kept in descending score order by insertRanking.
   */
  public static String[] rankingNames = new String[6];
  /**
   * Scores matching rankingNames row for row, highest first.
   */
  public static int[] rankingScores = new int[6];
  /**
   * Row being named after insertRanking, or -1 when the score did not place.
   */
  public static int rankingRow;

  /**
   * Name being typed for the ranking row; insertRanking reloads it with the placeholder.
   */
  public static StringBuffer nameBuffer = new StringBuffer("mig");
  /**
   * Character position that the next keypad letter overwrites.
   */
  public static int nameCursor = 0;

  /**
   * Increments each time the cursor character is drawn, which drives its blink.
   */
  public static int nameBlink;

  /**
   * Letters per keypad group, with groups 0 to 9 for the digit keys, 10 for star and 11 for pound.
   */
  private final static String[] keyLetters = new String[] { " 0", ".1", "ABC2abc", "DEF3def", "GHI4ghi", "JKL5jkl", "MNO6mno", "PQRS7pqrs", "TUV8tuv", "WXYZ9wxyz", "*", "#" };

  /**
   * Group of the previous letter key, or -1. Pressing a different group restarts cycling.
   */
  private static int lastKeyGroup;
  /**
   * Position of the last letter picked in each group; -1 means the next press takes the first
   * letter.
   */
  private static int[] keyCycleIndex = new int[keyLetters.length];

  static {

    lastKeyGroup = -1;
    for (int i = 0; i < keyCycleIndex.length; i++) {
      keyCycleIndex[i] = -1;
    }

  }

  /**
   * Draws the health and rage bars over the bar frame, blacking out the unfilled right part of
   * each bar.
   */
  public static final void drawHpBar(Graphics g) {
    layout = getLayout(hpBarLayout);
    drawFullFrame(g, hpBarLayout);
    g.setColor(0);
    // Cover the empty part of each bar.
    int hpWidth = layout[0][3] * Arena.hero.stats[3] / Arena.hero.stats[4];
    // Example: with a 68-pixel bar and stats 30 of 60, hpWidth = 68 * 30 / 60 = 34, so black
    // covers the right 34 pixels. Multiplying before dividing keeps integer precision.
    g.fillRect(layout[0][1] + hpWidth, layout[0][2], layout[0][3] - hpWidth, layout[0][4]);
    int rageWidth = layout[1][3] * Arena.hero.stats[5] / Arena.hero.stats[6];
    g.fillRect(layout[1][1] + rageWidth, layout[1][2], layout[1][3] - rageWidth, layout[1][4]);
    // A full rage bar flashes a red outline.
    if (Arena.hero.stats[5] == Arena.hero.stats[6]) {
      // The phase advances only while rage is full, and the outline shows at phase 3.
      if (flashPhase == 3) {
        g.setColor(0xff0000);
        g.drawRect(layout[1][1], layout[1][2], layout[1][3], layout[1][4]);
      }
      flashPhase++;
      if (flashPhase > 3) {
        flashPhase = 0;
      }
    }
  }

  /**
   * Fetches the dialog frame's rows into layout and draws its art across the full screen.
   */
  public static final void drawDialogFrame(Graphics g, int frame) {
    layout = getLayout(dialogLayout);
    drawFullFrame(g, dialogLayout);
  }

  public static final void clearScreen(Graphics g) {
    int saveColor = g.getColor();
    // Fills the screen with RGB (0, 32, 39) and then puts the caller's colour back.
    g.setColor(0, 32, 39);
    g.fillRect(0, 0, 176, 208);
    g.setColor(saveColor);
  }

  /**
   * Returns the first value of the frame, which is its first sprite index. tileFill relies on
   * single-sprite frames for this.
   */
  public final static int getSpriteId(final byte[] id) {
    return frameLayouts[id[0]][id[1]][id[2]][0];
  }

  /**
   * Repeats one sprite across a box, clipping each tile to the box, and then draws a border. For
   * iconPlus, sprite 16 copies the 16-by-16 patch at (0, 39) of image 3.
   */
  public static final void tileFill(Graphics g, byte[] id, int[] boxLayout) {
    int saveColor = g.getColor();

    short dw = spriteData[getSpriteId(id)][3];
    short dh = spriteData[getSpriteId(id)][4];

    int vertical = (boxLayout[4]) / dw + 1;
    int horizontal = (boxLayout[3]) / dh + 1;

    // The tile counts round up by one, so the loops also cover a partial last row and column.
    g.setClip(boxLayout[1], boxLayout[2], boxLayout[3], boxLayout[4]);
    final int lastY = boxLayout[2] + vertical * dh;
    final int lastX = boxLayout[1] + horizontal * dw;
    for (int y = boxLayout[2]; y <= lastY; y += dh) {
      for (int x = boxLayout[1]; x <= lastX; x += dw) {


        int fixedX = x;
        int fixedY = y;
        int fixedW = dw;
        int fixedH = dh;

        // Tiles that cross the right or bottom edge get a narrower clip.
        if (x + dw > boxLayout[1] + boxLayout[3]) {
          fixedW -= (x + dw) - boxLayout[1] - boxLayout[3];
        }
        if (y + dh > boxLayout[2] + boxLayout[4]) {
          fixedH -= (y + dh) - boxLayout[2] - boxLayout[4];
        }

        // Tiles that start past the box edge are skipped.
        if (fixedX > boxLayout[1] + boxLayout[3])
          continue;
        if (fixedY > boxLayout[2] + boxLayout[4])
          continue;

        g.setClip(fixedX, fixedY, fixedW, fixedH);

        // The whole image is drawn shifted by the sprite's source corner, so only that sprite's
        // rectangle shows through the tile clip. Any transform field is not applied.
        g.drawImage(images[spriteData[getSpriteId(id)][0]], x - spriteData[getSpriteId(id)][1], y - spriteData[getSpriteId(id)][2], Graphics.LEFT | Graphics.TOP);
      }
    }


    // The clip starts 3 pixels in, so drawRect leaves only the right and bottom edges visible.
    g.setClip(boxLayout[1] + 3, boxLayout[2] + 3, boxLayout[3], boxLayout[4]);
    g.setColor(0);
    g.drawRect(boxLayout[1], boxLayout[2], boxLayout[3], boxLayout[4]);

    // Restores the full-screen clip so that later drawing is not cut.
    g.setClip(0, 0, 176, 208);
    g.setColor(saveColor);

  }

  /**
   * Fills a box with a solid colour and adds the same right and bottom edge as tileFill, keeping
   * the caller's colour.
   */
  public static final void fillPanel(Graphics g, int paintColor, int[] boxLayout) {

    int saveColor = g.getColor();

    g.setColor(paintColor);
    g.fillRect(boxLayout[1], boxLayout[2], boxLayout[3], boxLayout[4]);


    g.setClip(boxLayout[1] + 3, boxLayout[2] + 3, boxLayout[3], boxLayout[4]);
    g.setColor(0);
    g.drawRect(boxLayout[1], boxLayout[2], boxLayout[3], boxLayout[4]);


    g.setClip(0, 0, 176, 208);

    g.setColor(saveColor);

  }

  /**
   * The fifth argument is the shadow colour, drawn one pixel down-right before the text colour;
   * the caller's colour is restored afterwards.
   */
  public static final void drawColoredText(Graphics g, String fontText, int xPos, int yPos, int fontColor, int arrowIndicator, int p) {
    int saveColor = g.getColor();
    g.setColor(arrowIndicator);
    g.drawString(fontText, xPos + 1, yPos + 1, p);
    g.setColor(fontColor);
    g.drawString(fontText, xPos, yPos, p);
    g.setColor(saveColor);
  }

  /**
   * The text uses the current colour and the fifth argument colours the shadow, so callers set the
   * text colour first.
   */
  public static final void drawShadowText(Graphics g, String fontText, int xPos, int yPos, int arrowIndicator, int p) {
    int saveColor = g.getColor();
    g.setColor(arrowIndicator);
    g.drawString(fontText, xPos + 1, yPos + 1, p);
    g.setColor(saveColor);
    g.drawString(fontText, xPos, yPos, p);

  }

  // Draws text wrapped to the region width ('&' forces a line break) and returns the y below the last line.
  public static final int drawWrappedText(Graphics g, String fontText, int yOffset, int[] rootRegion, int anchorOffset) {

    int lineWidth = 0;

    String buff = null;

    int left = rootRegion[1];
    int top = rootRegion[2];
    int w1 = rootRegion[3];

    int bottom = 0;
    int flushed = 0;

    // Widths are summed one character at a time, including the '&' markers. An empty string draws
    // nothing and returns 0.
    for (int i = 0; i < fontText.length(); i++) {
      lineWidth += g.getFont().charWidth(fontText.charAt(i));
      // '&' ends the line before itself and the next line starts after it.
      if (fontText.charAt(i) == '&') {
        buff = fontText.substring(flushed, i - 1 + 1);
        flushed = i + 1;
        lineWidth = 0;
      } else if (lineWidth > w1) {
        // Stepping back one character makes the character that overflowed start the next line, and
        // the loop's increment measures it again.
        i--;
        buff = fontText.substring(flushed, i + 1);
        lineWidth = 0;
        flushed = i + 1;
      } else if (i == fontText.length() - 1) {
        buff = fontText.substring(flushed, i + 1);
        lineWidth = 0;
      }

      if (buff != null) {

        g.setClip(rootRegion[1], rootRegion[2], rootRegion[3], rootRegion[4]);

        // Centred text uses the region's middle x. Any other anchor draws nothing but still moves
        // down a line.
        switch (anchorOffset) {
        case Graphics.TOP | Graphics.HCENTER:
          left = rootRegion[1] + rootRegion[3] / 2;
          drawShadowText(g, buff, left, top + yOffset, 0x000000, anchorOffset);
          break;
        case Graphics.TOP | Graphics.LEFT:
          drawShadowText(g, buff, left, top + yOffset, 0x000000, anchorOffset);
          break;
        }

        // Lines are one font height plus 2 apart, and bottom tracks the y below the last line
        // drawn.
        top += g.getFont().getHeight() + 2;
        bottom = top;

        buff = null;

        g.setClip(0, 0, 176, 208);

      }
    }

    return bottom;
  }

  /**
   * Builds a box 2*otherX by 2*otherY with corner p at (posX, posY). dir then picks a triangle
   * inside it: 0 points up, 1 right, 2 down, 3 left.
   */
  public static final void drawTriangleMarker(Graphics g, int posX, int posY, int otherX, int otherY, int dir, int p) {


    // Only the four corner anchors are accepted; any other anchor prints an error and draws
    // nothing.
    if (p != (Graphics.TOP | Graphics.LEFT) && p != (Graphics.TOP | Graphics.RIGHT) && p != (Graphics.BOTTOM | Graphics.LEFT) && p != (Graphics.BOTTOM | Graphics.RIGHT)) {
      System.out.println("error!");
      return;
    }
    int[] pointsX = new int[4];
    int[] pointsY = new int[4];

    for (int j = 0; j < pointsX.length; j++) {
      pointsX[j] = -1;
      pointsY[j] = -1;
    }

    switch (p) {
    case Graphics.TOP | Graphics.LEFT:
      pointsX[0] = posX;
      pointsY[0] = posY;

      pointsX[1] = posX + otherX * 2;
      pointsY[1] = posY;

      pointsX[2] = posX + otherX * 2;
      pointsY[2] = posY + otherY * 2;

      pointsX[3] = posX;
      pointsY[3] = posY + otherY * 2;

      break;
    case Graphics.TOP | Graphics.RIGHT:
      pointsX[1] = posX;
      pointsY[1] = posY;

      pointsX[0] = posX - otherX * 2;
      pointsY[0] = posY;

      pointsX[2] = posX;
      pointsY[2] = posY + otherY * 2;

      pointsX[3] = posX - otherX * 2;
      pointsY[3] = posY + otherY * 2;
      break;
    case Graphics.BOTTOM | Graphics.LEFT:
      pointsX[3] = posX;
      pointsY[3] = posY;

      pointsX[0] = posX;
      pointsY[0] = posY - otherY * 2;

      pointsX[1] = posX + otherX * 2;
      pointsY[1] = posY - otherY * 2;

      pointsX[2] = posX + otherX * 2;
      pointsY[2] = posY;
      break;
    case Graphics.BOTTOM | Graphics.RIGHT:
      pointsX[2] = posX;
      pointsY[2] = posY;

      pointsX[0] = posX - otherX * 2;
      pointsY[0] = posY - otherY * 2;

      pointsX[1] = posX;
      pointsY[1] = posY - otherY * 2;

      pointsX[3] = posX - otherX * 2;
      pointsY[3] = posY;
      break;
    }

    int x1 = 0, y1 = 0;
    int x2 = 0, y2 = 0;
    int x3 = 0, y3 = 0;

    // For other dir values, all six coordinates stay 0 and the triangle collapses to the origin.
    switch (dir) {
    case 0:
      x1 = pointsX[3];
      y1 = pointsY[3];
      x2 = pointsX[2];
      y2 = pointsY[2];

      x3 = pointsX[0] + otherX;
      y3 = pointsY[0];

      break;
    case 1:
      x1 = pointsX[0];
      y1 = pointsY[0];
      x2 = pointsX[3];
      y2 = pointsY[3];

      x3 = pointsX[1];
      y3 = pointsY[0] + otherY;

      break;
    case 2:
      x1 = pointsX[0];
      y1 = pointsY[0];
      x2 = pointsX[1];
      y2 = pointsY[1];

      x3 = pointsX[2] - otherX;
      y3 = pointsY[2];

      break;
    case 3:
      x1 = pointsX[1];
      y1 = pointsY[1];
      x2 = pointsX[2];
      y2 = pointsY[2];

      x3 = pointsX[0];
      y3 = pointsY[0] + otherY;

      break;
    }

    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }


  /**
   * Stage used for the victory conditions, read directly from Arena.currentLevel.
   */
  public final static int currentStage() {
    return Arena.currentLevel;
  }

  /**
   * Maps stages to chapters using stageInfo: stages 0–2 are chapter 0, stages 3–4 chapter 1, and
   * so on, while stage 11 gives the challenge text 5. Unknown stages fall back to 0.
   */
  public static final int toChapter(int s) {
    switch (s) {
    case 0:
    case 1:
    case 2:
      return 0;
    case 3:
    case 4:
      return 1;
    case 5:
    case 6:
      return 2;
    case 7:
    case 8:
      return 3;
    case 9:
    case 10:
      return 4;
    case 11:
      return 5;
    default:
      return 0;
    }
  }

  /**
   * Fills column 0 of skillLevels from ItemManager and reads the free points from hero stat 14.
   */
  private static void loadSkillLevels() {
    skillLevels[2][0] = ItemManager.getLevel(2);
    skillLevels[0][0] = ItemManager.getLevel(0);
    skillLevels[1][0] = ItemManager.getLevel(1);
    skillLevels[3][0] = ItemManager.getLevel(3);

    skillPoints = Arena.hero.stats[14];
  }

  private static void saveSkillLevels() {
    ItemManager.levels[2] = skillLevels[2][0];
    ItemManager.levels[0] = skillLevels[0][0];
    ItemManager.levels[1] = skillLevels[1][0];
    ItemManager.levels[3] = skillLevels[3][0];

    // The points are narrowed to a byte when stored.
    Arena.hero.stats[14] = (byte) skillPoints;
  }

  /**
   * Places the score in the first row whose score it equals or beats, shifts the rows below down
   * and drops the last one. For example, scores {900, 700, 500, 300, 100, 0} with 600 give row 2
   * and {900, 700, 600, 500, 300, 100}.
   */
  public final static int insertRanking(final int score) {
    int row = -1;
    for (int j = 0; j < rankingScores.length; j++) {
      if (score < rankingScores[j]) {
        continue;
      }

      // Copies from the bottom up so that no row is overwritten before it has moved.
      for (int i = rankingScores.length - 2; i >= j; i--) {
        rankingScores[i + 1] = rankingScores[i];
        rankingNames[i + 1] = rankingNames[i];
      }

      rankingScores[j] = score;
      rankingNames[j] = "mig";
      // The name buffer is reloaded with the placeholder so that typing edits the new row's name.
      nameBuffer.delete(0, nameBuffer.length());
      nameBuffer.insert(0, rankingNames[j]);
      row = j;

      break;
    }

    // Stays -1 when the score is below all six rows; commitRankingName then saves nothing.
    rankingRow = row;

    return row;
  }

  public final static void commitRankingName() {
    // Writes the name and saves the ranking only when insertRanking picked a row.
    if (rankingRow >= 0) {
      rankingNames[rankingRow] = nameBuffer.toString();

      Arena.saveRanking();

    }
  }

  /**
   * Draws six rows starting two font heights below the region's top. The names are left-aligned
   * and the scores right-aligned at the region's right edge.
   */
  public final static void drawRankingList(Graphics g, final int[] root) {
    int rowX = root[1];
    int rowY = root[2] + g.getFont().getHeight() * 2;

    for (int i = 0; i < 6; i++) {

      g.setColor(0xffffff);

      // The row being named is drawn letter by letter with the cursor visible.
      if (i == rankingRow) {
        drawNameInput(g, rowX, rowY);
      } else {
        g.drawString(rankingNames[i], rowX, rowY, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0xffffff);
      g.drawString(String.valueOf(rankingScores[i]), rowX + root[3], rowY, Graphics.TOP | Graphics.RIGHT);

      rowY += g.getFont().getHeight();

    }
  }

  /**
   * Arena.lastKey 3 and 4 move the cursor left and right with wraparound. Any keypad key
   * overwrites the character at the cursor, and the cursor stays where it is. The key argument is
   * not read.
   */
  public final static void handleNameKey(int key) {

    // Called before the switch, so keys outside the keypad also reset multi-tap cycling.
    final char letter = nextKeyChar(key);
    switch (Arena.lastKey) {
    case 3:
      nameCursor--;
      if (nameCursor < 0) {
        nameCursor = nameBuffer.length() - 1;
      }
      break;
    case 4:
      nameCursor++;
      if (nameCursor > nameBuffer.length() - 1) {
        nameCursor = 0;
      }
      break;
    default:
      if (letter != 0) {
        nameBuffer.setCharAt(nameCursor, letter);
      }
      break;

    }

  }

  /**
   * Each character takes 9 pixels. The cursor character is drawn red and hidden on one draw in
   * ten.
   */
  public final static void drawNameInput(Graphics g, int x, int y) {
    for (int i = 0; i < nameBuffer.length(); i++) {
      if (i == nameCursor) {
        if (nameBlink++ % 10 == 0) {
          x += 6 + 3;
          continue;
        } else {
          g.setColor(0xff0000);
        }
      } else {
        g.setColor(0xffffff);
      }
      g.drawChar(nameBuffer.charAt(i), x, y, Graphics.LEFT | Graphics.TOP);

      x += 6 + 3;
    }
  }

  // Multi-tap text entry: repeated presses of the same key cycle through that key's letters.
  private final static char nextKeyChar(int key) {
    // Example: three presses of KEY_NUM2 give 'A', 'B' and then 'C' at the same position. An
    // eighth press wraps back to 'A'.
    final int group = keyToGroup(Arena.lastKey);

    if (group == Byte.MIN_VALUE) {
      lastKeyGroup = -1;
      return 0;
    }

    // A new group clears every group's position, so returning to a key starts again at its first
    // letter.
    if (lastKeyGroup != group) {
      lastKeyGroup = group;
      for (int i = 0; i < keyCycleIndex.length; i++) {
        keyCycleIndex[i] = -1;
      }
    }

    keyCycleIndex[group]++;
    if (keyCycleIndex[group] > keyLetters[group].length() - 1) {
      keyCycleIndex[group] = 0;
    }

    return keyLetters[group].charAt(keyCycleIndex[group]);
  }

  /**
   * Uses the MIDP key codes: KEY_NUM0 to KEY_NUM9 map to groups 0 to 9, star maps to 10 and pound
   * to 11. Any other key gives Byte.MIN_VALUE.
   */
  private final static int keyToGroup(int key) {
    if (Canvas.KEY_NUM0 <= key && key <= Canvas.KEY_NUM9) {
      return key - Canvas.KEY_NUM0;
    } else if (key == Canvas.KEY_STAR) {
      return 10;
    } else if (key == Canvas.KEY_POUND) {
      return 11;
    }

    return Byte.MIN_VALUE;

  }
}
