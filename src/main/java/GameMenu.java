/*
 * Drives the game's menu and in-play overlay screens as a stack of numbered states, all kept in
 * static fields. loadData must run first. It reads the sprite table and the nested layout lists
 * from binary resources, then caches the rectangles that layouts mark with a negative image index.
 * Images are decoded later, on demand, by preloadRegion or loadAll, and the drawing code expects
 * them to be loaded already. setState pushes a state, or unwinds to it if it is already stacked,
 * then rebuilds that state's cursor grid and rectangles, and popState drops the top. update reads
 * keys only for the top state, while render paints every stacked state from the bottom up, so
 * later states cover earlier ones.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
  /**
   * Animation step for drawPulseBorder; it is advanced before each use, so it runs 1, 2, 3, 0, 1
   * and so on.
   */
  private static int pulseFrame = 0;
  /**
   * Text and the two corner labels drawn by drawMessage; showMessage sets all three together.
   */
  private static String title;
  private static String subtitle;
  private static String caption;
  /**
   * Set by showMessage and cleared on confirm in states 2, 4, 12 and 13; drawMessage itself
   * doesn't test it, so each caller decides when the dialog is drawn.
   */
  private static boolean messageVisible;
  /**
   * Decoded images, indexed by the first value of a sprite entry; sized from the count at the head
   * of "ur.bin" and filled lazily by loadImages, so a slot stays null until its region is
   * preloaded.
   */
  private static Image[] images;
  /**
   * One short array per sprite: image index, source x, source y, width, height, and an optional
   * sixth value that is passed on to GameData.drawSprite. A negative image index marks the entry
   * as a layout rectangle, not something to draw.
   */
  private static short[][] spriteTable;
  /**
   * Layouts indexed by group, set and entry; each entry is a flat run of triples (sprite index,
   * centre x, centre y), with coordinates relative to the screen centre.
   */
  private static short[][][][] spriteLayout;
  /**
   * Maps the decimal string of group<<16 | set<<8 | entry to that layout's rectangles, each
   * {marker, left, top, width, height}; layouts without rectangle entries get no key.
   */
  private static Hashtable layoutCache;
  /**
   * The whole 240x320 screen in the same rectangle form, so drawSpriteAt centres on (120, 160),
   * the origin that loadData adds to layout coordinates.
   */
  private static int[] screenRect = {
    0, 0, 0, 240, 320
  };
  private static int[][] slots = new int[3][2];
  private static boolean initialized = false;
  private static int previousState;
  /**
   * The state that update handles and that setState initialises; -1 means the stack is empty.
   */
  private static int currentState;
  /**
   * The state to return to when the stage selection screen (12) is backed out of; it is set to 2
   * or 13 just before entering that screen.
   */
  private static int savedState;
  /**
   * Fixed-size stack of state numbers; stackTop is -1 when empty, and more than 15 nested pushes
   * would run past the array.
   */
  private static int[] stateStack = new int[15];
  private static int stackTop = -1;
  /**
   * Row under the cursor in the active list; in state 2 it is also copied to GameData.mode, and in
   * state 12 it is menu.currentValue(), used as the stage index.
   */
  private static int selectedIndex;
  /**
   * Either the difficulty tab (0 to 2) in the records view or the absolute row in the level list.
   */
  private static int cursor;
  /**
   * Absolute row in the records list; drawRecords passes it to drawScrollTrack as the thumb
   * position.
   */
  private static int selectedSlot;
  private static int[][] menuRects;
  private static int[][] listRects;
  private static int[][] subRects;
  private static int[][] dialogRects;
  /**
   * Scratch rectangle for the stage selection highlight; only slots 1 to 4 are written.
   */
  private static int[] highlightRect = new int[5];
  /**
   * Cursor grid for the current state; setState replaces it whenever it enters a state that has a
   * list, so its contents don't survive a state change.
   */
  private static CursorGrid menu;
  /**
   * Shared between states: the first visible row of the main menu window in state 1, the
   * highlighted row in state 5 and the monster entry in state 7.
   */
  private static int subIndex;
  /**
   * Page of five rows shown in the level list, from 0 to (totalItems - 1) / 5.
   */
  private static int pageNo;
  private static int totalItems;
  /**
   * Label indices of the four main menu rows currently visible, filled by clampScroll.
   */
  private static int[][] menuItems;
  /**
   * Rows of the visible page, five per page: slotData[0] holds each row's absolute index and
   * slotData[1] its value (a score or a record id), with -1 marking an empty row.
   */
  private static int[][] slotData;
  /**
   * Refreshed from GameData.hasSave(1) each time state 1 is entered; it decides whether row 0 asks
   * before deleting and whether row 1 can load.
   */
  private static boolean hasSave;
  /**
   * Overlay flags of state 1. update tests them in a fixed order and handles only the first one
   * that is set, and setState(1) clears all of them.
   */
  private static boolean musicOpen;
  private static boolean confirmDelete;
  private static boolean noSaveNotice;
  private static boolean recordsOpen;
  private static boolean levelListOpen;
  private static boolean toggleOpen;
  private static boolean helpOpen;
  private static boolean aboutOpen;
  private static String[] difficultyNames = {
    "普通", "困难", "挑战"
  };
  /**
   * Order matters: update maps each position to an action through its switch on selectedIndex, and
   * render gives position 2 a different text colour.
   */
  private static String[] mainMenuLabels = {
    "新游戏",
    "继续游戏",
    "更多游戏",
    "游戏设置",
    "记录",
    "成就",
    "帮助",
    "关于",
    "退出"
  };
  /**
   * recordMenu holds one score per stage for the records view; stageMenu holds the record ids
   * listed by the level list.
   */
  private static CursorGrid recordMenu;
  private static CursorGrid stageMenu;
  /**
   * Cursor position inside the four-row main menu window, 0 to 3.
   */
  private static int visibleCursor;
  /**
   * Highlighted row on the current five-row page of the records view or the level list.
   */
  private static int slotCursor;
  /**
   * -1 on entering state 1, 0 for a new game, 1 after loading the saved game; state 2 uses it to
   * choose between starting fresh and picking a stage.
   */
  private static int saveMode;
  /**
   * Which of the two images is shown by the overlay that main menu row 7 opens.
   */
  private static int toggleIndex;
  private static Image onImage;
  private static Image offImage;
  /**
   * Vertical centre of the sliding main menu panel; it starts at -160 and render moves it down by
   * 60 per frame until 160.
   */
  private static int slideOffset;
  /**
   * Vertical offset that drawHelp passes to drawWrappedText; it is set to 40 when help opens and
   * lowered as the text scrolls.
   */
  private static int scrollX;
  /**
   * Help text box in the usual rectangle form: left 20, top 20, width 190, height 280.
   */
  private static int[] scrollBounds = {
    0, 20, 20, 190, 280
  };
  private static String[] modeNames;
  /**
   * Rectangles {unused, x, y, width, height} outlined by drawPulseBorder; drawStageResult picks
   * among them with GameData.getValue(14).
   */
  private static short[] panelLeft;
  private static short[] panelMid;
  private static short[] panelRight;
  private static short[] panelBottom;
  private static short[] panelAccent;
  private static short[] panelTop;
  public static SpriteSet introSprite;
  /**
   * Pose state passed to introSprite.drawPose; drawStageResult treats both values being 0 as the
   * end of the intro.
   */
  private static short[] introStep;
  private static String[] pauseMenuLabels;
  private static String[] statusLabels;
  // 本关怪物属性 (state 7) 的条目
  private static String[] monsterNames;
  private static String[] stageMenuLabels;
  private static boolean returnConfirm;
  /**
   * Four counters shown as "X n" next to their icons on the stage statistics screen.
   */
  public static int[] levelStats;
  /**
   * For each glyph style, the first value is the horizontal step between glyph centres used by
   * drawGlyphText.
   */
  private static final int[][] glyphSpacing;

  /**
   * Restores the previous colour after drawing, so the caller's colour setting is kept.
   */
  private static void drawFrame(Graphics paramGraphics, int x, int y, int width, int height, int color) {
    int i = paramGraphics.getColor();
    paramGraphics.setColor(color);
    paramGraphics.drawRect(x, y, width, height);
    paramGraphics.setColor(i);
  }

  /**
   * Draws three nested frames, each one pixel further out, with colours that depend on pulseFrame.
   * On step 3 nothing is drawn, so the border blinks off one frame in four.
   */
  private static void drawPulseBorder(Graphics paramGraphics, short[] rect) {
    int i = 0; int j = 0; int k = 0;
    if (++pulseFrame > 3)
      pulseFrame = 0;
    switch (pulseFrame) {
    case 0:
      i = k = j = 10627838;
      break;
    case 1:
      k = j = 10627838;
      i = 10562302;
      break;
    case 2:
      i = 10496766;
      j = k = 10627838;
      break;
    case 3:
      return;
    }
    short s1 = rect[1];
    short s2 = rect[2];
    short s3 = rect[3];
    short s4 = rect[4];
    paramGraphics.setColor(i);
    paramGraphics.drawRect(s1, s2, s3, s4);
    paramGraphics.setColor(j);
    paramGraphics.drawRect(s1 - 1, s2 - 1, s3 + 2, s4 + 2);
    paramGraphics.setColor(k);
    paramGraphics.drawRect(s1 - 2, s2 - 2, s3 + 4, s4 + 4);
  }

  /**
   * Draws a vertical scroll bar in rect: a top cap, rect[4] / 31 middle pieces spaced 31 pixels
   * apart, a bottom cap at rect[2] + rect[4], then the thumb. The thumb moves across rect[4] - 14
   * pixels in proportion to index; with count 9, index 4 and height 140 it sits 4 * 126 / 8 = 63
   * pixels down. With a count of 1 the thumb stays at the top, which also avoids dividing by zero.
   */
  private static final void drawScrollTrack(Graphics paramGraphics, int count, int index, int[] rect) {
    if (count <= 0) return;
    int i = rect[1];
    int j = rect[2];
    int k = rect[1];
    int m = rect[2];
    int n = rect[1];
    int i1 = rect[2] + rect[4];
    int i2 = rect[4] / 31;
    drawSpriteGroup(paramGraphics, 393730, k, m);
    for (int i3 = 0; i3 < i2; i3++) {
      drawSpriteGroup(paramGraphics, 393729, k, m + i3 * 31 + 4);
    }
    drawSpriteGroup(paramGraphics, 393728, n, i1);
    if (count != 1) {
      j += index * (rect[4] - 14) / (count - 1);
    }
    drawSpriteGroup(paramGraphics, 393731, i, j + 2);
  }

  /**
   * Stores the text for drawMessage; a null label leaves that corner empty. The caller sets its
   * own flag so that update and render know the dialog is up.
   */
  private static void showMessage(String text, String leftLabel, String rightLabel)
  {
    title = text;
    subtitle = leftLabel;
    caption = rightLabel;
    messageVisible = true;
  }

  /**
   * Draws the dialog panel of layout 393216, with the title centred in the first rectangle 25
   * pixels down. The two labels use anchors 36 and 40, the Graphics values for BOTTOM|LEFT and
   * BOTTOM|RIGHT, at that rectangle's bottom corners. The method also overwrites dialogRects.
   */
  private static void drawMessage(Graphics paramGraphics) {
    dialogRects = getLayout(393216);
    drawSpriteFullScreen(paramGraphics, 393216);
    paramGraphics.setColor(16777215);
    drawWrappedText(paramGraphics, title, 25, dialogRects[0], 17);
    if (subtitle != null) {
      TextDrawer.drawLabel(paramGraphics, subtitle, dialogRects[0][1], dialogRects[0][2] + dialogRects[0][4], 36, 0, 16777215);
    }
    if (caption != null)
      TextDrawer.drawLabel(paramGraphics, caption, dialogRects[0][1] + dialogRects[0][3], dialogRects[0][2] + dialogRects[0][4], 40, 0, 16777215);
  }

  /**
   * Must run before any drawing or layout lookup. Reads "ud.bin", where every array is preceded by
   * its length as a short, and takes only the image count from "ur.bin". A read failure only
   * prints a message, and the method carries on.
   */
  public static void loadData()
  {
    try
    {
      DataInputStream localDataInputStream = GameData.openStream("ud.bin");
      spriteTable = new short[localDataInputStream.readShort()][];
      for (int i1 = 0; i1 < spriteTable.length; i1++) {
        spriteTable[i1] = new short[localDataInputStream.readShort()];
        for (int i3 = 0; i3 < spriteTable[i1].length; i3++)
          spriteTable[i1][i3] = localDataInputStream.readShort();
      }
      // Four nested levels: groups, sets, entries, then the shorts of each entry (triples of
      // sprite index, centre x and centre y).
      spriteLayout = new short[localDataInputStream.readShort()][][][];
      for (int i1 = 0; i1 < spriteLayout.length; i1++) {
        spriteLayout[i1] = new short[localDataInputStream.readShort()][][];
        for (int i = 0; i < spriteLayout[i1].length; i++) {
          spriteLayout[i1][i] = new short[localDataInputStream.readShort()][];
          for (int j = 0; j < spriteLayout[i1][i].length; j++) {
            spriteLayout[i1][i][j] = new short[localDataInputStream.readShort()];
            for (int i6 = 0; i6 < spriteLayout[i1][i][j].length; i6++) {
              spriteLayout[i1][i][j][i6] = localDataInputStream.readShort();
            }
          }
        }
      }

      localDataInputStream.close();
      // Only the leading count is read here, to size images; the image data is decoded later by
      // loadImages.
      localDataInputStream = GameData.openStream("ur.bin");
      images = new Image[localDataInputStream.readShort()];
      localDataInputStream.close(); } catch (Exception localException1) {
      System.out.println("readDataInfo()");
    }
    // Resets the state machine to empty: no current state and every stack slot set to -1.
    currentState = (previousState = -1);
    for (int i1 = stateStack.length - 1; i1 >= 0; i1--) {
      stateStack[i1] = -1;
    }

    layoutCache = new Hashtable();
    Hashtable localHashtable = new Hashtable();
    // Collects the rectangle-type sprites (negative image index), keyed by their index as a
    // string. When there are none, no layout can hold a rectangle and the cache stays empty.
    for (int i1 = 0; i1 < spriteTable.length; i1++) {
      if (spriteTable[i1][0] < 0) {
        localHashtable.put(String.valueOf(i1), spriteTable[i1]);
      }
    }
    if (localHashtable.size() == 0) {
      return;
    }

    // Entries with a negative image index are layout rectangles; cache them per layout key
    for (int i1 = 0; i1 < spriteLayout.length; i1++)
      for (int i2 = 0; i2 < spriteLayout[i1].length; i2++)
        for (int i = 0; i < spriteLayout[i1][i2].length; i++) {
          Vector localVector = new Vector();
          // Walks the triples of this layout entry; only sprites found among the rectangle sprites
          // produce a rectangle.
          int j = spriteLayout[i1][i2][i].length / 3;
          if (j == 0) j = 1;
          for (int k = 0; k < j; k++) {
            String str = String.valueOf(spriteLayout[i1][i2][i][(k * 3)]);
            if (localHashtable.containsKey(str)) {
              short[] arrayOfShort = (short[])localHashtable.get(str);
              int m = arrayOfShort[0];
              int n = arrayOfShort[4];
              int i4 = arrayOfShort[5];
              int i5 = spriteLayout[i1][i2][i][(k * 3 + 1)];
              int i6 = spriteLayout[i1][i2][i][(k * 3 + 2)];
              // Converts the centre-relative position into a top-left corner on the 240x320
              // screen: a 40x20 rectangle at (0, 0) becomes left 100, top 150.
              localVector.addElement(new int[] { m, i5 - (n >> 1) + 120, i6 - (i4 >> 1) + 160, n, i4 });
            }
          }
          if (localVector.size() != 0)
          {
            int[][] arrayOfInt = new int[localVector.size()][5];
            int i7 = 0;
            for (int i8 = 0; i8 < arrayOfInt.length; i8++) {
              arrayOfInt[i8] = (int[])localVector.elementAt(i7);
              i7++;
            }
            // Uses the same packing as the keys given to getLayout and drawSpriteGroup, so group
            // 1, set 9, entry 0 is stored as "67840".
            layoutCache.put(String.valueOf(i1 << 16 | i2 << 8 | i), arrayOfInt);
          }
        }
  }

  /**
   * preloadRegion with -1 everywhere loads every image the layouts refer to.
   */
  public static void loadAll()
  {
    preloadRegion(-1, -1, -1);
  }

  /**
   * Reads an image pack: a leading short that is skipped, a record count, then for each record an
   * image index (short), a byte length (int) and the encoded image. Only indices listed in filter
   * are decoded (all of them when filter is null), and images already present are skipped, so a
   * repeated call loads nothing new. Any exception ends the load quietly and keeps the images read
   * so far.
   */
  private static void loadImages(String name, int[] filter) {
    try {
      DataInputStream localDataInputStream = GameData.openStream(name);
      localDataInputStream.readShort();
      short s = localDataInputStream.readShort();
      for (int i = 0; i < s; i++) {
        int j = localDataInputStream.readShort();
        int k = localDataInputStream.readInt();
        boolean bool = false;
        if (filter != null) {
          for (int m = 0; m < filter.length; m++) {
            if (filter[m] == j) {
              bool = true;
              break;
            }
          }
        }
        else {
          bool = true;
        }

        if ((!bool) || ((bool) && (images[j] != null)))
        {
          localDataInputStream.skip(k);
        }
        else {
          byte[] arrayOfByte = new byte[k];
          localDataInputStream.read(arrayOfByte);
          images[j] = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
        }
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Loads the images used by layouts in the given group and set, where -1 matches everything.
   * Rectangle sprites and images already present are left out of the filter. An index may appear
   * more than once, which is harmless because loadImages only tests membership.
   */
  public static void preloadRegion(int group, int set, int entry)
  {
    // The Vector holds objects, so each image index is wrapped in a one-element int array and
    // unwrapped below.
    Vector localVector = new Vector();

    for (int k = 0; k < spriteLayout.length; k++) {
      if ((k == group) || (group == -1)) {
        short[][][] localObject1 = spriteLayout[k];
        for (int m = 0; m < localObject1.length; m++) {
          if ((m == set) || (set == -1)) {
            short[][] localObject2 = localObject1[m];
            for (int n = 0; n < localObject2.length; n++) {
              short[] localObject3 = localObject2[n];
              for (int i1 = 0; i1 < localObject3.length; i1 += 3) {
                int i2 = localObject3[i1];
                if ((spriteTable[i2][0] < 0) || (images[spriteTable[i2][0]] != null)) continue;
                localVector.addElement(new int[] { spriteTable[i2][0] });
              }
            }
          }
        }
      }

    }

    int[] arrayOfInt = new int[localVector.size()];
    for (int i3 = 0; i3 < arrayOfInt.length; i3++) {
      arrayOfInt[i3] = ((int[])localVector.elementAt(i3))[0];
    }
    loadImages("ur.bin", arrayOfInt);
  }

  /**
   * Whatever the arguments, this clears the images referenced by layout group 1, set 0, entry 0,
   * which render draws as key 65536 in states 1 and 2. Those images need preloadRegion again
   * before they are drawn.
   */
  public static void releaseRegion(int group, int set, int entry)
  {
    for (int k = 0; k < spriteLayout.length; k++) {
      if (k == 1) {
        short[][][] localObject1 = spriteLayout[k];
        for (int m = 0; m < localObject1.length; m++) {
          if (m == 0) {
            short[][] localObject2 = localObject1[m];
            for (int n = 0; n < localObject2.length; n++) {
              if (n == 0) {
                short[] localObject3 = localObject2[n];
                for (int i1 = 0; i1 < localObject3.length; i1 += 3) {
                  int i2 = localObject3[i1];
                  if ((spriteTable[i2][0] < 0) || (images[spriteTable[i2][0]] == null)) continue;
                  images[spriteTable[i2][0]] = null;
                }
              }

            }

          }

        }

      }

    }

  }

  /**
   * Returns null for a key whose layout has no rectangle entries or doesn't exist, so callers
   * index the result only for keys that are cached.
   */
  public static int[][] getLayout(int key)
  {
    return (int[][])layoutCache.get(String.valueOf(key));
  }

  // The key packs three layout indices into bits 16-23, 8-15 and 0-7
  private static void drawSpriteGroup(Graphics paramGraphics, int key, int x, int y) {
    // Entries are triples (sprite index, x, y). A rectangle sprite has nothing to draw, so its two
    // coordinates are stepped over to keep the walk aligned.
    short[] arrayOfShort1 = spriteLayout[(key >> 16 & 0xFF)][(key >> 8 & 0xFF)][(key & 0xFF)];

    int m = arrayOfShort1.length; int n = 0;
    while (n < m) {
      int i = arrayOfShort1[(n++)];
      short[] arrayOfShort2 = spriteTable[i];
      if (arrayOfShort2[0] < 0) {
        n++; n++;
        continue;
      }

      short i1 = 0;
      // The sixth value, when present, goes to GameData.drawSprite as its last argument; otherwise
      // 0 is passed.
      if (arrayOfShort2.length > 5) i1 = arrayOfShort2[5];
      int i2 = arrayOfShort1[(n++)];
      int i3 = arrayOfShort1[(n++)];

      // The x and y in the layout are the sprite's centre; half the width and height are taken off
      // to get the top-left corner for the TOP|LEFT anchor.
      GameData.drawSprite(paramGraphics, images[arrayOfShort2[0]], arrayOfShort2[1], arrayOfShort2[2], arrayOfShort2[3], arrayOfShort2[4], x + i2 - (arrayOfShort2[3] >> 1), y + i3 - (arrayOfShort2[4] >> 1), Graphics.TOP | Graphics.LEFT, i1);
    }
  }

  /**
   * Centres the layout on rect: for {_, 20, 40, 100, 30} the group is placed around (70, 55).
   */
  public static void drawSpriteAt(Graphics paramGraphics, int key, int[] rect) { drawSpriteGroup(paramGraphics, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
  }

  /**
   * screenRect's centre (120, 160) is the same origin loadData adds to rectangles, so drawn
   * sprites and cached rectangles line up.
   */
  public static void drawSpriteFullScreen(Graphics paramGraphics, int key) {
    drawSpriteAt(paramGraphics, key, screenRect);
  }

  // '&' breaks the line, '$' breaks it and switches later lines to a fixed colour,
  // '@' switches to the highlight colour and '!' back to the current colour
  public static int drawWrappedText(Graphics paramGraphics, String text, int offsetY, int[] rect, int anchor)
  {
    // rect is {_, left, top, width, height}; the text is clipped to it, and a line wraps once its
    // width passes rect[3].
    int i = rect[1];
    int j = rect[2];
    int k = rect[3];
    int m = rect[4];

    String str = null;
    int lineWidth = 0;
    int n = i + 1;
    int i1 = j + 1;
    int i2 = 0;
    int i3 = paramGraphics.getColor();
    int i4 = 0;
    int i5 = 0;

    // i4 is the start of the pending line; str, when set, is a finished line that is drawn in this
    // same iteration.
    for (int i6 = 0; i6 < text.length(); i6++) {
      char c = text.charAt(i6);
      lineWidth += TextDraw.charWidth(c);
      if (c == '&') {
        str = text.substring(i4, i6 - 1 + 1);
        i4 = i6 + 1; lineWidth = 0;
      } else if (c == '$') {
        i5 = 1;
        str = text.substring(i4, i6 - 1 + 1);
        i4 = i6 + 1; lineWidth = 0;
      } else if (c == '@') {
        i3 = 16606953;
        i4 = i6 + 1; lineWidth = 0;
      } else if (c == '!') {
        i3 = paramGraphics.getColor();
        i4 = i6 + 1; lineWidth = 0;
      } else if (lineWidth > k) {
        i6--;
        str = text.substring(i4, i6 + 1);
        lineWidth = 0;
        i4 = i6 + 1;
      } else if (i6 == text.length() - 1) {
        str = text.substring(i4, i6 + 1);
        lineWidth = 0;
      }
      if (str != null) {
        paramGraphics.setClip(i, j, k, m);
        switch (anchor) {
        // Anchor 17 (TOP|HCENTER) moves x to the middle of the box and falls through to the
        // drawing for 20 (TOP|LEFT). Any other anchor draws nothing but still advances the line.
        case 17:
          n = i + k / 2;
        case 20:
          TextDrawer.drawLabel(paramGraphics, str, n, i1 + offsetY, anchor, i3, 6824587);

          break;
        }

        i1 += 18;
        i2 = i1;
        str = null;
        // Lines after a '$' switch to the fixed colour, and the clip goes back to the full 240x320
        // screen.
        if (i5 != 0) i3 = 3353554;
        paramGraphics.setClip(0, 0, 240, 320);
      }
    }
    // Height taken by the lines: with three lines the last y is top + 1 + 54, so 55 is returned.
    // drawHelp compares this with the box height.
    return i2 - j;
  }

  /**
   * Handles input for currentState only. Every handled state returns 0, and -1 comes back only
   * when currentState is outside 0 to 13, for example when the stack is empty. A handleInput
   * result of -1 is treated as confirming the row and -2 as going back.
   */
  public static int update() {
    int i = currentState;
    int result = -1;
    int j;
    switch (i) {
    case 0:
      j = 0;
      break;
    case 1:
      // Keys are ignored while the main panel slides in; render advances the slide.
      if (!transitioning) {
        // Throughout this method, mask 20608 acts as confirm and 40960 as cancel; here confirm
        // flips SoundPlayer.enabled.
        if (musicOpen) {
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            musicOpen = false;
          }
          if (KeyState.isPressed(20608)) {
            KeyState.reset();
            if (SoundPlayer.enabled) SoundPlayer.enabled = false; else {
              SoundPlayer.enabled = true;
            }
            SoundPlayer.resume();
          }
          return 0;
        }
        // Overlays are checked in this order, and only the first open one gets input this frame.
        if (levelListOpen) {
          return updateLevelList();
        }
        if (recordsOpen) {
          return updateRecordList();
        }
        // Confirming discards saved progress; popState followed by setState(2) replaces the main
        // menu with mode selection rather than nesting it.
        if (confirmDelete) {
          if (KeyState.isPressed(20608)) {
            KeyState.reset();
            saveMode = 0;
            GameData.resetProgress();
            popState();
            setState(2);
            GameData.commitProgress();
            confirmDelete = false;
          }
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            confirmDelete = false;
          }
          return 0;
        }
        if (noSaveNotice) {
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            noSaveNotice = false;
          }
          return 0;
        }
        // Masks 2 and 1 switch between the only two indices, 0 and 1.
        if (toggleOpen) {
          if (KeyState.isPressed(2)) {
            KeyState.reset();
            if (toggleIndex == 0) toggleIndex = 1;
          }
          if (KeyState.isPressed(1)) {
            KeyState.reset();
            if (toggleIndex == 1) toggleIndex = 0;
          }
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            toggleOpen = false;
          }
          return 0;
        }
        if (helpOpen) {
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            helpOpen = false;
          }
          return 0;
        }
        // The first confirm turns on GameData.moreGameOpen. After that, mask 4096 opens the
        // more-games screen and 8192 clears GameData.running.
        if (aboutOpen) {
          if (GameData.moreGameOpen) {
            if (KeyState.isPressed(4096)) {
              KeyState.reset();
              SplashCanvas.openMoreGames(true);
            } else if (KeyState.isPressed(8192)) {
              KeyState.reset();
              GameData.running = false;
            }
            return 0;
          }
          if (KeyState.isPressed(20608)) {
            KeyState.reset();
            GameData.moreGameOpen = true;
          }
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            aboutOpen = false;
          }
          return 0;
        }
        // clampScroll runs every frame, so the four-row window follows the cursor.
        int k = menu.handleInput(2, 0);
        selectedIndex = menu.getCursorRow();
        clampScroll();
        switch (k) {
        case -1:
          switch (selectedIndex) {
          // Row 0 asks before deleting an existing save; without a save it goes straight to mode
          // selection with saveMode 0.
          case 0:
            if (hasSave) {
              confirmDelete = true;
              showMessage("是否删除存档", "确定", "取消");
              break;
            }
            saveMode = 0;
            popState();
            setState(2);
            break;
          // Row 1 loads the saved record and sets saveMode to 1; with no save it only shows a
          // notice.
          case 1:
            if (hasSave) {
              GameData.loadRecord("DB_YIXING", 1);
              popState();
              saveMode = 1;
              setState(2);
              break;
            }
            noSaveNotice = true;
            showMessage("没有存档", null, "返回");
            break;
          case 2:
            SplashCanvas.openMoreGames(true);
            break;
          case 3:
            musicOpen = true;
            break;
          // updateRecordList is called once here, so slotData holds the first page before the
          // first render.
          case 4:
            cursor = 0;
            slotCursor = 0;
            recordsOpen = true;
            updateRecordList();
            break;
          // Row 5 fills stageMenu with the record ids and blanks every slot, so render skips the
          // rows until updateLevelList fills them; totalItems fixes the page count.
          case 5:
            cursor = 0;
            slotCursor = 0;
            stageMenu.resize(20, 1);
            levelListOpen = true;
            for (int m = 0; m < GameData.recordIds.length; m++) {
              stageMenu.append(GameData.recordIds[m]);
            }
            for (int m = 0; m < slotData[0].length; m++) {
              slotData[1][m] = -1;
            }
            cursor = 0;
            totalItems = stageMenu.countFilled();
            subRects = getLayout(67840);
            updateLevelList();
            break;
          // Row 6 opens scrolling help and row 7 the two-image overlay, both starting the scroll
          // offset at 40; row 8 asks before leaving.
          case 6:
            scrollX = 40;
            helpOpen = true;
            break;
          case 7:
            scrollX = 40;
            toggleIndex = 0;
            toggleOpen = true;
            break;
          case 8:
            aboutOpen = true;
            showMessage("是否退出游戏", "确定", "取消");
            break;
          }
          break;
        }
      }
      return 0;
    case 2:
      // While a message is up, only confirm is read, and it just closes the message.
      if (messageVisible) {
        if (KeyState.isPressed(20608)) {
          KeyState.reset();
          messageVisible = false;
        }
      } else {
        int k = menu.handleInput(2, 1);
        // The highlighted row is copied to GameData.mode every frame, so the mode is already set
        // when a row is confirmed.
        GameData.mode = selectedIndex = menu.getCursorRow();
        switch (k) {
        case -2:
          popState();
          setState(1);
          break;
        case -1:
          // Row 2 can be played only once GameData.allCleared is set, and it enters stage 11
          // directly.
          if (selectedIndex == 2) {
            if (GameData.allCleared) {
              GameData.enterStage(11, false);
              GameData.setPhase((byte) 3);
              break;
            }
            showMessage("普通或困难模式未能通关", "确定", null);
            break;
          }
          // A new game starts at level 0, and so does a loaded game whose first stage is still
          // locked for this mode. Otherwise the player picks a stage in state 12, and savedState
          // makes back return here.
          if (saveMode == 0) {
            GameData.startNewGame(0);
            GameData.setPhase((byte) 3);
            break;
          }
          if (GameData.unlocked[selectedIndex][0] == 0) {
            GameData.startFromLevel(0);
            GameData.setPhase((byte) 3);
            break;
          }
          savedState = currentState;
          popState();
          setState(12);
          break;
        }
      }
      return 0;
    case 3:
      j = 0;
      break;
    // Help and the return-to-menu message each take input before the list; confirming the message
    // pops this state and sets game phase 2.
    case 4:
      if (helpOpen) {
        if (KeyState.isPressed(40960)) {
          KeyState.reset();
          helpOpen = false;
        }
      } else if (messageVisible) {
        if (KeyState.isPressed(20608)) {
          KeyState.reset();
          popState();
          GameData.setPhase((byte) 2);
        }
        if (KeyState.isPressed(40960)) {
          KeyState.reset();
          messageVisible = false;
        }
      } else {
        int k = menu.handleInput(2, 0);
        selectedIndex = menu.getCursorRow();
        switch (k) {
        case -1:
          switch (selectedIndex) {
          // Row 0 resumes the sound, pops this state and sets phase 4.
          case 0:
            SoundPlayer.resume();
            popState();
            GameData.setPhase((byte) 4);
            break;
          case 1:
            SoundPlayer.enabled = !SoundPlayer.enabled;
            break;
          case 2:
            helpOpen = true;
            break;
          case 3:
            showMessage("是否返回主菜单？", "确定", "返回");
            break;
          }
          break;
        }
      }
      return 0;
    // Back pops this screen and sets phase 4; rows 0 to 2 replace it with states 7, 8 and 9.
    case 5:
      {
        int k = menu.handleInput(2, 0);
        subIndex = menu.getCursorRow();
        switch (k) {
        case -2:
          popState();
          GameData.setPhase((byte) 4);
          break;
        case -1:
          switch (subIndex) {
          case 0:
            popState();
            setState(7);
            break;
          case 1:
            popState();
            setState(8);
            break;
          case 2:
            popState();
            setState(9);
            break;
          }
          break;
        }
        j = 0;
        break;
      }
    case 6:
      j = 0;
      break;
    // Treats monsterNames as two columns of three. Masks 4 and 8 step by one within 0 to length -
    // 1. Mask 1 moves from 3..5 to 0..2, and mask 2 moves from 0..2 to 3..5 when enough entries
    // exist.
    case 7:
      if (KeyState.isPressed(4)) {
        KeyState.reset();
        if (--subIndex < 0) subIndex = 0;
      }
      if (KeyState.isPressed(8) && ++subIndex >= monsterNames.length) {
        subIndex = monsterNames.length - 1;
      }
      if (KeyState.isPressed(1)) {
        KeyState.reset();
        switch (subIndex) {
        case 3:
          subIndex = 0;
          break;
        case 4:
          subIndex = 1;
          break;
        case 5:
          subIndex = 2;
          break;
        }
      }
      if (KeyState.isPressed(2)) {
        KeyState.reset();
        switch (subIndex) {
        case 0:
          if (monsterNames.length >= 3) subIndex = 3;
          break;
        case 1:
          if (monsterNames.length >= 4) subIndex = 4;
          break;
        case 2:
          if (monsterNames.length >= 5) subIndex = 5;
          break;
        }
      }
      // Back returns to the list in state 5.
      if (KeyState.isPressed(40960)) {
        KeyState.reset();
        popState();
        setState(5);
      }
      j = 0;
      break;
    case 8:
      j = 0;
      break;
    case 9:
      j = 0;
      break;
    case 10:
      j = 0;
      break;
    case 11:
      // Confirm saves the record. Normal and hard modes go on to the stage menu (13), while
      // challenge mode sets phase 2.
      if (KeyState.isPressed(20608)) {
        GameData.saveRecord("DB_YIXING", 1);
        KeyState.reset();
        if (GameData.mode < 2) {
          popState();
          setState(13);
        } else {
          GameData.setPhase((byte) 2);
        }
      }
      j = 0;
      break;
    case 12:
      {
        if ((lockedStageNotice) && (KeyState.isPressed(20608))) {
          KeyState.reset();
          messageVisible = false;
          lockedStageNotice = false;
        }
        // The stage grid is built as a 4 by 3 grid of 12 cells, and currentValue gives the index
        // of the cell under the cursor.
        int k = menu.handleInput(0, 0);
        selectedIndex = menu.currentValue();
        switch (k) {
        // Back returns to savedState, the screen that opened this one (2 or 13).
        case -2:
          popState();
          setState(savedState);
          break;
        case -1:
          // A zero flag in GameData.unlocked for the current mode marks the stage as locked.
          if (GameData.unlocked[GameData.mode][selectedIndex] == 0) {
            lockedStageNotice = true;
            showMessage("关卡未开启", "确定", null);
            break;
          }
          popState();
          GameData.enterStage(selectedIndex, false);
          GameData.setPhase((byte) 3);
          break;
        }
        j = 0;
        break;
      }
    // Stage menu after a result: the notice and the return confirmation take input first, then the
    // records view, then the five-row list in stageMenuLabels order.
    case 13:
      {
        if ((nextStageNotice) && (KeyState.isPressed(20608))) {
          KeyState.reset();
          messageVisible = false;
          nextStageNotice = false;
        }
        if (returnConfirm) {
          if (KeyState.isPressed(20608)) {
            KeyState.reset();
            messageVisible = false;
            GameData.setPhase((byte) 2);
          }
          if (KeyState.isPressed(40960)) {
            KeyState.reset();
            messageVisible = false;
            returnConfirm = false;
          }
          j = 0;
          break;
        }
        if (recordsOpen) {
          j = updateRecordList();
          break;
        }
        int k = menu.handleInput(2, 1);
        selectedIndex = menu.getCursorRow();
        switch (k) {
        case -1:
          switch (selectedIndex) {
          case 0:
            // Stages run from 0 to 11; the next one opens only if it exists and is unlocked for
            // this mode.
            if (GameData.stageIndex + 1 < 12) {
              if (GameData.unlocked[GameData.mode][(GameData.stageIndex + 1)] == 1) {
                GameData.enterStage(GameData.stageIndex + 1, false);
                GameData.setPhase((byte) 3);
                break;
              }
              nextStageNotice = true;
              showMessage("未能通过此关，下一关卡不能开启", "确定", null);
              break;
            }
            nextStageNotice = true;
            showMessage("已是最后一关", "确定", null);
            break;
          case 1:
            GameData.enterStage(GameData.stageIndex, false);
            GameData.setPhase((byte) 3);
            break;
          case 2:
            cursor = 0;
            slotCursor = 0;
            recordsOpen = true;
            updateRecordList();
            break;
          // savedState is 13 here, so backing out of stage selection returns to this menu.
          case 3:
            savedState = currentState;
            popState();
            setState(12);
            break;
          case 4:
            returnConfirm = true;
            showMessage("是否返回主菜单", "确定", "取消");
            break;
          }
          break;
        }
        j = 0;
        break;
      }
    default:
      return result;
    }
    result = j;
    return result;
  }

  /**
   * Paints every stacked state from the bottom up, so a pushed state is drawn over the ones below
   * it. Some draw steps also advance animations and the play timer, so render is expected once per
   * frame.
   */
  public static void render(Graphics paramGraphics) {
    for (int i = 0; i <= stackTop; i++) {
      int j = stateStack[i];

      switch (j) {
      case 1:
        // The more-games screen replaces the whole state-1 drawing.
        if (GameData.moreGameOpen) {
          SplashCanvas.drawMoreGame(paramGraphics, 240, 320);
        } else {
          GameData.drawBackground(paramGraphics, 0);
          drawSpriteFullScreen(paramGraphics, 65536);
          if (transitioning) {
            // The panel slides 60 pixels per frame, through -100, -40, 20, 80 and 140, then is
            // clamped at 160, where transitioning is cleared and input resumes.
            slideOffset += 60;
            if (slideOffset >= 160) { slideOffset = 160; transitioning = false; }
            drawSpriteGroup(paramGraphics, 65792, 120, slideOffset); } else if (musicOpen) {
            drawSpriteFullScreen(paramGraphics, 66560);
            String str1;
            if (SoundPlayer.enabled) str1 = "音乐    开"; else {
              str1 = "音乐    关";
            }
            TextDrawer.drawLabel(paramGraphics, str1, 120, 160, 17, 0, 16777215);
          } else if (levelListOpen) {
            drawSpriteFullScreen(paramGraphics, 67584);
            for (int k = 0; k < 5; k++) {
              if (slotData[1][k] != -1) {
                if (slotCursor == k) drawSpriteAt(paramGraphics, 67586, subRects[(k + 1)]); else {
                  drawSpriteAt(paramGraphics, 67585, subRects[(k + 1)]);
                }
                TextDrawer.drawLabel(paramGraphics, LevelData.achievements[slotData[1][k]][0][0], subRects[(k + 1)][1] + subRects[(k + 1)][3] / 2, subRects[(k + 1)][2] + 5, 17, 0, 16777215);
              }
            }

            if (slotData[1][slotCursor] != -1) {
              paramGraphics.setColor(16777215);
              drawWrappedText(paramGraphics, LevelData.achievements[slotData[1][slotCursor]][1][0], 0, subRects[6], 20);
            }

            // (totalItems - 1) / 5 == 1 means 6 to 10 items, two pages, with one marker shown. The
            // next branch covers 11 to 14 items, three pages: the first page shows the subRects[8]
            // marker, the last page the subRects[7] marker, and the middle page both.
            if ((totalItems - 1) / 5 == 1) {
              if (pageNo == 0) drawSpriteAt(paramGraphics, 67588, subRects[8]); else
                drawSpriteAt(paramGraphics, 67587, subRects[7]);
            }
            else if (totalItems / 5 == 2) {
              if (pageNo == 0) drawSpriteAt(paramGraphics, 67588, subRects[8]); else if (pageNo == 2) drawSpriteAt(paramGraphics, 67587, subRects[7]); else {
                drawSpriteAt(paramGraphics, 67587, subRects[7]);
                drawSpriteAt(paramGraphics, 67588, subRects[8]);
              }
            }
          } else if (recordsOpen) {
            drawRecords(paramGraphics); } else if (confirmDelete) {
            drawMessage(paramGraphics);
          } else if (noSaveNotice) {
            drawMessage(paramGraphics);
          } else if (aboutOpen) {
            drawMessage(paramGraphics);
          } else if (toggleOpen) {
            switch (toggleIndex) {
            case 0:
              paramGraphics.drawImage(onImage, 0, 0, 20);
              break;
            case 1:
              paramGraphics.drawImage(offImage, 0, 0, 20); }  } else if (helpOpen) {
            drawHelp(paramGraphics);
          } else {
            // Four rows from the scrolled window, with the row at visibleCursor highlighted and a
            // scroll bar over all nine labels.
            drawSpriteFullScreen(paramGraphics, 65792);
            for (int k = 0; k < 4; k++) {
              if (visibleCursor == k) drawSpriteAt(paramGraphics, 65794, menuRects[k]); else {
                drawSpriteAt(paramGraphics, 65793, menuRects[k]);
              }
              // Label index 2 is drawn with text colour 16711680 instead of 0.
              int m = 0;
              if (menuItems[k][0] == 2) m = 16711680;
              TextDrawer.drawLabel(paramGraphics, mainMenuLabels[menuItems[k][0]], menuRects[k][1] + menuRects[k][3] / 2, menuRects[k][2] + 10, 17, m, 16777215);
            }

            drawScrollTrack(paramGraphics, mainMenuLabels.length, selectedIndex, menuRects[4]);
          }
        }
        break;
      case 2:
        drawSpriteFullScreen(paramGraphics, 65536);
        drawSpriteFullScreen(paramGraphics, 67072);
        for (int k = 0; k < 3; k++) {
          if (selectedIndex == k) drawSpriteAt(paramGraphics, 67074, menuRects[k]); else {
            drawSpriteAt(paramGraphics, 67073, menuRects[k]);
          }
          TextDrawer.drawLabel(paramGraphics, modeNames[k], menuRects[k][1] + menuRects[k][3] / 2, menuRects[k][2] + 5, 17, 0, 16777215);
        }

        if (messageVisible) drawMessage(paramGraphics); break;
      // Loading screen. The progress bar is drawn twice: empty, then full but clipped to
      // loadPercent of its length. At 50% with a 102-wide rectangle, the clip is 50 * 100 / 100 =
      // 50 pixels wide.
      case 3:
        dialogRects = getLayout(131072);
        GameData.drawBackground(paramGraphics, 0);
        if (GameData.loading) {
          if (GameData.loadPhase == 2) {
            GameData.drawLoading(paramGraphics);
          }
        }
        else {
          if (!GameData.loaded) {
            TextDraw.drawText(paramGraphics, "游戏提示：", 120, dialogRects[0][2], 17, 16711935);
            if (GameData.mode < 2) {
              TextDraw.drawText(paramGraphics, LevelData.levelNames[GameData.stageIndex][0][0], 120, dialogRects[0][2] + 20, 17, 65535);

              TextDraw.drawText(paramGraphics, "本关目标：" + GameData.stageGoal, 120, dialogRects[0][2] + 40, 17, 65535);
            }
            else
            {
              TextDraw.drawText(paramGraphics, "挑战关卡", 120, dialogRects[0][2] + 20, 17, 65535);
            }
            int k = GameData.loadPercent * (dialogRects[1][3] - 2) / 100;
            drawSpriteAt(paramGraphics, 131073, dialogRects[1]);
            paramGraphics.setClip(dialogRects[1][1], dialogRects[1][2], k, dialogRects[1][3]);
            drawSpriteAt(paramGraphics, 131074, dialogRects[1]);
            paramGraphics.setClip(0, 0, 240, 320);
            TextDrawer.drawLabel(paramGraphics, "载入中" + GameData.loadPercent + "%", 120, 290, 17, 16302676, 7281152);
          }

        }

        break;
      case 4:
        drawPauseMenu(paramGraphics);
        break;
      // Status submenu with one row per statusLabels entry.
      case 5:
        drawSpriteFullScreen(paramGraphics, 197120);
        for (int k = 0; k < statusLabels.length; k++) {
          if (subIndex == k) drawSpriteAt(paramGraphics, 197122, menuRects[k]); else {
            drawSpriteAt(paramGraphics, 197121, menuRects[k]);
          }
          TextDrawer.drawLabel(paramGraphics, statusLabels[k], menuRects[k][1] + menuRects[k][3] / 2, menuRects[k][2] + 3, 17, 0, 16777215);
        }

        break;
      case 6:
        drawStageResult(paramGraphics);
        break;
      case 11:
        drawLevelStats(paramGraphics);
        break;
      case 12:
        drawSaveSlots(paramGraphics);
        break;
      case 13:
        drawStageMenu(paramGraphics);
        break;
      }
    }
  }

  /**
   * If state is already on the stack, it becomes the top and everything above it is dropped;
   * otherwise it is pushed. Either way, the switch below re-initialises the states that need it.
   * The stack holds at most 15 entries.
   */
  public static void setState(int state)
  {
    boolean bool = false;
    for (int i = 0; i <= stackTop; i++) {
      if (stateStack[i] == state) {
        bool = true;
        stackTop = i;
        currentState = stateStack[stackTop];
        if (stackTop > 0)
          previousState = stateStack[(stackTop - 1)];
        else
          previousState = -1;
        break;
      }
    }
    if (!bool) {
      previousState = currentState;
      currentState = state;
      stateStack[(++stackTop)] = currentState;
    }
    switch (currentState) {
    // Stage finished. timer[0] counts the frames left, so elapsedTime is the total time minus the
    // time left, in timer[1]'s units. The time left also earns points: 300 frames at frameInterval
    // 50 give 15000 / 100 = 150, and each life adds 100.
    case 11:
      newRecord = false;
      PlayField.running = false;
      elapsedTime = (int)(GameData.timer[1] - GameData.timer[0] * GameData.frameInterval);
      GameData.score = (int)(GameData.score + GameData.timer[0] * GameData.frameInterval / 100L);
      GameData.score += GameData.lives * 100;
      menuRects = getLayout(262144);
      if (GameData.mode < 2) {
        // bestScore keeps the previous best, read before the table is updated, for the statistics
        // screen.
        bestScore = GameData.bestScores[GameData.mode][GameData.stageIndex];
        if (GameData.score > bestScore) GameData.bestScores[GameData.mode][GameData.stageIndex] = GameData.score;
        // Reaching the stage goal unlocks the next stage, or sets allCleared on the last stage
        // (11). In these modes newRecord means the goal was reached, not that the score rose.
        if (GameData.collected >= GameData.stageGoal)
        {
          if (GameData.stageIndex < 11) {
            GameData.unlocked[GameData.mode][(GameData.stageIndex + 1)] = 1;
          }
          else {
            GameData.allCleared = true;
          }
          newRecord = true;
        }
      }
      else {
        // In challenge mode, newRecord means the challenge best was beaten.
        bestScore = GameData.challengeBest;
        if (GameData.score > GameData.challengeBest) {
          GameData.challengeBest = GameData.score;
          newRecord = true;
        }
      }

      if (newRecord)
        SoundPlayer.play(5, false);
      else {
        SoundPlayer.play(6, false);
      }
      break;
    case 5:
      subIndex = 0;
      menuRects = getLayout(197120);
      menu = new CursorGrid();
      menu.resize(statusLabels.length, 1);
      menu.fillSequential();
      break;
    // Entering the main menu calls GameData.loadRecord, loads the two overlay images, closes every
    // overlay and builds fresh grids. menu and menuItems must exist before clampScroll, which
    // reads the first and fills the second.
    case 1:
      hasSave = GameData.hasSave(1);
      onImage = TextDrawer.loadImage("res/bfpic/c.png");
      offImage = TextDrawer.loadImage("res/bfpic/d.png");
      confirmDelete = false;
      noSaveNotice = false;
      levelListOpen = false;
      toggleOpen = false;
      helpOpen = false;
      aboutOpen = false;
      recordsOpen = false;
      musicOpen = false;
      GameData.loadRecord("DB_YIXING", 1);
      saveMode = -1;
      menuRects = getLayout(65792);
      listRects = getLayout(66816);

      subIndex = (selectedIndex = cursor = selectedSlot = toggleIndex = 0);
      // Starts the panel above the screen for the slide-in that render performs.
      slideOffset = -160;

      menu = new CursorGrid();
      menu.resize(mainMenuLabels.length, 1);
      menu.fillSequential();
      menuItems = new int[4][1];
      slotData = new int[2][5];
      recordMenu = new CursorGrid();
      // One score row per stage (12) for the records view; stageMenu is resized again when the
      // level list opens.
      recordMenu.resize(12, 1);
      stageMenu = new CursorGrid();
      stageMenu.resize(14, 1);
      clampScroll();
      break;
    // Pause stops the current sound and builds the four-row list that drawPauseMenu draws.
    case 4:
      SoundPlayer.stopCurrent();
      selectedIndex = 0;
      helpOpen = false;
      menuRects = getLayout(196864);
      menu = new CursorGrid();
      menu.resize(4, 1);
      menu.fillSequential();
      break;
    case 7:
    case 8:
      break;
    case 9:
      break;
    case 3:
      break;
    case 2:
      selectedIndex = 0;
      messageVisible = false;
      menuRects = getLayout(67072);
      menu = new CursorGrid();
      menu.resize(3, 1);
      menu.fillSequential();
      break;
    // Stage menu: closes its overlays and builds the five-row list.
    case 13:
      recordsOpen = false;
      returnConfirm = false;
      nextStageNotice = false;
      selectedIndex = 0;
      menu = new CursorGrid();
      menu.resize(5, 1);
      menu.fillSequential();
      listRects = getLayout(66816);
      subRects = getLayout(262400);
      break;
    case 12:
      lockedStageNotice = false;
      menuRects = getLayout(67328);
      selectedIndex = 0;
      menu = new CursorGrid();
      menu.resize(4, 3);
      menu.fillSequential();
      break;
    case 6:
      menuRects = getLayout(196608);
      break;
    case 10:
    }
  }

  /**
   * Drops the top state; previousState becomes the one removed, and stackTop never goes below -1.
   * Followed by setState, this replaces the top state instead of nesting.
   */
  public static void popState()
  {
    previousState = currentState;
    stackTop -= 1; 
    if (stackTop >= 0) {
      currentState = stateStack[stackTop]; return;
    }
    currentState = -1;
    if (stackTop < -1) stackTop = -1;
  }

  public static void clearStates()
  {
    while (stackTop >= 0)
      popState();
  }

  /**
   * Records view input: masks 4 and 8 move between tabs 0 to 2. The two score tabs copy that
   * difficulty's best scores into recordMenu every frame and show the page of five that holds the
   * cursor. The last tab shows a single entry.
   */
  private static int updateRecordList()
  {
    if (KeyState.isPressed(40960)) {
      KeyState.reset();
      recordsOpen = false;
    }
    if (KeyState.isPressed(4)) {
      KeyState.reset();
      if (--cursor < 0) cursor = 0;
    }
    if (KeyState.isPressed(8)) {
      KeyState.reset();
      if (++cursor > 2) { cursor = 2;
      }
    }

    if (cursor < 2) {
      for (int i = 0; i < GameData.bestScores[cursor].length; i++) {
        recordMenu.setValue(i, 0, GameData.bestScores[cursor][i]);
      }
      int k = recordMenu.handleInput(2, 1);
      selectedSlot = recordMenu.getCursorRow();
      // Pages hold five rows: selectedSlot 7 gives page 1, rows 5 to 9, and slotCursor 2. Rows
      // past index 11 are marked -1, so drawRecords skips them.
      int i = selectedSlot / 5;
      for (int j = 0; j < slotData[0].length; j++) {
        if (i * 5 + j < 12) {
          slotData[1][j] = recordMenu.valueAt(i * 5 + j, 0);
          slotData[0][j] = (i * 5 + j);
        } else {
          slotData[1][j] = -1;
          slotData[0][j] = -1;
        }
      }
      switch (k) {
      case -2:
        recordsOpen = false;
      }

      slotCursor = (selectedSlot % 5);
    }
    else {
      if (KeyState.isPressed(40960)) {
        KeyState.reset();
        recordsOpen = false;
      }
      // The single challenge entry is always drawn in the middle row of five.
      slotCursor = 2;
    }
    return 0;
  }

  /**
   * Keeps selectedIndex inside a four-row window whose first row is subIndex. With selectedIndex 6
   * and subIndex 2, 6 > 5 moves the window to rows 3 to 6, and visibleCursor becomes 3.
   */
  private static void clampScroll() {
    if (selectedIndex > subIndex + 3) subIndex = (selectedIndex - 3);
    if (selectedIndex < subIndex) subIndex = selectedIndex;
    for (int i = 0; i < 4; i++) for (int j = 0; j <= 0; j++) {
        menuItems[i][j] = menu.valueAt(subIndex + i, j);
      }

    visibleCursor = (selectedIndex - subIndex);
  }

  /**
   * Draws a black background, the wrapped text clipped to scrollBounds, and a label anchored at
   * the bottom-right corner (anchor 40).
   */
  private static void drawHelp(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);
    paramGraphics.setColor(16777215);
    String str = "菜单操作：&方向键：控制移动选项&左软键、5键及中间键：确认和对话&右软键：返回&游戏操作：&4,6键及方向键左右：改变通道方向&数字键2及方向键上：变换方块传输位置&数字键8及方向键下：加速方块下落速度&左软键：打开系统菜单";

    // The returned height decides the scrolling: only text taller than 280 + 40 pixels moves, 3
    // pixels per frame, restarting from 280.
    int i = drawWrappedText(paramGraphics, str, scrollX, scrollBounds, 20);
    // Scroll text taller than the view and wrap around once it has left the top
    if (i > scrollBounds[4] + 40 && -(scrollX -= 3) > i) scrollX = scrollBounds[4];
    paramGraphics.setColor(16761125);
    paramGraphics.drawString("返回", 240, 320, 40);
  }

  /**
   * Back closes the list and masks 4 and 8 change page. The five rows of the cursor's page are
   * then copied into slotData, with the highlighted row kept in slotCursor.
   */
  private static int updateLevelList()
  {
    for (int i = 0; i < GameData.recordIds.length; i++)
      stageMenu.append(GameData.recordIds[i]);
    int j = stageMenu.handleInput(2, 0);
    cursor = stageMenu.getCursorRow();
    switch (j)
    {
    case -2:
      levelListOpen = false;
    }

    if (KeyState.isPressed(4)) {
      KeyState.reset(); 
      // Page keys wrap around from 0 to the last page, (totalItems-1)/5, and back, and move the
      // cursor to the first row of that page.
      if (--pageNo < 0) pageNo = ((totalItems - 1) / 5);
      stageMenu.setCursorRow(pageNo * 5, 0);
    }
    if (KeyState.isPressed(8)) {
      KeyState.reset();
      if (++pageNo > (totalItems - 1) / 5) pageNo = 0;
      stageMenu.setCursorRow(pageNo * 5, 0);
    }

    // A cursor past the last filled row is sent back with resetCursor.
    if (cursor < totalItems) {
      pageNo = (cursor / 5);
      for (int i = 0; i < slotData[0].length; i++) {
        slotData[1][i] = stageMenu.valueAt(pageNo * 5 + i, 0);
        slotData[0][i] = (pageNo * 5 + i);
      }
      slotCursor = (cursor % 5);
    } else {
      stageMenu.resetCursor();
    }

    // Each page has its own layout: entries 0, 1 and 2 of group 1, set 9.
    subRects = getLayout(67840 + pageNo);
    return 0;
  }

  /**
   * Rows use rectangle pairs, listRects[2i] for the stage name and [2i + 1] for its score. The
   * tabs sit in 10 to 12, the headers in 13 and 14, and the scroll bar in 16.
   */
  private static void drawRecords(Graphics paramGraphics)
  {
    drawSpriteFullScreen(paramGraphics, 66816);
    for (int i = 0; i < 3; i++) {
      if (cursor == i) drawSpriteAt(paramGraphics, 66818, listRects[(i + 10)]); else {
        drawSpriteAt(paramGraphics, 66817, listRects[(i + 10)]);
      }
      TextDrawer.drawLabel(paramGraphics, difficultyNames[i], listRects[(i + 10)][1] + listRects[(i + 10)][3] / 2, listRects[(i + 10)][2] + 2, 17, 0, 16777215);
    }

    TextDrawer.drawLabel(paramGraphics, "关卡", listRects[13][1] + listRects[13][3] / 2, listRects[13][2] + 2, 17, 0, 16777215);
    TextDrawer.drawLabel(paramGraphics, "最高分", listRects[14][1] + listRects[14][3] / 2, listRects[14][2] + 2, 17, 0, 16777215);
    // The challenge tab shows only its best score, on the row at slotCursor.
    if (cursor == 2) {
      drawSpriteGroup(paramGraphics, 66819, listRects[(slotCursor << 1)][1] - 3, listRects[(slotCursor << 1)][2] - 1);
      TextDraw.drawText(paramGraphics, GameData.challengeBest + "", listRects[((slotCursor << 1) + 1)][1] + listRects[((slotCursor << 1) + 1)][3] / 2, listRects[((slotCursor << 1) + 1)][2], 17, 0);

      TextDrawer.drawLabel(paramGraphics, "挑战关卡", listRects[(slotCursor << 1)][1] + listRects[(slotCursor << 1)][3] / 2, listRects[(slotCursor << 1)][2] + 2, 17, 0, 16777215); } else {
      drawSpriteGroup(paramGraphics, 66819, listRects[(slotCursor << 1)][1] - 3, listRects[(slotCursor << 1)][2] - 1);
      for (int i = 0; i < slotData[0].length; i++) {
        if (slotData[0][i] == -1) {
          continue;
        }

        TextDraw.drawText(paramGraphics, slotData[1][i] + "", listRects[((i << 1) + 1)][1] + listRects[((i << 1) + 1)][3] / 2, listRects[((i << 1) + 1)][2], 17, 0);

        TextDrawer.drawLabel(paramGraphics, LevelData.levelNames[slotData[0][i]][0][0], listRects[(i << 1)][1] + listRects[(i << 1)][3] / 2, listRects[(i << 1)][2] + 2, 17, 0, 16777215);
      }

      drawScrollTrack(paramGraphics, GameData.bestScores[cursor].length, selectedSlot, listRects[16]);
    }
  }

  /**
   * In-play display: lives, score, the amount left to collect, the time gauge and a blinking panel
   * border. It also runs the intro animation and the countdown, so it must be drawn once per frame
   * for the timer to keep time.
   */
  private static void drawStageResult(Graphics paramGraphics) { drawSpriteFullScreen(paramGraphics, 196608);
    // Up to three lives are drawn as icons 14 pixels apart. More lives become one icon plus "X n",
    // anchored top-right (24).
    if (GameData.lives <= 3) {
      for (int i = 0; i < GameData.lives; i++) {
        drawSpriteGroup(paramGraphics, 196609, menuRects[0][1] + i * 14 + 7, menuRects[0][2] + 6);
      }
    } else {
      drawSpriteGroup(paramGraphics, 196609, menuRects[0][1] + menuRects[0][3] - 34, menuRects[0][2] + 5);

      TextDrawer.drawLabel(paramGraphics, "X" + GameData.lives, menuRects[0][1] + menuRects[0][3] - 3, menuRects[0][2], 24, 0, 16777215);
    }

    drawGlyphText(paramGraphics, GameData.score + "", menuRects[1], 5, 0);
    int j;
    // Normal and hard modes count down what is still needed, never below 0; challenge mode counts
    // up.
    if (GameData.mode != 2) {
      j = GameData.stageGoal - GameData.collected;
      if (j < 0) j = 0; 
    }
    else {
      j = GameData.collected;
    }
    drawGlyphText(paramGraphics, j + "", menuRects[2], 5, 0);

    if ((GameData.getValue(16) > 0) && (!GameData.timerDone))
    {
      introSprite.drawPose(paramGraphics, 0, introStep, 120, 160, false);
      // The countdown starts once the intro animation is back at step 0, tick 0.
      if ((introStep[0] == 0) && (introStep[1] == 0)) GameData.timerDone = true; 
    }

    // timer[0] drops by one per drawn frame while the countdown runs and the game isn't paused; at
    // 0 the phase becomes 6.
    if ((GameData.timerDone) && (!GameData.paused)) {
      GameData.timer[0] -= 1L;
      if (GameData.timer[0] <= 0L) {
        GameData.timer[0] = 0L;
        GameData.setPhase((byte) 6);
      }
    }

    // The gauge shows the share of frames left. With height 200, timer[1] 60000 and frameInterval
    // 50 there are 1200 frames, so 600 left shows 100 pixels. The clip keeps the bottom part, and
    // the marker sits on its top edge.
    j = (int)(menuRects[4][4] * GameData.timer[0] / (GameData.timer[1] / GameData.frameInterval));
    paramGraphics.setClip(menuRects[4][1], menuRects[4][2] + menuRects[4][4] - j, menuRects[4][3], j);

    drawSpriteAt(paramGraphics, 196610, menuRects[4]);
    paramGraphics.setClip(0, 0, 240, 320);
    drawSpriteGroup(paramGraphics, 196611, menuRects[4][1] + menuRects[4][3] / 2, menuRects[4][2] + menuRects[4][4] - j + 5);

    paramGraphics.setClip(0, 0, 240, 320);
    // Before the countdown starts, timer[1] is shown; afterwards the time left. Both are shown as
    // value / 1000, a colon, then (value % 1000) / 100, so 12345 shows "12:3".
    if (!GameData.timerDone)
      drawGlyphText(paramGraphics, GameData.timer[1] / 1000 + ":" + GameData.timer[1] % 1000 / 100, menuRects[3], 1, 0);
    else {
      drawGlyphText(paramGraphics, GameData.timer[0] * GameData.frameInterval / 1000L + ":" + GameData.timer[0] * GameData.frameInterval % 1000L / 100L, menuRects[3], 1, 0);
    }

    // GameData.getValue(14) picks which panel border blinks; values 4 and 5 blink two areas
    // together.
    switch (GameData.getValue(14)) {
    case 1:
      drawPulseBorder(paramGraphics, panelLeft);
      break;
    case 2:
      drawPulseBorder(paramGraphics, panelMid);
      break;
    case 3:
      drawPulseBorder(paramGraphics, panelRight);
      break;
    case 4:
    case 5:
      drawPulseBorder(paramGraphics, panelBottom);
      drawPulseBorder(paramGraphics, panelAccent);
      break;
    case 6:
      drawPulseBorder(paramGraphics, panelTop);
    }
  }

  private static void drawPauseMenu(Graphics paramGraphics)
  {
    if (messageVisible) {
      drawMessage(paramGraphics);
    }
    else if (helpOpen) {
      drawHelp(paramGraphics);
    } else {
      drawSpriteFullScreen(paramGraphics, 196864);
      for (int i = 0; i < 4; i++) {
        if (selectedIndex == i) drawSpriteAt(paramGraphics, 196866, menuRects[i]); else {
          drawSpriteAt(paramGraphics, 196865, menuRects[i]);
        }
        String str;
        // Row 1 shows the music setting appended to its label.
        if (i == 1) {
          if (SoundPlayer.enabled)
            str = pauseMenuLabels[1] + " 开"; else {
            str = pauseMenuLabels[1] + " 关";
          }
        }
        else str = pauseMenuLabels[i];
        TextDrawer.drawLabel(paramGraphics, str, menuRects[i][1] + menuRects[i][3] / 2, menuRects[i][2] + 6, 17, 0, 16777215);
      }
    }
  }

  private static void drawLevelStats(Graphics paramGraphics) {
    drawSpriteFullScreen(paramGraphics, 262144);
    TextDraw.drawText(paramGraphics, "本关统计", menuRects[0][1] + menuRects[0][3] / 2, menuRects[0][2], 17, 0);
    // Each counter has its own icon, 262656 + i (entries 0 to 3 of group 4, set 2), and uses
    // rectangles 2i + 2 and 2i + 3.
    for (int i = 0; i < levelStats.length; i++) {
      drawSpriteAt(paramGraphics, i + 262656, menuRects[(i * 2 + 2)]);
      TextDrawer.drawLabel(paramGraphics, "X" + levelStats[i], menuRects[(i * 2 + 3)][1] + menuRects[(i * 2 + 3)][3] / 2 + 5, menuRects[(i * 2 + 3)][2], 17, 0, 16777215);
    }

    TextDraw.drawText(paramGraphics, "本关用时：", menuRects[12][1], menuRects[12][2], 20, 0);
    // elapsedTime is shown as whole and tenths: 12345 gives "12.3s".
    TextDraw.drawText(paramGraphics, "" + elapsedTime / 1000 + "." + elapsedTime / 100 % 10 + "s", menuRects[13][1] + menuRects[13][3] / 2, menuRects[13][2], 17, 0);

    TextDraw.drawText(paramGraphics, "本关丢失方块：", menuRects[14][1], menuRects[14][2], 20, 0);
    TextDraw.drawText(paramGraphics, "" + GameData.blocksLost, menuRects[15][1] + menuRects[15][3] / 2, menuRects[15][2], 17, 0);
    TextDraw.drawText(paramGraphics, "本关获得方块：", menuRects[16][1], menuRects[16][2], 20, 0);
    TextDraw.drawText(paramGraphics, "" + GameData.collected, menuRects[17][1] + menuRects[17][3] / 2, menuRects[17][2], 17, 0);
    TextDraw.drawText(paramGraphics, "本关得分：", menuRects[18][1], menuRects[18][2], 20, 0);
    TextDraw.drawText(paramGraphics, "" + GameData.score, menuRects[19][1] + menuRects[19][3] / 2, menuRects[19][2], 17, 0);
    TextDraw.drawText(paramGraphics, "本关最高得分：", menuRects[20][1], menuRects[20][2], 20, 0);
    TextDraw.drawText(paramGraphics, "" + bestScore, menuRects[21][1] + menuRects[21][3] / 2, menuRects[21][2], 17, 0);

    // newRecord picks between two badges in rectangle 22.
    if (newRecord)
      drawSpriteAt(paramGraphics, 262145, menuRects[22]); else
      drawSpriteAt(paramGraphics, 262146, menuRects[22]);
  }

  /**
   * Locked stages get one sprite and unlocked ones another plus the stage number. The selected
   * stage gets three frames, each one pixel inside the previous one.
   */
  private static void drawSaveSlots(Graphics paramGraphics) {
    drawSpriteFullScreen(paramGraphics, 67328);
    for (int i = 0; i < 12; i++) {
      if (GameData.unlocked[GameData.mode][i] == 0) {
        drawSpriteAt(paramGraphics, 67329, menuRects[i]);
      } else {
        drawSpriteAt(paramGraphics, 67330, menuRects[i]);
        drawGlyphText(paramGraphics, "" + (i + 1), menuRects[i], 0, 0);
      }

      if (selectedIndex == i) {
        highlightRect[1] = (menuRects[i][1] - 2);
        highlightRect[2] = (menuRects[i][2] - 2);
        highlightRect[3] = (menuRects[i][3] + 2);
        highlightRect[4] = (menuRects[i][4] + 2);
        drawFrame(paramGraphics, highlightRect[1], highlightRect[2], highlightRect[3], highlightRect[4], 11133695);
        drawFrame(paramGraphics, highlightRect[1] + 1, highlightRect[2] + 1, highlightRect[3] - 2, highlightRect[4] - 2, 7121108);

        drawFrame(paramGraphics, highlightRect[1] + 2, highlightRect[2] + 2, highlightRect[3] - 4, highlightRect[4] - 4, 4237560);
      }
    }

    if (lockedStageNotice)
      drawMessage(paramGraphics);
  }

  /**
   * Overlays come first; otherwise the five rows of stageMenuLabels are drawn at subRects 1 to 5,
   * with any pending notice over them.
   */
  private static void drawStageMenu(Graphics paramGraphics)
  {
    if (returnConfirm) {
      drawMessage(paramGraphics);
    }
    else if (recordsOpen) {
      drawRecords(paramGraphics);
    } else {
      drawSpriteFullScreen(paramGraphics, 262400);
      for (int i = 0; i < stageMenuLabels.length; i++) {
        if (selectedIndex == i) drawSpriteAt(paramGraphics, 262402, subRects[(i + 1)]); else {
          drawSpriteAt(paramGraphics, 262401, subRects[(i + 1)]);
        }
        TextDrawer.drawLabel(paramGraphics, stageMenuLabels[i], subRects[(i + 1)][1] + subRects[(i + 1)][3] / 2, subRects[(i + 1)][2] + 4, 17, 0, 16777215);
      }

      if (nextStageNotice)
        drawMessage(paramGraphics);
    }
  }

  /**
   * Draws text with sprite glyphs centred in rect; the y argument is replaced by the rectangle's
   * vertical centre.
   */
  private static void drawGlyphText(Graphics paramGraphics, String text, int[] rect, int style, int y)
  {
    int i = 0;
    int j = 0;
    int k = text.length();
    y = rect[2] + rect[4] / 2;
    // x is the first glyph's centre, since drawSpriteGroup places sprites by their centre. A
    // 100-wide rectangle with "123" and step 13 gives (100 - 26) / 2 = 37, so the centres fall 37,
    // 50 and 63 from the left edge.
    j = rect[1] + (rect[3] - (k - 1) * glyphSpacing[style][0]) / 2;

    for (int m = 0; m < k; m++) {
      char c = text.charAt(m);
      i = -1;
      for (int n = 0; n < glyphChars.length; n++) {
        // Glyph sprites are entry n of group 7, set style: the base is 458752 (7 << 16) plus style
        // * 256.
        if (c != glyphChars[n]) continue; switch (style) {
        case 0:
          i = n + 458752;
          break;
        case 1:
          i = n + 459008;
          break;
        case 2:
          i = n + 459264;
          break;
        case 3:
          i = n + 459520;
          break;
        case 4:
          i = n + 459776;
          break;
        case 5:
          i = n + 460032;
          break;
        case 6:
          i = n + 460288;
          break;
        case 7:
          i = n + 460544;
          break;
        case 8:
          i = n + 460800;
        }

      }

      if (i >= 0) {
        drawSpriteGroup(paramGraphics, i, j, y);
      }
      else {
        // A character without a glyph, or a style with no case above, is drawn with drawChar in
        // colour 16711680, anchored TOP|HCENTER at the same position.
        paramGraphics.setColor(16711680);
        paramGraphics.drawChar(c, j, y, 17);
      }
      j += glyphSpacing[style][0];
    }
  } public static boolean transitioning = false; private static int elapsedTime; private static boolean nextStageNotice; private static int bestScore; private static boolean newRecord; private static boolean lockedStageNotice; private static final char[] glyphChars;

  static { String[] arrayOfString1 = { "无甲", "木甲", "冰甲", "火甲" };
    // Its length bounds the cursor in update's state-7 handling.
    monsterNames = new String[] { "贪婪田鼠", "坚强田鼠", "田鼠卫士", "金刚田鼠", "田鼠王后", "田鼠王" };

    String[] arrayOfString3 = { "木", "冰", "火", "电" };
    String[] arrayOfString4 = { "无", "冰冻", "燃烧", "电击" };

    modeNames = new String[] { "普通模式", "困难模式", "挑战模式" };

    panelLeft = new short[] { 0, 8, 0, 47, 15 };

    panelMid = new short[] { 0, 55, 0, 57, 15 };

    panelRight = new short[] { 0, 112, 0, 56, 15 };

    panelBottom = new short[] { 0, 169, 0, 60, 15 };

    panelAccent = new short[] { 0, 221, 18, 16, 233 };

    panelTop = new short[] { 0, 13, 259, 208, 57 };

    // Both values start at 0.
    introStep = new short[2];

    pauseMenuLabels = new String[] { "继续游戏", "音乐", "帮助", "返回主菜单" };

    statusLabels = new String[] { "本关怪物属性", "装备", "技能" };

    stageMenuLabels = new String[] { "下一关卡", "重玩本关", "查看记录", "选择关卡", "返回主菜单" };

    levelStats = new int[4];
    // Characters that have glyph sprites, in the order of their entry numbers.
    glyphChars = new char[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 45, 43, 47 };

    // Ten styles; drawGlyphText uses only the first value of each pair, and styles 0 to 8 have
    // glyph sprites.
    glyphSpacing = new int[][] { { 13, 15 }, { 9, 10 }, { 13, 15 }, { 6, 7 }, { 5, 7 }, { 5, 7 }, { 7, 5 }, { 7, 5 }, { 7, 5 }, { 8, 10 } }; }

}
