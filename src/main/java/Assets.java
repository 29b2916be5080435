/*
 * Runs the front end of a game collection on a MIDP canvas: splash screens, a language chooser, a
 * three-game chooser, a carousel options menu, instruction and about pages, a high score board,
 * confirm dialogs and ad screens, and it suspends and resumes the running game. The mode field
 * says which screen is live; changeMode builds and pushes that screen, and onKeyDown, onAction and
 * onRemoved read the mode or a screen's attrs[2] id to move to the next one. Static fields hold
 * layout sizes derived from tileSize, which the constructor sets before anything is measured. Text
 * comes from a table filled lazily from /properties.txt. High scores, sound and language persist
 * in the record store "save_game", and each game's own save lives in a store named after the game.
 * initGame must run after construction: it loads sound, arrows, font, cursor and settings, then
 * opens the language chooser or the first splash.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens whose listener is this object report back through onAction, which dispatches on the
 * screen's attrs[2] id. The same numeric ids (12046 for the game chooser, 12048 for text pages)
 * pick the branches in createFrame, canSelect and selectFrame, so a new id must be added
 * consistently in each of them.
 */
public abstract class Assets extends GameCanvas implements ActionHandler, Host {
    /**
     * loadLocalizedImage loads this name with the locale suffix put before the extension.
     * onRemoved releases the cached image under the literal "splash_1.png", not through this
     * field.
     */
    private static String splashFile1 = "splash_1.png";
    public static String splashFile2 = "splash_2.png";
    /**
     * The base layout unit; nearly every pixel size below is a multiple or fraction of it. The
     * constructor sets it to 12 before any switch reads it.
     */
    public static int tileSize;
    public static int hudHeight;
    /**
     * Stays -1 until logDisplaySizes runs, and stays -1 if setGameWidth has no case for the tile
     * size.
     */
    public static int gameWidth = -1;
    public static int gameHeight = -1;
    private static int arrowWidth;
    private static int arrowHeight;
    private static boolean initialized = false;
    /**
     * -1 means unset. A value above 0 caps the rows the options carousel shows. Any value above -1
     * also makes updateGame forward a held UP or DOWN key to the carousel on every tick while in
     * mode 111.
     */
    public static int visibleOptions = -1;
    /**
     * Passed unchanged to the carousel as its border colour each time createOptionsPanel builds
     * one.
     */
    public static int[] optionTints = null;
    private static int[] fillColors = null;
    private static int optionStep = 1;
    /**
     * The y position the options carousel slides to in showOptionsMenu: one tile above the canvas
     * bottom once the constructor has recomputed it.
     */
    private static int bottomY;
    public static int optionGap = 1;
    private static int optionPad;
    public static int optionMargin;
    /**
     * The default -1 shifts the score strip and the button sprite by one pixel in createFrame and
     * drawButtons; both offsets are read in both places, so changing one moves the sprite and its
     * score strip together.
     */
    public static int buttonOffsetY;
    public static int buttonOffsetX;
    /**
     * The number of digit cells drawn by the score NumberDisplay and used to size the text-mode
     * score strip.
     */
    private static int scoreDigitCount;
    /**
     * RGB fill painted behind each button image before the sprite and text are drawn, used only
     * when imageDigits is false.
     */
    private static int[] optionBackground;
    private static boolean fontsLoaded;
    /**
     * When true, soft-key labels get a "# " or "* " prefix showing which key answers them.
     */
    public static boolean keyHints;
    /**
     * Chooses how scores on the chooser buttons are drawn: glyphs cut from menu_items.png when
     * true, the bitmap font when false.
     */
    public static boolean imageDigits;
    private static boolean showButtonScores;
    /**
     * initGame turns this off unless both the "GMG-Mode" and "GMG-URL" application properties
     * exist and the mode is not "off". While on, it adds carousel item 10 and one more icon slot.
     */
    public static boolean moreGamesEnabled;
    /**
     * When false, the instructions and about items are offered only while no game is suspended.
     */
    private static boolean showInstructions;
    private boolean flagL;
    private boolean flagM;
    private static int menuWidth;
    private static int menuSpacing;
    private static int framePad;
    /**
     * Copied from Picker so subclasses can put arrows into the same blinking state the pickers
     * use.
     */
    public static final byte blinkState = Picker.blinkState;
    /**
     * The three-by-one game chooser; its cells are built through createFrame with id 12046.
     */
    private Picker optionsMenu;
    /**
     * The options carousel. showOptionsMenu builds a new one on every call, and it is disposed
     * before the game resumes or a page opens.
     */
    private Container optionsPanel;
    private Picker fontHolder;
    private Animation[] menuImages;
    public Animation arrowSprite;
    /**
     * Declared as Object but cast to HighScoreScreen at every use; it is created in initGame.
     */
    private Object highScoreScreen;
    /**
     * Set by markReloadPending and cleared by the next updateGame, which ends the suspended or
     * current game and records its score.
     */
    private boolean reloadPending;
    /**
     * When true, ending a game or closing the high score board lands on the game chooser (mode
     * 110) instead of the options carousel. updateGame resets it after one use.
     */
    private boolean returnToChooser;
    /**
     * A tick countdown. resume sets it to 72 on menu screens; when updateGame brings it to 0 the
     * click sound plays. Every path that stops sound sets it to 0 so a pending click does not fire
     * later.
     */
    private int pendingFrames;
    /**
     * The URL openUrl hands to the platform. initGame fills it from application properties, and
     * the upsell screen replaces it with its buy link.
     */
    private String purchaseUrl;
    /**
     * Becomes true once a localized pass over the properties file has ended. After that,
     * lookupProperty stops rereading the file for missing keys.
     */
    private boolean localeLoaded;
    /**
     * The clip rectangle in force before a full-canvas clip was set; setSuspended(false) and
     * sizeChanged put it back.
     */
    private int[] savedClip;
    /**
     * Caches sound ids by name so each entry of the audio archive is decoded at most once; failed
     * loads are not cached.
     */
    private Hashtable soundIds;
    private static int clickSoundId;
    /**
     * Holds the paused game while menus are shown over it, and is null when no game is paused.
     * Many menu branches test it to decide between resuming a game and building fresh menus.
     */
    public Container suspendedScreen;
    /**
     * RGB background used behind the game chooser.
     */
    private static int[] menuColors;
    /**
     * The display manager colour saved when a text page opens; closePages restores it.
     */
    private static int[] clipColors;
    private Font normalFont;
    private Font boldFont;
    /**
     * Index of the page shown by the instruction or about screens, from 0 to listCount - 1.
     */
    private int listIndex;
    private int listCount;
    /**
     * One string per page; buildPage splits each one into lines.
     */
    private Vector pageTexts;
    private Container pageLayer;
    private Screen pageUpArrow;
    private Screen pageDownArrow;
    private Screen prevPageArrow;
    private Screen nextPageArrow;
    /**
     * The y just below the last row of the current page, plus one tile. Scrolling and the scroll
     * arrows are enabled only when it exceeds the space between the two one-tile bars, height - 2
     * * tileSize.
     */
    private int contentHeight;
    /**
     * Background and text colours for the page screens; both are reset to the default palettes
     * whenever a page screen opens.
     */
    private static int[] fillPalette;
    private static int[] textPalette;
    /**
     * Size of one button cell. The constructor seeds it from tileSize (96 by 132 at tile 12);
     * loadButtonImages then overwrites it from buttons.png.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int fixedTileSize;
    /**
     * Fixed-point ratio of the tile size to 8; the constructor's 12 gives 1.5. getScaledStep
     * multiplies by it.
     */
    private static int scaleFactor;
    /**
     * -1 until showOptions first computes the chooser's vertical position; after that the value is
     * reused.
     */
    private static int menuTopY;
    /**
     * Number of carousel icon slots: 8, plus 1 when the extra-games item is enabled.
     * showOptionsMenu reads icons[7], so it must stay at least 8.
     */
    private static int optionCount;
    private static int rowSpacing;
    /**
     * Horizontal margin kept on each side of wrapped page text; the wrap width is width - 2 *
     * textInset.
     */
    private static int textInset;
    private int focusIndex;
    /**
     * Index of the selected game, 0 to 2. It indexes highScores and buttonSprites frames and picks
     * the per-game save store through getGameName.
     */
    public int currentGame;
    /**
     * The best score for each of the three games, persisted by saveSettings and drawn on the
     * chooser buttons.
     */
    private int[] highScores;
    /**
     * Key-to-text table; null until the first lookupProperty call, which creates it and fills it
     * from /properties.txt.
     */
    private Hashtable properties;
    /**
     * Three frames cut from buttons.png, one per game; created once in showOptions and freed by
     * releaseMenu.
     */
    private Animation buttonSprites;
    private Animation buttonHighlights;
    /**
     * Off-screen images that drawButtons paints a button and its score into; they survive
     * releaseMenu and are reused.
     */
    private Image[] buttonImages;
    private Animation scoreDigits;
    private Animation scoreLabel;
    public Animation[] arrowSprites;
    public Container currentScreen;
    private Container boardScreen;
    private Container helpOverlay;
    private Container helpLayer;
    private Container confirmLayer;
    /**
     * The current screen state. 101/102 are splashes, 103/110 the game chooser, 104 instructions,
     * 107/109 a running game, 108 about, 111 the options carousel, 112/117 confirm dialogs, 113
     * the score board, 114 name entry, 116 the language chooser and 119/120 ad screens.
     * selectOption briefly sets 18.
     */
    private int mode;
    public static boolean hasAbout;
    /**
     * Volume from 0 to 100 in steps of 10, shown divided by 10 on the carousel and persisted.
     */
    public static int soundVolume;
    /**
     * A filled rectangle that loadLocaleItem moves behind the focused language entry.
     */
    private Screen focusFrame;
    /**
     * Language entries in screen order; their attrs[2] holds the locale id and linked holds the
     * suffix.
     */
    private Vector menuItems;
    /**
     * A suffix such as "_EN" appended to property keys by localized lookups and inserted into
     * localized image names.
     */
    private String localeSuffix;
    private int focusedMenuIndex;
    /**
     * The locale id chosen in the language chooser, 12041 to 12045 in the order en, fr, it, de,
     * es. It is persisted as a short.
     */
    private short selectedLocale;
    /**
     * The countdown or skip label at the bottom left of the upsell screen; refreshPauseItem
     * disposes it and replaces it on each step.
     */
    private Screen pendingMenu;
    /**
     * Steps left on the upsell countdown. Mode 120 starts it at 5, and the skip key only closes
     * the screen once it reaches 0.
     */
    private int remainingLives;
    /**
     * Returned by getSize without a copy, so callers see and share the same array.
     */
    private int[] screenBounds;
    /**
     * Cached options.png; it stays null if loading fails, and the next call tries again.
     */
    private static Image optionsImage;
    /**
     * Shared dialog colours: A fills the focus frame, B is text and fill, C the outline and D the
     * outer border. showConfirm resets A to C to their defaults.
     */
    private static int[] colorsA;
    private static int[] colorsB;
    private static int[] colorsC;
    private static int[] colorsD;
    /**
     * The bitmap font used for labels and text-mode score digits; null if loading failed.
     */
    public BitmapFont textRenderer;
    /**
     * Layout cursor shared by the labels built in createLabelItem; it depends on the font's line
     * height.
     */
    private Cursor textCursor;
    private static int[] defaultPaletteB;
    private static int[] defaultPaletteC;

    static {
        // Runs at class initialization, while tileSize still holds 0. Here bottomY equals the full
        // height and the tile-based margins are 0; the constructor recomputes textInset and
        // bottomY after it sets tileSize.
        int[] quarters = {Assets.tileSize / 4, Assets.tileSize / 4, Assets.tileSize / 4, Assets.tileSize / 4};
        Assets.bottomY = GameCanvas.height - Assets.tileSize;
        Assets.optionPad = 2;
        Assets.optionMargin = Assets.tileSize / 4;
        Assets.buttonOffsetY = -1;
        Assets.buttonOffsetX = -1;
        Assets.scoreDigitCount = 7;
        Assets.optionBackground = new int[]{0, 0, 0};
        Assets.fontsLoaded = false;
        Assets.keyHints = true;
        Assets.imageDigits = true;
        Assets.showButtonScores = true;
        Assets.moreGamesEnabled = false;
        Assets.showInstructions = true;
        Assets.clickSoundId = -1;
        Assets.menuColors = new int[]{232, 215, 165};
        Assets.menuTopY = -1;
        Assets.optionCount = 8;
        Assets.rowSpacing = Assets.tileSize + Assets.tileSize / 2;
        Assets.textInset = Assets.tileSize;
        Assets.hasAbout = false;
        Assets.soundVolume = 100;
        Assets.colorsA = new int[]{111, 99, 70};
        Assets.colorsB = new int[]{213, 190, 133};
        Assets.colorsC = new int[]{129, 109, 76};
        Assets.colorsD = new int[]{59, 67, 32};
        Assets.defaultPaletteB = new int[]{213, 190, 133};
        Assets.defaultPaletteC = new int[]{111, 99, 70};
    }

    /**
     * Fills the three size fields and clamps them to the canvas. The order matters because
     * setGameHeight subtracts hudHeight. At tile 12 this gives HUD 12, width 176 and height 220 -
     * 12 = 208; on a 176x208 canvas, 208 + 12 exceeds 208, so the height is cut to 196.
     */
    public final void logDisplaySizes() {
        this.setHudHeight();
        this.setGameWidth();
        this.setGameHeight();
        if (Assets.gameWidth > GameCanvas.width) {
            Assets.gameWidth = GameCanvas.width;
        }
        if (Assets.gameHeight + Assets.hudHeight > GameCanvas.height) {
            Assets.gameHeight = GameCanvas.height - Assets.hudHeight;
        }
        System.out.println("***********************************************");
        System.out.println("Movie Width is:" + GameCanvas.width);
        System.out.println("Movie Height is:" + GameCanvas.height);
        System.out.println("Game Width is:" + Assets.gameWidth);
        System.out.println("Game Height is:" + Assets.gameHeight);
        System.out.println("HUD Size is:" + Assets.hudHeight);
        System.out.println("***********************************************");
    }

    /**
     * The superclass receives -1 for both sizes. Sizes come from GameCanvas.width and height and
     * from the tile size set below.
     */
    public Assets(final MIDlet midlet, final int requestedWidth, final int requestedHeight) {
        super(midlet, -1, -1);
        this.purchaseUrl = "";
        this.localeLoaded = false;
        this.soundIds = new Hashtable();
        this.focusIndex = 0;
        this.currentGame = 0;
        this.highScores = new int[3];
        this.properties = null;
        // 12041 is the English entry's id in the language chooser; loadSettings may replace it
        // with the stored choice.
        this.selectedLocale = 12041;
        this.screenBounds = new int[]{0, 0, GameCanvas.width, GameCanvas.height};
        Assets.tileSize = 12;
        Assets.textInset = Assets.tileSize;
        // Stores 12 in fixed point and scaleFactor as 12 / 8 = 1.5 in fixed point.
        Assets.scaleFactor = GameCanvas.fixedDiv(Assets.fixedTileSize = GameCanvas.toFixed(12), GameCanvas.toFixed(8));
        // Initial cell size at tile 12 is 96 by 132. loadButtonImages later replaces both from the
        // button sheet.
        Assets.cellWidth = Assets.tileSize << 3;
        Assets.cellHeight = Assets.tileSize * 11;
        this.logDisplaySizes();
        // Per-tile menu geometry. With the tile size of 12 set above, menus are 80 wide with 3
        // pixels of spacing, arrows are 10x10 and label padding is 4.
        switch (Assets.tileSize) {
            case 8: {
                Assets.menuWidth = 60;
                Assets.menuSpacing = 2;
                Assets.arrowWidth = 8;
                Assets.arrowHeight = 8;
                Assets.framePad = 4;
                break;
            }
            case 12: {
                Assets.menuWidth = 80;
                Assets.menuSpacing = 3;
                Assets.arrowWidth = 10;
                Assets.arrowHeight = 10;
                Assets.framePad = 4;
                break;
            }
            case 18: {
                Assets.menuWidth = 120;
                Assets.menuSpacing = 4;
                Assets.arrowWidth = 12;
                Assets.arrowHeight = 12;
                Assets.framePad = 6;
                break;
            }
            case 36: {
                Assets.menuWidth = 240;
                Assets.menuSpacing = 8;
                Assets.arrowWidth = 24;
                Assets.arrowHeight = 24;
                Assets.framePad = 12;
                break;
            }
            case 48: {
                Assets.menuWidth = 360;
                Assets.menuSpacing = 8;
                Assets.arrowWidth = 32;
                Assets.arrowHeight = 32;
                Assets.framePad = 16;
                break;
            }
            default: {
                Assets.menuWidth = 180;
                Assets.menuSpacing = 4;
                Assets.arrowWidth = 16;
                Assets.arrowHeight = 16;
                Assets.framePad = 8;
                break;
            }
        }
        // Device font size follows the tile: small up to 12, medium at 18, large otherwise.
        switch (Assets.tileSize) {
            case 8: {
                this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                break;
            }
            case 12: {
                this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                break;
            }
            case 18: {
                this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                break;
            }
            case 24: {
                this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                break;
            }
            default: {
                this.normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                break;
            }
        }
        // Recomputed because the static initializer ran with tileSize 0; at tile 12 the carousel
        // rests 12 pixels above the bottom.
        Assets.bottomY = GameCanvas.height - Assets.tileSize;
    }

    /**
     * Sizes without a case (including the tile 48 case, which breaks rather than returns) leave
     * gameWidth as it was.
     */
    public void setGameWidth() {
        switch (Assets.tileSize) {
            case 8: {
                Assets.gameWidth = 128;
                return;
            }
            case 12: {
                Assets.gameWidth = 176;
                return;
            }
            case 18: {
                Assets.gameWidth = 240;
                return;
            }
            case 24: {
                Assets.gameWidth = 360;
                return;
            }
            case 36: {
                Assets.gameWidth = 480;
                return;
            }
            case 48: {
                Assets.gameWidth = 720;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Must run after setHudHeight, since the HUD is subtracted from the table value; at tile 18
     * this gives 320 - 18 = 302. Unlisted sizes subtract from whatever value the field held
     * before.
     */
    protected void setGameHeight() {
        switch (Assets.tileSize) {
            case 8: {
                Assets.gameHeight = 160;
                break;
            }
            case 12: {
                Assets.gameHeight = 220;
                break;
            }
            case 18: {
                Assets.gameHeight = 320;
                break;
            }
            case 24: {
                Assets.gameHeight = 416;
                break;
            }
            case 36: {
                Assets.gameHeight = 640;
                break;
            }
            case 48: {
                Assets.gameHeight = 832;
                break;
            }
            default: {
                break;
            }
        }
        Assets.gameHeight -= Assets.hudHeight;
    }

    /**
     * The default of 24 covers tile 24 and any size without a case.
     */
    protected void setHudHeight() {
        switch (Assets.tileSize) {
            case 8: {
                Assets.hudHeight = 7;
                return;
            }
            case 12: {
                Assets.hudHeight = 12;
                return;
            }
            case 18: {
                Assets.hudHeight = 18;
                return;
            }
            case 36: {
                Assets.hudHeight = 36;
                return;
            }
            case 48: {
                Assets.hudHeight = 48;
                return;
            }
            default: {
                Assets.hudHeight = 24;
                return;
            }
        }
    }

    /**
     * Clears the background and stops sound. It then cancels the click countdown and asks the
     * subclass for the game screen; changeMode then pushes it and starts it or loads a save.
     */
    private void openGame() {
        this.setBackground(null);
        GameCanvas.manager.stopAll();
        this.pendingFrames = 0;
        this.currentScreen = this.createScreen(this.currentGame);
    }

    /**
     * The next updateGame tick then ends the game, submits its score and returns to the menus.
     */
    public final void markReloadPending() {
        this.reloadPending = true;
    }

    /**
     * Linear search for the entry whose id matches. On a match it takes that entry's suffix and
     * moves the focus frame onto it; with no match nothing changes. For example, a stored 12043
     * finds the third entry, giving index 2 and suffix "_IT".
     */
    private final void loadLocaleItem(final short locale) {
        int index = 0;
        final Enumeration elements = this.menuItems.elements();
        while (elements.hasMoreElements()) {
            final Screen item = (Screen) elements.nextElement();
            if (item.attrs[2] == locale) {
                this.localeSuffix = item.linked.toString();
                this.selectedLocale = locale;
                this.focusFrame.position[0] = item.position[0];
                this.focusFrame.position[1] = item.position[1];
                this.focusedMenuIndex = index;
                break;
            }
            ++index;
        }
    }

    /**
     * Turns a list position into that entry's locale id so the focus logic stays in one place.
     */
    private final void selectMenuItem(final int index) {
        final Screen item = (Screen)this.menuItems.elementAt(index);
        this.loadLocaleItem(item.attrs[2]);
    }

    /**
     * Puts the lowercase suffix before the extension: "splash_1.png" with "_FR" becomes
     * "splash_1_fr.png". English uses the name unchanged. Any exception in the localized attempt,
     * such as a missing file, a name without a dot or a null suffix, falls through to the plain
     * name.
     */
    private Image loadLocalizedImage(final String name) {
        try {
            String suffix;
            if (!(suffix = this.localeSuffix.toLowerCase()).equals("_en")) {
                final Vector splitString = GameCanvas.splitString(name, '.');
                return GameCanvas.createImage(new StringBuffer().append(splitString.elementAt(0)).append(suffix).append(".").append(splitString.elementAt(1)).toString());
            }
        }
        catch (Exception ex) {}
        return GameCanvas.createImage(name);
    }

    /**
     * Replaces the bottom-left soft label. While remainingLives is above 0 it shows " - n - " and
     * schedules an event with action 2, which onAction's 25072 case answers by decrementing and
     * calling back here, so the label counts 5, 4 and so on down to 1. At 0 it shows the skip
     * label instead.
     */
    private final void refreshPauseItem() {
        if (this.pendingMenu != null) {
            this.pendingMenu.listener = null;
            this.pendingMenu.dispose();
        }
        Screen screen;
        if (this.remainingLives > 0) {
            screen = this.createLabelItem(this.currentScreen, " - " + this.remainingLives + " - ", (short)0, 0);
            screen.scheduleEvent(18, (byte)2);
        }
        else {
            screen = this.createLabelItem(this.currentScreen, Assets.keyHints ? ("# " + this.getLocalized("G_SKIP", "cancel")) : this.getLocalized("G_SKIP", "cancel"), (short)0, 0);
        }
        screen.setBottom(GameCanvas.height - 1);
        screen.setLeft(0);
        screen.attrs[2] = 25072;
        screen.listener = this;
        this.pendingMenu = screen;
    }

    /**
     * Index 1 uses a black background and sets the image a third of the way into the free space:
     * with height 208 and a 100-pixel image, top = 36. Other indexes use no background, and the
     * image is pinned to the top. The timeout of 60 removes the screen, and onRemoved then moves
     * to the next mode.
     */
    private void showSplash(final int index) {
        this.currentScreen = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        Image image = null;
        int[] splashColors = null;
        int placement = 0;
        switch (index) {
            case 1: {
                splashColors = new int[]{0, 0, 0};
                try {
                    image = this.loadLocalizedImage(Assets.splashFile1);
                }
                catch (Exception ex) {}
                placement = 2;
                break;
            }
            default: {
                splashColors = new int[]{-1, -1, -1};
                try {
                    image = this.loadLocalizedImage(Assets.splashFile2);
                }
                catch (Exception ex2) {}
                placement = 16;
                break;
            }
        }
        // With no background colour, the clip is narrowed to the image's bounds so only that area
        // repaints over what is already on screen.
        if (splashColors[0] == -1) {
            this.currentScreen.setColor(null);
        }
        else {
            this.currentScreen.setColor(splashColors);
        }
        if (image != null) {
            final Screen screen = new Screen(new Animation(new ImageBackground(image)));
            screen.position[0] = GameCanvas.width / 2;
            if (placement == 2) {
                screen.setTop((GameCanvas.height - screen.getBounds()[3]) / 3);
            }
            else if (placement == 32) {
                screen.setBottom(GameCanvas.height);
            }
            else if (placement == 16) {
                screen.setTop(0);
            }
            else {
                screen.setTop(placement);
            }
            this.currentScreen.add(screen);
            if (splashColors[0] == -1) {
                GameCanvas.clipRect[0] = screen.getBounds()[0];
                GameCanvas.clipRect[1] = screen.getBounds()[1];
                GameCanvas.clipRect[2] = screen.getBounds()[2];
                GameCanvas.clipRect[3] = screen.getBounds()[3];
                super.clipSet = false;
            }
        }
        this.currentScreen.setTimeout((short)60);
    }

    /**
     * Builds the game chooser (mode 110), or goes straight to the carousel when a game is
     * suspended.
     */
    private void showOptions() {
        this.currentScreen = new Container();
        // When the carousel reports it is not ready, one instance is built with padding 7, plus
        // one each for the about and extra-games items. The two frames of the icon animation are
        // the top and bottom halves of options.png.
        if (!CarouselMenu.isReady()) {
            final Image image = Assets.loadOptionsImage();
            final Animation animation = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
            int n = 7;
            if (Assets.hasAbout) {
                ++n;
            }
            if (Assets.moreGamesEnabled) {
                ++n;
            }
            new CarouselMenu(this, animation, this.getFontHolder()).setPadding(n);
        }
        // The chooser's own background and the prepareMenu hook are used only when no game sits
        // underneath.
        if (this.suspendedScreen == null) {
            this.setBackground(Assets.menuColors);
            this.prepareMenu();
        }
        // Button sprites and score strips are built once and kept until releaseMenu frees them.
        if (this.buttonSprites == null) {
            final Layer[] buttonFrames = Assets.loadButtonImages();
            this.buttonSprites = new Animation(false);
            try {
                this.buttonSprites.setFrames(buttonFrames);
            }
            catch (Exception ex) {
                System.out.println("ERROR: check size of buttons.png");
                ex.printStackTrace();
            }
            this.buttonSprites.setFrame(this.currentGame);
            this.buttonSprites.pause();
            if (Assets.showButtonScores) {
                Image itemsImage = null;
                final int lineHeight = this.textRenderer.lineHeight;
                int width = 0;
                // Image mode cuts the label from x = 1, three tiles wide, and ten digits half a
                // tile wide from x = 3 * tile. At tile 12 this is 35 + 7 * 6 + 7 = 84 pixels of
                // strip.
                if (Assets.imageDigits) {
                    try {
                        itemsImage = GameCanvas.createImage("menu_items.png");
                    }
                    catch (Exception ex2) {}
                    this.scoreDigits = new Animation(itemsImage, Assets.tileSize * 3, 0, Assets.tileSize / 2, Assets.tileSize, 10);
                    this.scoreLabel = new Animation(itemsImage, 1, 0, Assets.tileSize * 3 - 1, Assets.tileSize, 1);
                    width = this.scoreLabel.getBounds()[2] + this.scoreDigits.getBounds()[2] * 7 + 7;
                }
                else {
                    // Text mode renders the digits 0 to 9 and the "G_TOP" label with the bitmap
                    // font; a colon is added only when the label is not empty. The strip width is
                    // clamped to one button cell.
                    this.scoreDigits = new Animation(false);
                    final Cursor cursor = new Cursor(lineHeight, 0, 48, Integer.MAX_VALUE);
                    for (int i = 0; i < 10; ++i) {
                        this.scoreDigits.addFrame(new TextLabel(this.textRenderer, cursor, String.valueOf(i), null));
                    }
                    String localized;
                    if ((localized = this.getLocalized("G_TOP", "")).length() > 0) {
                        localized = new StringBuffer().append(localized).append(":").toString();
                    }
                    final TextLabel textLabel = new TextLabel(this.textRenderer, cursor, localized, null);
                    this.scoreLabel = new Animation(textLabel);
                    width = textLabel.getBounds()[2] + this.scoreDigits.getBounds()[2] * Assets.scoreDigitCount + Assets.tileSize;
                    if (width > Assets.cellWidth) {
                        width = Assets.cellWidth;
                    }
                }
                this.buttonHighlights = new Animation(false);
                if (this.buttonImages == null) {
                    this.buttonImages = new Image[3];
                }
                // One blank image per game is reused across rebuilds; the highlight animation
                // frames wrap those images, so drawButtons only has to repaint them.
                for (int j = 0; j < 3; ++j) {
                    if (this.buttonImages[j] == null) {
                        this.buttonImages[j] = GameCanvas.createBlankImage(width, this.scoreLabel.getBounds()[3], 0);
                    }
                    this.buttonHighlights.addFrame(new ImageBackground(0, 0, this.buttonImages[j], null, null));
                }
                this.buttonHighlights.pause();
                this.drawButtons();
            }
        }
        if (this.suspendedScreen == null) {
            // Maps currentGame to the picker's single row: game 2 gives row 0, column 2.
            final int row = this.currentGame / 3;
            final int column = this.currentGame - row * 3;
            this.optionsMenu = new Picker(12046, this, 3, 1, column, row, GameCanvas.width / 2, Assets.menuTopY);
            this.optionsMenu.refreshLayout(512);
            this.optionsMenu.listener = this;
            this.optionsMenu.attrs[2] = 12046;
            this.getDisplayManager().reset();
            this.mode = 110;
            // Computed only on the first visit: one third of the space left after three
            // option-image heights, plus half a button, floored at half a button plus one tile.
            // With height 208, a 40-pixel options image and 60-pixel buttons: (208 - 120 + 12 -
            // 60) / 3 + 30 = 43, which is above the floor of 42.
            if (Assets.menuTopY == -1 && (Assets.menuTopY = (GameCanvas.height - Assets.loadOptionsImage().getHeight() * 3 + Assets.tileSize - this.buttonSprites.getBounds()[3]) / 3 + this.buttonSprites.getBounds()[3] / 2) < this.buttonSprites.getBounds()[3] / 2 + Assets.tileSize) {
                Assets.menuTopY = this.buttonSprites.getBounds()[3] / 2 + Assets.tileSize;
            }
            this.optionsMenu.setOriginY(Assets.menuTopY);
            return;
        }
        this.showOptionsMenu();
    }

    public final void resetDisplay() {
        this.getDisplayManager().reset();
    }

    public final int[] getSize() {
        return this.screenBounds;
    }

    /**
     * The picker calls this per cell. For the chooser it sets currentGame to offset + index as a
     * side effect, then stacks the button frame and, when scores are shown, that game's score
     * strip aligned to the button's bottom edge.
     */
    public final Screen createFrame(final int id, final int index, final int offset) {
        switch (id) {
            case 12046: {
                this.currentGame = offset + index;
                final Container item = new Container();
                this.buttonSprites.setFrame(this.currentGame);
                final Screen button = new Screen(this.buttonSprites);
                item.add(button);
                if (Assets.showButtonScores) {
                    this.buttonHighlights.setFrame(this.currentGame);
                    final Screen highlight = new Screen(this.buttonHighlights);
                    if (Assets.imageDigits) {
                        highlight.setBottom(button.getBottom() - Assets.buttonOffsetY);
                        highlight.setLeft(button.getBounds()[0] + Assets.buttonOffsetX);
                    }
                    else {
                        highlight.setBottom(button.getBottom() - Assets.buttonOffsetY);
                        highlight.position[0] = 0;
                    }
                    item.add(highlight);
                }
                return item;
            }
            case 12047: {
                this.focusIndex = index;
                ((Animation) null).setFrame(this.focusIndex);
                return new Screen(null);
            }
            case 12048: {
                this.listIndex = index;
                return this.buildPage(this.listIndex);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Marks a chosen chooser cell with action id 14 and schedules an event with action 15;
     * onAction's case 14 answers that by opening the options carousel.
     */
    public final boolean canSelect(final int id, final Screen item) {
        switch (id) {
            case 12046: {
                item.attrs[2] = 14;
                item.listener = this;
                item.setState(1);
                item.scheduleEvent(23, (byte) 15);
                return true;
            }
            case 12047: {
                item.attrs[2] = 16;
                item.listener = this;
                item.setState(1);
                item.scheduleEvent(24, (byte) 18);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * After a text page becomes current, the scroll arrows are refreshed for its height.
     */
    public final void selectFrame(final int id) {
        switch (id) {
            case 12048: {
                this.updateScrollArrows();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds the screen for a mode and pushes it. Modes 104, 108 and 113 return early because
     * their open methods push their own layers, and the tail here would otherwise tag and push the
     * wrong screen.
     */
    public final void changeMode(final byte mode) {
        System.currentTimeMillis();
        switch (mode) {
            case 101: {
                this.showSplash(1);
                break;
            }
            case 102: {
                this.showSplash(2);
                break;
            }
            case 103: {
                this.showOptions();
                break;
            }
            case 104: {
                this.openInstructions();
                return;
            }
            case 107: {
                this.openGame();
                break;
            }
            case 108: {
                this.openAbout();
                return;
            }
            case 109: {
                this.openGame();
                break;
            }
            case 113: {
                this.openHighScores();
                return;
            }
            // The language chooser: settings are read first so a stored language starts focused.
            // Each entry gets three state children, a fill, an outline and a border one pixel
            // larger, and the next entry starts one spacing below the last.
            case 116: {
                try {
                    this.loadSettings();
                }
                catch (Exception ex) {}
                this.currentScreen = new Container(0, 0, GameCanvas.width, GameCanvas.height);
                this.currentScreen.setColor(Assets.colorsB);
                final Vector codes = GameCanvas.splitString("en,fr,it,de,es", ',');
                this.menuItems = new Vector();
                final Container list = new Container();
                final Enumeration elements = codes.elements();
                int top = 0;
                Screen item = null;
                while (elements.hasMoreElements()) {
                    final String code = elements.nextElement().toString();
                    // A placeholder suffix while entries are built; loadLocaleItem sets the real
                    // one after the list exists.
                    this.localeSuffix = "_XX";
                    String label = this.lookupProperty("M_ENGLISH", false);
                    int localeId = 12041;
                    String suffix = "_EN";
                    if (code.equals("en")) {
                        label = this.lookupProperty("M_ENGLISH", false);
                        suffix = "_EN";
                        localeId = 12041;
                    }
                    else if (code.equals("fr")) {
                        label = this.lookupProperty("M_FRENCH", false);
                        suffix = "_FR";
                        localeId = 12042;
                    }
                    else if (code.equals("it")) {
                        label = this.lookupProperty("M_ITALIAN", false);
                        suffix = "_IT";
                        localeId = 12043;
                    }
                    else if (code.equals("de")) {
                        label = this.lookupProperty("M_GERMAN", false);
                        suffix = "_DE";
                        localeId = 12044;
                    }
                    else if (code.equals("es")) {
                        label = this.lookupProperty("M_SPANISH", false);
                        suffix = "_ES";
                        localeId = 12045;
                    }
                    final Container entry = new Container();
                    entry.linked = suffix;
                    entry.attrs[2] = (short) localeId;
                    entry.listener = this;
                    final TextLabel text = new TextLabel(this.getFontHolder(), this.getCursor(), label, null);
                    text.setColor(Assets.colorsB);
                    entry.add(new Screen(new Animation(text)));
                    final int[] textBounds = text.getBounds();
                    final RectWidget fill = new RectWidget(0 - Assets.menuWidth / 2, textBounds[1] - Assets.menuSpacing, Assets.menuWidth, textBounds[3] + (Assets.menuSpacing << 1));
                    fill.filled = true;
                    fill.setColor(Assets.colorsB);
                    entry.setStateChild(new Screen(new Animation(fill)), 0);
                    final RectWidget outline = new RectWidget(0 - Assets.menuWidth / 2, textBounds[1] - Assets.menuSpacing, Assets.menuWidth, textBounds[3] + (Assets.menuSpacing << 1));
                    outline.filled = false;
                    outline.setColor(Assets.colorsC);
                    entry.setStateChild(new Screen(new Animation(outline)), 1);
                    final RectWidget border = new RectWidget(0 - Assets.menuWidth / 2 - 1, textBounds[1] - Assets.menuSpacing - 1, Assets.menuWidth + 2, textBounds[3] + (Assets.menuSpacing << 1) + 2);
                    border.filled = false;
                    border.setColor(Assets.colorsD);
                    entry.setStateChild(new Screen(new Animation(border)), 2);
                    item = entry;
                    entry.setTop(top);
                    list.add(item);
                    this.menuItems.addElement(item);
                    top += item.getBounds()[3] + Assets.menuSpacing;
                }
                // The list is centred: with height 208 and a list 100 tall, its top goes to 54.
                list.position[0] = GameCanvas.width / 2;
                list.setTop((GameCanvas.height - list.getBounds()[3]) / 2);
                this.currentScreen.add(list);
                // The focus frame is sized from the last entry. Every entry is menuWidth wide with
                // the same text height, so it fits any of them.
                final int[] bounds = item.getBounds();
                final RectWidget frame = new RectWidget(bounds[0] - Assets.menuSpacing - item.position[0], bounds[1] - Assets.menuSpacing - item.position[1], bounds[2] + (Assets.menuSpacing << 1), bounds[3] + (Assets.menuSpacing << 1));
                frame.filled = true;
                frame.setColor(Assets.colorsA);
                this.focusFrame = new Screen(new Animation(frame));
                list.setStateChild(this.focusFrame, 0);
                this.loadLocaleItem(this.selectedLocale);
                final Screen upArrow = new Screen(this.arrowSprites[0]);
                upArrow.setBottom(0 - (Assets.menuSpacing << 1));
                upArrow.setState(Assets.blinkState);
                list.add(upArrow);
                final Screen downArrow = new Screen(this.arrowSprites[2]);
                downArrow.setTop(top + Assets.menuSpacing);
                downArrow.setState(Assets.blinkState);
                list.add(downArrow);
                break;
            }
            case 119: {
                this.currentScreen = new Container(0, 0, GameCanvas.width, GameCanvas.height);
                this.currentScreen.setColor(new int[]{213, 190, 133});
                final TextLabel text = new TextLabel(this.textRenderer, this.textCursor, this.getProperty("G_ADSELL"), null);
                final Screen label = new Screen(new Animation(text));
                label.position[0] = GameCanvas.width / 2;
                label.position[1] = GameCanvas.height / 2;
                this.currentScreen.add(label);
                this.currentScreen.listener = this;
                this.currentScreen.attrs[2] = 119;
                this.currentScreen.setTimeout((short) 96);
                break;
            }
            // Upsell screen. With a buy URL it gets a buy label at the bottom right and the
            // countdown label at the bottom left, and no timeout, so it stays until a key closes
            // it. Without one it times out after 96 ticks and onRemoved returns to the chooser.
            case 120: {
                this.remainingLives = 5;
                this.currentScreen = new Container(0, 0, GameCanvas.width, GameCanvas.height);
                this.currentScreen.setColor(new int[]{213, 190, 133});
                final TextLabel text = new TextLabel(this.textRenderer, this.textCursor, this.getProperty("G_UPSELL"), null);
                final Screen label = new Screen(new Animation(text));
                label.position[0] = GameCanvas.width / 2;
                label.position[1] = GameCanvas.height / 2;
                this.currentScreen.add(label);
                this.currentScreen.listener = this;
                this.currentScreen.attrs[2] = 120;
                final String buyUrl;
                if ((buyUrl = this.getProperty("AD_BUYNOW_URL_ML")) != null && buyUrl.length() != 0) {
                    final Screen buyItem = this.createLabelItem(this.currentScreen, Assets.keyHints ? ("# " + this.getLocalized("G_BUY_NOW", "buy now")) : this.getLocalized("G_BUY_NOW", "buy now"), (short) 0, 0);
                    buyItem.setBottom(GameCanvas.height - 1);
                    buyItem.setRight(GameCanvas.width - 1);
                    buyItem.attrs[2] = 25071;
                    buyItem.listener = this;
                    this.refreshPauseItem();
                    break;
                }
                this.currentScreen.setTimeout((short) 96);
                break;
            }
            default: {
                break;
            }
        }
        // Entering the chooser while an options carousel already exists counts as being in the
        // carousel.
        this.mode = mode;
        if (this.mode == 103 && this.optionsPanel != null) {
            this.mode = 111;
        }
        // The mode number becomes the screen's id so onRemoved can tell which timed screen just
        // ended.
        this.currentScreen.depth = 10;
        this.currentScreen.attrs[2] = mode;
        if (this.currentScreen.listener == null) {
            this.currentScreen.listener = this;
        }
        this.pushScreen(this.currentScreen);
        // A continued game tries its saved state. Any exception or error during loading falls back
        // to a fresh game.
        if (mode == 109) {
            try {
                ((GameMode) this.currentScreen).loadSavedGame();
            }
            catch (Exception ex) {
                ((GameMode) this.currentScreen).startNewGame();
            }
            catch (Throwable ex) {
                ((GameMode) this.currentScreen).startNewGame();
                return;
            }
        }
        else if (mode == 107) {
            ((GameMode) this.currentScreen).start();
        }
    }

    /**
     * The about screen is a single page. The saved display colour lets closePages restore the
     * backdrop; the full-screen helpLayer goes on first, and helpOverlay, holding the bars, arrows
     * and back button, goes on top of the page.
     */
    private void openAbout() {
        Assets.fillPalette = Assets.defaultPaletteB;
        Assets.textPalette = Assets.defaultPaletteC;
        Assets.clipColors = this.getDisplayManager().getColor();
        this.helpLayer = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        this.helpLayer.setColor(Assets.fillPalette);
        this.helpLayer.depth = 10;
        this.pushScreen(this.helpLayer);
        this.helpOverlay = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        this.mode = 108;
        if (this.suspendedScreen != null) {
            this.suspendedScreen.hide();
        }
        this.pageTexts = new Vector();
        this.listIndex = 0;
        this.listCount = 1;
        this.mode = 108;
        this.setBackground(Assets.fillPalette);
        final String gameName = this.getGameName(this.currentGame);
        final String aboutText = this.getProperty(gameName + "AboutText");
        final String version = GameCanvas.getMIDlet().getAppProperty("MIDlet-Version");
        // the first '*' in the about text is replaced by the MIDlet version
        final int star = aboutText.indexOf(42);
        final String text = aboutText.indexOf(42) == -1 ? aboutText
                : star > 0 && star < aboutText.length()
                ? aboutText.substring(0, star) + version + aboutText.substring(star + 1)
                : star == 0 ? version + aboutText.substring(star + 1)
                : aboutText.substring(0, star) + version;
        // For example, "Ver * (c)" with version 1.0 becomes "Ver 1.0 (c)"; a '*' at the very start
        // or end is handled by the last two branches.
        this.pageTexts.addElement(text);
        this.pageLayer = new Container();
        this.pageUpArrow = new Screen(this.arrowSprites[0]);
        this.pageUpArrow.position[0] = GameCanvas.width / 2;
        this.pageUpArrow.position[1] = Assets.tileSize / 2;
        this.pageLayer.add(this.pageUpArrow);
        this.pageDownArrow = new Screen(this.arrowSprites[2]);
        this.pageDownArrow.position[0] = GameCanvas.width / 2;
        this.pageDownArrow.position[1] = GameCanvas.height - Assets.tileSize / 2;
        this.pageLayer.add(this.pageDownArrow);
        // One-tile bars at top and bottom share one sprite and mask text scrolled under them.
        final RectWidget bar = new RectWidget(0, 0, GameCanvas.width, Assets.tileSize);
        bar.setColor(Assets.fillPalette);
        final Animation barSprite = new Animation(bar);
        final Screen topBar = new Screen(barSprite);
        final Screen bottomBar = new Screen(0, GameCanvas.height - Assets.tileSize, barSprite);
        this.pageLayer.setState(Picker.blinkState);
        this.helpOverlay.add(topBar);
        this.helpOverlay.add(bottomBar);
        this.showPage(0);
        this.pageLayer.setState(Picker.blinkState);
        this.helpOverlay.add(this.pageLayer);
        this.updateScrollArrows();
        this.pushScreen(this.helpOverlay);
        this.helpOverlay.add(this.createBackButton());
    }

    /**
     * The board is tagged 12052 so onAction closes it; the back button is pushed over it.
     */
    final void openHighScores() {
        this.mode = 113;
        this.setBackground(Assets.fillPalette);
        this.boardScreen = ((HighScoreScreen) this.highScoreScreen).buildBoardScreen(this.currentGame);
        this.boardScreen.attrs[2] = 12052;
        this.boardScreen.listener = this;
        this.pushScreen(this.boardScreen);
        this.pushScreen(this.createBackButton());
    }

    /**
     * Schedules an event with action 1 on the board; onAction's 12052 case closes it whatever the
     * action is.
     */
    public final void activateHighScores() {
        this.boardScreen.listener = this;
        this.boardScreen.scheduleEvent(240, (byte) 1);
    }

    /**
     * Pages are read from properties named after the game plus a counter, such as "Foo0", "Foo1"
     * and so on, until a key is missing or empty. A page ending in "Version: " gets the MIDlet
     * version appended.
     */
    private void openInstructions() {
        Assets.fillPalette = Assets.defaultPaletteB;
        Assets.textPalette = Assets.defaultPaletteC;
        Assets.clipColors = this.getDisplayManager().getColor();
        this.helpLayer = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        this.helpLayer.setColor(Assets.fillPalette);
        this.helpLayer.depth = 10;
        this.pushScreen(this.helpLayer);
        this.helpOverlay = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        if (this.suspendedScreen != null) {
            this.suspendedScreen.hide();
        }
        this.listIndex = 0;
        this.mode = 104;
        this.setBackground(Assets.fillPalette);
        this.listCount = 0;
        this.pageTexts = new Vector();
        final String gameName = this.getGameName(this.currentGame);
        String page;
        while ((page = this.getProperty(gameName + this.listCount)) != null && page.length() > 0) {
            if (page.endsWith("Version: ")) {
                page = page + GameCanvas.getMIDlet().getAppProperty("MIDlet-Version");
            }
            this.pageTexts.addElement(page);
            this.listCount++;
        }
        this.pageLayer = new Container();
        this.pageUpArrow = new Screen(this.arrowSprites[0]);
        this.pageUpArrow.position[0] = GameCanvas.width / 2;
        this.pageUpArrow.position[1] = Assets.tileSize / 2;
        this.pageLayer.add(this.pageUpArrow);
        this.pageDownArrow = new Screen(this.arrowSprites[2]);
        this.pageDownArrow.position[0] = GameCanvas.width / 2;
        this.pageDownArrow.position[1] = GameCanvas.height - Assets.tileSize / 2;
        this.pageLayer.add(this.pageDownArrow);
        final RectWidget bar = new RectWidget(0, 0, GameCanvas.width, Assets.tileSize);
        bar.setColor(Assets.fillPalette);
        final Animation barSprite = new Animation(bar);
        final Screen topBar = new Screen(barSprite);
        final Screen bottomBar = new Screen(0, GameCanvas.height - Assets.tileSize, barSprite);
        this.pageLayer.setState(Picker.blinkState);
        this.helpOverlay.add(topBar);
        this.helpOverlay.add(bottomBar);
        // Side arrows for paging appear only when there is more than one page.
        if (this.listCount > 1) {
            this.prevPageArrow = new Screen(this.arrowSprites[1]);
            this.prevPageArrow.position[0] = Assets.tileSize;
            this.prevPageArrow.position[1] = GameCanvas.height / 2;
            this.prevPageArrow.setState(Picker.blinkState);
            this.helpOverlay.add(this.prevPageArrow);
            this.nextPageArrow = new Screen(this.arrowSprites[3]);
            this.nextPageArrow.position[0] = GameCanvas.width - Assets.tileSize;
            this.nextPageArrow.position[1] = GameCanvas.height / 2;
            this.nextPageArrow.setState(Picker.blinkState);
            this.helpOverlay.add(this.nextPageArrow);
        }
        this.showPage(0);
        this.pageLayer.setState(Picker.blinkState);
        this.helpOverlay.add(this.pageLayer);
        this.updateScrollArrows();
        this.pushScreen(this.helpOverlay);
        this.helpOverlay.add(this.createBackButton());
    }

    /**
     * The container is larger than the arrow sprite: half a tile extra on the left and one tile
     * extra above. It is pinned to the bottom-left corner and tagged 12037.
     */
    private Screen createBackButton() {
        final int[] bounds = this.arrowSprite.getBounds();
        final Container button = new Container(bounds[0] - Assets.tileSize / 2, bounds[1] - Assets.tileSize, bounds[2] + Assets.tileSize + Assets.tileSize / 2, bounds[3] + Assets.tileSize + Assets.tileSize / 2);
        button.add(new Screen(this.arrowSprite));
        button.attrs[2] = 12037;
        button.listener = this;
        button.setLeft(0);
        button.setBottom(GameCanvas.height);
        return button;
    }

    /**
     * The previous page is disposed before the new one is pushed, so only one page sits between
     * the bars. Pages start one tile down, just under the top bar.
     */
    private void showPage(final int index) {
        if (this.currentScreen != null) {
            this.currentScreen.dispose();
        }
        this.currentScreen = (Container) this.buildPage(index);
        this.currentScreen.position[0] = GameCanvas.width / 2;
        this.currentScreen.setTop(Assets.tileSize);
        this.currentScreen.depth = 10;
        this.pushScreen(this.currentScreen);
    }

    /**
     * Instruction pages get a bold title such as "instructions (2/5)"; about pages have none. Text
     * is split on "\n" with a trailing "\r" dropped, so "A\r\n\nB" yields "A", "" and "B". Empty
     * lines add no row and no gap.
     */
    private Screen buildPage(final int index) {
        final Container page = new Container();
        final String text = this.pageTexts.elementAt(index).toString();
        Screen title = null;
        if (this.mode != 108) {
            final WrappedLabel heading = new WrappedLabel(this.getLocalized("G_INSTRUCTIONS", "instructions") + " (" + (index + 1) + "/" + this.listCount + ")");
            heading.setFont(this.boldFont);
            heading.setColor(Assets.textPalette);
            title = new Screen(new Animation(heading));
            title.setTop(0);
            page.add(title);
        }
        final Vector lines = new Vector();
        int start = 0;
        int newline;
        for (; start < text.length() && (newline = text.indexOf("\n", start)) != -1; start = newline + 1) {
            // a line ends at "\n" or at "\r\n"
            lines.addElement(text.substring(start, newline > start && text.charAt(newline - 1) == '\r' ? newline - 1 : newline));
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start, text.length()));
        }
        final Enumeration elements = lines.elements();
        int top;
        if (title != null) {
            top = title.getBottom() + Assets.tileSize;
        }
        else {
            top = 0;
        }
        while (elements.hasMoreElements()) {
            String line;
            if ((line = elements.nextElement().toString()).length() != 0) {
                Screen row;
                // A line wrapped in angle brackets goes to the createTaggedLine hook instead of
                // plain wrapping.
                if (line.startsWith("<") && line.endsWith(">")) {
                    row = this.createTaggedLine(line);
                }
                else {
                    final WrappedLabel block = new WrappedLabel(line);
                    block.setFont(this.normalFont);
                    block.setColor(Assets.textPalette);
                    block.wrapToWidth(GameCanvas.width - (Assets.textInset << 1));
                    row = new Screen(new Animation(block));
                }
                row.setTop(top);
                page.add(row);
                top = row.getBottom() + Assets.tileSize;
            }
        }
        // Bottom of the last row plus one tile; updateGame and updateScrollArrows compare it with
        // the space between the bars.
        this.contentHeight = top;
        page.pack();
        page.pack();
        return page;
    }

    /**
     * Default for tagged lines: a placeholder label. Subclasses override it to render their own
     * markup.
     */
    public Screen createTaggedLine(final String line) {
        return new Screen(new Animation(new WrappedLabel("undefined")));
    }

    /**
     * Empty hook called in showOptions before the chooser is built, for subclasses to add to the
     * menu.
     */
    protected void prepareMenu() {}

    protected void customizeScreen(final Container screen) {}

    /**
     * Sets a full-canvas clip so the whole screen repaints, and tells whichever game exists,
     * current or suspended, that it is visible again.
     */
    private void refreshView() {
        GameCanvas.instance.clipOverride = new int[]{0, 0, GameCanvas.width, GameCanvas.height};
        if (this.currentScreen instanceof GameMode) {
            ((GameMode) this.currentScreen).onShow();
        }
        else if (this.suspendedScreen != null) {
            ((GameMode) this.suspendedScreen).onShow();
        }
        this.flushRepaint();
    }

    /**
     * Undoes openInstructions or openAbout: restores the saved backdrop colour and disposes the
     * page, the overlay and the arrow layer. The caller disposes helpLayer itself.
     */
    public void closePages() {
        if (this.currentScreen != null) {
            this.currentScreen.dispose();
        }
        this.setBackground(Assets.clipColors);
        this.helpOverlay.clear();
        this.helpOverlay.dispose();
        this.pageLayer.dispose();
        this.helpOverlay = null;
        this.fontHolder = null;
        System.gc();
    }

    /**
     * Frees chooser and carousel resources before a game or a full-screen page starts. The current
     * screen is disposed only when no game is suspended, because in that case it is the chooser.
     */
    private void releaseMenu() {
        if (this.buttonSprites != null) {
            this.buttonSprites.clear();
            this.buttonSprites = null;
        }
        if (this.buttonHighlights != null) {
            this.buttonHighlights.clear();
            this.scoreDigits.clear();
            this.scoreLabel.clear();
        }
        this.releaseResources();
        if (this.optionsPanel != null) {
            this.optionsPanel.dispose();
        }
        if (this.optionsMenu != null) {
            this.optionsMenu.dispose();
        }
        this.optionsPanel = null;
        this.optionsMenu = null;
        if (this.suspendedScreen == null && this.currentScreen != null) {
            this.currentScreen.dispose();
        }
    }

    /**
     * Subclass hook called from releaseMenu to free game-specific menu resources.
     */
    public abstract void releaseResources();

    /**
     * arrows.png is a grid of arrowWidth by arrowHeight cells. The top row holds slot 1 (used on
     * the left), slot 3 (used on the right) and the back arrow; the second row holds slot 0 (used
     * at the top) and slot 2 (used at the bottom). If loading fails, the four slots get empty
     * animations.
     */
    public void loadArrows() {
        this.arrowSprites = new Animation[4];
        Image image;
        try {
            image = GameCanvas.createImage("arrows.png");
        }
        catch (Exception ex) {
            this.arrowSprites[3] = new Animation();
            this.arrowSprites[1] = new Animation();
            this.arrowSprites[0] = new Animation();
            this.arrowSprites[2] = new Animation();
            return;
        }
        this.arrowSprites[1] = new Animation(image, 0, 0, Assets.arrowWidth, Assets.arrowHeight, 1);
        this.arrowSprites[3] = new Animation(image, Assets.arrowWidth, 0, Assets.arrowWidth, Assets.arrowHeight, 1);
        this.arrowSprites[0] = new Animation(image, 0, Assets.arrowHeight, Assets.arrowWidth, Assets.arrowHeight, 1);
        this.arrowSprites[2] = new Animation(image, Assets.arrowWidth, Assets.arrowHeight, Assets.arrowWidth, Assets.arrowHeight, 1);
        this.arrowSprite = new Animation(image, Assets.arrowWidth << 1, 0, Assets.arrowWidth, Assets.arrowHeight, 1);
    }

    private static Image loadOptionsImage() {
        if (Assets.optionsImage == null) {
            try {
                Assets.optionsImage = GameCanvas.createImage("options.png");
            }
            catch (Exception ex) {}
        }
        return Assets.optionsImage;
    }

    /**
     * Builds a fresh carousel tagged 12050 so its choices reach selectOption through onAction.
     * Layout comes from the static option fields. If this fails the trace is printed and
     * optionsPanel keeps its old value.
     */
    private final void createOptionsPanel() {
        try {
            final Image image = Assets.loadOptionsImage();
            final Animation icons = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
            final CarouselMenu panel = new CarouselMenu(this, icons, this.getFontHolder());
            panel.attrs[2] = 12050;
            panel.setOffsetY(Assets.tileSize / 3);
            panel.setMargin(Assets.optionMargin);
            panel.setPadding(Assets.optionPad);
            panel.setGap(Assets.optionGap);
            panel.setScrollFlags(Assets.optionStep);
            panel.setBorderColor(Assets.optionTints);
            panel.setFillColor(null);
            this.optionsPanel = panel;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * buttons.png holds three cells side by side, and the static cell size is overwritten from it:
     * a 300x100 sheet gives three 100x100 cells at x = 0, 100 and 200. The count limit stops the
     * loops after three frames.
     */
    private static Layer[] loadButtonImages() {
        Image image = null;
        int x = 0;
        int y = 0;
        int count = 0;
        final Layer[] frames = new Layer[3];
        try {
            image = GameCanvas.createImage("buttons.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Assets.cellWidth = image.getWidth() / 3;
        Assets.cellHeight = image.getHeight();
        for (; y < image.getHeight() && count < 3; y += Assets.cellHeight) {
            for (; x < image.getWidth() && count < 3; x += Assets.cellWidth, count++) {
                frames[count] = new ImageBackground(0, 0, image, new int[]{x, y, Assets.cellWidth, Assets.cellHeight}, null);
            }
            x = 0;
        }
        return frames;
    }

    /**
     * Paints each game's button image: the button sprite, the "top" label and that game's best
     * score. Text mode first fills the image and centres label and digits: an 84-wide image with a
     * 35-wide label and 42-wide digits gives left = 3 + buttonOffsetX. The loop leaves the sprite
     * on frame 2, so the last line restores the current game's frame.
     */
    private void drawButtons() {
        final NumberDisplay digits = new NumberDisplay(0, 0, Assets.scoreDigitCount, this.scoreDigits);
        digits.setExtraWidth(1);
        final Screen label = new Screen(this.scoreLabel);
        digits.getBounds();
        label.getBounds();
        label.setTop(0);
        digits.setTop(0);
        label.setLeft(0);
        digits.setLeft(label.getRight());
        for (int i = 0; i < 3; i++) {
            digits.setValue(this.highScores[i]);
            final Image image = this.buttonImages[i];
            final Graphics graphics = image.getGraphics();
            this.buttonSprites.setFrame(i);
            if (Assets.imageDigits) {
                this.buttonSprites.draw(graphics, Assets.cellWidth / 2 - Assets.buttonOffsetX, 0 - Assets.cellHeight / 2 + (Assets.tileSize + Assets.buttonOffsetY));
                label.paint(0, 0, graphics);
                digits.paint(0, 0, graphics);
            }
            else {
                digits.setExtraWidth(this.textRenderer.kerning);
                final int left = (image.getWidth() - (label.getBounds()[2] + digits.getBounds()[2])) / 2 + Assets.buttonOffsetX;
                graphics.setColor(Assets.optionBackground[0], Assets.optionBackground[1], Assets.optionBackground[2]);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                this.buttonSprites.draw(graphics, image.getWidth() / 2, image.getHeight() - Assets.cellHeight / 2 + Assets.buttonOffsetY);
                label.paint(left, 0, graphics);
                digits.paint(left, 0, graphics);
            }
        }
        this.buttonSprites.setFrame(this.currentGame);
    }

    /**
     * Returns the cached id when the sound was loaded before. Otherwise it reads the named entry
     * from the /audio.dat archive and registers it with the manager. On failure it returns -1 and
     * caches nothing, so the next call tries again.
     */
    public final int loadSound(final String name) {
        if (this.soundIds.containsKey(name)) {
            return (Integer) this.soundIds.get(name);
        }
        int id = -1;
        try {
            id = GameCanvas.manager.loadSound(Assets.readEntry(ResourceHost.getResourceAsStream("/audio.dat"), name), 1);
            this.soundIds.put(name, new Integer(id));
        }
        catch (Exception ex) {
            System.out.println("Error Loading Sound '" + name + "'");
        }
        return id;
    }

    /**
     * The order matters: the cursor needs the font's line height, and loadSettings runs after
     * sound is switched on so a stored "off" and volume win. Without a "Default-Language"
     * application property the language chooser opens; otherwise the suffix becomes "_" plus that
     * value and the first splash opens.
     */
    public void initGame() {
        this.startTimer(24);
        GameCanvas.soundOn = true;
        GameCanvas.manager.setVolume(Assets.soundVolume);
        Assets.clickSoundId = this.loadSound("click");
        this.loadArrows();
        this.loadTitleFont();
        this.createCursor();
        this.highScoreScreen = new HighScoreScreen(this, 3, 10);
        this.loadSettings();
        if (Assets.moreGamesEnabled) {
            final String gmgMode = GameCanvas.getMIDlet().getAppProperty("GMG-Mode");
            this.purchaseUrl = GameCanvas.getMIDlet().getAppProperty("GMG-URL");
            if (gmgMode == null || this.purchaseUrl == null || gmgMode.toLowerCase().equals("off")) {
                Assets.moreGamesEnabled = false;
            }
        }
        if (Assets.moreGamesEnabled) {
            Assets.optionCount++;
        }
        if (GameCanvas.getMIDlet().getAppProperty("Default-Language") == null) {
            this.changeMode((byte) 116);
            if (this.needsRotation()) {
                this.setFullClip(this.getWidth(), this.getHeight());
                return;
            }
            return;
        }
        this.localeSuffix = "_" + GameCanvas.getMIDlet().getAppProperty("Default-Language");
        this.changeMode((byte) 101);
        if (this.needsRotation()) {
            this.setFullClip(this.getWidth(), this.getHeight());
            return;
        }
    }

    /**
     * Runs every tick. It counts down the delayed click, ends a game flagged by markReloadPending,
     * scrolls text pages while UP or DOWN is held, and forwards held UP/DOWN to the carousel when
     * visibleOptions is set.
     */
    public final void updateGame() {
        if (this.pendingFrames > 0) {
            this.pendingFrames--;
            if (this.pendingFrames == 0) {
                this.playClick();
                super.text = super.text + "s:";
            }
        }
        // The score is read and submitted before the game is disposed. A score that makes the
        // table opens name entry (mode 114); otherwise the chooser is rebuilt and the carousel or
        // plain chooser is shown according to returnToChooser.
        if (this.reloadPending) {
            if (this.suspendedScreen == null) {
                this.suspendedScreen = this.currentScreen;
            }
            final int score = ((GameMode) this.suspendedScreen).getScore();
            this.submitScore(score);
            ((GameMode) this.suspendedScreen).dispose();
            if (this.optionsPanel != null) {
                this.optionsPanel.dispose();
            }
            this.suspendedScreen.dispose();
            this.removeScreen(this.suspendedScreen);
            this.suspendedScreen = null;
            this.currentScreen = null;
            this.reloadPending = false;
            if (((HighScoreScreen) this.highScoreScreen).containsScore(this.currentGame, score, false)) {
                this.playClick();
                this.mode = 114;
                ((HighScoreScreen) this.highScoreScreen).showNameEntry(this.currentGame, score);
            }
            else {
                this.changeMode((byte) 103);
                if (!this.returnToChooser) {
                    this.mode = 111;
                    this.showOptionsMenu();
                }
                else {
                    this.mode = 110;
                }
                this.returnToChooser = false;
            }
        }
        // Scrolls one tile per tick, only when the page is taller than the space between the bars.
        // With height 208, tile 12 and contentHeight 300, scrolling down stops at top = 208 - 12 -
        // 300 = -104, and scrolling up stops at top = 12.
        if (this.mode == 104 || this.mode == 108) {
            final Container page = this.currentScreen;
            if (!this.isKeyDown(UP) && !this.isKeyDown(KEY_NUM2)) {
                if ((this.isKeyDown(DOWN) || this.isKeyDown(KEY_NUM8)) && this.contentHeight > GameCanvas.height - (Assets.tileSize << 1)) {
                    if (page.getBounds()[1] + this.contentHeight > GameCanvas.height - Assets.tileSize) {
                        page.setTop(Math.max(page.getBounds()[1] - Assets.tileSize, GameCanvas.height - Assets.tileSize - this.contentHeight));
                    }
                }
            }
            else if (this.contentHeight > GameCanvas.height - (Assets.tileSize << 1)) {
                if (page.getBounds()[1] < Assets.tileSize) {
                    page.setTop(Math.min(page.getBounds()[1] + Assets.tileSize, Assets.tileSize));
                    return;
                }
            }
            return;
        }
        if (this.mode == 111 && Assets.visibleOptions > -1) {
            if (this.isKeyDown(UP)) {
                this.optionsPanel.onKeyPressed(UP);
                return;
            }
            if (this.isKeyDown(DOWN)) {
                this.optionsPanel.onKeyPressed(DOWN);
            }
        }
    }

    /**
     * The question is centred, "yes" sits at the bottom right (id 25071) and "no" at the bottom
     * left (id 25072). onKeyDown's 112/117 case reads the keys. Callers may switch the mode to 117
     * afterwards.
     */
    private void showConfirm(final String question) {
        this.mode = 112;
        this.confirmLayer = new Container(0, 0, GameCanvas.width, GameCanvas.height);
        Assets.colorsA = new int[]{111, 99, 70};
        Assets.colorsB = new int[]{213, 190, 133};
        Assets.colorsC = new int[]{129, 109, 76};
        this.createLabelItem(this.confirmLayer, question, (short) 0, 0);
        final Screen yesItem = this.createLabelItem(this.confirmLayer, Assets.keyHints ? ("# " + this.getLocalized("G_YES", "yes")) : this.getLocalized("G_YES", "yes"), (short) 0, 0);
        yesItem.setBottom(GameCanvas.height - 1);
        yesItem.setRight(GameCanvas.width - 1);
        yesItem.attrs[2] = 25071;
        yesItem.listener = this;
        final Screen noItem = this.createLabelItem(this.confirmLayer, Assets.keyHints ? ("* " + this.getLocalized("G_NO", "no")) : this.getLocalized("G_NO", "no"), (short) 0, 0);
        noItem.setBottom(GameCanvas.height - 1);
        noItem.setLeft(0);
        noItem.attrs[2] = 25072;
        noItem.listener = this;
        this.pushScreen(this.confirmLayer);
    }

    private boolean needsRotation() {
        this.getWidth();
        this.getHeight();
        return false;
    }

    /**
     * Saves the current clip so sizeChanged can put it back, then clips to the given size.
     */
    private void setFullClip(final int clipWidth, final int clipHeight) {
        this.savedClip = GameCanvas.clipRect;
        GameCanvas.clipRect = new int[]{0, 0, clipWidth, clipHeight};
        GameCanvas.instance.clipSet = false;
    }

    public final void cleanup() {
        GameCanvas.manager.stopAll();
    }

    /**
     * Stops all sound, then asks the MIDlet to end the application.
     */
    public final void stopMovie() {
        if (GameCanvas.manager != null) {
            GameCanvas.manager.stopAll();
        }
        this.pendingFrames = 0;
        System.out.println("*********************************************************");
        System.out.println("**\t\t\t\t\t\tMovie Stopped\t\t\t\t\t**");
        System.out.println("*********************************************************");
        ((MenuMIDlet) GameCanvas.getMIDlet()).notifyDestroyed();
    }

    /**
     * Acts only in mode 115 when the canvas becomes at least as tall as it is wide. It restores
     * the clip that setFullClip saved and repaints.
     */
    public void sizeChanged(final int newWidth, final int newHeight) {
        if (newHeight >= newWidth && this.mode == 115) {
            GameCanvas.clipRect = this.savedClip;
            GameCanvas.instance.clipSet = false;
            this.refreshView();
        }
    }

    /**
     * On menu screens with no suspended game, it starts the 72-tick countdown to a click. In the
     * other modes, such as splashes, language choice, play or ads, or while a game is suspended,
     * it repaints at once and stops sound unless the current game says it cannot pause.
     */
    public final void resume() {
        super.text = super.text + "r:";
        this.resetFrameTimer();
        if (this.mode != 0 && this.mode != 116 && this.mode != 107 && this.mode != 109 && this.mode != 102 && this.mode != 101 && this.mode != 119
                && this.mode != 120 && this.suspendedScreen == null) {
            this.pendingFrames = 72;
            return;
        }
        this.refreshView();
        if (this.currentScreen == null || !(this.currentScreen instanceof GameMode) || ((GameMode) this.currentScreen).canPause()) {
            GameCanvas.manager.stopAll();
            this.pendingFrames = 0;
        }
    }

    /**
     * A game that cannot pause keeps running with sound stopped; otherwise setSuspended(true)
     * moves it under the options carousel.
     */
    public final void pause() {
        super.text = super.text + "p:";
        this.resetFrameTimer();
        GameCanvas.manager.stopAll();
        this.pendingFrames = 0;
        if (this.currentScreen instanceof GameMode && !((GameMode) this.currentScreen).canPause()) {
            return;
        }
        this.setSuspended(true);
    }

    /**
     * Suspending works only during play (107/109) with nothing already suspended: it sets a full
     * clip, pauses the game, clears its 1024 flag, parks it in suspendedScreen and opens the
     * carousel. Resuming reverses this and requires suspendedScreen to be set. It always returns
     * to mode 107, even for a game opened as 109.
     */
    public final void setSuspended(final boolean suspend) {
        if (suspend) {
            if (this.suspendedScreen == null && (this.mode == 107 || this.mode == 109)) {
                System.gc();
                this.savedClip = GameCanvas.clipRect;
                GameCanvas.clipRect = new int[]{0, 0, GameCanvas.width, GameCanvas.height};
                GameCanvas.instance.clipSet = false;
                GameCanvas.manager.stopAll();
                ((GameMode) this.currentScreen).setPaused(true);
                this.currentScreen.setFlag(1024, false);
                this.suspendedScreen = this.currentScreen;
                this.currentScreen = null;
                this.showOptionsMenu();
                return;
            }
            GameCanvas.manager.stopAll();
            this.pendingFrames = 0;
            return;
        }
        if (this.optionsPanel != null) {
            this.optionsPanel.dispose();
        }
        GameCanvas.clipRect = this.savedClip;
        GameCanvas.instance.clipSet = false;
        this.suspendedScreen.setFlag(1024, true);
        this.currentScreen = this.suspendedScreen;
        this.refreshView();
        super.paused = false;
        ((GameMode) this.currentScreen).setPaused(false);
        this.suspendedScreen = null;
        this.mode = 107;
    }

    /**
     * Key releases matter only to a running game.
     */
    public final void onKeyUp(final int key) {
        switch (this.mode) {
            case 107:
            case 109:
                this.currentScreen.onKeyReleased(key);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a key press on the current mode. gameAction is the key's mapped game action, and
     * some cases test the raw key as well.
     */
    public final void onKeyDown(final int key) {
        final int gameAction = this.getGameAction(key);
        switch (this.mode) {
            // Any key skips a splash: the screen is removed and onRemoved runs, just as it would
            // after the timeout.
            case 101:
                this.removeScreen(this.currentScreen);
                this.resetClip();
                this.onRemoved(this.currentScreen);
                return;
            case 102:
                this.removeScreen(this.currentScreen);
                this.resetClip();
                this.onRemoved(this.currentScreen);
                return;
            case 103:
            case 110:
                this.optionsMenu.onKeyPressed(key);
                break;
            case 104:
            case 108:
                // UP and DOWN are ignored here because updateGame scrolls while they are held.
                // LEFT and RIGHT page with wrap-around: LEFT on page 0 goes to the last page. Any
                // other key closes the pages and returns to the carousel, re-showing a suspended
                // game under it.
                switch (gameAction) {
                    case UP:
                    case DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        return;
                    case LEFT:
                    case KEY_NUM4:
                        if (this.listIndex == 0) {
                            this.listIndex = this.listCount - 1;
                        }
                        else {
                            this.listIndex--;
                        }
                        this.showPage(this.listIndex);
                        this.updateScrollArrows();
                        return;
                    case RIGHT:
                    case KEY_NUM6:
                        if (this.listIndex == this.listCount - 1) {
                            this.listIndex = 0;
                        }
                        else {
                            this.listIndex++;
                        }
                        this.showPage(this.listIndex);
                        this.updateScrollArrows();
                        return;
                    default: {
                        this.closePages();
                        this.helpLayer.dispose();
                        if (this.suspendedScreen == null) {
                            this.changeMode((byte) 103);
                            this.showOptionsMenu();
                            return;
                        }
                        this.suspendedScreen.show();
                        this.showOptionsMenu();
                        return;
                    }
                }
            case 107:
            case 109:
                // Key 0 pauses the game; every other key goes to it.
                if (key != KEY_NUM0 && gameAction != KEY_NUM0) {
                    this.currentScreen.onKeyPressed(key);
                    return;
                }
                this.pause();
                return;
            case 111: {
                final CarouselMenu panel = (CarouselMenu) this.optionsPanel;
                // When the focused carousel item is the volume item (8), LEFT and RIGHT step the
                // volume by 10 and save it, and the carousel still gets the key afterwards. From
                // 30, LEFT gives 20 and the label "volume: 2"; from 10, LEFT reaches 0 and
                // switches sound off. RIGHT caps at 100 and plays a click when it turns sound back
                // on with no game suspended.
                if (panel.getSelectedAttr() == 8) {
                    switch (gameAction) {
                        case LEFT: {
                            if ((Assets.soundVolume -= 10) <= 0) {
                                Assets.soundVolume = 0;
                                GameCanvas.soundOn = false;
                                panel.setItemText(8, null, this.getLocalized("G_SOUND_IS_OFF", "sound is off"));
                                GameCanvas.manager.stopAll();
                                this.pendingFrames = 0;
                                this.saveSettings();
                                return;
                            }
                            panel.setItemText(8, null, this.getLocalized("G_VOLUME", "volume") + ": " + Assets.soundVolume / 10);
                            GameCanvas.manager.setVolume(Assets.soundVolume);
                            this.saveSettings();
                            break;
                        }
                        case RIGHT: {
                            if ((Assets.soundVolume += 10) > 100) {
                                Assets.soundVolume = 100;
                            }
                            final boolean wasOn = GameCanvas.soundOn;
                            GameCanvas.soundOn = true;
                            if (!wasOn && this.suspendedScreen == null) {
                                this.playClick();
                            }
                            panel.setItemText(8, null, this.getLocalized("G_VOLUME", "volume") + ": " + Assets.soundVolume / 10);
                            GameCanvas.manager.setVolume(Assets.soundVolume);
                            this.saveSettings();
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.optionsPanel.onKeyPressed(key);
                return;
            }
            case 112:
            case 117:
                // gameAction 15, the star key or key 1 answer the "* no" label and close the
                // dialog. gameAction 17, the pound key or key 3 answer "# yes": the quit dialog
                // (112) ends the app, and the extra-games dialog (117) opens the URL and ends, or
                // closes the dialog if opening fails.
                if (gameAction != 15 && key != KEY_STAR && key != KEY_NUM1) {
                    if (gameAction != 17 && key != KEY_POUND && key != KEY_NUM3) {
                        break;
                    }
                    if (this.mode == 112) {
                        this.stopMovie();
                        return;
                    }
                    if (this.openUrl()) {
                        this.stopMovie();
                        this.mode = 111;
                        break;
                    }
                    this.closeConfirm();
                    return;
                }
                this.closeConfirm();
                return;
            case 113:
                this.closeHighScores();
                return;
            case 114:
                ((HighScoreScreen) this.highScoreScreen).onKeyPressed(key);
                return;
            case 115:
                return;
            // Language chooser: UP and DOWN move the focus with wrap-around. FIRE saves the
            // choice, drops the chooser, loads that language's strings and starts the splash
            // sequence.
            case 116:
                if (gameAction == UP) {
                    this.focusedMenuIndex--;
                    if (this.focusedMenuIndex < 0) {
                        this.focusedMenuIndex = this.menuItems.size() - 1;
                    }
                    this.selectMenuItem(this.focusedMenuIndex);
                    return;
                }
                if (gameAction == DOWN) {
                    this.focusedMenuIndex++;
                    if (this.focusedMenuIndex == this.menuItems.size()) {
                        this.focusedMenuIndex = 0;
                    }
                    this.selectMenuItem(this.focusedMenuIndex);
                    return;
                }
                if (gameAction == FIRE) {
                    this.saveSettings();
                    this.currentScreen.dispose();
                    this.getDisplayManager().remove(this.currentScreen);
                    this.menuItems = null;
                    this.focusFrame = null;
                    System.gc();
                    this.loadProperties(true);
                    this.changeMode((byte) 101);
                    return;
                }
                break;
            case 118:
                if (gameAction != KEY_POUND && gameAction != 17) {
                    break;
                }
                this.stopMovie();
                return;
            // Only active when a buy URL is set. gameAction 15 or 42 closes the screen once the
            // countdown is over; 17 or 35 opens the buy URL.
            case 120: {
                final String buyUrl;
                if ((buyUrl = this.getProperty("AD_BUYNOW_URL_ML")) != null && buyUrl.length() != 0) {
                    switch (gameAction) {
                        case 15:
                        case 42:
                            if (this.remainingLives <= 0) {
                                this.currentScreen.dispose();
                                return;
                            }
                            break;
                        case 17:
                        case 35:
                            this.purchaseUrl = buyUrl;
                            this.openUrl();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Removes the dialog and rebuilds the carousel.
     */
    private void closeConfirm() {
        this.confirmLayer.dispose();
        this.showOptionsMenu();
    }

    public int getRepeatDelay(final int key) {
        return 250;
    }

    public int getRepeatInterval(final int key) {
        return 250;
    }

    /**
     * Clears everything on the display manager, rebuilds the chooser and shows the carousel, or
     * only the chooser when returnToChooser is set.
     */
    private void closeHighScores() {
        this.boardScreen.clear();
        this.boardScreen.dispose();
        this.boardScreen = null;
        this.getDisplayManager().clear();
        this.changeMode((byte) 103);
        if (!this.returnToChooser) {
            this.showOptionsMenu();
            return;
        }
        this.mode = 110;
    }

    /**
     * Resets the shared clip array in place to the whole canvas, undoing the narrowed clip of a
     * transparent splash.
     */
    private final void resetClip() {
        GameCanvas.clipRect[0] = 0;
        GameCanvas.clipRect[1] = 0;
        GameCanvas.clipRect[2] = GameCanvas.width;
        GameCanvas.clipRect[3] = GameCanvas.height;
        super.clipSet = false;
    }

    /**
     * Called when a screen is removed, for example after its timeout: splash 1 leads to splash 2
     * and then to the chooser, and both ad screens lead to the chooser. Splash 1 also drops its
     * black background, and each splash image is released from the cache.
     */
    public final void onRemoved(final Screen screen) {
        switch (screen.attrs[2]) {
            case 101:
                this.resetClip();
                this.currentScreen.setColor(null);
                this.currentScreen.clear();
                GameCanvas.releaseImage("splash_1.png");
                this.changeMode((byte) 102);
                return;
            case 102:
                this.resetClip();
                this.currentScreen.clear();
                GameCanvas.releaseImage("splash_2.png");
                this.changeMode((byte) 103);
                return;
            case 119:
                this.resetClip();
                this.currentScreen.clear();
                this.changeMode((byte) 103);
                return;
            case 120:
                this.resetClip();
                this.currentScreen.clear();
                this.changeMode((byte) 103);
                break;
            default:
                break;
        }
    }

    public final void onAnimationEnd(final Screen screen, final Animation animation) {}

    public final boolean onUpdate(final Screen screen) {
        return true;
    }

    public final boolean onCollision(final Screen screen) {
        return true;
    }

    public final boolean onControlEvent(final Screen screen, final int axis, final int event) {
        return true;
    }

    /**
     * Arrows blink only when the page is taller than the space between the one-tile bars;
     * otherwise the arrow layer is hidden.
     */
    private final void updateScrollArrows() {
        if (this.contentHeight > GameCanvas.height - (Assets.tileSize << 1)) {
            this.pageLayer.setState(Picker.blinkState);
            return;
        }
        this.pageLayer.hide();
    }

    /**
     * Dispatches on the id of the screen that fired: 14 is a chooser cell, 12050 a carousel
     * choice, 12052 the score board and 25072 the countdown label. A splash reports like a FIRE
     * key press.
     */
    public final void onAction(final Screen screen, final int action) {
        switch (screen.attrs[2]) {
            case 14:
                switch (action) {
                    case 15:
                        screen.setState(0);
                        this.showOptionsMenu();
                        return;
                    default:
                        return;
                }
            case 16:
                switch (action) {
                    case 18: {
                        final Layer frame = ((Animation) null).getCurrentFrame();
                        int index;
                        for (index = 0; index < ((Object[]) null).length && null != frame; index++) {}
                        screen.setState(0);
                        this.selectOption(index);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 101:
            case 102:
                this.onKeyDown(FIRE);
                return;
            case 12050:
                this.selectOption(action);
                return;
            case 12052:
                this.closeHighScores();
                return;
            case 25072:
                if (action == 2) {
                    this.remainingLives--;
                    this.refreshPauseItem();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one carousel choice; the numbers match the ids given in showOptionsMenu.
     */
    private void selectOption(final int option) {
        this.mode = 18;
        switch (option) {
            case 0:
                this.releaseMenu();
                this.changeMode((byte) 107);
                return;
            // "Continue" either loads the saved game or, with a game suspended, resumes it.
            case 1:
                if (this.suspendedScreen == null) {
                    this.releaseMenu();
                    this.changeMode((byte) 109);
                    return;
                }
                this.returnToChooser = false;
                this.setSuspended(false);
                return;
            case 2:
                if (this.suspendedScreen == null) {
                    this.releaseMenu();
                }
                else {
                    this.optionsPanel.dispose();
                }
                this.changeMode((byte) 104);
                return;
            case 3: {
                GameCanvas.soundOn = false;
                GameCanvas.manager.stopAll();
                this.pendingFrames = 0;
                ((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
                ((ActionHandler) this.optionsPanel).onAction(null, 12051);
                this.mode = 111;
                this.saveSettings();
                return;
            }
            // With a game suspended, "choose game" asks it to quit and resumes it so it can
            // finish; returnToChooser then routes the end of the game back to the chooser. Without
            // one, the carousel closes and the chooser becomes active again.
            case 4:
                if (this.suspendedScreen != null) {
                    this.returnToChooser = true;
                    ((GameMode) this.suspendedScreen).requestQuit();
                    final Container game = this.suspendedScreen;
                    this.setSuspended(false);
                    game.setFlag(1024, false);
                    return;
                }
                this.focusIndex = 0;
                this.optionsPanel.dispose();
                this.mode = 110;
                this.optionsMenu.resume();
                return;
            // "Exit" with a game suspended ends that game as above, but returns to the carousel;
            // with no game it asks for confirmation.
            case 5:
                this.returnToChooser = false;
                if (this.suspendedScreen != null) {
                    ((GameMode) this.suspendedScreen).requestQuit();
                    final Container game = this.suspendedScreen;
                    this.setSuspended(false);
                    game.setFlag(1024, false);
                    return;
                }
                this.showConfirm(this.getLocalized("G_QUIT", "Are you sure you want to quit?"));
                break;
            case 6: {
                GameCanvas.soundOn = true;
                ((Animation) null).getFrames()[((Animation) null).getFrame()] = null;
                ((ActionHandler) this.optionsPanel).onAction(null, 12051);
                this.mode = 111;
                this.saveSettings();
                if (this.currentScreen instanceof GameMode) {
                    ((GameMode) this.currentScreen).playTheme();
                    return;
                }
                if (this.suspendedScreen == null) {
                    this.playClick();
                    return;
                }
                break;
            }
            case 7:
                if (this.suspendedScreen == null) {
                    this.releaseMenu();
                }
                else {
                    this.optionsPanel.dispose();
                }
                this.changeMode((byte) 108);
                return;
            // Toggles sound. Turning it on with volume 0 raises the volume to 10 so the label
            // reads "volume: 1", and it plays a click only when no game is suspended.
            case 8: {
                if (GameCanvas.soundOn) {
                    ((CarouselMenu) this.optionsPanel).setItemText(8, null, this.getLocalized("G_SOUND_IS_OFF", "sound is off"));
                    GameCanvas.soundOn = false;
                    GameCanvas.manager.stopAll();
                    this.pendingFrames = 0;
                }
                else {
                    if (Assets.soundVolume < 10) {
                        Assets.soundVolume = 10;
                    }
                    ((CarouselMenu) this.optionsPanel).setItemText(8, null, this.getLocalized("G_VOLUME", "volume") + ": " + Assets.soundVolume / 10);
                    GameCanvas.soundOn = true;
                    if (this.suspendedScreen == null) {
                        this.playClick();
                    }
                }
                this.saveSettings();
                this.mode = 111;
                return;
            }
            case 9:
                this.releaseMenu();
                this.changeMode((byte) 113);
                return;
            case 10:
                this.showConfirm(this.getLocalized("G_GMG", "Are you sure you want to quit the application to get more games?"));
                this.mode = 117;
                return;
            default:
                break;
        }
    }

    /**
     * Builds a new carousel. "New game" and "high scores" are offered only with no game suspended;
     * "continue" appears when a game is suspended or when openSave finds a save. The sound item
     * uses id 8 and the extra flags that let onKeyDown adjust it in place.
     */
    public final void showOptionsMenu() {
        System.out.println("Adding Options");
        this.createOptionsPanel();
        final Animation[] icons = this.getMenuIcons();
        final CarouselMenu panel = (CarouselMenu) this.optionsPanel;
        if (this.optionsMenu != null) {
            this.optionsMenu.activate();
        }
        if (this.suspendedScreen == null) {
            panel.addItem(this.getLocalized("G_NEW_GAME", "new game"), icons[0], 0);
        }
        if (this.suspendedScreen == null) {
            try {
                this.openSave();
                panel.addItem(this.getLocalized("G_CONTINUE_GAME", "continue game"), icons[1], 1);
            }
            catch (Exception ex) {}
        }
        else if (this.suspendedScreen != null) {
            panel.addItem(this.getLocalized("G_CONTINUE_GAME", "continue game"), icons[1], 1);
        }
        if (Assets.showInstructions || this.suspendedScreen == null) {
            panel.addItem(this.getLocalized("G_INSTRUCTIONS", "instructions"), icons[2], 2);
        }
        if (GameCanvas.soundOn) {
            panel.addItemWithFlags(this.getLocalized("G_VOLUME", "volume") + ": " + Assets.soundVolume / 10, icons[3], 8, true, false);
        }
        else {
            panel.addItemWithFlags(this.getLocalized("G_SOUND_IS_OFF", "sound is off"), icons[3], 8, true, false);
        }
        if (this.suspendedScreen == null) {
            panel.addItem(this.getLocalized("G_HIGHSCORES", "highscores"), icons[7], 9);
        }
        if (Assets.hasAbout && (Assets.showInstructions || this.suspendedScreen == null)) {
            panel.addItem(this.getLocalized("G_ABOUT_GAME", "about game"), icons[4], 7);
        }
        panel.addItem(this.getLocalized("G_CANCEL_CHOICE", "choose game"), icons[6], 4);
        panel.addItem(this.getLocalized("G_EXIT_GAME", "exit game"), icons[5], 5);
        if (Assets.moreGamesEnabled) {
            panel.addItem(this.getLocalized("G_GET_MORE_GAMES", "more games"), icons[5], 10);
        }
        // The carousel slides in to bottomY and is drawn above the suspended game at depth 1024.
        if (Assets.visibleOptions > 0) {
            panel.setVisibleCount(Assets.visibleOptions);
        }
        panel.position[0] = GameCanvas.width / 2;
        panel.slideTo(2, Assets.bottomY);
        panel.prepareDismiss(2);
        this.mode = 111;
        this.optionsPanel.depth = 1024;
        this.pushScreen(this.optionsPanel);
    }

    /**
     * Creates optionCount icon slots once and reuses them on later calls.
     */
    private Animation[] getMenuIcons() {
        if (this.menuImages == null) {
            this.menuImages = new Animation[Assets.optionCount];
            try {
                GameCanvas.createImage("options.png");
                for (int i = 0; i < Assets.optionCount; i++) {
                    this.menuImages[i] = new Animation();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this.menuImages;
    }

    /**
     * Hands purchaseUrl to the platform. On any failure it shows a "Connection Error" label for 36
     * ticks and returns false; on success it stops sound and returns true.
     */
    private boolean openUrl() {
        int failed = 0;
        try {
            GameCanvas.getMIDlet().platformRequest(this.purchaseUrl);
            GameCanvas.manager.stopAll();
            this.pendingFrames = 0;
        }
        catch (ConnectionNotFoundException ex) {
            ex.getMessage();
            failed = 1;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            failed = 1;
        }
        if (failed != 0) {
            this.createLabelItem(this.getDisplayManager(), this.getLocalized("G_CONNECTION_ERROR", "Connection Error"), (short) 0, 36);
        }
        if (failed == 0) {
            return true;
        }
        return false;
    }

    public static Image loadImage(final String name) {
        return GameCanvas.createImage(name);
    }

    // archive layout: entries of [short nameLength][name][int offset][int size], data follows after offset
    public static byte[] readEntry(final InputStream stream, final String name) {
        // A name that does not match skips its 8 bytes of offset and size. On a match, the offset
        // is skipped from the position just after that entry's size field before the data is read.
        // Running past the end throws, which closes the stream and is rethrown unchecked.
        try {
            final DataInputStream data = new DataInputStream(stream);
            while (true) {
                final byte[] nameBytes = new byte[data.readShort()];
                Assets.readFully(stream, nameBytes, nameBytes.length);
                if (name.equals(new String(nameBytes))) {
                    final int offset = data.readInt();
                    final int size = data.readInt();
                    stream.skip(offset);
                    final byte[] bytes = new byte[size];
                    Assets.readFully(stream, bytes, bytes.length);
                    stream.close();
                    return bytes;
                }
                stream.skip(8L);
            }
        }
        catch (Throwable thrown) {
            try {
                stream.close();
            }
            catch (Throwable closing) {}
            throw Assets.rethrow(thrown);
        }
    }

    /**
     * Reads until length bytes have arrived, the stream ends or read throws. It returns the count
     * read, so a short read leaves the rest of the buffer as it was.
     */
    private static int readFully(final InputStream stream, final byte[] buffer, final int length) {
        int total = 0;
        try {
            while (total < length) {
                int read;
                if ((read = stream.read(buffer, total, length - total)) >= 0) {
                    total += read;
                    continue;
                }
                if (read < 0) {
                    return total;
                }
            }
            return total;
        }
        catch (Exception ex) {
            return total;
        }
    }

    /**
     * The file is a sequence of UTF key and value pairs, ended by an empty key. "_ML" keys are
     * always kept, with the suffix stripped: "AD_BUYNOW_URL_ML" is stored as "AD_BUYNOW_URL". A
     * localized pass also keeps keys ending in the current suffix, unchanged. Values of other keys
     * are read and discarded. Reaching the end marker, or an exception, marks a localized pass
     * complete.
     */
    private void loadProperties(final boolean localized) {
        final String path = "/properties.txt";
        final DataInputStream stream = new DataInputStream(ResourceHost.getResourceAsStream(path));
        try {
            while (true) {
                String key;
                if ((key = stream.readUTF()).length() == 0) {
                    stream.close();
                    if (localized) {
                        this.localeLoaded = true;
                    }
                    return;
                }
                if (localized && key.endsWith(this.localeSuffix) || key.endsWith("_ML")) {
                    if (key.endsWith("ML")) {
                        key = key.substring(0, key.length() - 3);
                    }
                    final String value = stream.readUTF();
                    this.properties.put(key, value);
                    continue;
                }
                stream.readUTF();
            }
        }
        catch (Exception ex) {
            try {
                stream.close();
            }
            catch (Exception closing) {}
            if (localized) {
                this.localeLoaded = true;
            }
            return;
        }
    }

    /**
     * Both null and empty values give the fallback, so an untranslated key still shows readable
     * text.
     */
    public final String getLocalized(final String key, final String fallback) {
        String value;
        if ((value = this.getProperty(key)) != null && value.length() > 0) {
            return value;
        }
        return fallback;
    }

    /**
     * With no suffix yet, the key is looked up as is. A key ending in "_ML" is looked up without
     * that ending. Any other key gets the language suffix: "G_YES" with "_FR" looks up "G_YES_FR".
     */
    public final String getProperty(final String key) {
        String value;
        if (this.localeSuffix == null) {
            value = this.lookupProperty(key, false);
        }
        else if (key.endsWith("_ML")) {
            value = this.lookupProperty(key.substring(0, key.length() - 3), false);
        }
        else {
            value = this.lookupProperty(key, true);
        }
        return value;
    }

    /**
     * The first call creates the table, loads it and retries. For a missing key: once a localized
     * load has finished, a "G_" key retries as the unlocalized "M_" key ("G_QUIT_FR" becomes
     * "M_QUIT_FR"), and other keys give null. Before that, the file is reread once; if the key is
     * still missing it gets the same "M_" fallback or is cached as "", so the file is not read
     * again for it.
     */
    private String lookupProperty(final String key, final boolean localized) {
        String fullKey = key;
        if (localized) {
            fullKey = fullKey + this.localeSuffix;
        }
        if (this.properties == null) {
            this.properties = new Hashtable();
            this.loadProperties(localized);
            return this.lookupProperty(key, localized);
        }
        String value;
        if ((value = (String) this.properties.get(fullKey)) != null) {
            return value;
        }
        if (this.localeLoaded) {
            if (fullKey.startsWith("G_")) {
                return this.lookupProperty("M_" + fullKey.substring(2), false);
            }
            return null;
        }
        this.loadProperties(localized);
        if ((value = (String) this.properties.get(fullKey)) != null) {
            return value;
        }
        if (fullKey.startsWith("G_")) {
            return this.lookupProperty("M_" + fullKey.substring(2), false);
        }
        this.properties.put(fullKey, "");
        return "";
    }

    public final GameEngine createManager() {
        return new GameEngine(this);
    }

    public final int getPlatform() {
        return 458759;
    }

    public final int getDeviceType() {
        return 458752;
    }

    /**
     * Plays through the shared sound manager; loops is passed unchanged.
     */
    public static void playSound(final int soundId, final int loops) {
        GameCanvas.manager.play(soundId, loops);
    }

    /**
     * Builds the playable screen for a game index from 0 to 2; openGame passes currentGame.
     */
    public abstract GameMode createScreen(int level);

    /**
     * The name is used as the per-game record store name and as the prefix of that game's page and
     * about keys, so it must be stable and unique per game.
     */
    public abstract String getGameName(int level);

    public abstract int getLowestDefaultScore(int level);

    public abstract int getDefaultScoreStep(int level);

    /**
     * During play the table check uses the game's own score rather than the argument. Either way,
     * the stored best for the current game rises only when the score beats it, and then settings
     * are saved. For example, a best of 500 and a score of 700 stores 700.
     */
    public final boolean submitScore(final int score) {
        if (this.currentScreen instanceof GameMode) {
            final boolean isHighScore = ((HighScoreScreen) this.highScoreScreen).containsScore(this.currentGame, ((GameMode) this.currentScreen).getScore(), true);
            if (this.highScores[this.currentGame] < score) {
                this.highScores[this.currentGame] = score;
                this.saveSettings();
            }
            return isHighScore;
        }
        if (this.highScores[this.currentGame] >= score) {
            return false;
        }
        this.highScores[this.currentGame] = score;
        this.saveSettings();
        return true;
    }

    /**
     * Reads the single settings record in the order saveSettings writes it: three scores, the
     * sound flag, the volume and the locale id. Scores are reset first, so if the store is missing
     * or partly read, unread scores are 0. If the store cannot be read, sound is switched on.
     */
    private void loadSettings() {
        RecordStore store = null;
        this.highScores = new int[3];
        try {
            final RecordEnumeration records = (store = RecordStore.openRecordStore("save_game", false)).enumerateRecords(null, null, false);
            final int recordId = records.nextRecordId();
            final byte[] record = store.getRecord(recordId);
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 3; i++) {
                this.highScores[i] = stream.readInt();
            }
            GameCanvas.soundOn = stream.readBoolean();
            Assets.soundVolume = stream.readInt();
            GameCanvas.manager.setVolume(Assets.soundVolume);
            this.selectedLocale = stream.readShort();
            store.closeRecordStore();
            stream.close();
            store = null;
            System.gc();
        }
        catch (Exception ex) {
            GameCanvas.soundOn = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Every existing record is deleted before the new one is added, so the store holds exactly one
     * record and loadSettings can read the first id it finds. Returns false if any step throws.
     */
    private boolean saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("save_game", true);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream stream = new DataOutputStream(bytes);
            for (int i = 0; i < 3; i++) {
                stream.writeInt(this.highScores[i]);
            }
            stream.writeBoolean(GameCanvas.soundOn);
            stream.writeInt(Assets.soundVolume);
            stream.writeShort(this.selectedLocale);
            stream.close();
            final byte[] data = bytes.toByteArray();
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            store.addRecord(data, 0, data.length);
            bytes.close();
            store.closeRecordStore();
            store = null;
            return true;
        }
        catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
            return false;
        }
    }

    /**
     * Returns 6 scaled by the tile ratio: 6 with a ratio of one, and 9 with the constructor's 1.5.
     */
    public static final int getScaledStep(final int value) {
        if (Assets.scaleFactor == GameCanvas.fixedOne) {
            return 6;
        }
        final int six = GameCanvas.toFixed(6);
        return GameCanvas.fixedToInt(Assets.scaleFactor == GameCanvas.fixedOne ? six : GameCanvas.fixedMul(six, Assets.scaleFactor));
    }

    public void playClick() {
        Assets.playSound(Assets.clickSoundId, 1);
    }

    public final Screen createLabelItem(final Container parent, final String text, final short id, final int timeout) {
        return this.createLabelItem(parent, text, id, timeout, null);
    }

    /**
     * The label is padded by framePad on every side unless padding is given, centred in the parent
     * and pushed down to at least half a tile from the top. It gets an outline and a
     * one-pixel-larger border. With a parent of 176x208 the centre is (88, 104). A timeout applies
     * only when it is above 0. The listener is the parent when the parent handles actions, and
     * callers often override it together with the id.
     */
    public final Screen createLabelItem(final Container parent, final String text, final short id, final int timeout, final int[] padding) {
        parent.getBounds();
        final Container item = new Container();
        final TextLabel label = new TextLabel(this.textRenderer, this.textCursor, text, padding == null ? new int[]{Assets.framePad, Assets.framePad, Assets.framePad, Assets.framePad} : padding);
        label.setColor(Assets.colorsB);
        item.add(new Screen(new Animation(label)));
        item.position[0] = parent.getBounds()[2] / 2;
        item.position[1] = parent.getBounds()[3] / 2;
        if (item.getBounds()[1] < Assets.tileSize / 2) {
            item.setTop(Assets.tileSize / 2);
        }
        final int[] bounds = label.getBounds();
        final RectWidget outline = new RectWidget(bounds[0], bounds[1], bounds[2], bounds[3]);
        outline.filled = false;
        outline.setColor(Assets.colorsC);
        item.add(new Screen(new Animation(outline)));
        final RectWidget border = new RectWidget(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
        border.filled = false;
        border.setColor(Assets.colorsD);
        item.add(new Screen(new Animation(border)));
        if (timeout > 0) {
            item.setTimeout((short) timeout);
        }
        item.attrs[2] = id;
        if (parent instanceof ActionHandler) {
            item.listener = (ActionHandler) parent;
        }
        parent.add(item);
        return item;
    }

    /**
     * If loading fails, the trace is printed and textRenderer stays null; getFontHolder tries
     * again on its next call.
     */
    public void loadTitleFont() {
        try {
            String path = "/TeachersPetBold8px.gfnt";
            if ("/TeachersPetBold8px.gfnt".equals("")) {
                switch (Assets.tileSize) {
                    case 8:
                        path = "/04b038px.gfnt";
                        break;
                    case 12:
                        path = "/TeachersPetBold8px.gfnt";
                        break;
                    case 18:
                        path = "/MaxxiBold20px.gfnt";
                        break;
                    case 36:
                        path = "/MaxxiBold40px.gfnt";
                        break;
                    case 48:
                        path = "/TeachersPetBold32px.gfnt";
                        break;
                    default:
                        path = "/TeachersPetBold16px.gfnt";
                        break;
                }
            }
            this.textRenderer = new BitmapFont(path);
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Line height comes from the loaded font, so this must follow loadTitleFont. Width is four
     * fifths of the canvas: 176 / 5 << 2 = 140.
     */
    private void createCursor() {
        this.textCursor = new Cursor(this.textRenderer.lineHeight, 3, 26, GameCanvas.width / 5 << 2);
    }

    public final int getLineHeight() {
        return this.textRenderer.lineHeight;
    }

    public final BitmapFont getFontHolder() {
        if (this.textRenderer == null) {
            this.loadTitleFont();
        }
        return this.textRenderer;
    }

    public BitmapFont getRenderer() {
        return this.getFontHolder();
    }

    public final Cursor getCursor() {
        if (this.textCursor == null) {
            this.createCursor();
        }
        return this.textCursor;
    }

    /**
     * Returns the shared array itself; showConfirm later replaces the field with a new array, and
     * holders of the old one keep the old colours.
     */
    public static int[] getTextColor() {
        return Assets.colorsB;
    }

    public Layer createFrame(final int x, final int y, final int width, final int height) {
        return null;
    }

    /**
     * Overwrites record 1 of the current game's store with a single zero byte. Any failure,
     * including a store without record 1, is ignored.
     */
    public final void clearSave() {
        try {
            final RecordStore store = RecordStore.openRecordStore(this.getGameName(this.currentGame), true);
            try {
                store.setRecord(1, new byte[1], 0, 1);
            }
            finally {
                store.closeRecordStore();
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Writes the game's save into the store named after it; store errors reach callers as
     * IOException.
     */
    public final void save(final byte[] data) throws IOException {
        try {
            Assets.writeRecord(this.getGameName(this.currentGame), data);
        }
        catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Record 1 is replaced when it exists; otherwise the data is added as a new record. The store
     * is closed on every path.
     */
    public static void writeRecord(final String storeName, final byte[] data) throws RecordStoreException {
        final RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            store.setRecord(1, data, 0, data.length);
        }
        catch (InvalidRecordIDException ex) {
            store.addRecord(data, 0, data.length);
        }
        finally {
            store.closeRecordStore();
        }
    }

    /**
     * showOptionsMenu offers "continue" only when this call succeeds.
     */
    public final DataInputStream openSave() throws IOException {
        try {
            return Assets.readRecord(this.getGameName(this.currentGame));
        }
        catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * The record is copied into memory before the store closes, so the returned stream does not
     * depend on the store staying open.
     */
    public static DataInputStream readRecord(final String storeName) throws RecordStoreException {
        final RecordStore store;
        final byte[] record = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    // lets a checked exception pass through a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so callers need no throws clause
        // for checked exceptions. The method never returns normally; the caller's throw only
        // satisfies the flow rules.
        throw (T) thrown;
    }
}
