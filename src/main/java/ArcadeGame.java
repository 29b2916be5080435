import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for arcade-style games.
 *
 * <p>Provides:
 * <ul>
 *   <li>HUD (Heads-Up Display) with named menu items</li>
 *   <li>Confirmation dialogs for starting a new game and quitting</li>
 *   <li>State handling for dialogs and button animations</li>
 *   <li>Animated text buttons</li>
 * </ul>
 *
 * <p>Subclasses must implement abstract methods to define game-specific behavior
 * and provide the scene renderer, key handlers, and game state management.
 *
 * @see GameMode
 * @see Assets
 */
public abstract class ArcadeGame extends GameMode implements ActionHandler {

    /** Reference to game configuration and assets */
    public Assets config;

    /** Height of the HUD area in pixels. -1 if not yet computed. */
    public static int hudHeight = -1;
    private static int originX = 0;
    /** Width/height of each grid cell in pixels. */
    public static int gridSize = Assets.tileSize;
    /** X offset for HUD elements. */
    public static int hudLeft;

    // Private sizes - set in constructor
    private static int padTop;
    private static int padBottom;
    private static int padLeft;
    private static int padRight;
    private static int[] buttonPadding;
    private static int borderWidth;
    private static int pulseStep;

    // Game state machine
    /** Current game state. */
    public int state;
    /** Previous state saved while the quit dialog is shown. */
    public int savedState;

    /** Current phase of the button animation. */
    private int animPhase;

    /** Container of the open confirmation dialog. */
    private Container dialog;
    private int unusedFlag = 0;

    /** True if the game area was offset and a backdrop overlay is needed. */
    private static boolean layoutChanged;
    /** Backdrop overlay drawn around the game area. */
    public static Container overlay;

    /** Optional HUD background image. */
    private Animation hudImage;
    private static long lastKeyTime = 0L;

    private Cursor buttonStyle;

    // Menu system fields
    /** Menu container shown in the HUD. */
    private Container menu;
    private int menuY;
    /** Right edge for placing the next menu item. */
    private int menuRemaining;
    /** Spacing between menu elements. */
    private int menuGap = gridSize / 2;
    /** Right margin of the menu. */
    private int menuColumn = menuGap;
    private int menuStart = menuGap;

    /** Hashtable mapping menu item keys to number fields. */
    private Hashtable items = new Hashtable();

    // Color constants - RGB arrays for fill, border, and highlight
    /** Fill color for striped backgrounds. */
    public static int[] fillColor = { 8, 39, 3 };
    /** Color applied to the menu and to button text. */
    public static int[] highlightColor = { 1, 13, 1 };
    /** Outer border color. */
    public static int[] outerBorder = { 1, 13, 1 };
    /** Inner border color. */
    public static int[] innerBorder = { 1, 13, 1 };
    private static int[] dimColor = { 105, 255, 92 };
    private static int[] brightColor = { 200, 255, 92 };

    // Animation and border fields
    /** Current animated border rectangle. */
    private int[] pulseRect = new int[4];
    /** Base border rectangle before animations. */
    private int[] baseRect = new int[4];
    /** Button currently shown. */
    private Screen activeText;
    /** Frames the button has been held. */
    private int pulseCounter;
    /** Frame count for holding the button. */
    private int pulseLimit;

    /**
     * Constructs an ArcadeGame with the specified configuration.
     * Initializes HUD, layout offsets, and the backdrop overlay if needed.
     * @param config Game assets and configuration
     */
    public ArcadeGame(Assets config) {
        // Must be the first statement; the scene is sized to the game area, not to the whole
        // canvas.
        super(Assets.gameWidth, Assets.gameHeight);

        // Read grid and HUD size from Assets configuration
        gridSize = Assets.tileSize;
        // Static and shared by all instances, so the last constructed game decides the HUD height
        // everyone sees.
        hudHeight = Assets.hudHeight;

        System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize + " and HUD Size: " + hudHeight);

        // Component sizes
        hudLeft = (GameCanvas.width - Assets.gameWidth) / 2;
        // These must be assigned before buttonPadding is built below, because the array copies
        // their current values.
        padTop = 14;
        padBottom = 18;
        padLeft = 9;
        padRight = 9;
        borderWidth = 2;
        pulseStep = 6;

        // Order is left, top, right, bottom, as passed to TextLabel in createTextButton.
        buttonPadding = new int[] { padLeft, padTop, padRight, padBottom };

        // Store configuration reference
        this.config = config;

        // Load the game's sounds
        this.loadSounds();

        // Apply sound volume preference if set
        if (Assets.soundVolume >= 0) {
            // A negative volume leaves the sound manager's current volume untouched.
            GameCanvas.manager.setVolume(Assets.soundVolume);
        }

        // === GAME AREA POSITIONING ===

        // Leave room for the HUD above the game area
        setTop(hudHeight);
        // Static, so it is reset here or a previous instance's layout would leak into this one.
        layoutChanged = false;

        // Offset game area vertically if the screen is taller
        if (Assets.gameHeight + hudHeight < GameCanvas.height) {
            // One third of the spare height goes above and two thirds below. Example: canvas 320,
            // game 200, HUD 20 gives spare 100, top 33 + 20 = 53.
            setTop((GameCanvas.height - (Assets.gameHeight + hudHeight)) / 3 + hudHeight);
            layoutChanged = true;
        }

        // Center game area horizontally if the screen is wider
        if (Assets.gameWidth < GameCanvas.width) {
            // Example: canvas 240, game 176 gives left 32, the same value as hudLeft.
            setLeft(((GameCanvas.width - Assets.gameWidth)) / 2);
            layoutChanged = true;
        }

        // Create backdrop overlay for the screen space around the game area
        if (layoutChanged) {
            // Runs inside the constructor, so createSceneRenderer and loadSounds see subclass
            // fields before their initialisers have run.
            Screen backdropSprite = new Screen(new Animation(createSceneRenderer()));
            (overlay = new Container()).depth = 0;

            // Dirty state makes the overlay paint on its first frame.
            overlay.paintState = Container.dirtyState;
            overlay.setColor(GameCanvas.BLACK); // clears the screen space around the game area
            overlay.add(backdropSprite);
            this.config.pushScreen(overlay);
        }

        // === HUD SETUP ===

        // Attempt to load HUD background image
        // Silently ignore if not available (optional asset)
        try {
            // The image is only tried when there is a HUD; any failure leaves hudImage null and
            // paintHud falls back to stripes.
            if (hudHeight > 0)
                hudImage = new Animation(GameCanvas.createImage("hud.png"));
        } catch (Exception e) {
        }

        BitmapFont fonts = config.getFontHolder();
        // Created once and reused by every createTextButton call.
        buttonStyle = new Cursor(fonts.lineHeight, 3, 26, Assets.gameWidth);
    }

    /**
     * Marks the menu for repaint and applies the highlight color.
     */
    public void onShow() {
        // The menu is created lazily, so it can still be null here.
        if (menu != null) {
            menu.paintState = Container.dirtyState;
            menu.setColor(highlightColor);
        }
    }

    /**
     * Marks the backdrop overlay for repaint.
     */
    private static void clearOverlayHighlight() {
        // The overlay is null when the game area already fills the screen.
        if (overlay != null) {
            overlay.paintState = Container.dirtyState;
        }
    }

    /**
     * Creates and displays the "Start New Game" confirmation dialog.
     * @return true if dialog was successfully displayed
     */
    public final boolean confirmNewGame() {
        // loadState really runs on the save here, so anything it sets stays set even if the player
        // then picks start new. Any exception, not only IOException, means no dialog and false.
        try {
            // Test if save file can be read (throws exception if not)
            loadState(this.config.openSave());
        } catch (Exception x) {
            // No usable save file - no need to confirm
            return false;
        }

        // Show confirmation dialog: start new / use saved
        this.state = 23010806; // STATE_NEW_GAME_CONFIRM
        // The dialog covers the whole canvas.
        dialog = new Container(0, 0,
                GameCanvas.width, GameCanvas.height);

        // Warning message
        this.config.createLabelItem(dialog, this.config.getLocalized("G_ERASE_WARNING", "Starting a new game will erase the currently saved game."), (short) 0, 0);

        Screen confirmBtn;
        // The "#" hint matches the pound key, which onKeyPressed maps to starting a new game.
        confirmBtn = this.config.createLabelItem(dialog, ((Assets.keyHints) ? "#" : "")
                + this.config.getLocalized("G_START_NEW", "start new"), (short) 10242, 0);
        // Anchored to the bottom-right; the -1 keeps it on the last visible pixel.
        confirmBtn.setBottom(GameCanvas.height - 1);
        confirmBtn.setRight(GameCanvas.width - 1);
        confirmBtn.listener = this;

        Screen cancelBtn;
        cancelBtn = this.config.createLabelItem(dialog, ((Assets.keyHints) ? "*" : "")
                + this.config.getLocalized("G_USE_SAVED", "use saved"), (short) 10243, 0);
        cancelBtn.setBottom(GameCanvas.height - 1);
        // Bottom-left, matching the star key that selects the saved game.
        cancelBtn.setLeft(0);
        cancelBtn.listener = this;

        // The dialog is closed from onKeyPressed, not from a listener callback.
        this.config.pushScreen(dialog);
        return true;
    }

    /**
     * Shows the quit game confirmation dialog.
     */
    public final void confirmQuit() {
        // Remember current state for restoring if cancelled
        this.savedState = this.state;
        // savedState lets the "no" answer return to the state the game was in.
        this.state = 23010805; // STATE_QUIT_CONFIRM
        dialog = new Container(0, 0,
                GameCanvas.width, GameCanvas.height);

        // Warning message
        this.config.createLabelItem(dialog, this.config.getLocalized("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short) 0, 0);

        Screen yesButton;
        yesButton = this.config.createLabelItem(dialog, (Assets.keyHints ? "# " : "") + this.config.getLocalized("G_YES", "yes"), (short) 10240, 0);
        yesButton.setBottom(GameCanvas.height - 1);
        yesButton.setRight(GameCanvas.width - 1);
        yesButton.listener = this;

        Screen noButton;
        noButton = this.config.createLabelItem(dialog, (Assets.keyHints ? "* " : "") + this.config.getLocalized("G_NO", "no"), (short) 10241, 0);
        noButton.setBottom(GameCanvas.height - 1);
        noButton.setLeft(0);
        noButton.listener = this;

        this.config.pushScreen(dialog);
    }

    /**
     * Dismisses the current dialog container.
     */
    public final void dismissDialog() {
        // Requires an open dialog; dialog is null afterwards, so a second call throws
        // NullPointerException.
        dialog.dispose();
        this.config.getDisplayManager().remove(dialog);
        dialog = null;
    }

    /**
     * Opens the menu with a background sprite.
     */
    public final void openMenu(Screen bg) {
        // Only the first call builds the menu; later calls ignore bg.
        if (this.menu == null) {
            this.menu = new Container(0, 0,
                    Assets.gameWidth, hudHeight);

            // Clear any existing menu items
            this.items = new Hashtable();

            // Reset layout cursors
            this.menuRemaining = Assets.gameWidth - this.menuColumn;
            // Items are placed right to left starting from menuRemaining.
            this.menuY = this.menuStart;

            // Set layer 0 and push the menu container
            this.menu.depth = 0;
            this.config.pushScreen(this.menu);

            // Apply highlight color
            this.menu.setColor(highlightColor);

            // Add background sprite to menu
            this.menu.add(bg);
            this.menu.paintState = Container.dirtyState;
            // The HUD's bottom edge sits on the top edge of the game area.
            this.menu.setBottom(getBounds()[1]);
            this.menu.setLeft(hudLeft);
        }
    }

    /**
     * Adds a numeric menu item.
     */
    public final void addItem(String label, int gridMod) {
        // The label is also the key later passed to setItemValue and setItemImage.
        addMenuItem(label, new NumberField(label, 7), 1);
    }

    /**
     * Adds a menu item with an icon and text.
     */
    public final void addItemWithIcon(String label, Animation img,
            String separator, int digits, int iconOffset) {
        NumberField item = new NumberField(img, separator, digits, iconOffset);
        addMenuItem(label, item, 1);
    }

    /**
     * Internal helper to add a number field to the menu.
     * Creates menu if needed, updates layout cursors, and centers the item vertically.
     */
    private void addMenuItem(String label, NumberField item, int hOffset) {
        // Create menu if it doesn't exist yet
        if (this.menu == null) {
            // A menu created implicitly gets a Backdrop background.
            Screen bg = new Screen(new Animation(new Backdrop(this)));
            this.openMenu(bg);
        }

        // A repeated label replaces the table entry, but the earlier field stays in the menu and
        // can no longer be updated.
        this.items.put(label, item);

        // Place items right to left
        item.setRight(this.menuRemaining);
        // Example: width 240 and gap 8 put the first item's right edge at 232; an item 40 wide
        // moves the next edge to 184.
        this.menuRemaining -= item.getBounds()[2] + this.menuGap;

        // Vertically center in the HUD
        item.position[1] = hudHeight / 2;

        // Keep the item top from going above the menu
        if (item.getBounds()[1] < 0)
            item.setTop(0);

        // Add item to menu
        this.menu.add(item);
    }

    /** Sets the value of a named menu item. */
    public final void setItemValue(String label, int value) {
        // The label must have been added and the menu must exist, otherwise this throws
        // NullPointerException.
        NumberField item = (NumberField) this.items.get(label);
        item.setValue(value);
        this.menu.paintState = Container.dirtyState;
    }

    /** Sets an image icon on a named menu item. */
    public final void setItemImage(String label,
            Animation img) {
        NumberField item = (NumberField) this.items.get(label);
        item.setIcon(img);
        this.menu.paintState = Container.dirtyState;
    }

    /**
     * Paints the striped HUD background and border, or the HUD image if loaded.
     */
    public final boolean paintHud(Graphics g, int x, int y) {
        // Stripes cover odd rows 1, 3, 5…; a 20 px HUD gets 10 lines.
        if (this.hudImage == null) {
            // Draw stripe texture (horizontal lines on every other row)
            g.setColor(fillColor[0], fillColor[1], fillColor[2]);
            for (int i = 1; i < hudHeight; i += 2)
                g.drawLine(hudLeft, y + i, hudLeft + Assets.gameWidth, y + i);
            g.setColor(outerBorder[0], outerBorder[1], outerBorder[2]);
            // drawRect covers width+1 by height+1 pixels, hence the -1 to stay inside the HUD.
            g.drawRect(x, y, Assets.gameWidth - 1, hudHeight - 1);
            g.setColor(innerBorder[0], innerBorder[1], innerBorder[2]);
            // Inset by one pixel on every side, so it shrinks by 2 and the same +1 rule gives -3.
            g.drawRect(x + 1, y + 1, Assets.gameWidth - 3, hudHeight - 3);
        } else {
            // Draw HUD image centered
            this.hudImage.draw(g, super.position[0] + Assets.gameWidth / 2, hudHeight / 2 + y);
        }
        return true;
    }

    /** Returns false while a confirmation dialog is shown. */
    public boolean canPause() {
        // Pausing is refused while either confirmation dialog owns the keys.
        if (this.state == 23010805 || this.state == 23010806 || System.currentTimeMillis() < 2500L) {
            return false;
        }
        return true;
    }

    /** Returns the current game state. */
    public final int getState() {
        return this.state;
    }

    /** ActionHandler callback; does nothing. */
    public void onRemoved(Screen s) {
    }

    /** ActionHandler callback; does nothing. */
    public void onAnimationEnd(Screen s,
            Animation img) {
    }

    /** ActionHandler callback; always true. */
    public boolean onUpdate(Screen s) {
        return true;
    }

    /** ActionHandler callback; always true. */
    public boolean onCollision(Screen s) {
        return true;
    }

    /** ActionHandler callback; always true. */
    public boolean onControlEvent(Screen s, int axis, int event) {
        return true;
    }

    /** ActionHandler callback; does nothing. */
    public void onAction(Screen s, int command) {
    }

    /**
     * Creates a bordered text button centered on screen.
     * @param message Button text
     * @param code Code stored on the button container
     * @param frames Display duration; values of 0 or less keep the button
     * @return Text sprite of the button
     */
    public Screen createTextButton(String message, short code,
            int frames) {
        // Cleanup any existing button
        if (this.activeText != null) {
            // The listener is detached first so the replaced button no longer reports to this
            // game.
            this.activeText.listener = null;
            this.activeText.dispose();
        }

        // Create container to hold text and border
        Container buttonContainer = new Container();
        TextLabel label = new TextLabel(this.config.getFontHolder(), this.buttonStyle, message, buttonPadding);
        // The highlight color is used for the first render into textImage.
        label.setColor(highlightColor);

        // Fill background with stripe pattern
        Image textImage = label.render();
        Graphics textG = textImage.getGraphics();
        textG.setColor(fillColor[0], fillColor[1], fillColor[2]);
        // Even rows 0, 2, 4…, the opposite parity of the HUD stripes.
        for (int i = 0; i < textImage.getHeight(); i += 2)
            textG.drawLine(0, i, Assets.gameWidth, i);

        // The label is painted a second time onto the striped image, so the stripes do not cut
        // through the text.
        label.setColor(null);

        // Paint the label onto the striped image
        Screen bgSprite = new Screen(new Animation(label));
        bgSprite.position[0] = textImage.getWidth() / 2;
        bgSprite.setTop(0);
        bgSprite.paint(0, 0, textG);

        // Create text sprite
        Screen textSprite = new Screen(new Animation(textImage));
        int[] bounds = textSprite.getBounds();

        // Create filled border
        RectWidget currentBorder = new RectWidget(bounds[0] - borderWidth,
                bounds[1] - borderWidth,
                bounds[2] + (borderWidth << 1),
                bounds[3] + (borderWidth << 1));
        // The fill extends borderWidth beyond the text on each side. Example: text 100×30 at
        // (10,20) with width 2 gives 104×34 at (8,18).
        currentBorder.filled = true;
        currentBorder.setColor(innerBorder);
        Screen borderSprite = new Screen(new Animation(currentBorder));
        buttonContainer.insert(borderSprite, 0);

        // Create outline border - 1px smaller
        currentBorder = new RectWidget(bounds[0] - borderWidth,
                bounds[1] - borderWidth,
                bounds[2] + (borderWidth << 1) - 1,
                bounds[3] + (borderWidth << 1) - 1);
        // One pixel smaller because drawRect covers width+1 pixels, so the outline ends on the
        // fill's edge.
        currentBorder.filled = false;
        currentBorder.setColor(outerBorder);
        borderSprite = new Screen(new Animation(currentBorder));
        buttonContainer.insert(borderSprite, 0);

        // Add text on top
        buttonContainer.insert(textSprite, 255);

        // Setup animation state
        this.state = 23010800;
        // updateAnimation has no case for this phase, so the button stays until its timeout or a
        // key press, which ends it through endPulse.
        this.animPhase = 23010807; // PHASE_INIT
        // The cast to short makes frames above 32767 wrap to negative values.
        if (frames > 0)
            buttonContainer.setTimeout((short) frames);

        // Center button on screen
        buttonContainer.position[0] = Assets.gameWidth / 2;
        // Centered horizontally and placed one third of the way down the game area.
        buttonContainer.position[1] = Assets.gameHeight / 3;
        buttonContainer.attrs[2] = code;

        // Initialize animation counters
        this.pulseCounter = 0;
        // HOLD tests equality after incrementing, so a limit of 0 or less holds until a key press.
        this.pulseLimit = frames;

        // Add to scene
        this.add(buttonContainer);
        // activeText is the container, so endPulse disposes the text, the borders and the stripes
        // together.
        this.activeText = buttonContainer;
        this.activeText.listener = this;

        // Link text sprite to its container
        textSprite.linked = buttonContainer;

        // The caller gets the text sprite; its linked field points to the container.
        return textSprite;
    }

    /**
     * Updates animation each frame. State 23010800 handles button pulse animation.
     */
    public final boolean updateAnimation() {
        // While the button state is active, updateGame is not called.
        switch (this.state) {
            case /* STATE_BUTTON */ 23010800:
                switch (this.animPhase) {

                    case /* PHASE_GROW */ 23010801:
                        pulseRect[0] -= pulseStep;
                        pulseRect[1] -= pulseStep;
                        pulseRect[2] += pulseStep << 1;
                        pulseRect[3] += pulseStep << 1;
                        // Each frame moves left and top by pulseStep and grows both sizes by twice
                        // that, so the rectangle expands around its center. With a step of 6 the
                        // width rises by 12 per frame.
                        if (pulseRect[2] > (baseRect[2] + 2))
                            this.animPhase = 23010802;
                        break;
                    case /* PHASE_HOLD */ 23010802:
                        this.pulseCounter++;
                        // Equality check; a limit already passed is never met again.
                        if (this.pulseCounter == this.pulseLimit)
                            this.animPhase = 23010803;
                        break;
                    case /* PHASE_SHRINK */ 23010803:
                        pulseRect[0] += pulseStep;
                        pulseRect[1] += pulseStep;
                        pulseRect[2] -= pulseStep << 1;
                        pulseRect[3] -= pulseStep << 1;
                        // endPulse leaves the button state, so the next frame falls through to
                        // updateGame.
                        if (pulseRect[2] <= 0)
                            endPulse();
                        break;
                }
                break;
            default:
                return updateGame();
        }
        return true;
    }

    /**
     * Delegates key release to keyReleased.
     */
    public final void onKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    /** Handles key presses and command events, routing to dialogs or keyPressed. */
    public final void onKeyPressed(int keyCode) {
        // Star and pound are accepted as raw key codes or as mapped game actions, and 15 and 17
        // are also accepted.
        int gameKey = this.config.getGameAction(keyCode);
        switch (this.state) {
            case 23010806: // STATE_NEW_GAME_CONFIRM
                if (keyCode == Canvas.KEY_STAR || gameKey == Canvas.KEY_STAR || gameKey == 15) {
                    // The state is cleared before loading, so a failed load falls back to a fresh
                    // game instead of leaving the dialog state set.
                    this.state = 0;
                    this.dialog.dispose();
                    clearOverlayHighlight();
                    try {
                        loadSavedGame();
                        return;
                    } catch (Exception ie) {
                        ie.printStackTrace();
                        startNewGame();
                        return;
                    }
                }
                if (keyCode == Canvas.KEY_POUND || gameKey == Canvas.KEY_POUND || gameKey == 17) {
                    this.state = 0;
                    clearOverlayHighlight();
                    this.dialog.dispose();
                    startNewGame();
                }
                return;

            case 23010805: // STATE_QUIT_CONFIRM
                if (keyCode == Canvas.KEY_STAR || gameKey == Canvas.KEY_STAR || gameKey == 15) {
                    this.dismissDialog();
                    // Star means "no": the game returns to the state saved in confirmQuit.
                    this.state = this.savedState;
                    config.setSuspended(true);
                    return;
                }
                if (keyCode == Canvas.KEY_POUND || gameKey == Canvas.KEY_POUND || gameKey == 17) {
                    // Pound confirms quitting; the state becomes -1 before the dialog goes away.
                    this.state = -1;
                    this.dismissDialog();
                    this.config.markReloadPending();
                    lastKeyTime = 0L;
                    return;
                }
                // Any other key is swallowed while a dialog is open and never reaches keyPressed.
                return;

            case /* STATE_BUTTON */ 23010800:
                switch (this.animPhase) {
                    // 23010800 is the phase set by startPulse; both starting phases end at once.
                    case 23010800:
                    case /* PHASE_INIT */ 23010807:
                        endPulse();
                        return;
                    case /* PHASE_GROW */ 23010801:
                    case /* PHASE_HOLD */ 23010802:
                        this.animPhase = 23010803; // PHASE_SHRINK
                        return;
                    default:
                        // Let the shrink finish and call endPulse()
                        return;
                }
        }
        this.keyPressed(keyCode);
    }

    /** Cleans up after button animation completes. */
    private void endPulse() {
        // Leaving the button state sends later keys to keyPressed and later frames to updateGame.
        this.state = 23010804; // STATE_BUTTON_DONE
        this.animPhase = 23010804;
        Screen btn = this.activeText;
        // Cleared before disposing, and the null check lets a second call do nothing.
        this.activeText = null;
        if (btn != null)
            btn.dispose();
    }

    /**
     * Shows an empty button sprite and enters the button state.
     *
     * @param code Code stored on the button sprite
     * @param frames Display duration; values of 0 or less keep the button
     */
    public final void startPulse(int code, int frames) {
        // A bare sprite with no visuals; it serves only as a timed wait carrying a code.
        this.activeText = new Screen();
        this.activeText.attrs[2] = (short) code;

        if (frames > 0) {
            this.activeText.setTimeout((short) frames);
        }

        // Set up message handler for animation loop
        this.activeText.listener = this;

        // Add to scene
        this.state = 23010800; // STATE_BUTTON
        // This phase has no update case; only a key press or the timeout ends it.
        this.animPhase = 23010800;
        this.add(this.activeText);
    }

    /** Disposes the scene, the backdrop overlay and the menu. */
    public final void dispose() {
        // The overlay is static and keeps its reference after being disposed.
        super.dispose();

        // Clean up backdrop overlay if it exists
        if (overlay != null)
            overlay.dispose();

        // Clean up menu if it exists
        if (this.menu != null) {
            this.menu.dispose();
            // Nulled so a later openMenu builds a fresh menu.
            this.menu = null;
        }
    }

    @Override
    public void setPaused(boolean paused) {
        if (paused) {
            // the overlay stays drawn: it clears the screen space around the game area while paused too
            if (this.menu != null) {
                // While paused the menu leaves the dirty state; on resume both the menu and the
                // overlay are marked dirty again.
                this.menu.paintState = 804001;
            }
        } else {
            if (overlay != null) {
                overlay.paintState = Container.dirtyState;
            }
            if (this.menu != null) {
                this.menu.paintState = Container.dirtyState;
            }
        }
    }

    // === Abstract methods - subclasses must implement ===

    public abstract void onEnter();

    public abstract void start();

    /**
     * Called when user chooses to start a new game.
     */
    public abstract void startNewGame();

    /**
     * Loads game state from a save stream.
     * @param stream Save file input stream
     * @throws IOException if data cannot be read
     */
    public abstract void loadState(DataInputStream stream) throws IOException;

    /**
     * Called when user chooses to continue the saved game.
     * @throws IOException if save cannot be loaded
     */
    public abstract void loadSavedGame() throws IOException;

    /**
     * Runs the game update (called once per frame outside the button state).
     * @return true if game is active and should continue
     */
    public abstract boolean updateGame();

    /**
     * Handles key presses when no dialog or button is shown.
     */
    public abstract void keyPressed(int keyCode);

    /**
     * Handles key releases.
     */
    public abstract void keyReleased(int keyCode);

    /**
     * Loads the game's sounds.
     * Called once during construction.
     */
    public abstract void loadSounds();

    public abstract int getScore();

    public abstract void playTheme();

    public abstract boolean requestQuit();

    /**
     * Creates the background drawn in the backdrop overlay.
     * @return Background renderer
     */
    public abstract Layer createSceneRenderer();
}
