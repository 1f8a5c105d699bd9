package game;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel {
  private GameScreen2 renderer;
  
  private GameContext session;
  
  public static String[] lines = (String[])null;
  
  private static byte mode = 0;
  
  private static String[] options = (String[])null;
  
  private short width;
  
  private short panelHeight;
  
  private static short extraHeight;
  
  private short topY;
  
  private byte buttonFlags;
  
  private byte selection;
  
  private static short[] iconData = null;
  
  private static int fadeLevel = 0;
  
  public static String title = "";
  
  private static int scrollOffset = 0;
  
  private static String[] wrappedLines = (String[])null;
  
  private byte progress;
  
  public byte align;
  
  private static DialogPanel instance;
  
  private static short frameCount = 0;
  
  private DialogPanel(GameContext context) {
    this.session = context;
    this.renderer = context.screen;
  }
  
  public static DialogPanel getInstance(GameContext context) {
    if (instance == null)
      instance = new DialogPanel(context); 
    return instance;
  }
  
  public static void reset() {
    iconData = null;
    options = (String[])null;
    lines = (String[])null;
    wrappedLines = (String[])null;
  }
  
  final void show(String text, short[] background, int flags) {
    if (flags != 1)
      this.session.skipEnabled = false; 
    runDialog(text, 8, 0, null, background, flags);
  }
  
  final boolean confirm(String text, int style) {
    this.session.skipEnabled = false;
    return (runDialog(text, 11, 0, null, null, style) == 1);
  }
  
  final int showOptions(String text, String[] options, boolean cancellable) {
    this.session.skipEnabled = false;
    int result;
    if (cancellable) {
      result = runDialog(text, 11, 0, options, null, 0);
    } else {
      result = runDialog(text, 9, 0, options, null, 0);
    } 
    int key = result & 0xFF;
    if (key != 1)
      return -1; 
    return result >> 8;
  }
  
  private int runDialog(String text, int mode, int duration, String[] options, short[] background, int flags) {
    int returnCode;
    DialogPanel.mode = (byte)flags;
    this.width = (short)(GameScreen2.screenWidth - 16);
    iconData = background;
    this.buttonFlags = (byte)mode;
    switch (flags) {
      case 0:
        this.width = (short)(GameScreen2.screenWidth - 28);
        extraHeight = (short)((lines = this.renderer.wrapText(text, this.width, true, 0, true)).length * this.renderer.lineHeight + 3);
        this.panelHeight = (short)Math.max(lines.length * this.renderer.lineHeight, extraHeight);
        break;
      case 1:
        extraHeight = (short)(this.renderer.lineHeight << 2);
        this.width = (short)(GameScreen2.screenWidth - 36);
        lines = this.renderer.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)Math.max(lines.length * this.renderer.lineHeight, extraHeight);
        break;
      case 2:
        extraHeight = (short)(this.renderer.lineHeight * 3);
        this.width = (short)(GameScreen2.screenWidth - 32);
        lines = this.renderer.wrapText(text, this.width, true, 0, true);
        if (title.equals("")) {
          this.panelHeight = (short)(lines.length * this.renderer.lineHeight);
        } else {
          this.panelHeight = (short)(lines.length * this.renderer.lineHeight + this.renderer.lineHeight);
        } 
        extraHeight = this.panelHeight;
        iconData = (short[])this.renderer.menuItems.elementAt(1);
        break;
      case 3:
        this.width = (short)(GameScreen2.screenWidth - 16);
        lines = this.renderer.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)(lines.length * this.renderer.lineHeight);
        break;
      case 4:
      case 5:
        this.width = (short)(GameScreen2.screenWidth - 24);
        lines = this.renderer.wrapText(text, this.width, true, 0, true);
        this.panelHeight = (short)(lines.length * this.renderer.lineHeight);
        break;
      case 6:
        lines = GameScreen2.split(text, '$');
        break;
      case 7:
        lines = GameScreen2.split(text, '$');
        break;
    } 
    this.session.layoutDirty = true;
    this.session.redrawNeeded = true;
    if ((this.buttonFlags & 0x7) != 0)
      this.panelHeight = (short)(this.panelHeight + this.renderer.lineHeight / 2); 
    if (options != null) {
      this.options = options;
      this.panelHeight = (short)(this.panelHeight + options.length * this.renderer.lineHeight + 5);
      extraHeight = (short)(extraHeight + options.length * this.renderer.lineHeight + 5);
    } 
    if (this.panelHeight > GameScreen2.screenHeight - 24) {
      this.renderer.menuSize = (this.panelHeight - GameScreen2.screenHeight + 24) / this.renderer.lineHeight;
      this.panelHeight = (short)(GameScreen2.screenHeight - 24);
      if ((this.buttonFlags & 0x7) != 0)
        this.renderer.menuSize += 2; 
    } else {
      this.renderer.menuSize = 0;
    } 
    int exitCode = 0;
    this.renderer.cursor = 0;
    this.selection = 0;
    this.topY = (short)(GameScreen2.screenHeight - this.panelHeight - 4);
    if (options != null)
      this.topY = (short)(GameScreen2.screenHeight / 2 - this.panelHeight / 2); 
    switch (flags) {
      case 1:
        this.topY = (short)(GameScreen2.screenHeight - extraHeight - 5);
        for (this.progress = 20; this.progress < 100; this.progress = (byte)(this.progress + 20));
        layoutLines(lines, extraHeight, this.width, this.topY, flags);
        break;
      case 2:
        this.topY = (short)(GameScreen2.screenHeight / 2 - this.panelHeight / 2);
        for (this.progress = 20; this.progress < 100; this.progress = (byte)(this.progress + 20));
        layoutLines(lines, this.panelHeight, this.width, this.topY, flags);
        break;
      case 3:
        this.topY = (short)(GameScreen2.screenHeight - GameScreen2.screenHeight / 4);
        this.renderer.dialog.mode = 0;
        break;
      case 4:
        while (frameCount < lines.length * this.renderer.lineHeight + GameScreen2.screenHeight) {
          int pointerKey = this.renderer.readPointerKey();
          if ((returnCode = this.renderer.pollKey()) != 0 || pointerKey != 0)
            frameCount = (short)(frameCount + 8); 
          this.renderer.flushRepaint();
        } 
        frameCount = 0;
        break;
      case 5:
        while (frameCount < lines.length * this.renderer.lineHeight + GameScreen2.screenHeight / 2) {
          int pointerKey = this.renderer.readPointerKey();
          if ((returnCode = this.renderer.pollKey()) != 0 || pointerKey != 0)
            frameCount = (short)(frameCount + 4); 
          this.renderer.flushRepaint();
        } 
        frameCount = 0;
        exitCode = 1;
        break;
      case 6:
        fadeLevel = 0;
        this.session.startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - this.session.startTime < (3000 * (this.session.speedLevel + 1))) {
          if (System.currentTimeMillis() - this.session.startTime < (1000 * (this.session.speedLevel + 1))) {
            fadeLevel = (int)(255L * (System.currentTimeMillis() - this.session.startTime) / (1000 * (this.session.speedLevel + 1)));
          } else if (System.currentTimeMillis() - this.session.startTime > (2000 * (this.session.speedLevel + 1))) {
            fadeLevel = -(int)(255L * (System.currentTimeMillis() - this.session.startTime - (2000 * (this.session.speedLevel + 1))) / (1000 * (this.session.speedLevel + 1)));
          } 
          this.renderer.flushRepaint();
        } 
        exitCode = 1;
        fadeLevel = 0;
        break;
      case 7:
        this.session.startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - this.session.startTime < (3000 * (this.session.speedLevel + 1)))
          this.renderer.flushRepaint(); 
        exitCode = 1;
        break;
    } 
    if (this.renderer.pollKey() != -7)
      this.renderer.resetKeys(); 
    while (exitCode == 0 && flags != 4) {
      returnCode = this.renderer.pollKey();
      int pointerKey = this.renderer.readPointerKey();
      this.renderer.clearPointer();
      if (pointerKey != 0) {
        int pointerX = pointerKey >> 16;
        int pointerY = pointerKey & 0xFFFF;
        int bottomY = this.topY + this.panelHeight;
        if (options != null) {
          int i = this.topY + lines.length * this.renderer.lineHeight - 5;
          if ((i = GameScreen2.findHitIndex(pointerX, pointerY, options.length, 1, 0, i, GameScreen2.screenWidth, this.renderer.lineHeight, 0, 0)) != -1)
            this.selection = (byte)i; 
          int option_y = this.topY + lines.length * this.renderer.lineHeight - 5 + options.length * this.renderer.lineHeight;
          this.renderer.setHitBox(0, 0, option_y, 60, this.renderer.lineHeight, -6);
          returnCode = this.renderer.hitTest(pointerX, pointerY);
        } else {
          bottomY -= 8;
          this.renderer.handleMenuPointer(pointerX, pointerY);
          if ((this.buttonFlags & 0x7) == 0)
            if (flags != 1) {
              int[] iArray = new int[4];
              iArray[1] = this.topY;
              iArray[2] = GameScreen2.screenWidth;
              iArray[3] = bottomY + 20;
              if (GameScreen2.pointInRect(iArray, pointerX, pointerY))
                exitCode = 4; 
            } else {
              this.renderer.setHitBox(0, GameScreen2.screenWidth - 60, GameScreen2.screenHeight - 30, 60, 30, -7);
              this.renderer.setHitBox(1, 0, GameScreen2.screenHeight - 30, 35, 30, -6);
              returnCode = this.renderer.hitTest(pointerX, pointerY);
            }  
          int i = bottomY - this.renderer.lineHeight - 6;
          bottomY -= 2;
          int[] nRect = { GameScreen2.screenWidth - 12, i, GameScreen2.screenWidth, bottomY };
          if ((this.buttonFlags & 0x4) == 4 && GameScreen2.pointInRect(nRect, pointerX, pointerY))
            exitCode = 4; 
          nRect = new int[] { GameScreen2.screenWidth - 44, i, GameScreen2.screenWidth, GameScreen2.screenHeight };
          if ((this.buttonFlags & 0x2) == 2 && GameScreen2.pointInRect(nRect, pointerX, pointerY))
            exitCode = 2; 
          if ((this.buttonFlags & 0x1) == 1) {
            int[] iArray = new int[4];
            iArray[1] = i;
            iArray[2] = 44;
            iArray[3] = GameScreen2.screenHeight;
            nRect = iArray;
            if (GameScreen2.pointInRect(iArray, pointerX, pointerY))
              exitCode = 1; 
          } 
        } 
      } 
      if (returnCode != 0)
        if (options != null) {
          this.selection = (byte)GameScreen2.moveCursor(this.selection, options.length, returnCode, 6);
          this.renderer.resetKeys();
          if (this.renderer.menuSize > 0) {
            int i = options.length - this.selection;
            if (i > this.renderer.menuSize - this.renderer.cursor)
              this.renderer.cursor++; 
          } 
        } else if (this.renderer.menuSize > 0) {
          this.renderer.cursor = GameScreen2.moveCursor(this.renderer.cursor, this.renderer.menuSize, returnCode, 2);
        }  
      switch (returnCode) {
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
        case -7:
          if (this.session.skipEnabled) {
            this.session.skipRequested = true;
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
      this.session.redrawMask |= 0x1;
      this.session.frameTicks[0]++;
      this.renderer.flushRepaint();
      this.renderer.frameCounter++;
    } 
    this.renderer.resetKeys();
    iconData = null;
    if (options != null)
      exitCode |= this.selection << 8; 
    lines = (String[])null;
    wrappedLines = (String[])null;
    title = "";
    DialogPanel.options = (String[])null;
    fadeLevel = 0;
    if ((mode & 0x8) != 0) {
      this.session.redrawMask = 127;
      this.renderer.flushRepaint();
    } 
    return exitCode;
  }
  
  private void layoutLines(String[] text, int panelHeight, int width, int topY, int align) {
    scrollOffset = 0;
    wrappedLines = (String[])null;
    this.renderer.resetKeys();
    this.renderer.clearPointer();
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
      if (hasColor && i + 1 < text.length)
        wrappedLines[i + 1] = "&" + (wrappedLines[i]).charAt(colorIndex) + wrappedLines[i + 1]; 
    } 
    if (align == 1)
      for (int i = 0; i + extraHeight / this.renderer.lineHeight - 1 < text.length; ) {
        while (this.renderer.pollKey() != -6 && this.renderer.pollKey() != -7 && this.renderer.pollKey() != -5 && this.renderer.pollKey() != 53 && this.renderer.readPointerKey() == 0) {
          this.renderer.frameCounter++;
          this.session.frameTicks[0]++;
          this.session.redrawMask |= 0x1;
          this.renderer.flushRepaint();
        } 
        if (this.renderer.pollKey() == -7)
          return; 
        this.renderer.resetKeys();
        this.renderer.clearPointer();
        scrollOffset = i += extraHeight / this.renderer.lineHeight - 1;
      }  
    this.renderer.resetKeys();
    this.renderer.clearPointer();
  }
  
  private void drawLines(Graphics g, int x, int y, short[] avatar, int lines, int color) {
    int lineY = y;
    switch (mode) {
      case 1:
        if (avatar != null) {
          if (this.align == 1) {
            this.renderer.drawTile(g, avatar, 0, GameScreen2.screenHeight - extraHeight - 5, this.session.frameTicks[0] / 2, -1, null);
          } else {
            this.renderer.drawTile(g, avatar, GameScreen2.screenWidth, GameScreen2.screenHeight - extraHeight - 5, this.session.frameTicks[0] / 2, -1, null);
          } 
        } 
        if (!title.equals(""))
          if (this.align == 1) {
            this.renderer.drawTileVector(g, this.renderer.water, GameScreen2.screenWidth, lineY - 4, 2, -1, null);
            g.setColor(16777215);
            GameScreen2.drawTextShadow(title, GameScreen2.screenWidth - 50, lineY - 23, g, 16777215, 0, 17);
          } else {
            this.renderer.drawTileVector(g, this.renderer.water, 0, lineY - 4, 3, -1, null);
            g.setColor(16777215);
            GameScreen2.drawTextShadow(title, 50, lineY - 23, g, 16777215, 0, 17);
          }  
        break;
      case 2:
        if (avatar != null && !title.equals("")) {
          this.renderer.drawTile(g, avatar, GameScreen2.screenWidth / 2 - this.renderer.font.stringWidth(title) / 2 - 10, lineY + 3, 9, -1, null);
          g.setColor(16777215);
          g.drawString(title, GameScreen2.screenWidth / 2 - this.renderer.font.stringWidth(title) / 2, lineY, 0);
          lineY += this.renderer.lineHeight;
        } 
        break;
    } 
    g.setClip(x, y, GameScreen2.screenWidth, this.panelHeight);
    int len;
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
          color_code = (byte)Integer.parseInt(wrappedLines[idx].substring(j + 1, j + 2));
        } else if ((wrappedLines[idx]).charAt(j) == '|') {
          color_code = 0;
        } else if (j <= 0 || (wrappedLines[idx]).charAt(j - 1) != '&') {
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
            if (mode == 2) {
              g.drawString(String.valueOf((wrappedLines[idx]).charAt(j)), x + 1 + offset + this.width / 2 - this.renderer.textWidth(wrappedLines[idx]) / 2, lineY, 0);
            } else {
              g.drawString(String.valueOf((wrappedLines[idx]).charAt(j)), x + 1 + offset, lineY + 2, 0);
            } 
            offset += this.renderer.font.stringWidth((new StringBuffer()).append((wrappedLines[idx]).charAt(j)).toString());
          } 
        } 
      } 
      lineY += this.renderer.lineHeight;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
  }
  
  final void drawList(Graphics g, int x, int y, int width, int height, String[] texts, int firstVisible, short[] avatar, int textColor, int partRotation, boolean drawArrows) {
    int offset_x = 0;
    int xStart = x;
    int yStart = y;
    if (avatar != null) {
      short[] area = new short[4];
      this.renderer.unionBounds(0, 0, avatar[0], area, -1);
      this.renderer.drawTile(g, avatar, xStart - area[0], yStart - area[1], this.renderer.frameCounter, -1, null);
      offset_x += area[2] - area[0];
    } 
    g.setClip(x, y, width, height);
    y++;
    int maxRows = height / this.renderer.lineHeight;
    for (int i = 0; i < maxRows; i++) {
      int index = i + firstVisible;
      if (index >= texts.length)
        break; 
      GameScreen2.drawTextShadow(texts[index], offset_x + x + 1, y, g, textColor, 0, 20);
      y += this.renderer.lineHeight;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    if (this.renderer.cursor > 0 && drawArrows)
      this.renderer.drawTileVector(g, this.renderer.menuItems, GameScreen2.screenWidth / 2 - 15, GameScreen2.screenHeight - 19, 4, 2, null); 
    if (this.renderer.cursor + 1 < this.renderer.menuSize && drawArrows)
      this.renderer.drawTileVector(g, this.renderer.menuItems, GameScreen2.screenWidth / 2 + 14, GameScreen2.screenHeight - 19, 4, 3, null); 
  }
  
  final void draw(Graphics g) {
    int xMin = (GameScreen2.screenWidth - this.width) / 2;
    int yMin = this.topY;
    int switchVariable = this.topY + this.panelHeight;
    int rightX = GameScreen2.screenWidth - 2;
    switch (mode) {
      case 0:
        this.renderer.drawWindow(g, 0, yMin - 13, GameScreen2.screenWidth, extraHeight + 26, 1248525, 12, 12, 1, 8, 0);
        drawList(g, xMin, yMin - 5, this.width, this.panelHeight, lines, this.renderer.cursor, iconData, 16777215, 0, true);
        yMin += lines.length * this.renderer.lineHeight - 5;
        break;
      case 1:
      case 2: {
        int halfWidth = (GameScreen2.screenWidth - 10) / 2;
        this.renderer.drawWindow(g, 0 + (halfWidth - halfWidth * this.progress / 100), yMin + (extraHeight / 2 - extraHeight / 2 * this.progress / 100), GameScreen2.screenWidth * this.progress / 100, (extraHeight + 5) * this.progress / 100, 1248525, 12, 12, 1, 8, 0);
        if (this.progress >= 100 && wrappedLines != null) {
          if (mode == 2) {
            int i = lines.length;
            drawLines(g, xMin, yMin + 5, iconData, i, 16777215);
          } else {
            drawLines(g, xMin, yMin + 4, iconData, 3, 16777215);
          } 
        } 
        rightX -= 5;
        switchVariable += 2;
        break;
      }
      case 3:
        this.renderer.font.stringWidth(lines[0]);
        this.renderer.font.stringWidth(lines[0]);
        g.setColor(16777215);
        g.drawString(lines[0], GameScreen2.screenWidth / 2 - this.renderer.font.stringWidth(lines[0]) / 2, GameScreen2.screenHeight - GameScreen2.screenHeight / 4, 0);
        break;
      case 4: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int lineY = GameScreen2.screenHeight;
        for (int i = 0; i < 30; i++) {
          int index = i;
          if (i >= lines.length)
            break; 
          GameScreen2.drawTextShadow(lines[index], 12, lineY - frameCount, g, 16777215, 0, 20);
          lineY += this.renderer.lineHeight;
        } 
        frameCount = (short)(frameCount + 1);
        break;
      }
      case 5: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        this.renderer.drawTile(g, this.renderer.frameSets[this.session.resIds[1][1]][0], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, this.session.frameTicks[0] / 2, -1, null);
        int lineY = GameScreen2.screenHeight;
        g.setClip(0, GameScreen2.screenHeight / 2, GameScreen2.screenWidth, GameScreen2.screenHeight / 2);
        for (int i = 0; i < 30; i++) {
          int index = i;
          if (i >= lines.length)
            break; 
          GameScreen2.drawTextShadow(lines[index], 12, lineY - frameCount, g, 16777215, 0, 20);
          lineY += this.renderer.lineHeight;
        } 
        frameCount = (short)(frameCount + 1);
        break;
      }
      case 6:
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        if (fadeLevel < 0) {
          GameScreen2.setTint(g, 16777215, fadeLevel);
        } else {
          GameScreen2.setTint(g, 0, fadeLevel);
        } 
        for (int i = 0; i < lines.length; i++)
          g.drawString(lines[i], GameScreen2.screenWidth / 2 - this.renderer.font.stringWidth(lines[i]) / 2, GameScreen2.screenHeight / 2 - lines.length * 10 + i * 20, 0); 
        switchVariable = -20;
        break;
      case 7: {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int found = 0;
        for (int i = 0; i < this.session.resIds[1].length; i++) {
          int spriteId = this.session.resIds[1][i];
          int stat;
          if (((stat = this.session.screen.tags[spriteId]) >> 4 & 0x3F) == 63) {
            found = i;
            break;
          } 
        } 
        this.renderer.drawTile(g, this.renderer.frameSets[this.session.resIds[1][found]][this.session.spriteIndex], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, (int)(System.currentTimeMillis() - this.session.startTime) / 200, -1, null);
        break;
      }
    } 
    g.setClip(xMin, yMin, this.width, this.panelHeight);
    if (options != null) {
      int centerX = xMin + this.width / 2;
      int i = 0;
      while (i < options.length && yMin < switchVariable) {
        int optionWidth = this.renderer.font.stringWidth(options[i]) / 2;
        g.setColor(16777215);
        if (i == this.selection) {
          g.setColor(16777215);
          g.fillRect(0, yMin, GameScreen2.screenWidth, this.renderer.lineHeight - 1);
          g.setColor(255);
        } 
        g.drawString(options[i], centerX - optionWidth, yMin, 20);
        yMin += this.renderer.lineHeight;
        i++;
      } 
      yMin += 5;
    } 
    g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    if ((this.buttonFlags & 0x7) == 0 && mode < 3) {
      int bounce = this.session.frameTicks[0] / 2 % 3 + 1;
      if (mode == 1) {
        this.renderer.drawTileVector(g, this.renderer.menuItems, 15, switchVariable - 1 - 14 + bounce, 10, 0, null);
        this.renderer.drawTileVector(g, this.renderer.menuItems, 15, switchVariable - 1 - 14 + bounce, 10, 1, null);
        ItemMenu.drawSplitText(g, "", "跳过", (GameScreen2.screenWidth - this.width) / 2, GameScreen2.screenHeight - 2, 16777215);
      } else {
        this.renderer.drawTileVector(g, this.renderer.menuItems, rightX - 12, switchVariable - 1 - 10 + bounce, 10, 0, null);
        this.renderer.drawTileVector(g, this.renderer.menuItems, rightX - 12, switchVariable - 1 - 10 + bounce, 10, 1, null);
      } 
    } 
    if ((this.buttonFlags & 0x2) == 2 && mode != 3)
      if (options != null) {
        ItemMenu.drawSplitText(g, "", "取消", (GameScreen2.screenWidth - this.width) / 2, yMin + this.renderer.lineHeight - 2, 16777215);
      } else {
        ItemMenu.drawSplitText(g, "", "否", (GameScreen2.screenWidth - this.width) / 2, yMin + this.renderer.lineHeight - 2, 16777215);
      }  
    if ((this.buttonFlags & 0x1) == 1 && mode != 3) {
      if (options != null) {
        ItemMenu.drawSplitText(g, "确定", "", (GameScreen2.screenWidth - this.width) / 2, yMin + this.renderer.lineHeight - 2, 16777215);
        return;
      } 
      ItemMenu.drawSplitText(g, "是", "", (GameScreen2.screenWidth - this.width) / 2, yMin + this.renderer.lineHeight - 2, 16777215);
    } 
  }
}
