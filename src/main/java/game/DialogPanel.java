/*
 * Runs modal dialogs on a MIDP screen. runDialog sizes and places a panel from the wrapped text,
 * runs any timed or scrolling phase, then loops on keys and pointer input until a button, a
 * selection or a timeout gives an exit code. Each pass calls flushRepaint so that draw renders the
 * current frame. draw reads the static lines, options, mode, progress and frameCount that
 * runDialog and layoutLines set, so only one dialog's state exists at a time. show, confirm and
 * showOptions choose the button flags and decode the result, and the style picks between text
 * boxes, paged speech, a caption, scrolling credits, a fading title card and a timed sprite card.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel {
  private GameScreen2 screen;
  
  private GameContext game;
  
  /**
   * Wrapped or '$'-split text of the active dialog; runDialog fills it per style and sets it back
   * to null before returning, and draw indexes it directly.
   */
  public static String[] lines = (String[])null;
  
  /**
   * Style of the active dialog, copied from runDialog's style argument; draw and drawLines switch
   * on it.
   */
  private static byte mode = 0;
  
  /**
   * Choices of an option dialog, or null. A non-null value moves the panel to mid-screen and puts
   * the selection into bits 8 and up of the result.
   */
  private static String[] options = (String[])null;
  
  /**
   * Text width in pixels, the screen width less a margin per style; draw centres the panel with
   * (screenWidth - width) / 2.
   */
  private short width;
  
  /**
   * Height of the text area in pixels. It grows by half a line when any of the low three button
   * bits is set and by the option rows, then is capped at screenHeight - 24.
   */
  private short panelHeight;
  
  /**
   * Height of the framed window for styles 0 to 2; for style 1 it is four lines, which also sets
   * the page size that layoutLines steps by.
   */
  private static short windowHeight;
  
  /**
   * Top edge of the panel: 4 pixels above the bottom by default, centred for option dialogs, and
   * overridden per style.
   */
  private short topY;
  
  /**
   * Button bits taken from the buttons argument: 0x1 positive (exit code 1), 0x2 negative (exit
   * code 2), 0x4 close (exit code 4), 0x8 full redraw on exit. With none of the low three bits
   * set, any confirm key dismisses with code 4.
   */
  private byte buttonFlags;
  
  /**
   * Index of the highlighted option; on exit it is shifted into bits 8 and up of the exit code.
   */
  private byte selection;
  
  /**
   * Tile data for the avatar drawn beside the text; style 2 replaces it with the second entry of
   * screen.menuItems.
   */
  private static short[] iconData = null;
  
  /**
   * Fade amount for style 6. It climbs from 0 to 255 over the first third of the display time and
   * drops from 0 toward -255 in the last third; its sign picks the tint colour in draw.
   */
  private static int fadeLevel = 0;
  
  /**
   * Name or heading shown by styles 1 and 2, where the empty string means none. runDialog resets
   * it to empty on exit, so callers must set it before each dialog.
   */
  public static String title = "";
  
  /**
   * Index of the first wrapped line that drawLines shows; layoutLines advances it page by page for
   * style 1.
   */
  private static int scrollOffset = 0;
  
  /**
   * Copy of lines with colour runs carried across line breaks. Only layoutLines builds it, so
   * drawLines has text only for styles 1 and 2.
   */
  private static String[] wrappedLines = (String[])null;
  
  /**
   * Opening percentage of the window for styles 1 and 2; draw scales the frame by it and shows
   * text only at 100.
   */
  private byte progress;
  
  /**
   * When 1, style 1 puts the avatar at the left edge and the name plate at the right; any other
   * value mirrors this layout.
   */
  public byte align;
  
  private static DialogPanel instance;
  
  /**
   * Scroll position for styles 4 and 5, shared by two methods. draw adds 1 each frame, and
   * runDialog adds 8 or 4 per key or tap and resets it to 0 once the scroll ends.
   */
  private static short frameCount = 0;
  
  private DialogPanel(GameContext game) {
    this.game = game;
    this.screen = game.screen;
  }
  
  /**
   * Returns the single shared panel; once the instance exists, the game passed on later calls is
   * ignored.
   */
  public static DialogPanel getInstance(GameContext game) {
    if (instance == null)
      instance = new DialogPanel(game); 
    return instance;
  }
  
  /**
   * Drops the static dialog text, options and icon; the singleton and its sizes stay.
   */
  public static void reset() {
    iconData = null;
    options = (String[])null;
    lines = (String[])null;
    wrappedLines = (String[])null;
  }
  
  /**
   * Shows a message with only the 0x8 bit, so a confirm key or a tap in the panel closes it with
   * code 4. Style 1 leaves game.skipEnabled as it was, so key -7 can still set skipRequested;
   * other styles clear it.
   */
  final void show(String text, short[] icon, int style) {
    if (style != 1)
      this.game.skipEnabled = false; 
    runDialog(text, 8, 0, null, icon, style);
  }
  
  /**
   * Asks a two-button question with flags 11 (0x8 | 0x2 | 0x1). Returns true only for exit code 1;
   * the negative button or code 4 give false.
   */
  final boolean confirm(String text, int style) {
    this.game.skipEnabled = false;
    return (runDialog(text, 11, 0, null, null, style) == 1);
  }
  
  /**
   * Returns the index of the chosen option, or -1 when the dialog ended with any exit code other
   * than 1; cancellable adds the 0x2 button (flags 11 instead of 9). Example: confirming the third
   * option gives exitCode 1 | 2 << 8 = 0x201, so the low byte is 1 and the result is 2.
   */
  final int showOptions(String text, String[] options, boolean cancellable) {
    this.game.skipEnabled = false;
    int result;
    if (cancellable) {
      result = runDialog(text, 11, 0, options, null, 0);
    } else {
      result = runDialog(text, 9, 0, options, null, 0);
    } 
    if ((result & 0xFF) != 1)
      return -1; 
    return result >> 8;
  }
  
  /**
   * Returns 1 for positive, 2 for negative and 4 for dismissed; style 4 returns 0. When options
   * were given, their index is packed above the low byte. All shared static state is cleared
   * before returning.
   */
  private int runDialog(String text, int buttons, int duration, String[] options, short[] icon, int style) {
    int key;
    DialogPanel.mode = (byte)style;
    this.width = (short)(GameScreen2.screenWidth - 16);
    iconData = icon;
    this.buttonFlags = (byte)buttons;
    // Sizing per style: 0 fits the window to the wrapped text plus 3 pixels, 1 uses a fixed
    // four-line window, 2 fits the text plus a title row, 3 to 5 use the text height alone, and 6
    // and 7 split on '$' with no wrapping or sizing.
    switch (style) {
      case 0:
        this.width = (short)(GameScreen2.screenWidth - 28);
        windowHeight = (short)((lines = this.screen.wrapText(text, this.width, true, 0, true)).length * this.screen.lineHeight + 3);
        this.panelHeight = (short)Math.max(lines.length * this.screen.lineHeight, windowHeight);
        break;
      case 1:
        windowHeight = (short)(this.screen.lineHeight << 2);
        this.width = (short)(GameScreen2.screenWidth - 36);
        lines = this.screen.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)Math.max(lines.length * this.screen.lineHeight, windowHeight);
        break;
      case 2:
        windowHeight = (short)(this.screen.lineHeight * 3);
        this.width = (short)(GameScreen2.screenWidth - 32);
        lines = this.screen.wrapText(text, this.width, true, 0, true);
        if (title.equals("")) {
          this.panelHeight = (short)(lines.length * this.screen.lineHeight);
        } else {
          this.panelHeight = (short)(lines.length * this.screen.lineHeight + this.screen.lineHeight);
        } 
        // For style 2 the window follows the text height, title row included.
        windowHeight = this.panelHeight;
        iconData = (short[])this.screen.menuItems.elementAt(1);
        break;
      case 3:
        this.width = (short)(GameScreen2.screenWidth - 16);
        lines = this.screen.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)(lines.length * this.screen.lineHeight);
        break;
      case 4:
      case 5:
        this.width = (short)(GameScreen2.screenWidth - 24);
        lines = this.screen.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)(lines.length * this.screen.lineHeight);
        break;
      case 6:
        lines = GameScreen2.split(text, '$');
        break;
      case 7:
        lines = GameScreen2.split(text, '$');
        break;
    } 
    this.game.layoutDirty = true;
    this.game.redrawNeeded = true;
    // Leaves half a line below the text for the button labels when any of the three button bits is
    // set.
    if ((this.buttonFlags & 0x7) != 0)
      this.panelHeight = (short)(this.panelHeight + this.screen.lineHeight / 2); 
    // Each option adds one line to both heights, plus a single 5-pixel gap.
    if (options != null) {
      this.options = options;
      this.panelHeight = (short)(this.panelHeight + options.length * this.screen.lineHeight + 5);
      windowHeight = (short)(windowHeight + options.length * this.screen.lineHeight + 5);
    } 
    // Clamps the panel to the screen and stores in menuSize how many lines do not fit, so the
    // cursor can scroll them; two extra rows are allowed when buttons take space. Example:
    // screenHeight 320, lineHeight 20 and panelHeight 400 give menuSize (400 - 320 + 24) / 20 = 5
    // and panelHeight 296.
    if (this.panelHeight > GameScreen2.screenHeight - 24) {
      this.screen.menuSize = (this.panelHeight - GameScreen2.screenHeight + 24) / this.screen.lineHeight;
      this.panelHeight = (short)(GameScreen2.screenHeight - 24);
      if ((this.buttonFlags & 0x7) != 0)
        this.screen.menuSize += 2; 
    } else {
      this.screen.menuSize = 0;
    } 
    // Stays 0 until a button, a key or a timed phase sets 1, 2 or 4.
    int exitCode = 0;
    this.screen.cursor = 0;
    this.selection = 0;
    this.topY = (short)(GameScreen2.screenHeight - this.panelHeight - 4);
    if (options != null)
      this.topY = (short)(GameScreen2.screenHeight / 2 - this.panelHeight / 2); 
    switch (style) {
      case 1:
        this.topY = (short)(GameScreen2.screenHeight - windowHeight - 5);
        // The loop has an empty body, so it only leaves progress at 100, and draw shows the window
        // fully open.
        for (this.progress = 20; this.progress < 100; this.progress = (byte)(this.progress + 20));
        // Style 1 pages through the text inside layoutLines, waiting for a key on each page,
        // before the input loop waits for the last page to be closed.
        layoutLines(lines, windowHeight, this.width, this.topY, style);
        break;
      case 2:
        this.topY = (short)(GameScreen2.screenHeight / 2 - this.panelHeight / 2);
        for (this.progress = 20; this.progress < 100; this.progress = (byte)(this.progress + 20));
        layoutLines(lines, this.panelHeight, this.width, this.topY, style);
        break;
      case 3:
        // Style 3 shows one caption line three quarters down the screen, then waits in the input
        // loop.
        this.topY = (short)(GameScreen2.screenHeight - GameScreen2.screenHeight / 4);
        this.screen.saveManager.mode = 0;
        break;
      case 4:
        // The credits scroll until frameCount passes the text height plus one screen height, which
        // puts the last line above the top edge. draw adds 1 per frame and each key or tap adds 8.
        // Style 4 then skips the input loop and returns 0.
        while (frameCount < lines.length * this.screen.lineHeight + GameScreen2.screenHeight) {
          int pointerKey = this.screen.readPointerKey();
          if ((key = this.screen.pollKey()) != 0 || pointerKey != 0)
            frameCount = (short)(frameCount + 8); 
          this.screen.flushRepaint();
        } 
        frameCount = 0;
        break;
      case 5:
        // Style 5 stops after the text height plus half a screen, with each key adding 4, and
        // returns 1.
        while (frameCount < lines.length * this.screen.lineHeight + GameScreen2.screenHeight / 2) {
          int pointerKey = this.screen.readPointerKey();
          if ((key = this.screen.pollKey()) != 0 || pointerKey != 0)
            frameCount = (short)(frameCount + 4); 
          this.screen.flushRepaint();
        } 
        frameCount = 0;
        exitCode = 1;
        break;
      case 6:
        // Style 6 lasts 3000 ms times (speedLevel + 1). Example at speedLevel 0: at 500 ms
        // fadeLevel is 255 * 500 / 1000 = 127; between 1000 and 2000 ms it keeps its last value;
        // at 2500 ms it is -(255 * 500 / 1000) = -127.
        fadeLevel = 0;
        this.game.startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - this.game.startTime < (3000 * (this.game.speedLevel + 1))) {
          if (System.currentTimeMillis() - this.game.startTime < (1000 * (this.game.speedLevel + 1))) {
            fadeLevel = (int)(255L * (System.currentTimeMillis() - this.game.startTime) / (1000 * (this.game.speedLevel + 1)));
          } else if (System.currentTimeMillis() - this.game.startTime > (2000 * (this.game.speedLevel + 1))) {
            fadeLevel = -(int)(255L * (System.currentTimeMillis() - this.game.startTime - (2000 * (this.game.speedLevel + 1))) / (1000 * (this.game.speedLevel + 1)));
          } 
          this.screen.flushRepaint();
        } 
        exitCode = 1;
        fadeLevel = 0;
        break;
      case 7:
        // Style 7 only repaints for the same scaled 3000 ms while draw animates its sprite.
        this.game.startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - this.game.startTime < (3000 * (this.game.speedLevel + 1)))
          this.screen.flushRepaint(); 
        exitCode = 1;
        break;
    } 
    // Any pending key other than -7 is discarded, so the press that opened the dialog cannot close
    // it at once. A pending -7 is kept and handled on the first pass.
    if (this.screen.pollKey() != -7)
      this.screen.resetKeys(); 
    // Input loop. Style 4 never enters it, and styles 5 to 7 already hold exit code 1.
    while (exitCode == 0 && style != 4) {
      key = this.screen.pollKey();
      int pointerKey = this.screen.readPointerKey();
      this.screen.clearPointer();
      if (pointerKey != 0) {
        // Pointer events arrive packed, with x in the upper 16 bits and y in the lower 16.
        int pointerX = pointerKey >> 16;
        int pointerY = pointerKey & 0xFFFF;
        int bottomY = this.topY + this.panelHeight;
        // A tap on an option row selects that row. A hit box tied to key -6 is registered on the
        // row below the options, and hitTest turns a tap there into that key code, so the tap
        // confirms like the key.
        if (options != null) {
          int i = this.topY + lines.length * this.screen.lineHeight - 5;
          if ((i = GameScreen2.findHitIndex(pointerX, pointerY, options.length, 1, 0, i, GameScreen2.screenWidth, this.screen.lineHeight, 0, 0)) != -1)
            this.selection = (byte)i; 
          int option_y = this.topY + lines.length * this.screen.lineHeight - 5 + options.length * this.screen.lineHeight;
          this.screen.setHitBox(0, 0, option_y, 60, this.screen.lineHeight, -6);
          key = this.screen.hitTest(pointerX, pointerY);
        } else {
          // Without options, the tap areas use a bottom edge 8 pixels higher.
          bottomY -= 8;
          this.screen.handleMenuPointer(pointerX, pointerY);
          // With no buttons, a tap in the panel area dismisses with 4. Style 1 instead maps two
          // 30-pixel-high boxes at the bottom corners to keys -7 and -6, so taps page or skip like
          // keys.
          if ((this.buttonFlags & 0x7) == 0)
            if (style != 1) {
              int[] panelRect = new int[4];
              panelRect[1] = this.topY;
              panelRect[2] = GameScreen2.screenWidth;
              panelRect[3] = bottomY + 20;
              if (GameScreen2.pointInRect(panelRect, pointerX, pointerY))
                exitCode = 4; 
            } else {
              this.screen.setHitBox(0, GameScreen2.screenWidth - 60, GameScreen2.screenHeight - 30, 60, 30, -7);
              this.screen.setHitBox(1, 0, GameScreen2.screenHeight - 30, 35, 30, -6);
              key = this.screen.hitTest(pointerX, pointerY);
            }  
          // Button areas start one line plus 6 pixels above the bottom: 12 pixels at the right for
          // close, 44 at the right for negative and 44 at the left for positive. When areas
          // overlap, the later check overwrites exitCode.
          int buttonTop = bottomY - this.screen.lineHeight - 6;
          bottomY -= 2;
          int[] buttonRect = { GameScreen2.screenWidth - 12, buttonTop, GameScreen2.screenWidth, bottomY };
          if ((this.buttonFlags & 0x4) == 4 && GameScreen2.pointInRect(buttonRect, pointerX, pointerY))
            exitCode = 4; 
          buttonRect = new int[] { GameScreen2.screenWidth - 44, buttonTop, GameScreen2.screenWidth, GameScreen2.screenHeight };
          if ((this.buttonFlags & 0x2) == 2 && GameScreen2.pointInRect(buttonRect, pointerX, pointerY))
            exitCode = 2; 
          if ((this.buttonFlags & 0x1) == 1) {
            int[] yesRect = new int[4];
            yesRect[1] = buttonTop;
            yesRect[2] = 44;
            yesRect[3] = GameScreen2.screenHeight;
            buttonRect = yesRect;
            if (GameScreen2.pointInRect(yesRect, pointerX, pointerY))
              exitCode = 1; 
          } 
        } 
      } 
      // With options, keys move the selection and advance the cursor when the selection nears the
      // end of a clipped list; without options, keys scroll the clipped text.
      if (key != 0)
        if (options != null) {
          this.selection = (byte)GameScreen2.moveCursor(this.selection, options.length, key, 6);
          this.screen.resetKeys();
          if (this.screen.menuSize > 0) {
            int i = options.length - this.selection;
            if (i > this.screen.menuSize - this.screen.cursor)
              this.screen.cursor++; 
          } 
        } else if (this.screen.menuSize > 0) {
          this.screen.cursor = GameScreen2.moveCursor(this.screen.cursor, this.screen.menuSize, key, 2);
        }  
      // Keys -5 and -6 and key 53 (Canvas.KEY_NUM5) confirm. The positive bit gives 1, and the
      // close bit or no buttons give 4; with only the negative bit set they do nothing.
      switch (key) {
        case -5:
        case -6:
        case 53:
          if ((this.buttonFlags & 0x7) == 0)
            exitCode = 4; 
          if ((this.buttonFlags & 0x1) == 1)
            exitCode = 1; 
          if ((this.buttonFlags & 0x4) == 4)
            exitCode = 4; 
          break;
        // When skipping is enabled, -7 sets skipRequested and ends with 1. Otherwise it acts as
        // the negative key: 2 when that bit is set, else 4 for the close bit or no buttons. -8
        // below works the same way but has no skip.
        case -7:
          if (this.game.skipEnabled) {
            this.game.skipRequested = true;
            exitCode = 1;
            break;
          } 
          if ((this.buttonFlags & 0x7) == 0)
            exitCode = 4; 
          if ((this.buttonFlags & 0x2) == 2) {
            exitCode = 2;
            break;
          } 
          if ((this.buttonFlags & 0x4) == 4)
            exitCode = 4; 
          break;
        case -8:
          if ((this.buttonFlags & 0x7) == 0)
            exitCode = 4; 
          if ((this.buttonFlags & 0x2) == 2) {
            exitCode = 2;
            break;
          } 
          if ((this.buttonFlags & 0x4) == 4)
            exitCode = 4; 
          break;
      } 
      // Marks the dialog layer for redraw and advances the frame counters that drive the bouncing
      // prompt and the avatar animation in draw.
      this.game.redrawMask |= 0x1;
      this.game.frameTicks[0]++;
      this.screen.flushRepaint();
      this.screen.frameCounter++;
    } 
    // Clears the shared state so the next dialog starts empty.
    this.screen.resetKeys();
    iconData = null;
    if (options != null)
      exitCode |= this.selection << 8; 
    lines = (String[])null;
    wrappedLines = (String[])null;
    title = "";
    DialogPanel.options = (String[])null;
    fadeLevel = 0;
    // With the 0x8 bit, sets all seven low bits of redrawMask and paints once more, so the screen
    // under the closed dialog is redrawn.
    if ((buttons & 0x8) != 0) {
      this.game.redrawMask = 127;
      this.screen.flushRepaint();
    } 
    return exitCode;
  }
  
  /**
   * Copies text into wrappedLines, carrying colour runs across line ends, and resets scrolling.
   * For style 1 it then pages: each page waits for a confirm key, the skip key or a pointer event,
   * and scrollOffset moves by the visible lines minus one, so one line repeats. Example: a
   * four-line window and 10 lines wait on pages 0, 3 and 6, and the input loop then waits on page
   * 9.
   */
  private void layoutLines(String[] text, int panelHeight, int width, int topY, int style) {
    scrollOffset = 0;
    wrappedLines = (String[])null;
    this.screen.resetKeys();
    this.screen.clearPointer();
    this.panelHeight = (short)panelHeight;
    this.width = (short)width;
    this.topY = (short)topY;
    (wrappedLines = new String[text.length])[0] = "";
    for (int i = 0; i < text.length; i++)
      wrappedLines[i] = text[i]; 
    // '&' plus a digit starts a colour run and '|' ends it; an open run is carried to the next line
    for (int i = 0; i < text.length; i++) {
      boolean hasColor = false;
      int colorIndex = 0;
      for (int j = 0; j < (wrappedLines[i]).length(); j++) {
        if ((wrappedLines[i]).charAt(j) == '&') {
          hasColor = true;
          colorIndex = j + 1;
        } 
        if (hasColor && (wrappedLines[i]).charAt(j) == '|')
          hasColor = false; 
      } 
      // Example: a line ending in "&1abc" makes the next line start with "&1", so drawLines begins
      // that line in colour 1.
      if (hasColor && i + 1 < text.length)
        wrappedLines[i + 1] = "&" + (wrappedLines[i]).charAt(colorIndex) + wrappedLines[i + 1]; 
    } 
    if (style == 1)
      for (int i = 0; i + windowHeight / this.screen.lineHeight - 1 < text.length; ) {
        // Busy-waits, repainting each pass, until -6, -7, -5, 53 or a pointer event arrives.
        while (this.screen.pollKey() != -6 && this.screen.pollKey() != -7 && this.screen.pollKey() != -5 && this.screen.pollKey() != 53 && this.screen.readPointerKey() == 0) {
          this.screen.frameCounter++;
          this.game.frameTicks[0]++;
          this.game.redrawMask |= 0x1;
          this.screen.flushRepaint();
        } 
        // Returns without clearing keys, so the pending -7 survives runDialog's key reset and its
        // input loop then skips or closes the dialog.
        if (this.screen.pollKey() == -7)
          return; 
        this.screen.resetKeys();
        this.screen.clearPointer();
        scrollOffset = i += windowHeight / this.screen.lineHeight - 1;
      }  
    this.screen.resetKeys();
    this.screen.clearPointer();
  }
  
  /**
   * Draws the avatar and name plate for modes 1 and 2, then up to `lines` entries of wrappedLines
   * starting at scrollOffset. Each character is drawn separately so markup can switch colour
   * mid-line: '&' and the digit after it set the colour, and '|' resets it to the color argument.
   * Neither the markup characters nor that digit are drawn.
   */
  private void drawLines(Graphics g, int x, int y, short[] avatar, int lines, int color) {
    int lineY = y;
    switch (mode) {
      case 1:
        // The avatar sits at the left or right screen edge by align, level with the window top.
        if (avatar != null) {
          if (this.align == 1) {
            this.screen.drawTile(g, avatar, 0, GameScreen2.screenHeight - windowHeight - 5, this.game.frameTicks[0] / 2, -1, null);
          } else {
            this.screen.drawTile(g, avatar, GameScreen2.screenWidth, GameScreen2.screenHeight - windowHeight - 5, this.game.frameTicks[0] / 2, -1, null);
          } 
        } 
        if (!title.equals(""))
          if (this.align == 1) {
            this.screen.drawTileVector(g, this.screen.iconSheet, GameScreen2.screenWidth, lineY - 4, 2, -1, null);
            g.setColor(16777215);
            GameScreen2.drawTextShadow(title, GameScreen2.screenWidth - 50, lineY - 23, g, 16777215, 0, 17);
          } else {
            this.screen.drawTileVector(g, this.screen.iconSheet, 0, lineY - 4, 3, -1, null);
            g.setColor(16777215);
            GameScreen2.drawTextShadow(title, 50, lineY - 23, g, 16777215, 0, 17);
          }  
        break;
      // Mode 2 centres the title with the avatar 10 pixels to its left and moves the text down one
      // line.
      case 2:
        if (avatar != null && !title.equals("")) {
          this.screen.drawTile(g, avatar, GameScreen2.screenWidth / 2 - this.screen.font.stringWidth(title) / 2 - 10, lineY + 3, 9, -1, null);
          g.setColor(16777215);
          g.drawString(title, GameScreen2.screenWidth / 2 - this.screen.font.stringWidth(title) / 2, lineY, 0);
          lineY += this.screen.lineHeight;
        } 
        break;
    } 
    g.setClip(x, y, GameScreen2.screenWidth, this.panelHeight);
    int len;
    // Shows at most `lines` rows, and stops at the end of wrappedLines or at a null entry.
    if ((len = wrappedLines.length) > lines)
      len = lines; 
    int index;
    if ((index = scrollOffset) < 0)
      index = 0; 
    byte color_code = 0;
    for (int i = 0; i < len; i++) {
      int idx = (i + index) % (wrappedLines.length);
      if (i + index >= wrappedLines.length || wrappedLines[idx] == null)
        break; 
      int offset = 0;
      for (int j = 0; j < (wrappedLines[idx]).length(); j++) {
        if ((wrappedLines[idx]).charAt(j) == '&') {
          // Only one digit after '&' is read; 1 and 2 select the fixed colours below, and any
          // other value falls back to color.
          color_code = (byte)Integer.parseInt(wrappedLines[idx].substring(j + 1, j + 2));
        } else if ((wrappedLines[idx]).charAt(j) == '|') {
          color_code = 0;
        } else if (j <= 0 || (wrappedLines[idx]).charAt(j - 1) != '&') {
          // At j == 0 on any line but the last, an open colour is written into the stored line as
          // an '&' prefix, and that character is not drawn on this pass.
          if (j == 0 && idx != wrappedLines.length - 1 && color_code != 0) {
            wrappedLines[idx] = "&" + color_code + wrappedLines[idx];
          } else {
            switch (color_code) {
              case 1:
                g.setColor(16711680);
                break;
              case 2:
                g.setColor(7402495);
                break;
              default:
                g.setColor(color);
                break;
            } 
            // Mode 2 centres each line by the textWidth of its whole stored string; other modes
            // draw 1 pixel right of x and 2 pixels below y.
            if (mode == 2) {
              g.drawString(String.valueOf((wrappedLines[idx]).charAt(j)), x + 1 + offset + this.width / 2 - this.screen.textWidth(wrappedLines[idx]) / 2, lineY, 0);
            } else {
              g.drawString(String.valueOf((wrappedLines[idx]).charAt(j)), x + 1 + offset, lineY + 2, 0);
            } 
            // Advances by each character's own width, so the characters drawn one by one line up
            // as one string.
            offset += this.screen.font.stringWidth((new StringBuffer()).append((wrappedLines[idx]).charAt(j)).toString());
          } 
        } 
      } 
      lineY += this.screen.lineHeight;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
  }
  
  /**
   * Draws plain lines starting at firstVisible, filling height / lineHeight rows clipped to the
   * box. An optional avatar is drawn at (x, y) and pushes the text right by its width. With
   * drawArrows, bottom-centre arrows show more text above (cursor > 0) or below (cursor + 1 <
   * menuSize).
   */
  final void drawList(Graphics g, int x, int y, int width, int height, String[] texts, int firstVisible, short[] avatar, int textColor, int partRotation, boolean drawArrows) {
    int offset_x = 0;
    int xStart = x;
    int yStart = y;
    if (avatar != null) {
      short[] area = new short[4];
      // As used here, area[0] and area[1] are offsets that place the avatar's corner at (x, y),
      // and area[2] - area[0] is its width.
      this.screen.unionBounds(0, 0, avatar[0], area, -1);
      this.screen.drawTile(g, avatar, xStart - area[0], yStart - area[1], this.screen.frameCounter, -1, null);
      offset_x += area[2] - area[0];
    } 
    g.setClip(x, y, width, height);
    y++;
    int maxRows = height / this.screen.lineHeight;
    for (int i = 0; i < maxRows; i++) {
      int index = i + firstVisible;
      if (index >= texts.length)
        break; 
      GameScreen2.drawTextShadow(texts[index], offset_x + x + 1, y, g, textColor, 0, 20);
      y += this.screen.lineHeight;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    if (this.screen.cursor > 0 && drawArrows)
      this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 - 15, GameScreen2.screenHeight - 19, 4, 2, null); 
    if (this.screen.cursor + 1 < this.screen.menuSize && drawArrows)
      this.screen.drawTileVector(g, this.screen.menuItems, GameScreen2.screenWidth / 2 + 14, GameScreen2.screenHeight - 19, 4, 3, null); 
  }
  
  /**
   * Renders the active dialog from the shared state: the style's window or full-screen card, then
   * option rows, the bouncing prompt when there are no buttons, and button labels. Modes 0 and 3
   * to 7 index lines directly, so it must not be called between dialogs.
   */
  final void draw(Graphics g) {
    int xMin = (GameScreen2.screenWidth - this.width) / 2;
    int yMin = this.topY;
    int bottomY = this.topY + this.panelHeight;
    int rightX = GameScreen2.screenWidth - 2;
    switch (mode) {
      case 0:
        // Mode 0 frames the window 13 pixels above topY and 26 pixels taller, lists lines from
        // screen.cursor, then moves yMin below the text for the options.
        this.screen.drawWindow(g, 0, yMin - 13, GameScreen2.screenWidth, windowHeight + 26, 1248525, 12, 12, 1, 8, 0);
        drawList(g, xMin, yMin - 5, this.width, this.panelHeight, lines, this.screen.cursor, iconData, 16777215, 0, true);
        yMin += lines.length * this.screen.lineHeight - 5;
        break;
      case 1:
      case 2: {
        // Modes 1 and 2 grow the window from the centre by progress percent. At 50 it starts at
        // halfWidth / 2 and is half the screen wide; at 100 it spans the screen from x 0.
        int halfWidth = (GameScreen2.screenWidth - 10) / 2;
        this.screen.drawWindow(g, 0 + (halfWidth - halfWidth * this.progress / 100), yMin + (windowHeight / 2 - windowHeight / 2 * this.progress / 100), GameScreen2.screenWidth * this.progress / 100, (windowHeight + 5) * this.progress / 100, 1248525, 12, 12, 1, 8, 0);
        if (this.progress >= 100 && wrappedLines != null) {
          if (mode == 2) {
            // Mode 2 draws every line; mode 1 draws three rows from scrollOffset.
            int i = lines.length;
            drawLines(g, xMin, yMin + 5, iconData, i, 16777215);
          } else {
            drawLines(g, xMin, yMin + 4, iconData, 3, 16777215);
          } 
        } 
        rightX -= 5;
        bottomY += 2;
        break;
      }
      case 3:
        this.screen.font.stringWidth(lines[0]);
        this.screen.font.stringWidth(lines[0]);
        g.setColor(16777215);
        // Mode 3 centres the first line three quarters of the way down the screen.
        g.drawString(lines[0], GameScreen2.screenWidth / 2 - this.screen.font.stringWidth(lines[0]) / 2, GameScreen2.screenHeight - GameScreen2.screenHeight / 4, 0);
        break;
      case 4: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Lines start at the bottom edge and rise one pixel per frame; at most 30 are drawn.
        int lineY = GameScreen2.screenHeight;
        for (int i = 0; i < 30; i++) {
          if (i >= lines.length)
            break; 
          GameScreen2.drawTextShadow(lines[i], 12, lineY - frameCount, g, 16777215, 0, 20);
          lineY += this.screen.lineHeight;
        } 
        frameCount = (short)(frameCount + 1);
        break;
      }
      case 5: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Mode 5 draws an animated sprite at the centre and clips the scrolling text to the lower
        // half of the screen.
        this.screen.drawTile(g, this.screen.frameSets[this.game.resIds[1][1]][0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, this.game.frameTicks[0] / 2, -1, null);
        int lineY = GameScreen2.screenHeight;
        g.setClip(0, GameScreen2.screenHeight / 2, GameScreen2.screenWidth, GameScreen2.screenHeight / 2);
        for (int i = 0; i < 30; i++) {
          if (i >= lines.length)
            break; 
          GameScreen2.drawTextShadow(lines[i], 12, lineY - frameCount, g, 16777215, 0, 20);
          lineY += this.screen.lineHeight;
        } 
        frameCount = (short)(frameCount + 1);
        break;
      }
      case 6:
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // A negative fadeLevel tints toward white and a non-negative one toward black, passing the
        // signed value on.
        if (fadeLevel < 0) {
          GameScreen2.setTint(g, 16777215, fadeLevel);
        } else {
          GameScreen2.setTint(g, 0, fadeLevel);
        } 
        for (int i = 0; i < lines.length; i++)
          g.drawString(lines[i], GameScreen2.screenWidth / 2 - this.screen.font.stringWidth(lines[i]) / 2, GameScreen2.screenHeight / 2 - lines.length * 10 + i * 20, 0); 
        bottomY = -20;
        break;
      case 7: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Uses the first sprite in resIds[1] whose tag bits 4 to 9 are all set, or entry 0 if
        // there is none; its frame advances every 200 ms since startTime.
        int found = 0;
        for (int i = 0; i < this.game.resIds[1].length; i++) {
          int spriteId = this.game.resIds[1][i];
          if ((this.game.screen.tags[spriteId] >> 4 & 0x3F) == 63) {
            found = i;
            break;
          } 
        } 
        this.screen.drawTile(g, this.screen.frameSets[this.game.resIds[1][found]][this.game.spriteIndex], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, (int)(System.currentTimeMillis() - this.game.startTime) / 200, -1, null);
        break;
      }
    } 
    g.setClip(xMin, yMin, this.width, this.panelHeight);
    if (options != null) {
      int centerX = xMin + this.width / 2;
      int i = 0;
      // Options are drawn downward until bottomY; the selected row gets a full-width white bar
      // with blue (0x0000FF) text.
      while (i < options.length && yMin < bottomY) {
        int optionWidth = this.screen.font.stringWidth(options[i]) / 2;
        g.setColor(16777215);
        if (i == this.selection) {
          g.setColor(16777215);
          g.fillRect(0, yMin, GameScreen2.screenWidth, this.screen.lineHeight - 1);
          g.setColor(255);
        } 
        g.drawString(options[i], centerX - optionWidth, yMin, 20);
        yMin += this.screen.lineHeight;
        i++;
      } 
      yMin += 5;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    // With no buttons, modes below 3 show a prompt arrow that bounces 1 to 3 pixels. Mode 1 puts
    // it at the left with a soft-key label; the other modes put it near the right edge.
    if ((this.buttonFlags & 0x7) == 0 && mode < 3) {
      int bounce = this.game.frameTicks[0] / 2 % 3 + 1;
      if (mode == 1) {
        this.screen.drawTileVector(g, this.screen.menuItems, 15, bottomY - 1 - 14 + bounce, 10, 0, null);
        this.screen.drawTileVector(g, this.screen.menuItems, 15, bottomY - 1 - 14 + bounce, 10, 1, null);
        ItemMenu.drawSplitText(g, "", "跳过", (GameScreen2.screenWidth - this.width) / 2, GameScreen2.screenHeight - 2, 16777215);
      } else {
        this.screen.drawTileVector(g, this.screen.menuItems, rightX - 12, bottomY - 1 - 10 + bounce, 10, 0, null);
        this.screen.drawTileVector(g, this.screen.menuItems, rightX - 12, bottomY - 1 - 10 + bounce, 10, 1, null);
      } 
    } 
    // Button labels are drawn as split soft-key text on the row after the options, with different
    // wording when options are shown; mode 3 shows none.
    if ((this.buttonFlags & 0x2) == 2 && mode != 3)
      if (options != null) {
        ItemMenu.drawSplitText(g, "", "取消", (GameScreen2.screenWidth - this.width) / 2, yMin + this.screen.lineHeight - 2, 16777215);
      } else {
        ItemMenu.drawSplitText(g, "", "否", (GameScreen2.screenWidth - this.width) / 2, yMin + this.screen.lineHeight - 2, 16777215);
      }  
    if ((this.buttonFlags & 0x1) == 1 && mode != 3) {
      if (options != null) {
        ItemMenu.drawSplitText(g, "确定", "", (GameScreen2.screenWidth - this.width) / 2, yMin + this.screen.lineHeight - 2, 16777215);
        return;
      } 
      ItemMenu.drawSplitText(g, "是", "", (GameScreen2.screenWidth - this.width) / 2, yMin + this.screen.lineHeight - 2, 16777215);
    } 
  }
}
