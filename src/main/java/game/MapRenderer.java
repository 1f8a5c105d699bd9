/*
 * Draws a tile map and what stands on it, plus full-screen effects. drawMap keeps an off-screen
 * buffer of 16-pixel tiles that wraps at its edges. A full redraw fills the buffer once. Later
 * calls render only the columns and rows that scrolling uncovers, then copy the visible window to
 * the screen in up to four clipped parts. renderTiles draws the ground tiles, and objects with one
 * tag value, into that buffer. drawEntities draws every other object, plus units and effects, each
 * frame by stepping across tiles with offsets from the map header. Shake, flash, blackout and
 * curtain fields are read by the small draw helpers, and reset clears them and forces the next
 * full redraw.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
    private GameContext game;
    /**
     * Starts at -1 so the first full redraw always sees a mismatch with the value returned by
     * game.state(2, 0, false).
     */
    private int lastMapId = -1;
    private static int prevOffsetX = 0;
    private static int prevOffsetY = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Lazily created on the first drawMap call and then reused. Its size is fixed from the view
     * size at that moment.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    private short viewWidth = 0;
    private short viewHeight = 0;
    /**
     * Static tile-column and tile-row bounds that the buffer currently holds. drawMap compares
     * them with the new bounds to find which columns or rows need rendering.
     */
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedTop;
    private static int cachedBottom;
    /**
     * Static and therefore shared by every instance. When true, the next drawMap renders the whole
     * visible tile range into the buffer.
     */
    private static boolean fullRedraw = true;
    private static int reserved = 0;

    // Screen shake state
    protected short shakeTimer;
    /**
     * Bit 0 keeps shakeOffsetX and bit 1 keeps shakeOffsetY from being re-rolled each frame.
     */
    protected byte shakeLockFlags;
    protected byte shakeOffsetX;
    protected byte shakeOffsetY;

    // Screen flash state
    protected byte flashTimer;

    // Screen blackout state
    protected boolean blackout;

    protected boolean disabled = false;

    // Letterbox curtain state
    protected boolean curtainClosing;
    /**
     * Pixel height of each black bar that drawCurtain draws. It changes by 4 per call.
     */
    protected short curtainHeight;

    public MapRenderer(GameContext game)
    {
        this.game = game;
        this.viewWidth = this.game.SCREEN_WIDTH;
        // The view height comes from viewport[3], the same value drawEntities uses as the lower
        // bound of its visibility test.
        this.viewHeight = this.game.viewport[3];
    }

    public final void reset()
    {
        // Only fullRedraw is static here. Because it is shared, a reset on any instance forces a
        // full buffer redraw on the next drawMap.
        fullRedraw = true;
        flashTimer = 0;
        blackout = false;
        shakeTimer = 0;
        shakeLockFlags = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        curtainClosing = false;
        curtainHeight = 0;
    }

    /**
     * Moves the camera toward the unit on each axis independently. The step is state[22] times two
     * when the gap is over 8 pixels. A gap smaller than state[22] is closed exactly; any other gap
     * moves the camera by state[22]. With state[22] = 3: a gap of 10 moves 6, a gap of 2 moves 2,
     * and a gap of 5 moves 3.
     */
    public final void followTarget(final Unit unit) {
        final short oldX = this.game.cameraX;
        final short oldY = this.game.cameraY;
        final int halfX = (unit.state[22] << 1) / 2;
        final int halfY = halfX;
        if (unit.stats[0] > this.game.cameraX) {
            if (unit.stats[0] - this.game.cameraX > 8) {
                this.game.cameraX += unit.state[22] << 1;
            }
            else if (halfX > unit.stats[0] - this.game.cameraX) {
                this.game.cameraX += unit.stats[0] - this.game.cameraX;
            }
            else {
                this.game.cameraX += halfX;
            }
        }
        else if (unit.stats[0] < this.game.cameraX) {
            if (unit.stats[0] - this.game.cameraX < -8) {
                this.game.cameraX -= unit.state[22] << 1;
            }
            else if (halfX > this.game.cameraX - unit.stats[0]) {
                this.game.cameraX -= this.game.cameraX - unit.stats[0];
            }
            else {
                this.game.cameraX -= halfX;
            }
        }
        if (unit.stats[1] > this.game.cameraY) {
            if (unit.stats[1] - this.game.cameraY > 8) {
                this.game.cameraY += unit.state[22] << 1;
            }
            else if (halfY > unit.stats[1] - this.game.cameraY) {
                this.game.cameraY += unit.stats[1] - this.game.cameraY;
            }
            else {
                this.game.cameraY += halfY;
            }
        }
        else if (unit.stats[1] < this.game.cameraY) {
            if (unit.stats[1] - this.game.cameraY < -8) {
                this.game.cameraY -= unit.state[22] << 1;
            }
            else if (halfY > this.game.cameraY - unit.stats[1]) {
                this.game.cameraY -= this.game.cameraY - unit.stats[1];
            }
            else {
                this.game.cameraY -= halfY;
            }
        }
        // Compares the unit position with the camera position before the move. The recenter and
        // redraw-mask bit therefore fire whenever the camera was asked to move, even if the step
        // was zero.
        if (unit.stats[1] != oldY || unit.stats[0] != oldX) {
            this.game.centerOn(this.game.cameraX, this.game.cameraY, false, false);
            this.game.redrawMask |= 0x2;
        }
    }

    public final synchronized void drawMap(final Graphics g) {
        MapRenderer.offsetX = -this.game.view[6];
        MapRenderer.offsetY = -this.game.view[7];
        if (this.buffer == null) {
            // Precedence makes this ((viewWidth / 16) + 2) * 16. For viewWidth 240 that is 17
            // tiles, or 272 pixels, which leaves room for a partly shown tile on each side.
            this.bufferWidth = (this.viewWidth / 16 + 2 << 4);
            this.bufferHeight = (this.viewHeight / 16 + 2 << 4);
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        if (MapRenderer.fullRedraw) {
            final int mapId = this.game.state(2, 0, false);
            if (this.lastMapId != mapId) {
                this.lastMapId = mapId;
                MapRenderer.offsetX = -this.game.view[6];
                MapRenderer.offsetY = -this.game.view[7];
            }
            MapRenderer.prevOffsetX = MapRenderer.offsetX;
            MapRenderer.prevOffsetY = MapRenderer.offsetY;
        }
        // Keeps prevOffsetX and prevOffsetY equal to the current offset after every call.
        if (MapRenderer.prevOffsetX != MapRenderer.offsetX || MapRenderer.prevOffsetY != MapRenderer.offsetY) {
            MapRenderer.prevOffsetX = MapRenderer.offsetX;
            MapRenderer.prevOffsetY = MapRenderer.offsetY;
        }
        final int scrollX = MapRenderer.offsetX;
        final int scrollY = MapRenderer.offsetY;
        // Converts the scroll offset into an inclusive tile range one tile wider than the view, so
        // a partly scrolled column is covered. With offsetX 100 and viewWidth 240, left is 6 and
        // right is 22.
        final int left = scrollX / 16;
        final int right = left + this.viewWidth / 16 + 1;
        final int top = scrollY / 16;
        final int bottom = top + this.viewHeight / 16 + 1;
        if (MapRenderer.fullRedraw) {
            MapRenderer.fullRedraw = false;
            this.renderTiles(this.bufferGraphics, left, top, right, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedTop = top;
            MapRenderer.cachedRight = right;
            MapRenderer.cachedBottom = bottom;
        }
        // Only the newly exposed columns and rows are drawn into the wrapping buffer
        if (MapRenderer.cachedLeft != left) {
            int left2;
            int right2;
            // When scrolling right, only the columns past the old right edge are new. When
            // scrolling left, only the columns before the old left edge are new. For example,
            // cachedLeft 3, cachedRight 19 and left 4 give right 20, so only column 20 is drawn.
            // That column lands in the buffer slot column 3 used to hold.
            if (MapRenderer.cachedLeft < left) {
                left2 = MapRenderer.cachedRight + 1;
                right2 = right;
            }
            else {
                left2 = left;
                right2 = MapRenderer.cachedLeft - 1;
            }
            this.renderTiles(this.bufferGraphics, left2, top, right2, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedRight = right;
        }
        // Uses the already updated left and right, so rows uncovered by a diagonal scroll are
        // drawn across the full new width.
        if (MapRenderer.cachedTop != top) {
            int top2;
            int bottom2;
            if (MapRenderer.cachedTop < top) {
                top2 = MapRenderer.cachedBottom + 1;
                bottom2 = bottom;
            }
            else {
                top2 = top;
                bottom2 = MapRenderer.cachedTop - 1;
            }
            this.renderTiles(this.bufferGraphics, left, top2, right, bottom2);
            MapRenderer.cachedTop = top;
            MapRenderer.cachedBottom = bottom;
        }
        // Maps the view's start and end into buffer coordinates. With bufferWidth 272, viewWidth
        // 240 and scrollX 100: srcX is 100 and endX is 68. Because endX is not greater than srcX,
        // the view wraps. The first part is 172 pixels wide, taken from x 100. The second part is
        // 68 pixels wide, taken from x 0 and placed at screen x 172.
        final int srcX = scrollX % this.bufferWidth;
        final int srcY = scrollY % this.bufferHeight;
        final int endX = (scrollX + this.viewWidth) % this.bufferWidth;
        final int endY = (scrollY + this.viewHeight) % this.bufferHeight;
        // The visible area may wrap around the buffer edges, so it is copied in up to four parts
        if (endX > srcX) {
            if (endY > srcY) {
                this.blitBuffer(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
            }
            else {
                this.blitBuffer(g, srcX, srcY, this.viewWidth, this.viewHeight - endY, 0, 0);
                this.blitBuffer(g, srcX, 0, this.viewWidth, endY, 0, 0 + this.viewHeight - endY);
            }
        }
        else if (endY > srcY) {
            this.blitBuffer(g, srcX, srcY, this.viewWidth - endX, this.viewHeight, 0, 0);
            this.blitBuffer(g, 0, srcY, endX, this.viewHeight, this.viewWidth - endX, 0);
        }
        else {
            this.blitBuffer(g, srcX, srcY, this.viewWidth - endX, this.viewHeight - endY, 0, 0);
            this.blitBuffer(g, srcX, 0, this.viewWidth - endX, endY, 0, 0 + this.viewHeight - endY);
            this.blitBuffer(g, 0, srcY, endX, this.viewHeight - endY, this.viewWidth - endX, 0);
            this.blitBuffer(g, 0, 0, endX, endY, this.viewWidth - endX, 0 + this.viewHeight - endY);
        }
        // Restores a clip covering the whole view, since blitBuffer left the clip set to its last
        // part.
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }
    
    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer pixel
     * (srcX, srcY) lands on (destX, destY). Anchor 0 is treated as top-left by MIDP.
     */
    private void blitBuffer(final Graphics graphics, final int srcX, final int srcY, final int w, final int h, final int destX, final int destY) {
        graphics.setClip(destX, destY, w, h);
        graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
    }
    
    /**
     * Arguments are inclusive tile rows and columns. They are clamped to the tileMap bounds, where
     * the first index is the row and the second is the column, so ranges off the map edge draw
     * nothing there. The clamping also clips the range before it is drawn.
     */
    private void renderTiles(final Graphics graphics, int left, int top, int right, int bottom) {
        if (top < 0) {
            top = 0;
        }
        if (bottom > this.game.tileMap.length - 1) {
            bottom = this.game.tileMap.length - 1;
        }
        if (left < 0) {
            left = 0;
        }
        if (right > this.game.tileMap[0].length - 1) {
            right = this.game.tileMap[0].length - 1;
        }
        // Clip rectangle covering the whole buffer, passed to drawTile. Each tile can then draw
        // its full object without being cut to 16 pixels.
        final short[] clipArray = new short[4];
        clipArray[2] = (short)this.bufferWidth;
        clipArray[3] = (short)this.bufferHeight;
        // Pixel positions wrap modulo the buffer size, so each map tile always lands in the same
        // buffer slot regardless of scroll position.
        int y = (top << 4) % this.bufferHeight;
        for (int row = top; row <= bottom; ++row, y += 16) {
            if (y >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
            int x = (left << 4) % this.bufferWidth;
            for (int column = left; column <= right; ++column, x += 16) {
                if (x >= this.bufferWidth) {
                    x -= this.bufferWidth;
                }
                // Extracts a bit field at shift mapHeader[1] and doubles it, then indexes
                // tileTable at tile - 2. A field value of 3 gives tile 6 and uses tileTable[4].
                // Zero, or a value past the table, fills the slot with black so no stale tile
                // remains.
                final int tile = (this.game.tileMap[row][column] >> this.game.mapHeader[1] & this.game.tileMasks[0]) << 1;
                if (tile > 0 && tile <= this.game.tileTable.length) {
                    // drawSprite receives the tile centre, hence the +8 on each axis.
                    this.game.screen.drawSprite(graphics, this.game.tileTable[tile - 2], x + 8, y + 8, null, 0, this.bufferWidth, this.bufferHeight);
                }
                else {
                    graphics.setClip(x, y, 16, 16);
                    graphics.setColor(0);
                    graphics.fillRect(x, y, 16, 16);
                }
                final int object = this.game.tileMap[row][column] >> this.game.mapHeader[2] & this.game.tileMasks[1];
                // Objects whose tag bits 4 to 9 equal 0x28 are drawn into the buffer here.
                // drawEntities skips exactly those and draws every other object each frame.
                if (object > 0 && (this.game.screen.tags[this.game.resIds[0][object - 1]] >> 4 & 0x3F) == 0x28) {
                    this.game.screen.drawTile(graphics, this.game.screen.frameSets[this.game.resIds[0][object - 1]][0], x + 8, y + 8, 0, -1, clipArray);
                }
            }
        }
    }
    
    public final void drawEntities(final Graphics graphics) {
        if (this.game.tileMap == null) {
            return;
        }
        // The column range is widened by 6 tiles on each side, and the row range by 8 at the end,
        // beyond the view values. Both ranges are clamped to the map.
        int lastColumn = this.game.view[4] + 6;
        if (lastColumn > this.game.tileMap[0].length - 1) {
            lastColumn = this.game.tileMap[0].length - 1;
        }
        this.game.sortEntities(lastColumn, this.game.view[3], this.game.view);
        // Each row starts from the view origin plus scroll offset. Within a row, columns run from
        // high to low, stepping x by minus mapHeader[6] and y by plus mapHeader[7]. Each new row
        // shifts its start by mapHeader[9] and mapHeader[8].
        int rowX = this.game.view[0] + this.game.view[6];
        int rowY = this.game.view[1] + this.game.view[7];
        int unitIndex = 0;
        final int halfTileWidth = this.game.mapHeader[10] >> 1;
        final int halfTileHeight = this.game.mapHeader[11] >> 1;
        int effectIndex = 0;
        int upperIndex = 0;
        final short firstRow = this.game.view[3];
        int endRow = this.game.view[5] + 8;
        int firstColumn = this.game.view[2] - 6;
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (endRow > this.game.tileMap.length) {
            endRow = this.game.tileMap.length;
        }
        for (int row = firstRow; row < endRow; row++) {
            int x = rowX;
            int y = rowY;
            for (int column = lastColumn; column >= firstColumn; column--) {
                boolean unitsVisible = false;
                boolean effectsVisible = false;
                // Culls by the tile centre, plus or minus half the mapHeader tile size, against
                // the viewport. The margin is 144 pixels to each side, 192 below, and none above.
                if (x + halfTileWidth > this.game.viewport[0] - 144 && y + halfTileHeight > this.game.viewport[1]
                        && x - halfTileWidth < this.game.viewport[2] + 144 && y - halfTileHeight < this.game.viewport[3] + 192) {
                    unitsVisible = true;
                    effectsVisible = true;
                    final int object = this.game.tileMap[row][column] >> this.game.mapHeader[2] & this.game.tileMasks[1];
                    // Objects are hidden during blackout and on the even flashTimer values where
                    // drawFlash paints the screen white.
                    if (object > 0 && !this.blackout && (this.flashTimer == 0 || this.flashTimer % 2 == 1)
                            && (this.game.screen.tags[this.game.resIds[0][object - 1]] >> 4 & 0x3F) != 0x28) {
                        this.game.screen.drawTile(graphics, this.game.screen.frameSets[this.game.resIds[0][object - 1]][0], x, y, this.game.frameTicks[0] / 2, -1, this.game.viewport);
                    }
                }
                Unit unit;
                // Merge walk over the units list. unitIndex only moves forward, so at tile (row,
                // column) it draws all remaining units on earlier rows, or on this row at this or
                // a higher column. Correct layering depends on sortEntities having put the units
                // in that same order.
                for (; unitIndex < this.game.units.size()
                        && ((unit = (Unit)this.game.units.elementAt(unitIndex)).state[1] <= row && (unit.state[1] != row || unit.state[0] >= column)); unitIndex++) {
                    if (unitsVisible && (unit != this.game.hero || !this.game.hero.isHidden)) {
                        unit.draw(graphics, this.game.viewport);
                        unit.drawOverlay(graphics, this.game.viewport);
                        unit.drawDamagePopups(graphics);
                    }
                }
                // Effects are consumed the same way with effectIndex. The loop stops at the first
                // effect past the current tile and resumes there at the next tile.
                for (; effectIndex < this.game.battle.activeEffects.size(); effectIndex++) {
                    final Effect effect = (Effect)this.game.battle.activeEffects.elementAt(effectIndex);
                    // An entry marked -1 ends the effects of the current tile
                    if (effect.state[3] == -1) {
                        // The -1 marker is consumed before breaking, so the next tile starts after
                        // it.
                        effectIndex++;
                        break;
                    }
                    if (effect.state[1] > row || effect.state[1] == row && effect.state[0] < column) {
                        break;
                    }
                    if (effectsVisible) {
                        effect.draw(graphics, this.game.viewport);
                    }
                }
                x -= this.game.mapHeader[6];
                y += this.game.mapHeader[7];
            }
            rowX += this.game.mapHeader[9];
            rowY += this.game.mapHeader[8];
        }
        // Second pass over the same tiles with its own index. It draws every unit's upper layer
        // after all ground-level drawing, so upper layers cover the units and effects from the
        // first pass.
        rowX = this.game.view[0] + this.game.view[6];
        rowY = this.game.view[1] + this.game.view[7];
        for (int row = firstRow; row < endRow; row++) {
            int x = rowX;
            int y = rowY;
            for (int column = lastColumn; column >= firstColumn; column--) {
                boolean visible = false;
                if (x + halfTileWidth > this.game.viewport[0] - 144 && y + halfTileHeight > this.game.viewport[1]
                        && x - halfTileWidth < this.game.viewport[2] + 144 && y - halfTileHeight < this.game.viewport[3] + 192) {
                    visible = true;
                }
                Unit unit;
                for (; upperIndex < this.game.units.size()
                        && ((unit = (Unit)this.game.units.elementAt(upperIndex)).state[1] <= row && (unit.state[1] != row || unit.state[0] >= column)); upperIndex++) {
                    if (visible && (unit != this.game.hero || !this.game.hero.isHidden)) {
                        unit.drawUpper(graphics, this.game.viewport);
                    }
                }
                x -= this.game.mapHeader[6];
                y += this.game.mapHeader[7];
            }
            rowX += this.game.mapHeader[9];
            rowY += this.game.mapHeader[8];
        }
        // When the hero's state[10] is 11 or 12 and it is not hidden, the hero is drawn again on
        // top of everything else.
        if ((this.game.hero.state[10] == 11 || this.game.hero.state[10] == 12) && !this.game.hero.isHidden) {
            this.game.hero.draw(graphics, this.game.viewport);
        }
    }
    
    protected final void applyShake(final Graphics graphics) {
        // With no shake pending, the lock flags are cleared and no translation is applied.
        if (this.shakeTimer <= 0) {
            this.shakeLockFlags = 0;
            return;
        }
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
        }
        if ((this.shakeLockFlags & 0x1) == 0x0) {
            // random(3) minus one, times three. A result of 0, 1 or 2 gives an offset of -3, 0 or
            // 3 pixels.
            this.shakeOffsetX = (byte)((this.game.random(3) - 1) * 3);
        }
        if ((this.shakeLockFlags & 0x2) == 0x0) {
            this.shakeOffsetY = (byte)((this.game.random(3) - 1) * 3);
        }
        // On the tick that brings the timer to zero, both offsets are zeroed, so the final
        // translate is (0, 0) and locked offsets do not linger.
        if (this.shakeTimer <= 0) {
            this.shakeOffsetY = 0;
            this.shakeOffsetX = 0;
        }
        graphics.translate(this.shakeOffsetX, this.shakeOffsetY);
    }
    
    final boolean drawFlash(final Graphics graphics) {
        if (this.flashTimer <= 0) {
            return false;
        }
        // Only even timer values paint full white and return true. Odd values return false, which
        // matches the frames on which drawEntities still draws objects. This method does not
        // change flashTimer.
        if (this.flashTimer % 2 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    final boolean drawBlackout(final Graphics graphics) {
        if (this.blackout) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    final void drawCurtain(final Graphics graphics) {
        if (this.curtainClosing) {
            // The bars grow by 4 per call up to 40, so a curtain closing from 0 reaches full
            // height after 10 calls.
            if (this.curtainHeight < 40) {
                this.curtainHeight += 4;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.curtainHeight);
            // The bottom bar is SCREEN_HEIGHT tall starting at SCREEN_HEIGHT minus curtainHeight.
            // Only its top curtainHeight pixels fall on screen.
            graphics.fillRect(0, this.game.SCREEN_HEIGHT - this.curtainHeight, this.viewWidth, this.game.SCREEN_HEIGHT);
        }
        else if (this.curtainHeight > 0) {
            // Shrinks before drawing, so the call that reaches 0 draws empty bars and later calls
            // draw nothing.
            this.curtainHeight -= 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.curtainHeight);
            graphics.fillRect(0, this.game.SCREEN_HEIGHT - this.curtainHeight, this.viewWidth, this.game.SCREEN_HEIGHT);
        }
    }
}
