/*
 * Runs a MIDP canvas game. The constructor reads the packed resource index and starts a thread
 * whose run loop handles input for the current screen (the static screenId), applies screen
 * changes, repaints and paces itself to about 50 ms per frame. Images and frame layouts are
 * reference counted: banks and maps add or release counts through updateRefs, and a sync pass
 * frees entries at zero and loads missing ones, while paigw shows a loading overlay. Drawing goes
 * from a bank's frame list to a packed frame layout to packed sprite entries cut from images by
 * drawSprite. Key, pointer and hit-box state is written by the key and pointer methods and read
 * once per frame by pollKey and readPointerKey.
 */
package game;

import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen2 extends ConvKeyCanvas implements Runnable {

    // ===== Resource paths =====
    private String resImagePath = "/res.png";
    /**
     * Read by loadUiBank, which opens the file afresh for each bank and skips to
     * resOffsets[4][index]; each bank holds three count-prefixed short arrays: image ids, frame
     * list and layout ids.
     */
    private String resUiPath = "/resUI.bin";
    /**
     * Read by loadDataSet from offset resOffsets[1][id]; each set is a table of string and int
     * columns that readPacked decodes.
     */
    private String resDataSetsPath = "/resDataSets.bin";
    /**
     * Holds the frame layouts back to back; updateRefs starts at resOffsets[6][0] and relies on
     * resOffsets[6][i + 1] - resOffsets[6][i] being layout i's exact byte length when it skips
     * layouts that are not needed.
     */
    private String resFramePath = "/resFrame.bin";
    // ===== Image management =====
    private Image[] images;
    /**
     * False during the splash countdown in run; paigw draws the loading overlay only while this is
     * true.
     */
    private boolean running = true;
    /**
     * Cleared by switchItem around its sync so that swapping an image loads it without raising or
     * redrawing the loading percentage.
     */
    private boolean autoLoad = true;
    /**
     * Indexed like images and the /<index>.png files; a count at or below zero lets the next sync
     * drop the image.
     */
    private byte[] imageRefs;          // reference count per image
    /**
     * Static, so shared by all instances; sized in the constructor to the number of offsets in
     * resOffsets[6] and kept in step with frameLayouts by updateRefs.
     */
    private static byte[] layoutRefs; // reference count per frame layout
    // ===== Offsets of sub-resources inside the resource files =====
    private int[][] resOffsets;
    /**
     * General int table read from res.png; getValue returns 0 for any index outside it.
     */
    private int[] values;
    /**
     * Four extra banks, each created empty in the constructor after the file reads and released by
     * clearMenus.
     */
    private Vector[] pending = new Vector[4];
    // ===== Image replacement tables =====
    private short[][] imageReplacements; // each row: [original image id, replacement 1, replacement 2, ...]
    /**
     * Each value indexes into its row of imageReplacements; because position 0 holds the original
     * id, 0 means the original image is drawn.
     */
    private short[] activeReplacement;   // active replacement per row (0 = none)

    // packed sprite entries: [imageId(10) | srcX(11) | srcY(11) ; transform(8) | w(12) | h(12)]
    private int[] spriteEntries;
    // frame layouts, loaded on demand
    private int[][] frameLayouts;
    /**
     * One entry per tag: a list of count-prefixed short arrays read in the constructor right after
     * that tag's int in tags.
     */
    protected short[][][] frameSets;
    protected int[] tags;
    protected String[] texts;
    protected int[] counts;
    // ===== Screen dimensions =====
    static short screenWidth = 128;
    /**
     * Both dimensions are static and shared; the constructor may read them from res.png but then
     * sets them to 240 by 320, which all layout and clipping code uses.
     */
    static short screenHeight = 128;
    /**
     * Pairs of (incoming code, replacement code) read from res.png when its extras flag is set;
     * keyPressgw replaces a code by the first pair whose first byte matches.
     */
    public byte[] keyMap = null;
    private Thread loaderThread;
    // ===== Key state =====
    private int keyCode = 0;
    /**
     * Set to -1 for a press that began with no key held and no wait pending, 0 for a press that
     * replaced another key; pollKey withholds the key only while this is above 0.
     */
    private byte keyRepeat = 0;
    /**
     * Counts down once per pollKey; set to 16 after a release is consumed, or to 8 by keyReleasgw,
     * and while positive a new press gets keyRepeat 0 instead of -1.
     */
    private byte keyWait = 0;
    /**
     * Set to -1 by keyReleasgw; pollKey still returns the held key on that poll and only then
     * clears it, so a press and release between two polls is still seen once.
     */
    private int keyReleased = 0;
    /**
     * Counts down from 100 during the splash phase of run, then counts up once per frame; paigw
     * derives the arrow bob offset from it.
     */
    public int frameCounter = 0;
    /**
     * Shared selection index whose meaning depends on screenId: the volume level on screen 107,
     * the menu entry on 100 and the scroll line on 3 and 4.
     */
    public int cursor;
    /**
     * Number of scroll positions on the help and about screens, set by layoutButtons and checked
     * by handleMenuPointer before a touch can scroll down.
     */
    public int menuSize;

    private int textX;
    private int textY;
    /**
     * paigw draws the overlay only while this is above 0 and running is true; updateRefs raises it
     * towards 100 as images load.
     */
    private byte progress;   // loading progress (0-100); -1 means hidden
    private byte lineCount;

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; lineHeight below is
     * derived from this font.
     */
    protected Font font = Font.getFont(0, 0, 8);
    // line height = font height + 2 px gap
    protected byte lineHeight = (byte) (font.getHeight() + 2);
    /**
     * Static and read by the run loop, paigw and the key and pointer methods; the screens handled
     * here are 0 to 4 and 100 to 108, with 102 as the pause screen.
     */
    public static byte screenId;
    /**
     * Screen to restore on resume; hideNotify leaves it unchanged when already on 102 so a second
     * hide does not store the pause screen itself.
     */
    private byte prevScreen;
    /**
     * Game state reopened after loading a save, also set to 4 when the in-game soft keys open a
     * menu; 0 means none.
     */
    public byte returnScreen;
    /**
     * Screen that options, help, about and the save screen go back to once changeRequested is
     * handled.
     */
    public byte savedScreen;
    /**
     * UI bank 2 (window tiles, arrows and the volume bar), loaded at the end of the splash phase;
     * drawWindow and the arrow drawing assume it is loaded.
     */
    public Vector menuItems = new Vector();
    /**
     * UI bank 1, loaded when returning to the title and released when a game starts.
     */
    private Vector mapItems = new Vector();
    public GameContext game;
    private String[] helpLines;
    private String[] aboutLines;
    /**
     * Ends the run loop; set together with MainMIDlet.quit.
     */
    private boolean quit = false;
    /**
     * Set by hideNotify; while true the run loop skips screen changes and repaints and sleeps 50
     * ms instead.
     */
    public boolean paused = false;
    // ===== Options screen =====
    private int optMusic;           // music level (0-4)
    private int optAutoHeal;        // auto heal level (0-9)
    private int optAutoMagic;       // auto magic level (0-9)
    private int optSelect;          // highlighted option row
    /**
     * When false, the -7 soft key in game shows a message instead of opening game state 15.
     */
    public boolean hasShop = false;
    /**
     * Highlight rectangle for the later tutorial steps, drawn by paigw; thirdRowY replaces boxY
     * for the enchant tutorial's third step.
     */
    public int boxX;
    public int boxY;
    public int thirdRowY;
    public int boxW;
    public int boxHeight;

    /**
     * playSound does nothing while this is false, so code that wants to stop the music sets it
     * true, calls playSound(-1, ...), then sets it false again.
     */
    protected boolean soundOn = true;
    /**
     * Volume step 0 to 4; playSound maps 1 to 4 to levels 20, 40, 60 and 80 and leaves the
     * player's own level at 0.
     */
    protected byte musicLevel = 0;
    protected boolean saveMode = false;
    /**
     * Music level restored when leaving screen 106 with -7; 0 keeps sound off.
     */
    private int lastMusicLevel = 0;
    protected SaveManager saveManager;
    /**
     * Selects what paigw draws behind screens 0, 1 and 100: 0 shows the splash images or the
     * cover, 1 a black fill; run sets it to 1 at splash end and back to 0 after the volume screen.
     */
    private byte subState = 0;
    /**
     * Title menu lines; set only on the title screen and cleared when a game starts, after which
     * drawTitleMenu draws nothing.
     */
    private String[] currentLines = null;

    /**
     * Each UI bank vector holds [image ids, frame list, layout ids] from loadUiBank, or is empty
     * when not loaded; loadMap refills any that are empty.
     */
    protected Vector menuLayouts = new Vector();
    protected Vector iconSheet = new Vector();
    protected Vector damageDigits = new Vector();
    protected Vector critDigits = new Vector();
    private Vector titleSprites;
    private Vector loadingSprites;
    private Vector achievementSprites;
    private Vector introSprites;
    protected Vector dataSet0;
    protected Vector dataSet1;
    protected Vector dataSet2;
    protected Vector dataSet5;
    protected Vector dataSet6;
    protected Vector dataSet3;
    protected Vector dataSet4;
    protected Vector dataSet7;
    protected Vector dataSet8;
    /**
     * Counts paints of the loading overlay and wraps to 0 past 1000; the loading animation shows
     * frame loadingTicks / 2 % 4.
     */
    public int loadingTicks;
    /**
     * Advanced by one per paint of screen 108; the intro shows frame transitionFrame / 3 and ends
     * at transitionLength * 3 - 1.
     */
    private int transitionFrame;
    private int transitionLength;
    /**
     * Slot 0 holds the music player used by playSound; loadSound places sound ids 21 to 25 into
     * slots 1 to 5.
     */
    private Player[] players;
    /**
     * Id and loop count of the last started music, replayed by handleKey on resume; both start at
     * -1.
     */
    byte soundId;
    byte loopCount;
    protected byte stateFlag;
    protected byte[] scratchA;
    protected byte[] scratchB;
    protected byte[] scratchC;
    /**
     * Random 0 to 7 picked per map load; selects the line of texts[9] shown as a tip on the
     * loading overlay.
     */
    private byte tipIndex;
    /**
     * Must stay true for handleKey to resume; when false handleKey quits the application first.
     */
    private boolean firstRun;
    boolean loadAllowed;
    /**
     * Incremented each splash tick; paigw moves to the next splash image when it reaches
     * Splash.frameTime and resets it.
     */
    private int animTicks;
    /**
     * Set in the input phase of the run loop and acted on, then cleared, in the screen-change
     * phase of the same iteration unless paused.
     */
    boolean changeRequested;
    /**
     * True only for the first pass through screen 107, so the help and about texts are wrapped and
     * first-run defaults saved just once.
     */
    private boolean introDone;
    /** Ticks between tutorial steps */
    private short stepUnit;
    /** Startup cover (cover.png) */
    private Image coverImage;
    /** Background music id per map */
    byte[] mapTunes; // 每张地图的曲子
    /**
     * Static and only cleared here, when leaving screen 106 with -7.
     */
    private static boolean logoShown = false;
    /**
     * Step of screen 106: 0 waits for a choice, 1 follows a -6 and waits for a second choice
     * before quitting.
     */
    private int loadPhase;
    private Image logoImage;
    private Image lastImage;
    private boolean shown;
    public int colorBase;
    boolean hideMarkers;
    /** 缺材料时可付费合成 (EquipScreen) */
    boolean debugMode = true;
    private short pointerX;
    private short pointerY;
    /** Whether a pointer press is in progress */
    private short pointerDown;
    /** Hit regions: [x1, y1, x2, y2, key code] */
    private int[][] hitBoxes;

    /**
     * Sets defaults, then reads res.png's index strictly in file order, since the stream is
     * sequential; any exception silently ends the parse, leaving later fields null and the loader
     * thread not started.
     */
    public GameScreen2() {
        titleSprites = new Vector();
        loadingSprites = new Vector();
        achievementSprites = new Vector();
        introSprites = new Vector();
        dataSet0 = new Vector();
        dataSet1 = new Vector();
        dataSet2 = new Vector();
        dataSet5 = new Vector();
        dataSet6 = new Vector();
        dataSet3 = new Vector();
        dataSet4 = new Vector();
        dataSet7 = new Vector();
        dataSet8 = new Vector();
        loadingTicks = 0;
        transitionFrame = 0;
        transitionLength = 0;
        // Six player slots: loadSound uses slot 0 for music and slots 1 to 5 for sound ids 21 to
        // 25.
        players = new Player[6];
        soundId = -1;
        loopCount = -1;
        stateFlag = 0;
        scratchA = new byte[2];
        scratchB = new byte[8];
        scratchC = new byte[12];
        tipIndex = 0;
        firstRun = true;
        loadAllowed = false;
        animTicks = 0;
        changeRequested = false;
        introDone = false;
        stepUnit = 10;
        // Tune id per map index; the options screen plays mapTunes[game.currentMap].
        mapTunes = new byte[]{2, 2, 2, 2, 2, 3, 3, 1, 3, 3, 3, 3, 4, 4, 4, 4, 4, 1, 4, 5, 5, 7, 7, 7, 7, 7, 9, 5, 7,
                7, 8, 7, 9, 1, 1, 7, 5, 5, 10, 7, 7, 7, 7, 9, 5, 7, 7, 8, 9, 7, 8, 1, 7, 4, 4, 4, 4, 4, 1, 4, 2, 1, 1,
                4, 9, 9, 9, 9, 1, 4};
        loadPhase = 0;
        logoImage = null;
        lastImage = null;
        shown = false;
        colorBase = -65281;
        hideMarkers = false;
        pointerDown = 0;
        // Nineteen hit boxes of [left, top, right, bottom, key]; a key of 0 marks a box inactive
        // for hitTest.
        hitBoxes = new int[19][5];
        try {
            setFullScreenMode(true);
            InputStream is = getClass().getResourceAsStream(resImagePath);
            DataInputStream dis = new DataInputStream(is);

            // The top byte gives the number of offset tables and bit 23 says whether screen size
            // and key remapping follow; e.g. 0x07800000 means 7 tables with extras.
            int header = dis.readInt();
            boolean hasExtras = (header >> 23 & 1) != 0;
            resOffsets = new int[header >> 24][];
            for (int i = 0; i < resOffsets.length; i++) {
                resOffsets[i] = (int[]) readArray(dis, 0, 1);
            }
            // Table 3 is used only for its length, which fixes how many images and image counts
            // exist; table 6 sizes frameLayouts the same way.
            images = new Image[resOffsets[3].length];
            imageRefs = new byte[images.length];
            for (int i = 0; i < imageRefs.length; i++) {
                imageRefs[i] = 0;
            }
            // Skips a leading UTF string; its value is not kept.
            dis.readUTF();
            texts = (String[]) readArray(dis, 0, 0);
            counts = (int[]) readArray(dis, 0, 1);
            values = (int[]) readArray(dis, 0, 1);
            // A short array read only to move the stream past it.
            readArray(dis, 0, 2);
            for (int i = 0; i < pending.length; i++) {
                pending[i] = new Vector();
            }
            // The stored short counts sprites; each takes two ints, so the array is that count
            // doubled and readArray reads exactly that many.
            spriteEntries = new int[dis.readShort() << 1];
            spriteEntries = (int[]) readArray(dis, spriteEntries.length, 1);
            int layoutCount = resOffsets[6].length;
            frameLayouts = new int[layoutCount][];
            layoutRefs = new byte[layoutCount];
            // A stored tag count of 0 or below is raised by 256, so 0 reads as 256.
            int tagCount = dis.readShort();
            if (tagCount <= 0) {
                tagCount += 256;
            }
            tags = new int[tagCount];
            frameSets = new short[tagCount][][];
            for (int i = 0; i < tagCount; i++) {
                tags[i] = dis.readInt();
                byte frameCount = dis.readByte();
                frameSets[i] = new short[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    frameSets[i][j] = (short[]) readArray(dis, 0, 2);
                }
            }
            // Present only when bit 23 of the header is set: one skipped byte, width, height, then
            // the number of key pairs for keyMap.
            if (hasExtras) {
                dis.readByte();
                screenWidth = dis.readShort();
                screenHeight = dis.readShort();
                byte keyCount = dis.readByte();
                if (keyCount > 0) {
                    keyMap = (byte[]) readArray(dis, keyCount << 1, 3);
                }
            }
            // Each group is a short count followed by that many image ids; position 0 is the
            // original image and the rest are alternatives selected through activeReplacement.
            short replacementCount = dis.readShort();
            if (replacementCount > 0) {
                imageReplacements = new short[replacementCount][];
                activeReplacement = new short[replacementCount];
                for (int i = 0; i < replacementCount; i++) {
                    short imageCount = dis.readShort();
                    imageReplacements[i] = new short[imageCount];
                    for (int j = 0; j < imageCount; j++) {
                        imageReplacements[i][j] = dis.readShort();
                    }
                }
            }

            dis.close();
            // Fixed dimensions replace any values read from the file.
            screenWidth = 240;
            screenHeight = 320;

            try {
                // A missing cover only prints a trace; paigw draws the splash and title
                // backgrounds only while coverImage is non-null.
                coverImage = Image.createImage("/cover.png");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            loadDataSet(0, new Vector());

            // The loader thread runs run(), which owns all screen logic from here on.
            loaderThread = new Thread(this);
            loaderThread.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * Clears the per-map queues and releases the current map's image and layout references without
     * a sync, so nothing is freed yet; loadMap's later sync with flag 3 then frees only what the
     * new map does not count again, keeping shared images loaded. The release must come before the
     * id arrays are nulled, and a second call releases nothing because they are then null.
     */
    final void unloadMap(final GameContext game) {
        game.queuedEvents.removeAllElements();
        game.queueA.removeAllElements();
        game.queueB.removeAllElements();
        updateRefs(game.tileRefsA, game.tileRefsB, 0);
        game.tileRefsA = null;
        game.tileRefsB = null;
        game.mapHeader = null;
        game.mapTileMasks = null;
        game.mapTileTable = null;
        game.textGroups = null;
        game.scripts = null;
        game.tileMap = null;
    }

    /**
     * Reads /resmap<mapId>.bin into game: image and layout ids, the first text group and script, a
     * 12-byte header, tile masks, an optional event table, two layers of ids, further text groups
     * and scripts, then the tile grid. It returns false only when mapId is outside resOffsets[5];
     * read errors are swallowed and it still returns true. Afterwards it reloads any empty UI bank
     * or data set and runs one sync.
     */
    final boolean loadMap(final int mapId, final GameContext game, final boolean restoring) {
        this.unloadMap(game);
        this.progress = -1;

        if (this.resOffsets[5] != null && mapId >= 0 && mapId < this.resOffsets[5].length) {
            String resMapPath = "/resmap" + mapId + ".bin";
            // The tip is picked and the overlay started only once the splash screens are over.
            if (screenId >= 1) {
                this.tipIndex = (byte) this.game.random(8);
                this.progress = 10;
            }
            InputStream is = this.getClass().getResourceAsStream(resMapPath);
            DataInputStream dis = new DataInputStream(is);

            try {
                try {
                    dis.readUTF();
                    game.tileRefsA = (short[]) readArray(dis, 0, 2);
                    game.tileRefsB = (short[]) readArray(dis, 0, 2);
                    String[] mapUtf = (String[]) readArray(dis, 0, 0);
                    int[] mapIntU = (int[]) readArray(dis, 0, 1);
                    game.mapHeader = new byte[12];
                    dis.read(game.mapHeader);
                    game.mapTileMasks = (int[]) readArray(dis, 5, 1);

                    short mapEventCount = dis.readShort();
                    if (mapEventCount > 0) {
                        game.mapTileTable = (short[]) readArray(dis, mapEventCount << 1, 2);
                    }
                    // Two layers, each a short count followed by that many short ids stored in
                    // game.resIds.
                    for (int layer = 0; layer < 2; layer++) {
                        short hitCount = dis.readShort();
                        game.resIds[layer] = new short[hitCount];
                        for (int j = 0; j < hitCount; j++) {
                            game.resIds[layer][j] = dis.readShort();
                        }
                    }
                    // Slot 0 of textGroups and scripts holds the group read near the start of the
                    // file, so both arrays have one more entry than the stored count.
                    short mapTextCount = dis.readShort();
                    game.textGroups = new String[mapTextCount + 1][];
                    game.scripts = new int[mapTextCount + 1][];
                    game.textGroups[0] = mapUtf;
                    game.scripts[0] = mapIntU;
                    for (int j = 0; j < mapTextCount; j++) {
                        game.textGroups[j + 1] = (String[]) readArray(dis, 0, 0);
                        game.scripts[j + 1] = (int[]) readArray(dis, 0, 1);
                    }

                    // Both sizes are stored as single bytes and read back as unsigned, e.g. a byte
                    // of -56 becomes 200.
                    short rowCount = dis.readByte();
                    short columnCount = dis.readByte();
                    if (rowCount < 0) {
                        rowCount = (short) (rowCount + 256);
                    }
                    if (columnCount < 0) {
                        columnCount = (short) (columnCount + 256);
                    }
                    // tileMap is indexed [column][row]; each column holds rowCount ints.
                    game.tileMap = new int[columnCount][];
                    for (int j = 0; j < columnCount; j++) {
                        game.tileMap[j] = (int[]) readArray(dis, rowCount, 1);
                    }

                    // Uses header bytes 6 to 9; e.g. 10 rows, 20 columns with header[6] = 16,
                    // header[9] = 0, header[8] = 16 and header[7] = 0 give 160 and 320.
                    game.layoutData[8] = (short) (rowCount * game.mapHeader[6] + columnCount
                            * game.mapHeader[9]);
                    game.layoutData[9] = (short) (columnCount * game.mapHeader[8] + rowCount
                            * game.mapHeader[7]);
                    game.layoutData[10] = rowCount;
                    game.layoutData[11] = columnCount;
                }
                catch (Exception e) {
                }

                dis.close();

                // Banks and data sets load only when empty, so later maps reuse them; clearMenus
                // empties them on return to the title so the next game reloads them.
                if (menuLayouts.size() == 0) {
                    this.loadUiBank(5, this.menuLayouts, false);
                }
                if (iconSheet.size() == 0) {
                    this.loadUiBank(3, this.iconSheet, false);
                }
                if (damageDigits.size() == 0) {
                    this.loadUiBank(7, this.damageDigits, false);
                }
                if (critDigits.size() == 0) {
                    this.loadUiBank(8, this.critDigits, false);
                }
                if (achievementSprites.size() == 0) {
                    this.loadUiBank(10, this.achievementSprites, false);
                }
                if (dataSet0.size() == 0) {
                    this.loadDataSet(0, this.dataSet0);
                }
                if (dataSet1.size() == 0) {
                    this.loadDataSet(1, this.dataSet1);
                }
                if (dataSet2.size() == 0) {
                    this.loadDataSet(2, this.dataSet2);
                }
                if (dataSet3.size() == 0) {
                    this.loadDataSet(3, this.dataSet3);
                }
                if (dataSet4.size() == 0) {
                    this.loadDataSet(4, this.dataSet4);
                }
                if (dataSet5.size() == 0) {
                    this.loadDataSet(5, this.dataSet5);
                }
                if (dataSet6.size() == 0) {
                    this.loadDataSet(6, this.dataSet6);
                }
                if (dataSet7.size() == 0) {
                    this.loadDataSet(7, this.dataSet7);
                }
                if (dataSet8.size() == 0) {
                    this.loadDataSet(8, this.dataSet8);
                }

                // This single sync counts the new map's references and loads everything counted so
                // far, including the banks above that were loaded with loadNow false.
                this.updateRefs(game.tileRefsA, game.tileRefsB, 3);
                if (this.progress != -1) {
                    this.progress = 100;
                    this.progress = -1;
                }
            }
            catch (Exception e) {
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads a count-prefixed array of type 0 strings, 1 ints, 2 shorts or 3 bytes; a caller-given
     * n above 0 replaces the stored count. A count of 0 or less returns null, so empty arrays come
     * back null, and any I/O error is rethrown unchecked through rethrow.
     */
    protected static Object readArray(DataInputStream dis, int n, int type) {
        try {
            if (n <= 0) {
                n = dis.readShort();
            }
            if (n <= 0) {
                return null;
            }
            else {
                switch (type) {
                    case 0:
                        String[] strings = new String[n];
                        for (int i = 0; i < n; i++) {
                            strings[i] = dis.readUTF();
                        }
                        return strings;
                    case 1:
                        int[] ints = new int[n];
                        for (int i = 0; i < n; i++) {
                            ints[i] = dis.readInt();
                        }
                        return ints;
                    case 2:
                        short[] shorts = new short[n];
                        for (int i = 0; i < n; i++) {
                            shorts[i] = dis.readShort();
                        }
                        return shorts;
                    case 3:
                        byte[] bytes = new byte[n];
                        dis.read(bytes);
                        return bytes;
                    default:
                        return null;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes the layout readArray reads back: a short count then the elements. Null writes count
     * 0, which readArray turns into null, and an empty array does the same.
     */
    protected static void writeArray(DataOutputStream dos, Object array, int type) {
        try {
            if (array == null) {
                dos.writeShort(0);
                return;
            }
            switch (type) {
                case 0:
                    String[] strings = (String[]) array;
                    dos.writeShort(strings.length);
                    for (int i = 0; i < strings.length; i++) {
                        dos.writeUTF(strings[i]);
                    }
                    return;
                case 1:
                    int[] ints = (int[]) array;
                    dos.writeShort(ints.length);
                    for (int i = 0; i < ints.length; i++) {
                        dos.writeInt(ints[i]);
                    }
                    return;
                case 2:
                    short[] shorts = (short[]) array;
                    dos.writeShort(shorts.length);
                    for (int i = 0; i < shorts.length; i++) {
                        dos.writeShort(shorts[i]);
                    }
                    return;
                case 3:
                    byte[] bytes = (byte[]) array;
                    dos.writeShort(bytes.length);
                    dos.write(bytes);
                    break;
                default:
                    break;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads field idx of row slot from a vector built by loadDataSet: element 1 holds the header
     * ints, and row slot's string and int arrays sit at 2 + 2 * slot and the next index. A missing
     * row or header index gives 0.
     */
    static int readPacked(Vector v, int slot, int idx, int bases, String[] outStr, boolean init) {
        int rowIndex = (slot << 1) + 2;
        if (rowIndex + 1 >= v.size()) {
            return 0;
        }
        else {
            int[] hdr = (int[]) v.elementAt(1);
            if (idx >= hdr.length) {
                return 0;
            }
            else {
                // header entry: [width(8) | bit offset(8) | index(8) | kind(8)]
                int info = hdr[idx];
                // Example: info 0x04080201 gives kind 1, column 2, bit offset 8 and width 4, so
                // values[2] = 0x1A35 yields 0x1A35 >> 8 = 26, masked to 10.
                int column = info >> 8 & 255;
                int bitOff = info >> 16 & 255;
                int width = info >>> 24;
                int kind = info & 255;
                if (kind != 0) {
                    int[] values = (int[]) v.elementAt(rowIndex + 1);
                    int val = values[column] >> bitOff;
                    // Widths of 32 skip the mask, since in Java 1 << 32 is 1 and the mask would be
                    // 0.
                    if (width < 32) {
                        val &= (1 << width) - 1;
                    }
                    return val;
                }
                else {
                    // Kind 0 marks a string field: the string goes to outStr[0] when given and the
                    // int result is 0.
                    if (outStr != null) {
                        outStr[0] = ((String[]) v.elementAt(rowIndex))[column];
                    }
                    return 0;
                }
            }
        }
    }

    // flags: 1 = add references (else release), 2 = free unused and load missing resources
    private void updateRefs(short[] imageIds, short[] layoutIds, int flags) {
        // Ids outside images or frameLayouts are skipped. Typical flags: 1 counts without loading,
        // 0 releases without freeing, 2 only syncs, 3 counts and syncs; releaseRefs(bank, 2)
        // releases and frees in one step.
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                short index = imageIds[i];
                if (index >= 0 && index < this.images.length) {
                    if ((flags & 1) != 0) {
                        imageRefs[index]++;
                    }
                    else {
                        imageRefs[index]--;
                    }
                }
            }
        }
        if (layoutIds != null) {
            for (int i = 0; i < layoutIds.length; i++) {
                short index = layoutIds[i];
                if (index >= 0 && index < frameLayouts.length) {
                    if ((flags & 1) != 0) {
                        layoutRefs[index]++;
                    }
                    else {
                        layoutRefs[index]--;
                    }
                }
            }
        }
        // The sync first drops layouts counted 0 or less, then reads the missing ones in a single
        // forward pass over resFrame.bin.
        if ((flags & 2) != 0) {
            int missingLayouts = 0;
            for (int i = 0; i < layoutRefs.length; i++) {
                if (layoutRefs[i] <= 0) {
                    frameLayouts[i] = null;
                }
                else if (frameLayouts[i] == null) {
                    missingLayouts++;
                }
            }
            if (missingLayouts > 0) {
                try {
                    InputStream stream = this.getClass().getResourceAsStream(resFramePath);
                    DataInputStream dis = new DataInputStream(stream);
                    dis.skipBytes(resOffsets[6][0]);
                    // Layout i is read in place when needed, otherwise skipped by the gap to the
                    // next offset, so positions stay aligned only if each layout occupies exactly
                    // that gap.
                    for (int i = 0; i < layoutRefs.length; i++) {
                        if (layoutRefs[i] > 0 && frameLayouts[i] == null) {
                            frameLayouts[i] = (int[]) readArray(dis, 0, 1);
                        }
                        else if (i + 1 < layoutRefs.length) {
                            dis.skipBytes(resOffsets[6][i + 1] - resOffsets[6][i]);
                        }
                    }
                    dis.close();
                }
                catch (Exception e) {
                }
            }

            // Images follow the same rule: dropped at count 0 or less, and /<index>.png is loaded
            // for those counted but absent.
            int missingImages = 0;
            for (int i = 0; i < imageRefs.length; i++) {
                if (imageRefs[i] <= 0) {
                    images[i] = null;
                }
                else if (images[i] == null) {
                    missingImages++;
                }
            }
            if (missingImages > 0) {
                if (screenId >= 1 && this.progress <= 0 && this.autoLoad) {
                    this.progress = 10;
                }
                // Progress spreads over the remaining range: starting at 10 with 3 missing images,
                // pmax is 90 and the bar reads 40, 70 and 100 after each image, each followed by a
                // synchronous repaint.
                int current = 0;
                int pmax = 100 - this.progress;

                try {
                    for (int i = 0; i < imageRefs.length; i++) {
                        if (imageRefs[i] > 0 && images[i] == null) {
                            images[i] = Image.createImage("/" + i + ".png");
                            current++;
                            if (screenId >= 1 && this.autoLoad) {
                                this.progress = (byte) (100 - pmax + pmax * current / missingImages);
                                this.flushRepaint();
                            }
                        }
                    }
                    if (this.progress >= 0 && this.autoLoad && !this.loadAllowed) {
                        this.progress = -1;
                    }
                    this.progress = -1;
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Undoes the references a loadUiBank bank added, using element 0 as image ids and element 2 as
     * layout ids, then empties the vector so drawTileVector skips it. Flags 0 leave freeing to the
     * next sync; 2 frees at once.
     */
    private void releaseRefs(Vector bank, int flags) {
        if (bank.size() > 0) {
            this.updateRefs((short[]) bank.elementAt(0), (short[]) bank.elementAt(2), flags);
        }
        bank.removeAllElements();
    }

    /**
     * Releases whatever dst held first, so reloading a bank never counts its resources twice, then
     * appends image ids, frame list and layout ids from resUI.bin. With loadNow false the
     * references are only counted and the data loads at the next sync, such as loadMap's; with
     * true it syncs at once. Always returns true.
     */
    private boolean loadUiBank(int index, Vector dst, boolean loadNow) {
        this.releaseRefs(dst, 0);
        InputStream stream = this.getClass().getResourceAsStream(resUiPath);
        DataInputStream dis = new DataInputStream(stream);
        short[] imageIds = null;
        short[] layoutIds = null;

        try {
            try {
                dis.skip(resOffsets[4][index]);
                imageIds = (short[]) readArray(dis, 0, 2);
                layoutIds = (short[]) readArray(dis, 0, 2);
                short[] frames = (short[]) readArray(dis, 0, 2);
                dst.addElement(imageIds);
                dst.addElement(frames);
                dst.addElement(layoutIds);
            }
            catch (Exception e) {
            }

            // Each bank nudges the loading bar up by 5 as long as it stays under 100.
            if (screenId >= 1 && this.autoLoad && this.progress + 5 < 100) {
                this.progress = (byte) (this.progress + 5);
            }

            dis.close();
            this.updateRefs(imageIds, layoutIds, loadNow ? 3 : 1);
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Fills outData as [column names, header ints, then each row's string array and int array],
     * the layout readPacked expects. The first column count sizes the names and header; the next
     * short replaces it with the per-row string column count. Read errors leave a partial vector
     * and it still returns true.
     */
    private boolean loadDataSet(int id, Vector outData) {
        outData.removeAllElements();
        InputStream stream = this.getClass().getResourceAsStream(resDataSetsPath);
        DataInputStream dis = new DataInputStream(stream);

        try {
            try {
                dis.skip(resOffsets[1][id]);
                short colCount = dis.readShort();
                short rowCount = dis.readShort();
                String[] names = (String[]) readArray(dis, colCount, 0);
                int[] header = (int[]) readArray(dis, colCount, 1);
                outData.addElement(names);
                outData.addElement(header);
                colCount = dis.readShort();
                short intColCount = dis.readShort();
                for (int row = 0; row < rowCount; row++) {
                    String[] stringRow = new String[colCount];
                    for (int i = 0; i < colCount; i++) {
                        stringRow[i] = dis.readUTF();
                    }
                    outData.addElement(stringRow);
                    int[] intRow = new int[intColCount];
                    for (int i = 0; i < intColCount; i++) {
                        intRow[i] = dis.readInt();
                    }
                    outData.addElement(intRow);
                }
            }
            catch (Exception e) {
            }

            dis.close();
        }
        catch (Exception e) {
        }
        return true;
    }

    // Draw all parts of a frame layout (part < 0) or a single part
    final void drawTile(Graphics g, short[] frames, int x, int y, int frame, int part, short[] clip) {
        // frame wraps modulo the frame count, so callers can pass growing counters, but it must
        // not be negative; the chosen frame's layout must already be loaded or meta is null.
        frame %= frames.length;
        int[] tmp = new int[]{frames[frame]};
        int[] meta = this.frameLayouts[tmp[0]];

        for (int i = 0; i < meta.length; i++) {
            // Entries whose top byte is 255 are markers, not parts. A part packs its sprite id in
            // bits 20 to 31 and its x and y offsets in two 10-bit fields biased by 512; e.g.
            // sprite 5 at (8, -12) is (5 << 20) | (520 << 10) | 500.
            if ((part < 0 || i == part) && meta[i] >>> 24 != 255) {
                int spriteId = meta[i] >> 20 & 4095;
                int px = (meta[i] >> 10 & 1023) - 512;
                int py = (meta[i] & 1023) - 512;
                short w;
                short h;
                // With a clip, its right and bottom edges become the limits passed to drawSprite;
                // otherwise the screen size is used.
                if (clip != null) {
                    w = clip[2];
                    h = clip[3];
                }
                else {
                    w = screenWidth;
                    h = screenHeight;
                }

                this.drawSprite(g, spriteId, x + px, y + py, clip, 0, w, h);
            }
        }
    }

    final void drawTileVector(Graphics g, Vector bank, int x, int y, int frame, int part, short[] clip) {
        // A bank with fewer than two elements is not loaded, so nothing is drawn; element 1 is its
        // frame list.
        if (bank.size() < 2) {
            return;
        }
        this.drawTile(g, (short[]) bank.elementAt(1), x, y, frame, part, clip);
    }

    /**
     * Draws one packed sprite centred on (x, y), optionally clipped to clip given as [left, top,
     * right, bottom]; w and h are right and bottom limits past which nothing is drawn. The image
     * may be swapped for a replacement, nothing is drawn while it is not loaded, and the Graphics
     * clip is reset to the full screen afterwards.
     */
    final void drawSprite(Graphics g, int sprite, int x, int y, short[] clip, int clipType, int w, int h) {
        int entry = sprite << 1;
        int imageId = spriteEntries[entry] >> 22 & 1023;
        // When the hero's itemTable[0][0] is 0, sprites that use the first replacement group's
        // original image are skipped entirely.
        if (game.hero != null && game.hero.itemTable != null && game.hero.itemTable[0][0] == 0
                && this.imageReplacements[0][0] == imageId) {
            return;
        }
        // substitute replaced images
        if (this.imageReplacements != null) {
            // Groups are checked in order, so a later group matching the current id overrides an
            // earlier substitution.
            for (int i = 0; i < this.imageReplacements.length; i++) {
                if (this.activeReplacement[i] > 0 && this.imageReplacements[i][0] == imageId) {
                    imageId = this.imageReplacements[i][this.activeReplacement[i]];
                }
            }
        }
        Image image = this.images[imageId];
        // The source position is stored biased by 1024 in two 11-bit fields, width and height in
        // 12-bit fields and the transform code in the top byte.
        int srcX = (spriteEntries[entry] >> 11 & 2047) - 1024;
        int srcY = (spriteEntries[entry] & 2047) - 1024;
        int transform = spriteEntries[entry + 1] >>> 24;
        int srcW = spriteEntries[entry + 1] >> 12 & 4095;
        int srcH = spriteEntries[entry + 1] & 4095;
        if (image == null) {
            return;
        }
        // Example: a 20 by 10 sprite at (100, 50) spans 90 to 110 horizontally and 45 to 55
        // vertically.
        int drawX = x - (srcW >> 1);
        int drawY = y - (srcH >> 1);
        int left = drawX;
        int top = drawY;
        int right = srcW + left;
        int bottom = srcH + top;
        // The clipped box is tested for emptiness on x, then on y, before its edges are narrowed
        // to the clip.
        if (clip != null) {
            short clipLeft = (short) Math.max(left, clip[0]);
            short clipRight = (short) Math.min(right, clip[2]);
            if (clipRight <= clipLeft) {
                return;
            }
            short clipTop = (short) Math.max(top, clip[1]);
            short clipBottom = (short) Math.min(bottom, clip[3]);
            if (clipBottom <= clipTop) {
                return;
            }
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }

        if (right > left && bottom > top) {
            if (left < w && top < h) {
                if (right > 0 && bottom > 0) {
                    // Negative source offsets are trimmed and the destination shifted to match:
                    // srcX -3 with width 20 draws 17 pixels starting 3 further right. Regions
                    // running past the image edge are cut too.
                    if (srcX < 0) {
                        srcW += srcX;
                        drawX -= srcX;
                        srcX = 0;
                    }
                    if (srcY < 0) {
                        srcH += srcY;
                        drawY -= srcY;
                        srcY = 0;
                    }
                    if (srcX + srcW > image.getWidth()) {
                        srcW = image.getWidth() - srcX;
                    }
                    if (srcY + srcH > image.getHeight()) {
                        srcH = image.getHeight() - srcY;
                    }

                    // Codes 1, 3, 6 and 7 rotate by 90 degrees and swap width and height; for a 20
                    // by 10 region the clip becomes 10 by 20, moved +5 horizontally and -5
                    // vertically so it stays centred.
                    if (transform == 3 && srcW != srcH) {
                        g.setClip(left + (srcW - srcH) / 2, top + (srcH - srcW) / 2, srcH, srcW);
                    }
                    else if (transform == 1 && srcW != srcH) {
                        g.setClip(left + (srcW - srcH) / 2, top + (srcH - srcW) / 2, srcH, srcW);
                    }
                    else if (transform == 6 && srcW != srcH) {
                        g.setClip(left + (srcW - srcH) / 2, top + (srcH - srcW) / 2, srcH, srcW);
                    }
                    else if (transform == 7 && srcW != srcH) {
                        g.setClip(left + (srcW - srcH) / 2, top + (srcH - srcW) / 2, srcH, srcW);
                    }
                    else {
                        g.setClip(left, top, right - left, bottom - top);
                    }

                    // Packed codes map to drawRegion transforms: 0 NONE, 1 ROT270, 2 ROT180, 3
                    // ROT90, 4 MIRROR, 5 MIRROR_ROT180, 6 MIRROR_ROT90, 7 MIRROR_ROT270; anchor 20
                    // is TOP | LEFT. Codes 1 and 3 reset the clip to the whole w by h area before
                    // drawing.
                    switch (transform) {
                        case 0:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
                            break;
                        case 1:
                            g.setClip(0, 0, w, h);
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 6, drawX + (srcW - srcH) / 2,
                                    drawY + (srcH - srcW) / 2, 20);
                            break;
                        case 2:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 3, drawX, drawY, 20);
                            break;
                        case 3:
                            g.setClip(0, 0, w, h);
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 5, drawX + (srcW - srcH) / 2,
                                    drawY + (srcH - srcW) / 2, 20);
                            break;
                        case 4:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 2, drawX, drawY, 20);
                            break;
                        case 5:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 1, drawX, drawY, 20);
                            break;
                        case 6:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 7, drawX + (srcW - srcH) / 2,
                                    drawY + (srcH - srcW) / 2, 20);
                            break;
                        case 7:
                            g.drawRegion(image, srcX, srcY, srcW, srcH, 4, drawX + (srcW - srcH) / 2,
                                    drawY + (srcH - srcW) / 2, 20);
                            break;
                        default:
                            break;
                    }

                    // Restoring the full-screen clip keeps later drawing unaffected by this
                    // sprite's clip.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    /**
     * Writes the sprite's box [left, top, right, bottom] when centred on (x, y), using the size
     * from its second packed word; e.g. a 20 by 10 sprite at (100, 50) gives {90, 45, 110, 55}.
     */
    private void computeBounds(int x, int y, int sprite, short[] output) {
        int entry = sprite << 1;
        int sx = spriteEntries[entry + 1] >> 12 & 4095;
        int sy = spriteEntries[entry + 1] & 4095;
        output[0] = (short) (x - (sx >> 1));
        output[1] = (short) (y - (sy >> 1));
        output[2] = (short) (output[0] + sx);
        output[3] = (short) (output[1] + sy);
    }

    /**
     * Sets output to the union of the boxes of all non-marker parts of layout idx placed at (x,
     * y). The first part overwrites output instead of merging, so its earlier content is ignored;
     * an empty layout or one holding only markers leaves it unchanged. The layout must be loaded.
     */
    final void unionBounds(int x, int y, int idx, short[] output, int clipType) {
        short[] tmpBox = new short[4];
        boolean init = false;

        int[] meta = this.frameLayouts[idx];
        if (meta.length <= 0) {
            return;
        }
        for (int i = 0; i < meta.length; i++) {
            if (meta[i] >>> 24 != 255) {
                int sprite = meta[i] >> 20 & 4095;
                int px = (meta[i] >> 10 & 1023) - 512;
                int py = (meta[i] & 1023) - 512;
                if (!init) {
                    this.computeBounds(x + px, y + py, sprite, output);
                    init = true;
                }
                else {
                    this.computeBounds(x + px, y + py, sprite, tmpBox);
                    if (output[0] > tmpBox[0]) {
                        output[0] = tmpBox[0];
                    }
                    if (output[1] > tmpBox[1]) {
                        output[1] = tmpBox[1];
                    }
                    if (output[2] < tmpBox[2]) {
                        output[2] = tmpBox[2];
                    }
                    if (output[3] < tmpBox[3]) {
                        output[3] = tmpBox[3];
                    }
                }
            }
        }
    }

    /**
     * Narrows given to its overlap with own and returns whether the overlap is non-empty; e.g. own
     * {0, 0, 100, 100} and given {80, 90, 150, 120} leave given {80, 90, 100, 100} and return
     * true. On false, given may already be partly overwritten.
     */
    static boolean intersects(short[] own, short[] given) {
        given[0] = (short) Math.max(own[0], given[0]);
        given[2] = (short) Math.min(own[2], given[2]);
        if (given[2] <= given[0]) {
            return false;
        }
        else {
            given[1] = (short) Math.max(own[1], given[1]);
            given[3] = (short) Math.min(own[3], given[3]);
            if (given[3] <= given[1]) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    // Replace %0..%9 with the matching argument
    static String formatText(String src, String[] args) {
        // A '%' followed by a non-digit emits just that character, so "%%" gives "%"; a digit
        // whose argument is missing or null drops the placeholder, e.g. "Lv%0/%1" with {"5"} gives
        // "Lv5/". The text must not end in a lone '%', since the next charAt would be out of
        // range.
        String result = "";
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            if (ch != '%') {
                result = result + ch;
            }
            else {
                i++;
                ch = src.charAt(i);
                if (ch < '0' || ch > '9') {
                    result = result + ch;
                }
                else {
                    int index = ch - '0';
                    if (index < args.length && args[index] != null) {
                        result = result + args[index];
                    }
                }
            }
        }
        return result;
    }

    // Force a synchronous repaint cycle
    final void flushRepaint() {
        // serviceRepaints blocks until pending repaints are handled, so loading code on the run
        // thread can show each progress step before continuing.
        this.repaigw();
        this.serviceRepaints();
    }

    /**
     * Interruptions and other exceptions are ignored, so the pause may end early.
     */
    static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        }
        catch (Exception e) {
        }
    }

    // Whole text entry (line < 0) or one of its lines
    final String getText(int slot, int line) {
        // Returns null for a slot outside texts; with line below 0 the whole entry is returned,
        // which is null once run has cleared it.
        if (slot >= 0 && slot < this.texts.length) {
            return line < 0 ? this.texts[slot] : getLine(this.texts[slot], line);
        }
        else {
            return null;
        }
    }

    static String getLine(String src, int line) {
        while (src.length() > 0) {
            int idx = src.indexOf('\n');
            String chunk;
            if (idx < 0) {
                chunk = src;
                src = "";
            }
            else {
                chunk = src.substring(0, idx);
                src = src.substring(idx + 1);
            }
            if (line <= 0) {
                return chunk;
            }
            line--;
        }
        return "";
    }

    // Width of a string without '&', '|' and the character following '&'
    final int textWidth(String str) {
        // Sums per-character widths of the visible characters; e.g. "&3HP|" measures only "HP".
        // Null measures 0.
        if (str == null) {
            return 0;
        }
        else {
            int out = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != '&' && str.charAt(i) != '|' && (i <= 0 || str.charAt(i - 1) != '&')) {
                    out += this.font.stringWidth(str.charAt(i) + "");
                }
            }
            return out;
        }
    }

    /**
     * Greedy breaker: a character is added while the candidate stays narrower than maxWidth, else
     * the line so far is emitted and the character starts the next one. '\n' and '$' end a line
     * and are dropped, so two in a row give an empty line. With skipMarkup the widths of '&', '|'
     * and the character after '&' are subtracted; that total resets at each wrap but not at '\n'.
     * A first character as wide as maxWidth emits an empty line first.
     */
    final String[] wrapText(String src, int maxWidth, boolean skipMarkup, int startIdx, boolean isModal) {
        Vector out = new Vector();
        int length = src.length();
        String str = "";
        int hiddenWidth = 0;
        for (int i = 0; i < length; i++) {
            char ch = src.charAt(i);
            if (ch != '\n' && ch != '$') {
                if (skipMarkup && (ch == '&' || ch == '|' || i > 0 && src.charAt(i - 1) == '&')) {
                    hiddenWidth += this.font.stringWidth(String.valueOf(ch));
                }
                String candidate = str + ch;
                if (this.font.stringWidth(candidate) - hiddenWidth >= maxWidth) {
                    hiddenWidth = 0;
                    out.addElement(str);
                    str = ch + "";
                }
                else {
                    str = candidate;
                }
            }
            else {
                out.addElement(str);
                str = "";
            }
        }
        if (str.length() > 0) {
            out.addElement(str);
        }
        String[] result = new String[out.size()];
        for (int j = 0; j < out.size(); j++) {
            result[j] = (String) out.elementAt(j);
        }
        out.removeAllElements();
        return result;
    }

    /**
     * Splits at every delimiter and keeps empty pieces: "a,,b" gives {"a", "", "b"}, "a," gives
     * {"a", ""}, and text without the delimiter gives {src}.
     */
    static String[] split(String src, char delimiter) {
        Vector items = new Vector();
        String current = src;
        int idx = src.indexOf(delimiter);
        while (idx >= 0) {
            items.addElement(current.substring(0, idx));
            current = current.substring(idx + 1);
            idx = current.indexOf(delimiter);
        }
        items.addElement(current);
        String[] result = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            result[i] = (String) items.elementAt(i);
        }
        items.removeAllElements();
        return result;
    }

    /**
     * Draws the text in black one pixel down and right, then in color on top; anchor 20 is TOP |
     * LEFT.
     */
    private static void drawShadowed(String text, int x, int y, Graphics g, int color, int cursor) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /**
     * Outlines the text by drawing it in black at four one-pixel offsets before drawing the
     * colored copy at the same anchor.
     */
    static void drawOutlinedText(String text, int x, int y, Graphics g, int textColor, int shadowColor, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws shadowColor one pixel above the text, then the text itself in textColor.
     */
    static void drawTextShadow(String text, int x, int y, Graphics g, int textColor, int shadowColor, int anchor) {
        g.setColor(shadowColor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    // Draw digits and a few symbols with the glyph sprites
    protected final void drawText(Graphics g, int x, int y, String str, boolean bonusAlt, short[] clip, int frame, int gap) {
        // Each character maps to a part of the iconSheet layout for frame: its code minus 48 by
        // default, so digits become 0 to 9, with the symbols below remapped. Only indices 0 to 17
        // draw, but x advances by gap for every character; e.g. "12%" draws parts 1, 2 and 10 at
        // x, x + gap and x + 2 * gap.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int glyph = ch - 48;
            switch (ch) {
                // '$' maps to 18, outside the drawn range, so it only takes up a gap.
                case '$':
                    glyph = 18;
                    break;
                case '%':
                    glyph = 10;
                    break;
                case '*':
                    glyph = 12;
                    break;
                case '+':
                    glyph = 12;
                    break;
                case '-':
                    glyph = 11;
                    break;
                case '/':
                    glyph = 11;
                    break;
                case ':':
                    glyph = 11;
                    break;
                case '@':
                    glyph = 10;
                    break;
                default:
                    break;
            }
            if (glyph >= 0 && glyph <= 17) {
                this.drawTileVector(g, this.iconSheet, x, y, frame, glyph, clip);
                x += gap;
            }
            else {
                x += gap;
            }
        }
    }

    /**
     * Fills a w by h window at (x, y) with tiles from menuItems frame fillFrame, then optionally
     * frames it with borderFrame parts; menuItems must be loaded. Tile size comes from the first
     * part's sprite, and for frames above 8 the horizontal step is 2 pixels narrower so tiles
     * overlap.
     */
    protected final void drawWindow(Graphics g, int x, int y, int w, int h, int color, int xOffset, int yOffset,
            int opaque, int fillFrame, int borderFrame) {
        short[] frames = (short[]) this.menuItems.elementAt(1);
        int idx = fillFrame % frames.length;
        int[] tmp = new int[]{frames[idx]};
        int[] meta = this.frameLayouts[tmp[0]];
        if (meta.length <= 0) {
            return;
        }
        int spriteId = meta[0] >> 20 & 4095;
        int entry = spriteId << 1;
        int sprOffW = spriteEntries[entry + 1] >> 12 & 4095;
        if (idx > 8) {
            sprOffW -= 2;
        }
        int sprOffH = spriteEntries[entry + 1] & 4095;
        // Counts round up: w = 100 with 24-pixel tiles gives 100 / 24 = 4 plus (4 + 23) / 24 = 1,
        // so 5 columns.
        int nGridCols = w / sprOffW + (w % sprOffW + (sprOffW - 1)) / sprOffW;
        int nGridRows = h / sprOffH + (h % sprOffH + (sprOffH - 1)) / sprOffH;
        for (int j = 0; j < nGridRows; j++) {
            for (int i = 0; i < nGridCols; i++) {
                // Tiles that fit completely are drawn unclipped; those in the last partial row or
                // column are clipped to the window's right and bottom.
                if ((j + 1) * sprOffH <= h && (i + 1) * sprOffW <= w) {
                    // For frames above 8 the first column uses part 0 and the rest part 1; a
                    // window at most 24 wide stops after part 0 in each row.
                    if (idx > 8 && i != 0) {
                        this.drawTileVector(g, this.menuItems, x + i * sprOffW, y + j * sprOffH, idx, 1, null);
                    }
                    else {
                        this.drawTileVector(g, this.menuItems, x + i * sprOffW, y + j * sprOffH, idx, 0, null);
                        if (w <= 24 && idx > 8) {
                            break;
                        }
                    }
                }
                else if (idx > 8) {
                    this.drawTileVector(g, this.menuItems, x + w - 24, y + j * sprOffH, idx, 0,
                            new short[]{(short) (x + i * sprOffW), (short) (y + j * sprOffH),
                                    (short) (x + w), (short) (y + h)});
                }
                else {
                    this.drawTileVector(g, this.menuItems, x + i * sprOffW, y + j * sprOffH,
                            idx, 0, new short[]{(short) (x + i * sprOffW),
                                    (short) (y + j * sprOffH), (short) (x + w), (short) (y + h)});
                }
            }
        }
        // Border edges repeat every xOffset or yOffset pixels (parts 4 and 6 along top and bottom,
        // 5 and 7 along left and right), then parts 0 to 3 place the four corners.
        if (borderFrame >= 0) {
            for (int i = xOffset; i < w - xOffset; i += xOffset) {
                this.drawTileVector(g, this.menuItems, i + x, y, borderFrame, 4, null);
                this.drawTileVector(g, this.menuItems, i + x, y + h, borderFrame, 6, null);
            }
            for (int j = yOffset; j < h - yOffset; j += yOffset) {
                this.drawTileVector(g, this.menuItems, x, y + j, borderFrame, 5, null);
                this.drawTileVector(g, this.menuItems, w + x, y + j, borderFrame, 7, null);
            }
            this.drawTileVector(g, this.menuItems, x, y, borderFrame, 0, null);
            this.drawTileVector(g, this.menuItems, x + w, y, borderFrame, 1, null);
            this.drawTileVector(g, this.menuItems, x + w, y + h, borderFrame, 2, null);
            this.drawTileVector(g, this.menuItems, x, y + h, borderFrame, 3, null);
        }
    }

    // mode: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    static int moveCursor(int c, int tot, int key, int mode) {
        // Forward is -2 or '8' (56) under mode 2, or -4 or '6' (54) under mode 1; back is -1 or
        // '2' (50) under mode 2, or -3 or '4' (52) under mode 1. E.g. c = 4, tot = 5 and key 56
        // with mode 6 wraps to 0; without bit 4 it stays 4.
        if ((key == -2 || key == 56) && (mode & 2) != 0 || (key == -4 || key
                == 54) && (mode & 1) != 0) {
            if (c + 1 < tot) {
                c++;
            }
            else if ((mode & 4) != 0) {
                c = 0;
            }
        }
        if ((key == -1 || key == 50) && (mode & 2) != 0 || (key == -3
                || key == 52) && (mode & 1) != 0) {
            if (c > 0) {
                c--;
            }
            else if ((mode & 4) != 0) {
                c = tot - 1;
            }
        }
        return c;
    }

    /**
     * Moves forward by step with -4 or 54 while c + 1 < tot, and back with -3 or 52 while c >=
     * step; e.g. with step 4 and tot 8, 2 goes forward to 6 and 3 cannot go back.
     */
    static int moveCursorStep(int c, int tot, int key, int mode, int step) {
        if ((key == -4 || key == 54) && c + 1 < tot) {
            c += step;
        }
        if ((key == -3 || key == 52) && c > step - 1) {
            c -= step;
        }
        return c;
    }

    /**
     * Runs on the loader thread: a splash countdown, resource and save setup, then a loop that
     * handles input for the current screen, applies screen changes unless paused, repaints
     * synchronously and sleeps to about 50 ms per frame. An exception in the loop prints a trace
     * and ends it.
     */
    public final void run() {
        this.running = false;
        // Ticks every 500 ms; paigw sets frameCounter to 1 after the last splash image, so the
        // next tick reaches 0 and ends the phase early.
        this.frameCounter = 100;
        // splash phase
        while (this.frameCounter > 0) {
            this.frameCounter--;
            this.animTicks++;
            if (this.frameCounter <= 0) {
                // Bank 2 is needed by every screen that draws windows or arrows.
                this.loadUiBank(2, this.menuItems, false);
                screenId = 1;
                this.subState = 1;
                break;
            }
            sleep(500);
            this.flushRepaint();
        }
        // Drops the splash images before the remaining banks load; running then enables the
        // loading overlay.
        Splash.images = null;
        Splash.colors = null;
        System.gc();
        this.running = true;
        this.loadUiBank(0, this.introSprites, false);
        this.loadUiBank(9, this.loadingSprites, false);
        // Only this call syncs, so the intro, loading and title banks are counted first and loaded
        // together.
        this.loadUiBank(4, this.titleSprites, true);
        this.resetKeys();
        this.clearPointer();
        screenId = 107;
        // The map count comes from resOffsets[5], or 0 when that table is absent.
        this.game = new GameContext(this, this.resOffsets[5] == null ? 0 : this.resOffsets[5].length);
        this.saveManager = new SaveManager(this.game);
        this.saveManager.initSlotNames();
        this.saveManager.loadAll();
        // The volume screen 107 starts at the current music level.
        this.cursor = this.musicLevel;
        this.introDone = true;

        try {
            // frameStart marks each frame's start for the pacing at the loop's end.
            long frameStart = System.currentTimeMillis();
            while (!this.quit) {
                int k = this.pollKey();
                int ptr = this.readPointerKey();
                switch (screenId) {
                    case 2: {
                        // Options: the soft-key boxes cover the bottom corners; a touch on one of
                        // the three 60-pixel rows selects it, then the left and right arrow boxes
                        // are placed on that row and the touch is tested again so it can act as -3
                        // or -4.
                        this.setHitBox(0, 0, screenHeight - 25, 35, 25, -6);
                        this.setHitBox(1, screenWidth - 35, screenHeight - 25, 35, 25, -7);
                        if (ptr != 0) {
                            int x = ptr >> 16;
                            int y = ptr & 65535;
                            this.hitTest(x, y);
                            int listResult = findHitIndex(x, y, 3, 1, screenWidth / 2 - 80, 60, 160, 60, 0, 0);
                            if (listResult != -1) {
                                this.optSelect = (short) listResult;
                            }
                            this.setHitBox(2, screenWidth / 2 + 4, 67 + this.optSelect * 60, 15, 13, -3);
                            this.setHitBox(3, screenWidth / 2 + 61, 67 + this.optSelect * 60, 15, 13, -4);
                            k = this.hitTest(x, y);
                        }
                        if (k != 0) {
                            // Up and down (mode 6, wrapping) move between the three rows, then
                            // left and right (mode 5, wrapping) change the selected value; any
                            // single key matches only one of the two.
                            this.optSelect = moveCursor(this.optSelect, 3, k, 6);
                            switch (this.optSelect) {
                                case 0:
                                    this.optMusic = moveCursor(this.optMusic, 5, k, 5);
                                    // Each key handled on row 0 restarts the music: tune 0 when
                                    // opened from the title, else the current map's tune; level 0
                                    // stops it, with soundOn raised briefly so playSound acts.
                                    this.musicLevel = (byte) this.optMusic;
                                    if (this.musicLevel > 0) {
                                        this.lastMusicLevel = this.musicLevel;
                                        this.soundOn = true;
                                        if (this.savedScreen == 100) {
                                            this.playSound(0, -1);
                                        }
                                        else {
                                            this.playSound(this.mapTunes[this.game.currentMap], -1);
                                        }
                                    }
                                    else {
                                        this.lastMusicLevel = this.musicLevel;
                                        this.soundOn = true;
                                        this.playSound(-1, -1);
                                        this.soundOn = false;
                                    }
                                    break;
                                case 1:
                                    this.optAutoHeal = moveCursor(this.optAutoHeal, 10, k, 5);
                                    // Steps 0 to 9 become 0 to 90 percent.
                                    this.game.autoRates[0] = (byte) (this.optAutoHeal * 10);
                                    break;
                                case 2:
                                    this.optAutoMagic = moveCursor(this.optAutoMagic, 10, k, 5);
                                    this.game.autoRates[1] = (byte) (this.optAutoMagic * 10);
                                    break;
                                default:
                                    break;
                            }

                            this.resetKeys();
                            this.clearPointer();
                            // Values are applied as they change, so both soft-key groups just
                            // close the screen.
                            switch (k) {
                                case -8:
                                case -7:
                                    this.changeRequested = true;
                                    this.resetKeys();
                                    this.clearPointer();
                                    this.game.redrawMask = 127;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.changeRequested = true;
                                    this.resetKeys();
                                    this.clearPointer();
                                    this.game.redrawMask = 127;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Scroll range is the line count plus 5 minus the lines that fit; e.g. 30
                        // lines at an 18-pixel line height on 320 pixels give 30 + 5 - 17 = 18,
                        // and a negative result becomes 0.
                        int rem = this.helpLines.length + 5 - screenHeight / this.lineHeight;
                        if (rem < 0) {
                            rem = 0;
                        }
                        this.layoutButtons(rem, k, ptr);
                        break;
                    }
                    case 4: {
                        int rem = this.aboutLines.length + 5 - screenHeight / this.lineHeight;
                        if (rem < 0) {
                            rem = 0;
                        }
                        this.layoutButtons(rem, k, ptr);
                        break;
                    }
                    case 100: {
                        // Title screen: the menu text is texts[0] or texts[11] depending on
                        // MainMIDlet.hasLink, one entry per line.
                        String[] lines = split(this.texts[MainMIDlet.hasLink ? 0 : 11], '\n');
                        int top = screenHeight - this.lineHeight * 3 - 10;
                        int visible = 3;
                        if (3 > lines.length) {
                            visible = lines.length;
                        }
                        this.currentLines = lines;
                        this.lineCount = (byte) visible;
                        this.textX = -1;
                        this.textY = top;
                        if (screenId == 100) {
                            // All 19 boxes are cleared before the three title boxes are set, since
                            // boxes from other screens would otherwise stay active.
                            this.clearHitBoxes();
                            this.setHitBox(0, screenWidth / 2 - 60, screenHeight - 35, 120, 35, 53);
                            this.setHitBox(1, screenWidth / 2 - 100, screenHeight - 35, 30, 35, -3);
                            this.setHitBox(2, screenWidth / 2 + 70, screenHeight - 35, 30, 35, -4);
                        }

                        if (ptr != 0) {
                            k = this.hitTest(ptr >> 16, ptr & 65535);
                        }

                        if (k != 0) {
                            // Left and right wrap over the entries; fire keys set changeRequested,
                            // and runMenuAction runs in the screen-change phase.
                            this.cursor = moveCursor(this.cursor, this.currentLines.length, k, 5);
                            switch (k) {
                                case -6:
                                case -5:
                                case 53:
                                    this.changeRequested = true;
                                    break;
                                default:
                                    break;
                            }
                            this.resetKeys();
                            this.clearPointer();
                            this.clearHitBoxes();
                        }

                        // Input is consumed every frame here, so the same key is not handled again
                        // on the next frame.
                        this.resetKeys();
                        this.clearPointer();
                        break;
                    }
                    // Tutorials replace the real key: at each multiple of stepUnit (10 frames,
                    // about half a second at 50 ms) they inject a key and may show a dialog, and
                    // every other frame forces k to 0. Each sequence clears its own flag on its
                    // last step, and when several are active the later one's key wins.
                    case 101: {
                        // scripted tutorials feed virtual keys step by step
                        if (this.game.hero.skillTutorial) {
                            if (this.game.hero.skillTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("进入技能菜单", (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.skillTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("移动手指选择技能", (short[]) null,
                                        (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.skillTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("确认键打开详细菜单，" + "可以进行加点和设置快捷键",
                                        (short[]) null, (byte) 2);
                                k = -7;
                            }
                            else if (this.game.hero.skillTutorialTimer == this.stepUnit * 4) {
                                k = -7;
                            }
                            else if (this.game.hero.skillTutorialTimer == this.stepUnit * 5) {
                                k = -7;
                                this.game.hero.skillTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.skillTutorialTimer++;
                        }
                        if (this.game.hero.craftTutorial) {
                            if (this.game.hero.craftTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("进入合成菜单", (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 2) {
                                k = 56;
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("移动光标选中想合成的装备",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 4) {
                                DialogPanel.getInstance(this.game).show("确认键打开详细菜单，选择合成",
                                        (short[]) null, (byte) 2);
                                k = -7;
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 5) {
                                k = -7;
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 6) {
                                k = -7;
                                this.game.hero.craftTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.craftTutorialTimer++;
                        }
                        if (this.game.hero.equipTutorial) {
                            if (this.game.hero.equipTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("进入物品菜单", (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 2) {
                                k = 56;
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("移动光标选中装备", (short[]) null,
                                        (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 4) {
                                DialogPanel.getInstance(this.game).show("确认键打开详细菜单，选择装备",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 5) {
                                k = -7;
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 6) {
                                k = -7;
                                this.game.hero.equipTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.equipTutorialTimer++;
                        }
                        if (this.game.hero.enchantTutorial) {
                            if (this.game.hero.enchantTutorialTimer == this.stepUnit) {
                                k = -6;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("进入物品菜单，选择武器",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("确认键打开详细菜单，选择附魔",
                                        (short[]) null, (byte) 2);
                                k = 56;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 4) {
                                k = 56;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 5) {
                                k = -6;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 6) {
                                k = -6;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 7) {
                                DialogPanel.getInstance(this.game).show("选择卷轴，确认", (short[]) null,
                                        (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 8) {
                                k = -7;
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 9) {
                                k = -7;
                                this.game.hero.enchantTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.enchantTutorialTimer++;
                        }
                        if (this.game.hero.refineTutorial) {
                            if (this.game.hero.refineTutorialTimer == this.stepUnit) {
                                k = -6;
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("进入物品菜单，选择某件装备",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("确认键打开详细菜单，选择精炼",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 4) {
                                DialogPanel.getInstance(this.game).show("选择精炼石，确认", (short[]) null,
                                        (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 5) {
                                k = -7;
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 6) {
                                k = -7;
                                this.game.hero.refineTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.refineTutorialTimer++;
                        }
                        if (this.game.hero.statsTutorial) {
                            if (this.game.hero.statsTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("进入属性菜单", (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("可选中4属性，确认加点，菜单下方显示属性详细说明",
                                        (short[]) null, (byte) 2);
                                k = 56;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 3) {
                                k = 56;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 4) {
                                k = 50;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 5) {
                                k = 50;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 6) {
                                k = -7;
                            }
                            else if (this.game.hero.statsTutorialTimer == this.stepUnit * 7) {
                                k = -7;
                                this.game.hero.statsTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.statsTutorialTimer++;
                        }
                        if (this.game.hero.challengeTutorial) {
                            if (this.game.hero.challengeTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("这里是可以挑战的怪物名字",
                                        (short[]) null, (byte) 2);
                            }
                            else if (this.game.hero.challengeTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("这里是挑战需要的金币",
                                        (short[]) null, (byte) 2);
                            }
                            else if (this.game.hero.challengeTutorialTimer == this.stepUnit * 3) {
                                DialogPanel.getInstance(this.game).show("每次打赢都可以获得一定奖励",
                                        (short[]) null, (byte) 2);
                            }
                            else if (this.game.hero.challengeTutorialTimer == this.stepUnit * 4) {
                                DialogPanel.getInstance(this.game).show("下面进入战斗界面，" + "你可以等待战斗信息显示完毕或者按右软键直接跳过看结果",
                                        (short[]) null, (byte) 2);
                                k = -6;
                                this.game.hero.challengeTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.challengeTutorialTimer++;
                        }
                        if (this.game.hero.partnerTutorial) {
                            if (this.game.hero.partnerTutorialTimer == this.stepUnit) {
                                DialogPanel.getInstance(this.game).show("进入精灵菜单", (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 2) {
                                DialogPanel.getInstance(this.game).show("这里可以召唤或者解散精灵",
                                        (short[]) null, (byte) 2);
                                k = -6;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 3) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 4) {
                                DialogPanel.getInstance(this.game).show("这里可选中精灵4属性，确认加点",
                                        (short[]) null, (byte) 2);
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 5) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 6) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 7) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 8) {
                                DialogPanel.getInstance(this.game).show("这里可以使用精灵果实，增加精灵属性",
                                        (short[]) null, (byte) 2);
                                k = -7;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 9) {
                                k = 52;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 10) {
                                k = 52;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 11) {
                                k = 52;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 12) {
                                k = 52;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 13) {
                                k = -6;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 14) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 15) {
                                k = 56;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 16) {
                                DialogPanel.getInstance(this.game).show("这里可以为精灵技能加点，" + "精灵会自动释放已经学会的技能",
                                        (short[]) null, (byte) 2);
                                k = -7;
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 17) {
                                k = -7;
                                this.game.hero.partnerTutorial = false;
                            }
                            else {
                                k = 0;
                            }
                            this.game.hero.partnerTutorialTimer++;
                        }

                        // leaving the game returns to the title screen
                        if (this.game.handleInput(k, ptr)) {
                            screenId = 100;
                            this.hideMarkers = false;
                            // Teardown before the title: unload the map, drop renderer, caches,
                            // dialog state and hero, set state[3] of each active effect to -1,
                            // release the shared banks, then reload the title banks and cover and
                            // play tune 0.
                            this.unloadMap(this.game);
                            if (this.game.renderer != null) {
                                this.game.renderer = null;
                            }
                            if (this.game.cachedA != null) {
                                this.game.cachedA = null;
                            }
                            if (this.game.cachedB != null) {
                                this.game.cachedB = null;
                            }

                            DialogPanel.getInstance(this.game);
                            DialogPanel.reset();
                            this.game.hero = null;

                            for (int i = 0; i < this.game.battle.activeEffects.size(); i++) {
                                ((Effect) this.game.battle.activeEffects.elementAt(i)).state[3] = -1;
                            }

                            this.clearMenus();
                            ItemMenu.activeMenu = -1;
                            this.game.currentMap = -1;
                            this.playSound(0, -1);
                            this.loadUiBank(4, this.titleSprites, false);
                            this.loadUiBank(1, this.mapItems, true);

                            try {
                                this.coverImage = Image.createImage("/cover.png");
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // -6 (or -9) and -7 act only when keyCode is non-zero, that is for a real
                        // key or soft-key touch rather than a key injected by a tutorial; they
                        // open game state 6 or 15 and set returnScreen to 4.
                        if (k != 0 && !this.game.isBusy()) {
                            switch (k) {
                                case -9:
                                case -6:
                                    if (this.keyCode != 0) {
                                        this.game.state(0, 6, true);
                                        this.game.panels.removeAllElements();
                                        this.game.panels.trimToSize();
                                        this.returnScreen = 4;
                                    }
                                    this.resetKeys();
                                    this.clearPointer();
                                    break;
                                case -7:
                                    if (this.keyCode != 0 && !this.hasShop) {
                                        DialogPanel.getInstance(this.game).show("游戏商城尚未开放。",
                                                (short[]) null, (byte) 2);
                                    }
                                    else if (this.keyCode != 0) {
                                        this.game.state(0, 15, true);
                                        this.game.panels.removeAllElements();
                                        this.game.panels.trimToSize();
                                        this.returnScreen = 4;
                                    }
                                    this.resetKeys();
                                    this.clearPointer();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 103:
                        // The save screen handles its own input; saveMode chooses saving or
                        // loading.
                        this.saveManager.handleInput(this.saveMode, k, ptr);
                        break;
                    case 106:
                        // Phase 0 silences the music; -6 loads /logo/last.png and moves to phase
                        // 1, -7 returns to the title with the previous music level. In phase 1, -6
                        // opens Splash.url through platformRequest before quitting and -7 quits
                        // directly.
                        switch (this.loadPhase) {
                            case 0:
                                this.soundOn = true;
                                this.playSound(-1, -1);
                                this.soundOn = false;
                                if (k == -6) {
                                    try {
                                        this.lastImage = Image.createImage("/logo/last.png");
                                    }
                                    catch (IOException e) {
                                    }
                                    this.logoImage = null;
                                    System.gc();
                                    this.loadPhase = 1;
                                    this.resetKeys();
                                    this.clearPointer();
                                }
                                if (k == -7) {
                                    logoShown = false;
                                    this.logoImage = null;
                                    System.gc();
                                    this.resetKeys();
                                    this.clearPointer();
                                    if (this.lastMusicLevel > 0) {
                                        this.soundOn = true;
                                        this.musicLevel = (byte) this.lastMusicLevel;
                                        this.playSound(0, -1);
                                    }
                                    else {
                                        this.soundOn = false;
                                    }
                                    screenId = 100;
                                }
                                break;
                            case 1:
                                if (k == -6) {
                                    try {
                                        ((MIDlet) MainMIDlet.instance).platformRequest(Splash.url);
                                    }
                                    catch (Exception e) {
                                    }
                                    MainMIDlet.quit();
                                    this.resetKeys();
                                    this.clearPointer();
                                }
                                if (k == -7) {
                                    MainMIDlet.quit();
                                    this.resetKeys();
                                    this.clearPointer();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 107:
                        // Volume screen: touch boxes for the arrows beside the centred bar and a
                        // bottom-left confirm box; the cursor 0 to 4 is the music level, wrapping.
                        this.setHitBox(0, screenWidth / 2 - 37, screenHeight / 2 - 4, 14, 13, -3);
                        this.setHitBox(1, screenWidth / 2 + 22, screenHeight / 2 - 4, 14, 13, -4);
                        this.setHitBox(2, 0, screenHeight - 25, 50, 25, -6);
                        if (ptr != 0) {
                            k = this.hitTest(ptr >> 16, ptr & 65535);
                        }
                        if (k != 0) {
                            this.cursor = moveCursor(this.cursor, 5, k, 5);
                            this.resetKeys();
                            this.clearPointer();
                            switch (k) {
                                case -6:
                                case -5:
                                case 53:
                                    this.changeRequested = true;
                                    this.resetKeys();
                                    this.clearPointer();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 108:
                        // The intro ends once paigw's counter reaches its last frame: 8 frames at
                        // 3 paints each end at transitionFrame 23; -7 skips it.
                        if (this.transitionFrame >= this.transitionLength * 3 - 1) {
                            this.changeRequested = true;
                            this.resetKeys();
                            this.clearPointer();
                        }
                        switch (k) {
                            case -7:
                                this.changeRequested = true;
                                this.resetKeys();
                                this.clearPointer();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // While paused (screen 102) no screen changes or repaints happen until handleKey
                // clears paused.
                if (this.paused) {
                    sleep(50);
                }
                else {
                    switch (screenId) {
                        case 2:
                            if (this.changeRequested) {
                                // Returning puts the cursor on the entry that opened the screen (2
                                // options, 3 help, 4 about).
                                screenId = this.savedScreen;
                                this.cursor = 2;
                                this.changeRequested = false;
                            }
                            break;
                        case 3:
                            if (this.changeRequested) {
                                screenId = this.savedScreen;
                                this.cursor = 3;
                                this.changeRequested = false;
                            }
                            break;
                        case 4:
                            if (this.changeRequested) {
                                screenId = this.savedScreen;
                                this.cursor = 4;
                                this.changeRequested = false;
                            }
                            break;
                        case 100:
                            if (this.changeRequested) {
                                this.runMenuAction(this.cursor, 0);
                                this.changeRequested = false;
                            }
                            break;
                        case 103:
                            if (this.changeRequested) {
                                this.changeRequested = false;
                                screenId = this.savedScreen;
                                if (this.savedScreen == 100) {
                                    this.cursor = 1;
                                }

                                if (!this.saveMode) {
                                    byte result;
                                    // Load result 2 starts a new game from reset; result 1 keeps
                                    // the loaded state and, when returnScreen is set, reopens that
                                    // game state. Both release the title resources first.
                                    if ((result = this.saveManager.getResult()) == 2) {
                                        this.releaseRefs(this.mapItems, 0);
                                        this.releaseRefs(this.titleSprites, 2);
                                        this.coverImage = null;
                                        this.currentLines = null;
                                        System.gc();
                                        this.game.reset();
                                        screenId = 101;
                                    }
                                    else if (result == 1) {
                                        this.releaseRefs(this.mapItems, 0);
                                        this.releaseRefs(this.titleSprites, 2);
                                        this.coverImage = null;
                                        this.currentLines = null;
                                        System.gc();
                                        screenId = 101;
                                        if (this.returnScreen != 0) {
                                            this.game.state(0, this.returnScreen, true);
                                            ItemMenu.activeMenu = -1;
                                            ItemMenu.menuCategory = 0;
                                            this.game.panels.removeAllElements();
                                            this.resetKeys();
                                            this.clearPointer();
                                        }
                                    }
                                }

                                // The save manager is dropped after every visit; runMenuAction
                                // creates a fresh one.
                                this.saveManager = null;
                            }
                            break;
                        case 107:
                            if (this.changeRequested) {
                                // First pass only: while MainCanvas.running is false the auto
                                // rates default to 50 percent and are saved; the help and about
                                // texts are wrapped once and their raw entries dropped.
                                if (this.introDone) {
                                    if (!MainCanvas.running) {
                                        this.game.autoRates[0] = 50;
                                        this.game.autoRates[1] = 50;
                                        MainCanvas.running = true;
                                        this.saveManager.saveAll();
                                    }

                                    this.saveManager = null;
                                    this.subState = 0;
                                    this.helpLines = this.wrapText(this.texts[3], screenWidth - 20, false, 0, true);
                                    this.aboutLines = this.wrapText(this.texts[12], screenWidth - 20, false, 0, true);
                                    this.texts[3] = null;
                                    this.texts[12] = null;
                                }

                                // Cursor 0 means silent; levels 1 to 4 start tune 0 at that level.
                                if (this.cursor == 0) {
                                    this.soundOn = false;
                                    this.musicLevel = 0;
                                    this.lastMusicLevel = 0;
                                }
                                else {
                                    this.soundOn = true;
                                    this.musicLevel = (byte) this.cursor;
                                    this.lastMusicLevel = this.cursor;
                                    this.playSound(0, -1);
                                }

                                // An intro of one frame or fewer is skipped and its bank freed at
                                // once; otherwise screen 108 plays it.
                                this.transitionLength = ((short[]) this.introSprites.elementAt(1)).length;
                                if (this.transitionLength <= 1) {
                                    screenId = 100;
                                    this.releaseRefs(this.introSprites, 2);
                                }
                                else {
                                    screenId = 108;
                                }

                                if (!this.introDone) {
                                    this.cursor = 107;
                                }
                                else {
                                    this.cursor = 0;
                                }

                                this.changeRequested = false;
                                this.introDone = false;
                            }
                            break;
                        case 108:
                            if (this.changeRequested) {
                                this.changeRequested = false;
                                screenId = 100;
                                // Flag 2 releases and frees the intro images in one step.
                                this.releaseRefs(this.introSprites, 2);
                            }
                            break;
                        default:
                            break;
                    }

                    this.flushRepaint();
                }

                long now;
                // Sleeps only the rest of the 50 ms, so slow frames are not delayed further.
                if ((now = System.currentTimeMillis()) - frameStart < 50L) {
                    Thread.sleep(50L - (now - frameStart));
                }
                frameStart = System.currentTimeMillis();
                ++this.frameCounter;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places four boxes (up and down arrows at the bottom centre, both soft keys in the bottom
     * corners), turns a touch into a key, then scrolls cursor without wrapping (mode 2). Both
     * soft-key groups set changeRequested, and run's next phase returns to savedScreen.
     */
    private void layoutButtons(int maxViewLines, int key, int ptr) {
        this.menuSize = (short) maxViewLines;
        this.setHitBox(0, screenWidth / 2 - 22, screenHeight - 25, 25, 25, -1);
        this.setHitBox(1, screenWidth / 2 + 10, screenHeight - 25, 25, 25, -2);
        this.setHitBox(2, 0, screenHeight - 25, 35, 25, -6);
        this.setHitBox(3, screenWidth - 35, screenHeight - 25, 35, 25, -7);
        if (ptr != 0) {
            key = this.hitTest(ptr >> 16, ptr & 65535);
        }

        if (key != 0) {
            this.cursor = moveCursor(this.cursor, maxViewLines, key, 2);
            switch (key) {
                case -8:
                case -7:
                    this.changeRequested = true;
                    this.resetKeys();
                    this.clearPointer();
                    this.game.redrawMask = 127;
                    break;
                case -6:
                case -5:
                case 53:
                    this.changeRequested = true;
                    this.resetKeys();
                    this.clearPointer();
                    this.game.redrawMask = 127;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Acts on menu entry item, with idx choosing a variant for some entries; returns true only
     * after going back to the title through entry 4. Entries that open a sub-screen store the
     * current screenId in savedScreen so run can return to it.
     */
    public final boolean runMenuAction(int item, int idx) {
        switch (item) {
            case 0:
                if (idx == 0) {
                    // New game: title references are released and the cover dropped before reset,
                    // so the game's first sync can free them.
                    this.releaseRefs(this.mapItems, 0);
                    this.releaseRefs(this.titleSprites, 0);
                    this.coverImage = null;
                    this.currentLines = null;
                    System.gc();
                    this.game.reset();
                    screenId = 101;
                    break;
                }
                if (idx == 1) {
                    // these maps cannot be saved
                    if (this.game.currentMap != 7 && this.game.currentMap != 17
                            && this.game.currentMap != 33 && this.game.currentMap != 34
                            && this.game.currentMap != 38 && this.game.currentMap != 50
                            && this.game.currentMap != 51 && this.game.currentMap != 58
                            && this.game.currentMap != 67) {
                        // Opens the save screen in save mode; it returns to savedScreen when done.
                        this.saveManager = new SaveManager(this.game);
                        this.savedScreen = screenId;
                        screenId = 103;
                        this.saveMode = true;
                        break;
                    }
                    DialogPanel.getInstance(this.game).show("该地图不能保存", (short[]) null, (byte) 2);
                }
                break;
            case 1:
                if (idx == 0) {
                    this.saveManager = new SaveManager(this.game);
                    this.savedScreen = screenId;
                    screenId = 103;
                    this.saveMode = false;
                    break;
                }
                if (idx == 1) {
                    this.saveManager = new SaveManager(this.game);
                    this.savedScreen = screenId;
                    screenId = 103;
                    this.saveMode = false;
                }
                break;
            case 2:
                this.savedScreen = screenId;
                screenId = 2;
                this.optSelect = 0;
                // Options start from the live values; auto rates are kept in tens, e.g. 30 percent
                // becomes step 3.
                this.optMusic = this.musicLevel;
                this.optAutoHeal = this.game.autoRates[0] / 10;
                this.optAutoMagic = this.game.autoRates[1] / 10;
                break;
            case 3:
                if (idx != 0 && idx != 1) {
                    break;
                }
                this.savedScreen = screenId;
                screenId = 3;
                this.cursor = 0;
                break;
            case 4:
                if (idx == 0) {
                    this.savedScreen = screenId;
                    screenId = 4;
                    this.cursor = 0;
                    break;
                }
                if (idx == 1 && this.game.confirmReturnToTitle()) {
                    ItemMenu.activeMenu = -1;
                    this.game.currentMap = -1;
                    this.loadUiBank(4, this.titleSprites, false);
                    this.loadUiBank(1, this.mapItems, true);

                    try {
                        this.coverImage = Image.createImage("/cover.png");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    screenId = 100;
                    this.cursor = 0;
                    this.playSound(0, -1);
                    BattleController.flipped = false;
                    return true;
                }
                break;
            case 5:
                // With a link configured the entry opens it on a new thread; otherwise, like entry
                // 6, it saves all slots and quits.
                if (MainMIDlet.hasLink) {
                    new Thread(new UrlOpener(this)).start();
                    break;
                }
                this.saveManager = new SaveManager(this.game);
                this.saveManager.saveAll();
                this.saveManager = null;
                this.quit = true;
                MainMIDlet.quit();
                break;
            case 6:
                this.saveManager = new SaveManager(this.game);
                this.saveManager.saveAll();
                this.saveManager = null;
                this.quit = true;
                MainMIDlet.quit();
                break;
            default:
                break;
        }

        return false;
    }

    // Title menu overlay
    private void drawTitleMenu(Graphics g) {
        // Draws only when currentLines is set and the screen is not 101: the title sprite for the
        // cursor (frame 6 stands in for 5 when there is no link), two arrows bobbing out by 1 to 3
        // pixels, and a centred footer line.
        if (this.currentLines != null) {
            String[] lines = this.currentLines;
            int[] widths = new int[lines.length];
            // widest line (not used further)
            int maxWidth = this.font.stringWidth(lines[0]);
            widths[0] = maxWidth;
            for (int i = 1; i < lines.length; i++) {
                int width = this.font.stringWidth(lines[i]);
                widths[i] = width;
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }

            if (screenId != 101) {
                this.drawTileVector(g, this.titleSprites, screenWidth / 2, screenHeight - 97,
                        !MainMIDlet.hasLink && this.cursor == 5 ? 6 : this.cursor, -1, null);
                // bob cycles 1, 1, 2, 2, 3, 3 as frameCounter counts up.
                int bob = this.frameCounter / 2 % 3 + 1;
                this.drawTileVector(g, this.menuItems, screenWidth / 2 - 42 - bob, screenHeight - 95 + 9, 4, 0, null);
                this.drawTileVector(g, this.menuItems, screenWidth / 2 + 42 + bob, screenHeight - 95 + 9, 4, 1, null);
                g.setColor(16777215);
                g.drawString("Sample Studio 2012", screenWidth / 2, screenHeight - 5, 33);
            }
        }
    }

    /**
     * Draws the current screen, then either the loading overlay, which returns early and hides
     * dialogs, or the dialog panel when DialogPanel.lines is set. Drawing errors are swallowed.
     */
    protected final void paigw(Graphics g) {
        try {
            g.setFont(this.font);

            switch (screenId) {
                case 0:
                case 1:
                case 100:
                    if (this.coverImage != null) {
                        // Background stage chosen by subState; for screens 0 and 1 stage 0 shows
                        // splash images, each on its own fill color, advancing after
                        // Splash.frameTime splash ticks.
                        switch (this.subState) {
                            case 0:
                                if (screenId != 100) {
                                    if (Splash.images != null && Splash.index < Splash.images.length) {
                                        g.setColor(Splash.colors[Splash.index]);
                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                        g.drawImage(Splash.images[Splash.index], screenWidth >> 1, screenHeight >> 1, 3);
                                        if (this.animTicks >= Splash.frameTime) {
                                            ++Splash.index;
                                            this.animTicks = 0;
                                        }
                                        // After the last image frameCounter becomes 1, which ends
                                        // run's splash countdown on its next tick.
                                        if (Splash.index >= Splash.images.length) {
                                            this.frameCounter = 1;
                                        }
                                    }
                                    break;
                                }
                                g.drawImage(this.coverImage, screenWidth >> 1, screenHeight >> 1, 3);
                                break;
                            case 1:
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                break;
                            default:
                                break;
                        }
                    }

                    if (screenId == 100) {
                        drawTitleMenu(g);
                        break;
                    }
                    if (screenId == 0) {
                        formatText(getLine(this.texts[4], 0), new String[]{"" + this.frameCounter});
                    }
                    break;
                case 2: {
                    drawWindow(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    int bob = this.frameCounter / 2 % 3 + 1;

                    drawTextShadow("音乐", screenWidth / 2 - 40 - this.font.stringWidth("音乐") / 2, 66, g,
                            16777215, 0, 20);
                    // Music bar: level 0 shows part 2; otherwise part 0 is the empty bar and part
                    // 1 the filled bar clipped to 4 + 5 * (level - 1) pixels, e.g. 19 at level 4.
                    if (this.optMusic == 0) {
                        this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40, 68, 15, 2, null);
                    }
                    else {
                        short[] clip = {(short) (screenWidth / 2 + 40 - 9), 65,
                                (short) (screenWidth / 2 + 40 - 9 + 4 + 5 * (this.optMusic - 1)), 85};
                        this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40, 68, 15, 0, null);
                        this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40, 68, 15, 1, clip);
                    }
                    // Arrows on the selected row bob outward; rows at y 66, 126 and 186 line up
                    // with the 60-pixel touch rows starting at 60.
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 - 22 - (this.optSelect == 0 ? bob : 0),
                            75, 4, 0, null);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 + 22 + (this.optSelect == 0 ? bob : 0),
                            75, 4, 1, null);

                    drawTextShadow("自动补血", screenWidth / 2 - 40 - this.font.stringWidth("自动补血") / 2, 126, g,
                            16777215, 0, 20);
                    String healText = this.game.autoRates[0] + "%";
                    if (this.game.autoRates[0] == 0) {
                        healText = "无";
                    }
                    drawTextShadow(healText, screenWidth / 2 + 40 - this.font.stringWidth(healText) / 2, 126, g, 16777215, 0, 20);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 - 22 - (this.optSelect == 1 ? bob : 0),
                            135, 4, 0, null);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 + 22 + (this.optSelect == 1 ? bob : 0),
                            135, 4, 1, null);
                    ItemMenu.drawSplitText(g, "确定", "返回", 10, screenHeight - 4, 0);

                    drawTextShadow("自动补魔", screenWidth / 2 - 40 - this.font.stringWidth("自动补魔") / 2, 186, g,
                            16777215, 0, 20);
                    String magicText = this.game.autoRates[1] + "%";
                    if (this.game.autoRates[1] == 0) {
                        magicText = "无";
                    }
                    drawTextShadow(magicText, screenWidth / 2 + 40 - this.font.stringWidth(magicText) / 2, 186, g, 16777215, 0, 20);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 - 22 - (this.optSelect == 2 ? bob : 0),
                            195, 4, 0, null);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 40 + 22 + (this.optSelect == 2 ? bob : 0),
                            195, 4, 1, null);
                    ItemMenu.drawSplitText(g, "确定", "返回", 10, screenHeight - 4, 16777215);
                    break;
                }
                case 3:
                    drawWindow(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    DialogPanel.getInstance(this.game).drawList(g, 10, 4, screenWidth - 10,
                            screenHeight - 25, this.helpLines, this.cursor, null, 16777215, 0, true);
                    ItemMenu.drawSplitText(g, "确定", "返回", 10, screenHeight - 4, 16777215);
                    break;
                case 4:
                    drawWindow(g, 0, 0, screenWidth, screenHeight, 1248525, 12, 12, 1, 5, 0);
                    DialogPanel.getInstance(this.game).drawList(g, 10, 4, screenWidth - 10,
                            screenHeight - 25, this.aboutLines, this.cursor, null, 16777215, 0, true);
                    ItemMenu.drawSplitText(g, "确定", "返回", 10, screenHeight - 4, 16777215);
                    break;
                case 101:
                    // hideMarkers suppresses the whole game view, including the tutorial boxes.
                    if (!this.hideMarkers) {
                        this.game.draw(g);
                        // tutorial highlight boxes
                        if (this.game.hero.skillTutorial && this.game.hero.skillTutorialTimer != this.stepUnit
                                && this.game.hero.skillTutorialTimer >= this.stepUnit * 2
                                && this.game.hero.skillTutorialTimer < this.stepUnit * 3) {
                            // Red (0xFF0000) boxes mark what the current tutorial step points at;
                            // fixed coordinates assume the 240 by 320 layout, while boxX, boxY,
                            // boxW and boxHeight give a position stored in those fields.
                            g.setColor(16711680);
                            g.drawRect(47, 76, 22, 25);
                        }
                        if (this.game.hero.craftTutorial && this.game.hero.craftTutorialTimer != this.stepUnit) {
                            if (this.game.hero.craftTutorialTimer == this.stepUnit * 3) {
                                g.setColor(16711680);
                                g.drawRect(39, 84, 22, 22);
                            }
                            else if (this.game.hero.craftTutorialTimer == this.stepUnit * 4) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.boxY, this.boxW, this.boxHeight);
                            }
                        }
                        if (this.game.hero.equipTutorial && this.game.hero.equipTutorialTimer != this.stepUnit) {
                            if (this.game.hero.equipTutorialTimer == this.stepUnit * 3) {
                                g.setColor(16711680);
                                g.drawRect(41, 88, 22, 22);
                            }
                            else if (this.game.hero.equipTutorialTimer == this.stepUnit * 4) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.boxY, this.boxW, this.boxHeight);
                            }
                        }
                        if (this.game.hero.enchantTutorial) {
                            if (this.game.hero.enchantTutorialTimer == this.stepUnit * 2) {
                                g.setColor(16711680);
                                g.drawRect(49, 70, 22, 22);
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 3) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.thirdRowY, this.boxW, this.boxHeight);
                            }
                            else if (this.game.hero.enchantTutorialTimer == this.stepUnit * 7) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.boxY, this.boxW, this.boxHeight);
                            }
                        }
                        if (this.game.hero.refineTutorial) {
                            if (this.game.hero.refineTutorialTimer == this.stepUnit * 2) {
                                g.setColor(16711680);
                                g.drawRect(49, 70, 22, 22);
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 3) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.boxY, this.boxW, this.boxHeight);
                            }
                            else if (this.game.hero.refineTutorialTimer == this.stepUnit * 4) {
                                g.setColor(16711680);
                                g.drawRect(this.boxX, this.boxY, this.boxW, this.boxHeight);
                            }
                        }
                        if (this.game.hero.statsTutorial && this.game.hero.statsTutorialTimer != this.stepUnit
                                && this.game.hero.statsTutorialTimer == this.stepUnit * 2) {
                            g.setColor(16711680);
                            g.drawRect(187, 72, 17, 53);
                        }
                        if (this.game.hero.challengeTutorial) {
                            if (this.game.hero.challengeTutorialTimer == this.stepUnit) {
                                g.setColor(16711680);
                                g.drawRect(59, 88, 76, 26);
                            }
                            else if (this.game.hero.challengeTutorialTimer == this.stepUnit * 2) {
                                g.setColor(16711680);
                                g.drawRect(135, 88, 50, 26);
                            }
                        }
                        if (this.game.hero.partnerTutorial) {
                            if (this.game.hero.partnerTutorialTimer == this.stepUnit * 2) {
                                g.setColor(16711680);
                                g.drawRect(173, 71, 31, 17);
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 4) {
                                g.setColor(16711680);
                                g.drawRect(187, 85, 16, 56);
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 8) {
                                g.setColor(16711680);
                                g.drawRect(36, 148, 167, 40);
                            }
                            else if (this.game.hero.partnerTutorialTimer == this.stepUnit * 16) {
                                g.setColor(16711680);
                                g.drawRect(41, 133, 158, 59);
                            }
                        }
                        // The achievement animation lasts 36 paints, showing frame animFrame / 3,
                        // then clears animating.
                        if (this.game.animating) {
                            this.drawTileVector(g, this.achievementSprites, screenWidth / 2,
                                    screenHeight / 2, this.game.animFrame / 3, -1, null);
                            drawOutlinedText(this.game.hintTexts[this.game.hintIndex], screenWidth / 2,
                                    200 + (30 - this.font.getHeight()) / 2, g, 16777215, 0, 17);
                            this.game.animFrame++;
                            if (this.game.animFrame == 36) {
                                this.game.animFrame = 0;
                                this.game.animating = false;
                            }
                        }
                    }

                    if (this.game.isBusy() && this.currentLines == null) {
                        break;
                    }
                    drawTitleMenu(g);
                    break;
                // The pause screen returns early, skipping the loading overlay and dialogs.
                case 102:
                    fillBackground(g);
                    g.setColor(16777215);
                    g.drawString("按任意键继续游戏", screenWidth / 2 - this.font.stringWidth("按任意键继续游戏") / 2,
                            screenHeight / 2 - this.font.getHeight() / 2, 0);
                    return;
                case 103:
                    if (this.saveManager != null) {
                        this.saveManager.render(g);
                    }
                    break;
                case 107: {
                    // Volume screen centred around a 60-pixel block; it uses the same bar and
                    // arrows as the options music row.
                    int logoY = (screenHeight - 60) / 2;
                    fillBackground(g);
                    this.drawTileVector(g, this.titleSprites, screenWidth / 2, logoY, 7, 0, null);
                    int bob = this.frameCounter / 2 % 3 + 1;
                    if (this.cursor == 0) {
                        this.drawTileVector(g, this.menuItems, screenWidth / 2, logoY + 28, 15, 2, null);
                    }
                    else {
                        short[] clip = {(short) (screenWidth / 2 - 9), (short) (logoY + 25),
                                (short) (screenWidth / 2 - 9 + 4 + 5 * (this.cursor - 1)), (short) (logoY + 45)};
                        this.drawTileVector(g, this.menuItems, screenWidth / 2, logoY + 28, 15, 0, null);
                        this.drawTileVector(g, this.menuItems, screenWidth / 2, logoY + 28, 15, 1, clip);
                    }
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 - 22 - bob, logoY + 35, 4, 0, null);
                    this.drawTileVector(g, this.menuItems, screenWidth / 2 + 22 + bob, logoY + 35, 4, 1, null);

                    String musicTip = "关闭游戏音乐可以提高游戏运行速度";
                    String[] lines = this.wrapText(musicTip, screenWidth - 20, false, 0, true);
                    g.setColor(16777215);
                    // When the tip does not fit on one line it is drawn as two fixed halves rather
                    // than the wrapped lines.
                    if (lines.length > 1) {
                        drawShadowed("关闭游戏音乐可以", screenWidth / 2 - this.font.stringWidth("关闭游戏音乐可以") / 2,
                                225, g, 16777215, 0);
                        drawShadowed("提高游戏运行速度", screenWidth / 2 - this.font.stringWidth("提高游戏运行速度") / 2,
                                245, g, 16777215, 0);
                    }
                    else {
                        drawShadowed(musicTip, screenWidth / 2 - this.font.stringWidth(musicTip) / 2, 240, g, 16777215, 0);
                    }
                    ItemMenu.drawSplitText(g, "确定", "", 10, screenHeight - 4, 16777215);
                    break;
                }
                case 108: {
                    fillBackground(g);
                    // Advancing here ties the intro's speed to paints; run reads the same counter
                    // to end it.
                    ++this.transitionFrame;
                    int frame = this.transitionFrame / 3;
                    this.drawTileVector(g, this.introSprites, screenWidth / 2, screenHeight / 2, frame, -1, null);
                    ItemMenu.drawSplitText(g, "", "跳过", 10, screenHeight - 4, 16777215);
                    break;
                }
                default:
                    break;
            }

            // loading overlay
            if (this.progress > 0 && this.running) {
                // Loading overlay: the percentage at bottom right and, while a map loads, the
                // animation, map name from texts[7], recommended level from texts[16] unless "0",
                // and a tip from texts[9], each using the line for currentMap or tipIndex.
                fillBackground(g);
                int tipY = screenHeight / 4;
                g.setColor(16777215);
                g.drawString(this.progress + "%", screenWidth - 50, screenHeight - 30, 0);
                if (this.game != null && this.game.currentMap >= 0) {
                    this.loadingTicks++;
                    if (this.loadingTicks > 1000) {
                        this.loadingTicks = 0;
                    }
                    int animFrame = this.loadingTicks / 2 % 4;
                    this.drawTileVector(g, this.loadingSprites, screenWidth / 2, screenHeight - 30, animFrame, -1, null);
                    String mapName = getLine(this.texts[7], this.game.currentMap);
                    int nameWidth = this.font.stringWidth(mapName);
                    int nameX = screenWidth - nameWidth >> 1;
                    g.setColor(16777215);
                    g.drawString(mapName, nameX + 2, tipY - this.font.getHeight() / 2, 20);
                    String levelText;
                    if (!(levelText = getLine(this.texts[16], this.game.currentMap)).equals("0")) {
                        String hint = "建议等级" + levelText + "级";
                        int hintWidth = this.font.stringWidth(hint);
                        int hintX = screenWidth - hintWidth >> 1;
                        g.setColor(16777215);
                        g.drawString(hint, hintX + 2, tipY - this.font.getHeight() / 2 + 30, 20);
                    }

                    String[] tipLines = this.wrapText(getLine(this.texts[9], this.tipIndex), screenWidth - 40, false, 0,
                            true);
                    g.setColor(16777215);
                    drawShadowed("小贴士:", screenWidth / 2 - this.font.stringWidth("小贴士:") / 2,
                            screenHeight / 2 - 15, g, 16777215, 0);
                    // Multi-line tips go through DialogPanel.drawList; a single-line tip is
                    // centred directly.
                    if (tipLines.length > 1) {
                        DialogPanel.getInstance(this.game).drawList(g, 20, screenHeight / 2 + 10,
                                screenWidth - 40, 150, tipLines, 0, null, 16777215, 0, false);
                        return;
                    }
                    drawShadowed(getLine(this.texts[9], this.tipIndex), screenWidth / 2
                            - this.font.stringWidth(getLine(this.texts[9], this.tipIndex)) / 2,
                            screenHeight / 2 + 10, g, 16777215, 0);
                    return;
                }
                return;
            }
            if (DialogPanel.lines == null) {
                return;
            }
            DialogPanel.getInstance(this.game).draw(g);
        }
        catch (Exception e) {
        }
    }

    private static void fillBackground(Graphics g) {
        g.setColor(2296324);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Set color with each RGB channel shifted by the given amount
    static void setTint(Graphics g, int color, int shift) {
        // Channel 0 is blue, 1 green, 2 red; each is shifted and clamped to 0..255, e.g. 0x336699
        // with shift 200 gives red 251, green 255 and blue 255.
        int[] rgb = new int[3];
        for (int col = 0; col < 3; col++) {
            rgb[col] = color >> (col << 3) & 255;
            rgb[col] += shift;
            rgb[col] = Math.min(255, Math.max(0, rgb[col]));
        }
        g.setColor(rgb[2], rgb[1], rgb[0]);
    }

    /**
     * Drops any held, released or waiting key; screens call it after acting so the same key is not
     * handled again on the next frame.
     */
    protected final void resetKeys() {
        this.keyReleased = 0;
        this.keyCode = 0;
        this.keyRepeat = 0;
        this.keyWait = 0;
    }

    /**
     * Returns the held key on each call, or 0 while keyRepeat is above 0. When a release has been
     * flagged the key is still returned on this call, then cleared with a 16-poll wait.
     */
    protected final int pollKey() {
        int key = 0;
        if (this.keyWait > 0) {
            keyWait--;
        }
        if (this.keyRepeat > 0) {
            keyRepeat--;
            key = 0;
        }
        else if (keyCode != 0) {
            key = this.keyCode;
            if (keyRepeat < 0) {
                keyRepeat = 0;
            }
        }

        if (keyReleased != 0) {
            keyReleased = 0;
            keyCode = 0;
            keyRepeat = 0;
            keyWait = 16;
        }

        return key;
    }

    /**
     * Only a release of the key currently held counts; it takes effect at the next pollKey.
     */
    protected final void keyReleasgw(int code) {
        if (this.keyCode != 0 && this.keyCode == code) {
            keyReleased = -1;
            if (keyWait <= 0) {
                keyWait = 8;
            }
        }
    }

    /**
     * Remaps the code, records it when it differs from the held key, and on the pause screen
     * treats any key as the resume code 100 and resumes at once.
     */
    protected final void keyPressgw(int code) {
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (code == keyMap[i]) {
                    code = keyMap[i + 1];
                    break;
                }
            }
        }
        if (this.keyCode != code) {
            if (this.keyCode == 0 && keyWait <= 0) {
                keyRepeat = -1;
            }
            else {
                keyRepeat = 0;
            }
            this.keyCode = code;
            this.keyReleased = 0;
        }

        if (screenId == 102) {
            this.keyCode = 100;
            this.handleKey(this.keyCode);
        }
    }

    /**
     * Stops the music (only while soundOn is true), remembers the screen and switches to pause
     * screen 102.
     */
    protected final void hideNotify() {
        this.playSound(-1, 0);
        if (screenId != 102) {
            this.prevScreen = screenId;
        }
        screenId = 102;
        this.paused = true;
    }

    /**
     * Clears paused so the run loop repaints again, but screenId stays 102 until a key, or a touch
     * on the prompt, resumes.
     */
    protected final void showNotify() {
        this.paused = false;
        this.shown = false;
        if (this.game != null) {
            this.game.redrawMask = 127;
        }
    }

    // Position of one part of a frame layout
    final short[] getAnchor(short[] a, Vector vSprite, int x, int y, int nFrameIndex, int idx) {
        // Returns {x + dx, y + dy} for part idx of the frame's layout; e.g. offset fields 520 and
        // 500 at (100, 50) give {108, 38}. Returns null when the bank is not loaded, the layout is
        // empty or idx is past its end.
        if (vSprite.size() < 2) {
            return null;
        }
        short[] tmp = (short[]) vSprite.elementAt(1);
        nFrameIndex %= tmp.length;
        int[] t = new int[]{tmp[nFrameIndex]};

        int[] aMeta = this.frameLayouts[t[0]];
        if (aMeta.length <= 0) {
            return null;
        }
        else if (idx > aMeta.length - 1) {
            return null;
        }
        else {
            int dx = (aMeta[idx] >> 10 & 1023) - 512;
            int dy = (aMeta[idx] & 1023) - 512;
            return new short[]{(short) (dx + x), (short) (dy + y)};
        }
    }

    // Draw a text character by character at the parts of a frame layout
    final void drawSpriteText(Graphics g, Vector vSprite, int x, int y, int nFrameIndex, String sText, short[] aClip) {
        // Draws one character of sText per layout part, up to the shorter of the two, through
        // drawText; the image id of each part's sprite picks the iconSheet frame (2 gives 11, 3
        // gives 12, 4 gives 13, else 7). Characters shift left by half the total glyph width plus
        // 7, e.g. 3 glyphs 10 wide start 22 pixels left of the part offset.
        if (vSprite.size() < 2) {
            return;
        }
        short[] tmp = (short[]) vSprite.elementAt(1);
        nFrameIndex %= tmp.length;
        int[] t = new int[]{tmp[nFrameIndex]};

        int[] aMeta = this.frameLayouts[t[0]];
        if (aMeta.length <= 0) {
            return;
        }
        for (int i = 0; i < aMeta.length && i < sText.length(); i++) {
            int spriteId = aMeta[i] >> 20 & 4095;
            int dx = (aMeta[i] >> 10 & 1023) - 512;
            int dy = (aMeta[i] & 1023) - 512;
            int entry = spriteId << 1;
            int glyphW = spriteEntries[entry + 1] >> 12 & 4095;
            int frame = 7;
            if ((spriteEntries[entry] >> 22 & 1023) == 2) {
                frame = 11;
            }
            if ((spriteEntries[entry] >> 22 & 1023) == 3) {
                frame = 12;
            }
            if ((spriteEntries[entry] >> 22 & 1023) == 4) {
                frame = 13;
            }
            this.drawText(g, x + dx - glyphW * sText.length() / 2 - 7, y + dy,
                    new StringBuffer().append(sText.charAt(i)).toString(), false, aClip, frame, glyphW);
        }
    }

    /**
     * Releases the shared banks without a sync and empties the data sets, so the next loadMap
     * reloads all of them and its sync frees whatever is no longer counted.
     */
    protected final void clearMenus() {
        this.releaseRefs(this.menuLayouts, 0);
        this.releaseRefs(this.iconSheet, 0);
        this.releaseRefs(this.damageDigits, 0);
        this.releaseRefs(this.critDigits, 0);
        this.releaseRefs(this.achievementSprites, 0);

        for (int i = 0; i < this.pending.length; i++) {
            this.releaseRefs(this.pending[i], 0);
        }

        this.dataSet0.removeAllElements();
        this.dataSet1.removeAllElements();
        this.dataSet2.removeAllElements();
        this.dataSet3.removeAllElements();
        this.dataSet4.removeAllElements();
        this.dataSet6.removeAllElements();
        this.dataSet5.removeAllElements();
        this.dataSet7.removeAllElements();
        this.dataSet8.removeAllElements();
    }

    // Last entry of a frame layout when it is a marker entry, else -1
    public final int getFrameMeta(int idx) {
        // Masking with 510 tests bits 24 to 31 of the last entry, the same top-byte-255 marker
        // test drawTile uses; the layout must be loaded and non-empty.
        int last = this.frameLayouts[idx][this.frameLayouts[idx].length - 1];
        if ((last >> 23 & 510) == 510) {
            return last;
        }
        return -1;
    }

    public final int getValue(int nVal) {
        return nVal >= 0 && nVal < this.values.length ? this.values[nVal] : 0;
    }

    // Switch the active replacement of the first image group
    public final void switchItem(int low, int index) {
        // Moves one reference from group 0's active image to the one at index and syncs, so the
        // new image loads and the old one is freed when no longer counted; index 0 returns to the
        // original. autoLoad is off during the sync so the loading bar stays hidden.
        if (this.imageReplacements == null) {
            return;
        }
        short oldImage = this.imageReplacements[0][this.activeReplacement[0]];
        short newImage = this.imageReplacements[0][index];
        this.imageRefs[oldImage]--;
        this.imageRefs[newImage]++;
        this.activeReplacement[0] = (short) index;
        this.autoLoad = false;
        this.updateRefs(null, null, 2);
        this.autoLoad = true;
    }

    private void loadSound(int soundId) {
        // Ids above 20 load /<id>.wav into slot id - 20; others load /<id>.mid into slot 0. A
        // failure leaves the slot unchanged.
        try {
            if (soundId > 20) {
                InputStream in = this.getClass().getResourceAsStream("/" + soundId + ".wav");
                this.players[soundId - 20] = Manager.createPlayer(in, "audio/wav");
            }
            else {
                InputStream in = this.getClass().getResourceAsStream("/" + soundId + ".mid");
                this.players[0] = Manager.createPlayer(in, "audio/midi");
            }
        }
        catch (Exception e) {
        }
    }

    final void playSound(int soundId, int repeat) {
        // Acts only while soundOn: -1 stops and closes the music player. Otherwise the player is
        // created, or replaced when the id changes; one already in state 400 (Player.STARTED) only
        // has its volume updated, else the id and loop count are stored for resume and it is
        // realized, given its volume, prefetched and started. A repeat of -1 loops without end;
        // errors are swallowed.
        if (this.soundOn) {
            try {
                if (soundId == -1) {
                    if (this.players[0] != null) {
                        this.players[0].stop();
                        this.players[0].close();
                        this.players[0] = null;
                    }
                }
                else {
                    if (this.players[0] == null) {
                        this.loadSound(soundId);
                    }
                    else if (this.soundId != soundId) {
                        this.players[0].deallocate();
                        this.players[0].close();
                        this.players[0] = null;
                        this.loadSound(soundId);
                    }

                    // already started: only adjust the volume
                    if (this.players[0].getState() == 400) {
                        VolumeControl vc = (VolumeControl) ((Controllable) this.players[0]).getControl("VolumeControl");
                        if (vc != null) {
                            switch (this.musicLevel) {
                                case 1:
                                    vc.setLevel(20);
                                    break;
                                case 2:
                                    vc.setLevel(40);
                                    break;
                                case 3:
                                    vc.setLevel(60);
                                    break;
                                case 4:
                                    vc.setLevel(80);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    else {
                        this.soundId = (byte) soundId;
                        this.loopCount = (byte) repeat;
                        this.players[0].setLoopCount(repeat);
                        // A VolumeControl is available only once the player is realized, so
                        // realize must come before getControl.
                        this.players[0].realize();
                        VolumeControl vc = (VolumeControl) ((Controllable) this.players[0]).getControl("VolumeControl");
                        if (vc != null) {
                            switch (this.musicLevel) {
                                case 1:
                                    vc.setLevel(20);
                                    break;
                                case 2:
                                    vc.setLevel(40);
                                    break;
                                case 3:
                                    vc.setLevel(60);
                                    break;
                                case 4:
                                    vc.setLevel(80);
                                    break;
                                default:
                                    break;
                            }
                        }

                        this.players[0].prefetch();
                        this.players[0].start();
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    // Resume from the pause screen (code 100)
    private void handleKey(int keyCode) {
        // Resumes from the pause screen when keyCode is 100: restores prevScreen, replays the
        // stored tune, resets the renderer and sets bit 2 of redrawMask; any other code only
        // resets input.
        if (!this.firstRun) {
            this.quit = true;
            MainMIDlet.quit();
        }

        if (keyCode == 100) {
            System.gc();
            screenId = this.prevScreen;
            this.paused = false;
            this.playSound(this.soundId, this.loopCount);
            if (this.game != null) {
                if (this.game.renderer != null) {
                    this.game.renderer.reset();
                }
                this.game.redrawMask |= 2;
            }
        }

        this.resetKeys();
        this.clearPointer();
    }

    final void loadResMaps(boolean loadTiles) {
        // Reads each map file only far enough to count its text groups, skipping fields in the
        // same order loadMap reads them, and sets game.mapStates[i] to that count plus one
        // entries, all 1, matching loadMap's textGroups size.
        if (this.resOffsets[5] == null) {
            return;
        }
        for (int i = 0; i < this.resOffsets[5].length; i++) {
            String resMapPath = "/resmap" + i + ".bin";
            InputStream is = this.getClass().getResourceAsStream(resMapPath);
            DataInputStream dis = new DataInputStream(is);

            try {
                try {
                    dis.readUTF();
                    readArray(dis, 0, 2);
                    readArray(dis, 0, 2);
                    readArray(dis, 0, 0);
                    readArray(dis, 0, 1);
                    readArray(dis, 12, 3);
                    readArray(dis, 5, 1);
                    short mapEventCount = dis.readShort();
                    if (mapEventCount > 0) {
                        readArray(dis, mapEventCount << 1, 2);
                    }

                    for (int layer = 0; layer < 2; layer++) {
                        short hitCount = dis.readShort();
                        for (int j = 0; j < hitCount; j++) {
                            dis.readShort();
                        }
                    }

                    short textCount = dis.readShort();
                    this.game.mapStates[i] = new byte[textCount + 1];
                    for (int j = 0; j < this.game.mapStates[i].length; j++) {
                        this.game.mapStates[i][j] = 1;
                    }
                }
                catch (Exception e) {
                }

                dis.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Edges are inclusive: {0, 295, 25, 320} contains (25, 320).
     */
    static boolean pointInRect(int[] rect, int x, int y) {
        if (x >= rect[0] && x <= rect[2]) {
            return y >= rect[1] && y <= rect[3];
        }
        return false;
    }

    /**
     * pointerX -1 marks no pending touch, which readPointerKey reports as 0.
     */
    protected final void clearPointer() {
        this.pointerX = -1;
        this.pointerY = -1;
        this.pointerDown = 0;
    }

    /**
     * Turns a touch on the small arrows at the bottom centre into a press and release of -1 or -2,
     * which the next pollKey reports once; up needs cursor above 0 and down needs room below
     * menuSize.
     */
    final void handleMenuPointer(int px, int py) {
        int cx = screenWidth / 2;
        if (this.cursor > 0 && pointInRect(new int[]{cx - 8, screenHeight - 8, cx - 1, screenHeight}, px, py)) {
            this.keyPressgw(-1);
            this.keyReleasgw(-1);
        }
        if (this.cursor + 1 < this.menuSize
                && pointInRect(new int[]{cx + 1, screenHeight - 16, cx + 8, screenHeight}, px, py)) {
            this.keyPressgw(-2);
            this.keyReleasgw(-2);
        }
    }

    protected final void pointerPressgw(int x, int y) {
        this.pointerX = (short) x;
        this.pointerY = (short) y;
        this.pointerDown = 1;
        if (screenId == 102) {
            int top = (screenHeight - (lineHeight << 1)) / 2;
            if (pointInRect(new int[]{screenWidth / 2 - font.stringWidth(getLine(texts[4], 7)) / 2, top,
                    screenWidth / 2 + font.stringWidth(getLine(texts[4], 7)) / 2, top + (lineHeight << 1)},
                    this.pointerX, this.pointerY)) {
                this.keyCode = 100;
            }
            this.handleKey(this.keyCode);
        }
    }

    /**
     * Keeps the position, so readPointerKey reports the touch once more and then clears it.
     */
    protected final void pointerReleasgw(int x, int y) {
        this.pointerDown = 0;
    }

    /**
     * Moves the recorded point only while pressed.
     */
    protected final void pointerDragggw(int x, int y) {
        if (this.pointerDown <= 0) {
            return;
        }
        this.pointerX = (short) x;
        this.pointerY = (short) y;
    }

    // Soft-key zones become -6/-7; any other touch is returned packed as (x << 16 | y)
    protected final int readPointerKey() {
        // Soft-key zones depend on the screen: in game only when game.state(0, 0, false) is 4, as
        // 45-pixel boxes at the top right; on 106 boxes 60 by 35; elsewhere 25 by 25 bottom
        // corners. Outside state 4 the zones are empty rects that still match the point (0, 0).
        if (this.pointerX < 0) {
            return 0;
        }
        int leftX1;
        int leftY1;
        int leftX2;
        int leftY2;
        if (screenId == 101) {
            if (this.game.state(0, 0, false) == 4) {
                leftX1 = screenWidth - 103;
                leftY1 = 0;
                leftX2 = screenWidth - 58;
                leftY2 = 45;
            }
            else {
                leftX1 = 0;
                leftY1 = 0;
                leftX2 = 0;
                leftY2 = 0;
            }
        }
        else if (screenId == 106) {
            leftX1 = 0;
            leftY1 = screenHeight - 35;
            leftX2 = 60;
            leftY2 = screenHeight;
        }
        else {
            leftX1 = 0;
            leftY1 = screenHeight - 25;
            leftX2 = 25;
            leftY2 = screenHeight;
        }

        if (pointInRect(new int[]{leftX1, leftY1, leftX2, leftY2}, this.pointerX, this.pointerY)) {
            this.keyPressgw(-6);
            this.clearPointer();
            return 0;
        }

        int rightX1;
        int rightY1;
        int rightX2;
        int rightY2;
        if (screenId == 101) {
            if (this.game.state(0, 0, false) == 4) {
                rightX1 = screenWidth - 45;
                rightY1 = 0;
                rightX2 = screenWidth;
                rightY2 = 45;
            }
            else {
                rightX1 = 0;
                rightY1 = 0;
                rightX2 = 0;
                rightY2 = 0;
            }
        }
        else if (screenId == 106) {
            rightX1 = screenWidth - 60;
            rightY1 = screenHeight - 35;
            rightX2 = screenWidth;
            rightY2 = screenHeight;
        }
        else {
            rightX1 = screenWidth - 25;
            rightY1 = screenHeight - 25;
            rightX2 = screenWidth;
            rightY2 = screenHeight;
        }

        if (pointInRect(new int[]{rightX1, rightY1, rightX2, rightY2}, this.pointerX, this.pointerY)) {
            this.keyPressgw(-7);
            this.clearPointer();
            return 0;
        }
        // Packs x into the high 16 bits and y into the low 16; callers unpack with >> 16 and &
        // 65535. A held touch is reported every frame; after release it is reported once more and
        // cleared.
        int key = this.pointerX << 16 | this.pointerY;
        if (this.pointerDown <= 0) {
            this.clearPointer();
        }
        return key;
    }

    /**
     * Returns the key of the first active box, in index order, containing the point, else 0; boxes
     * stay active until overwritten or cleared, so boxes set by an earlier screen can still match.
     */
    final int hitTest(int px, int py) {
        int[] r = new int[4];
        for (int i = 0; i < this.hitBoxes.length; i++) {
            if (this.hitBoxes[i][4] != 0) {
                r[0] = this.hitBoxes[i][0];
                r[1] = this.hitBoxes[i][1];
                r[2] = this.hitBoxes[i][2];
                r[3] = this.hitBoxes[i][3];
                if (pointInRect(r, px, py)) {
                    return this.hitBoxes[i][4];
                }
            }
        }
        return 0;
    }

    /**
     * Deactivates every box by zeroing its key; coordinates are kept.
     */
    final void clearHitBoxes() {
        for (int i = 0; i < this.hitBoxes.length; i++) {
            this.hitBoxes[i][4] = 0;
        }
    }

    /**
     * Stores right and bottom as x + w and y + h; with inclusive tests the box spans w + 1 by h +
     * 1 pixels, e.g. (0, 295, 35, 25) covers 0 to 35 and 295 to 320.
     */
    final void setHitBox(int idx, int x, int y, int w, int h, int key) {
        this.hitBoxes[idx][0] = x;
        this.hitBoxes[idx][1] = y;
        this.hitBoxes[idx][2] = x + w;
        this.hitBoxes[idx][3] = y + h;
        this.hitBoxes[idx][4] = key;
    }

    /**
     * Scans rows of itemH pixels from startY in a single column; the first row whose inclusive
     * rectangle holds the point wins, so a boundary point belongs to the upper row. For the
     * options list at y 60 with 60-pixel rows, y 130 gives 1, y 120 gives 0, and a point outside
     * all rows gives -1.
     */
    static int findHitIndex(int px, int py, int nRows, int nCols, int startX, int startY, int itemW, int itemH, int offX, int offY) {
        int[] r = new int[4];
        for (int row = 0; row < nRows; row++) {
            for (int col = 0; col < 1; col++) {
                r[0] = startX + col * itemW;
                r[1] = startY + row * itemH;
                r[2] = r[0] + itemW;
                r[3] = r[1] + itemH;
                if (pointInRect(r, px, py)) {
                    return row + col;
                }
            }
        }
        return -1;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the original throwable propagates
        // unchanged; the RuntimeException return type lets callers write throw rethrow(t) so the
        // statement ends the method.
        throw (T) thrown;
    }
}
