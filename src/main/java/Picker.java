/*
 * Shows one host-built frame at a time in a menu container and steps through a grid of frames,
 * wrapping at both ends. In mode 2 a direction key starts one of two bouncing cursor controls;
 * onUpdate adjusts its step each update, control event 7 swaps in the frame for the new index, and
 * event 9 returns to mode 2 and passes the id to host.selectFrame. Fire asks the host whether the
 * frame may be chosen and otherwise narrows the horizontal cursor around the menu, which onAction
 * event 1 undoes.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Registers itself as listener of the menu group and of each overlay rectangle; scrollStep and
 * scrollSpeed are static and each new Picker recomputes them.
 */
public final class Picker extends Container implements ActionHandler {
    private static int fixedTileSize;

    private static int scrollStep;

    private static int scrollSpeed;

    /**
     * State given to arrowGroup.setState each time the arrows are shown again.
     */
    public static byte blinkState = 6;

    /**
     * The constructor sets columns to 3 and rows to 1, so up and down arrows are never created and
     * vertical keys do nothing.
     */
    private int columns;

    private int rows;

    private int columnIndex;

    private int rowIndex;

    private int paddingX;

    private int paddingY;

    private int originX;

    private int originY;

    private int width;

    private int height;

    private Container menuGroup;

    private Screen currentItem;

    private Screen upArrow;

    private Screen downArrow;

    private Screen leftArrow;

    private Screen rightArrow;

    private Host host;

    private Container arrowGroup;

    private Container overlayGroup;

    private ValueControl horizontalCursor;

    private ValueControl verticalCursor;

    /**
     * 2 accepts keys, 1 while a cursor scrolls, 3 after fire or activate until resume, onAction
     * event 1 or control event 9 sets 2 again.
     */
    private int mode;

    /**
     * Added to the moving cursor's step on each update; control event 7 flips its sign.
     */
    private int scrollDelta;

    /**
     * Id passed to every host call that builds, checks or selects a frame.
     */
    private int transitionId;

    /**
     * The first frame comes from the host for cell (x, y); the menu must hold and pack it before
     * the cursors and arrows read its bounds.
     */
    public Picker(int id, Host h, int columnCount, int rowCount, int x, int y, int originX, int originY) {
        paddingX = Assets.tileSize;
        paddingY = Assets.tileSize;
        // Both rates come from the fixed-point tile size through GameCanvas.fixedDiv and, being
        // static, are shared by every Picker.
        scrollStep = GameCanvas.fixedDiv(fixedTileSize = GameCanvas.toFixed(Assets.tileSize), GameCanvas.scrollFrames + GameCanvas.scrollPause);
        scrollSpeed = GameCanvas.fixedDiv(fixedTileSize, GameCanvas.toFixed(4));
        columns = 3;
        rows = 1;
        this.transitionId = 12046;
        columnIndex = x;
        rowIndex = y;
        host = h;
        width = h.getSize()[2];
        height = h.getSize()[3];
        currentItem = h.createFrame(12046, x, y);

        this.originX = originX;
        this.originY = originY;
        mode = 2;
        menuGroup = new Container();
        menuGroup.position[0] = originX;
        menuGroup.position[1] = originY;
        menuGroup.listener = this;
        menuGroup.add(currentItem);
        menuGroup.pack();
        h.pushScreen(menuGroup);
        // Control ids 15 and 16 are the axis values onControlEvent switches on.
        horizontalCursor = new BouncingValue(menuGroup, 15);
        horizontalCursor.setParam(4, 7);
        horizontalCursor.setParam(10220222, 0);
        horizontalCursor.setParam(3, 0);
        menuGroup.addControl(horizontalCursor);
        verticalCursor = new BouncingValue(menuGroup, 16);
        verticalCursor.setParam(4, 7);
        verticalCursor.setParam(10220222, 0);
        verticalCursor.setParam(3, 0);
        menuGroup.addControl(verticalCursor);
        placeHorizontalCursor(true);
        placeVerticalCursor(true);
        arrowGroup = new Container();
        // updateArrows sets the other coordinate of each arrow.
        if (columns > 1) {
            leftArrow = new Screen(((Assets) GameCanvas.instance).arrowSprites[1]);
            leftArrow.position[1] = originY;
            arrowGroup.add(leftArrow);
            rightArrow = new Screen(((Assets) GameCanvas.instance).arrowSprites[3]);
            rightArrow.position[1] = originY;
            arrowGroup.add(rightArrow);
        }
        if (rows > 1) {
            upArrow = new Screen(((Assets) GameCanvas.instance).arrowSprites[0]);
            upArrow.position[0] = originX;
            arrowGroup.add(upArrow);
            downArrow = new Screen(((Assets) GameCanvas.instance).arrowSprites[2]);
            downArrow.position[0] = originX;
            arrowGroup.add(downArrow);
        }
        updateArrows();
        h.pushScreen(arrowGroup);
        this.arrowGroup.setState(blinkState);
    }

    /**
     * The overlay is flagged only if setOriginY has built it; the host then resets its display.
     */
    public final void refreshLayout(int i) {
        this.flags |= 512;
        if (overlayGroup != null) {
            this.overlayGroup.flags |= 512;
        }
        this.menuGroup.flags |= 512;
        this.host.resetDisplay();
    }

    /**
     * Keeps each arrow one tile of padding outside the menu's current bounds, so call it after the
     * menu moves or repacks.
     */
    private void updateArrows() {
        if (columns > 1) {
            leftArrow.setRight(menuGroup.getBounds()[0] - paddingX);
            rightArrow.setLeft(menuGroup.getRight() + paddingX);
        }
        if (rows > 1) {
            upArrow.setBottom(menuGroup.getBounds()[1] - paddingY);
            downArrow.setTop(menuGroup.getBottom() + paddingY);
        }
    }

    /**
     * Keys count only in mode 2; a scroll or a selection in progress ignores them.
     */
    public final void onKeyPressed(int keyCode) {
        int action = GameCanvas.instance.getGameAction(keyCode);
        switch (mode) {
            case 2: {
                int step = scrollStep;
                scrollDelta = scrollSpeed;
                switch (action) {
                    // UP falls through into DOWN with a negated step and delta so both share the
                    // start code; LEFT and RIGHT work the same way.
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        if (rows > 1) {
                            step = 0 - scrollStep;
                            scrollDelta = 0 - scrollSpeed;
                        }
                    }
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        if (rows > 1) {
                            placeVerticalCursor(true);
                            // A nonzero value here marks this cursor as the moving one for
                            // onUpdate.
                            verticalCursor.setParam(10220220, step);
                            mode = 1;
                        }
                    }
                    break;
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4: {
                        if (columns > 1) {
                            step = 0 - scrollStep;
                            scrollDelta = 0 - scrollSpeed;
                        }
                    }
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6: {
                        if (columns > 1) {
                            placeHorizontalCursor(true);
                            horizontalCursor.setParam(10220220, step);
                            mode = 1;
                        }
                    }
                    break;
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        if (host.canSelect(transitionId, menuGroup)) {
                            mode = 3;
                        } else {
                            // Refused: the horizontal cursor's bounds become the menu's x plus and
                            // minus a sixth of a tile; onAction event 1 restores them.
                            horizontalCursor.setParam(3, Assets.tileSize / 3);
                            horizontalCursor.setParam(1, menuGroup.position[0] - Assets.tileSize / 6);
                            horizontalCursor.setParam(0, menuGroup.position[0] + Assets.tileSize / 6);
                            horizontalCursor.setParam(10220222, 127);
                            menuGroup.scheduleEvent(24, (byte) 1);
                            mode = 3;
                        }
                    }
                }
                if (mode == 1 || mode == 3 || mode == 3) {
                    arrowGroup.hide();
                }
            }
            break;
        }
    }

    /**
     * Enters mode 3 as fire would, but only from mode 2.
     */
    public final void activate() {
        if (mode == 2) {
            mode = 3;
            arrowGroup.hide();
        }
    }

    /**
     * Acts only in mode 3; re-shows the arrows and makes this picker the menu's listener again.
     */
    public final void resume() {
        if (mode == 3) {
            mode = 2;
            arrowGroup.setState(blinkState);
            menuGroup.listener = this;
        }
    }

    /**
     * Param 1 is taken from the frame's bounds[1] and param 0 from height plus its bottom. Without
     * force, a bound equal to originY, as pinned by onControlEvent, is kept.
     */
    private void placeVerticalCursor(boolean force) {
        if (force || verticalCursor.getParam(1) != originY) {
            verticalCursor.setParam(1, 0 + currentItem.getBounds()[1]);
        }
        if (force || verticalCursor.getParam(0) != originY) {
            verticalCursor.setParam(0, height + currentItem.getBottom());
        }
    }

    /**
     * Same rule horizontally, using the frame's bounds[0] and bounds[2] and the picker width.
     */
    private void placeHorizontalCursor(boolean force) {
        if (force || horizontalCursor.getParam(1) != originX) {
            horizontalCursor.setParam(1, 0 - (currentItem.getBounds()[0] + currentItem.getBounds()[2]));
        }
        if (force || horizontalCursor.getParam(0) != originX) {
            horizontalCursor.setParam(0, width - currentItem.getBounds()[0]);
        }
    }

    public final void onRemoved(Screen screen) {
    }

    public final void onAnimationEnd(Screen screen, Animation animation) {
    }

    /**
     * Only menu updates in mode 1 act, horizontal step first. A sum strictly inside
     * -scrollStep..scrollStep is refused, so the speed never drops below scrollStep: with
     * scrollStep 4, a step of 4 plus delta -3 gives 1, which is refused. Always returns true.
     */
    public final boolean onUpdate(Screen screen) {
        if (screen != menuGroup) {
            return true;
        }
        if (mode == 1) {
            int horizontalStep = horizontalCursor.getParam(10220220);
            int verticalStep = verticalCursor.getParam(10220220);
            if (horizontalStep != 0) {
                if (horizontalStep + scrollDelta >= scrollStep || horizontalStep + scrollDelta <= 0 - scrollStep) {
                    horizontalCursor.setParam(10220220, horizontalStep + scrollDelta);
                }
            } else if (verticalStep != 0) {
                if (verticalStep + scrollDelta >= scrollStep || verticalStep + scrollDelta <= 0 - scrollStep) {
                    verticalCursor.setParam(10220220, verticalStep + scrollDelta);
                }
            }
        }
        return true;
    }

    public final boolean onCollision(Screen screen) {
        return true;
    }

    /**
     * Event 7 moves the index and replaces the frame mid-scroll; event 9 ends the scroll.
     */
    public final boolean onControlEvent(Screen screen, int axis, int event) {
        switch (event) {
            case 7: {
                // Turns acceleration into deceleration, or back, for the rest of the move.
                scrollDelta = 0 - scrollDelta;


                switch (axis) {
                    case 15: {
                        // Negative param 3 means the next column, wrapping from columns - 1 to 0,
                        // with bound 1 pinned to originX; otherwise the previous column, wrapping
                        // from 0 to columns - 1, with bound 0 pinned.
                        if (horizontalCursor.getParam(3) < 0) {
                            horizontalCursor.setParam(1, originX);
                            columnIndex++;
                            if (columnIndex == columns) {
                                columnIndex = 0;
                            }
                        } else {
                            horizontalCursor.setParam(0, originX);
                            columnIndex--;
                            if (columnIndex < 0) {
                                columnIndex = columns - 1;
                            }
                        }
                        horizontalCursor.setParam(4, 9);
                        break;
                    }
                    case 16: {
                        if (verticalCursor.getParam(3) < 0) {
                            verticalCursor.setParam(1, originY);
                            rowIndex++;
                            if (rowIndex == rows) {
                                rowIndex = 0;
                            }
                        } else {
                            verticalCursor.setParam(0, originY);
                            rowIndex--;
                            if (rowIndex < 0) {
                                rowIndex = rows - 1;
                            }
                        }
                        verticalCursor.setParam(4, 9);
                    }
                }
                // The old frame is disposed before the host builds the new one; the cursors are
                // placed only after currentItem changes because they read its bounds, and the
                // non-forced call keeps the pinned bound.
                menuGroup.hide();
                GameCanvas.instance.flushRepaint();
                menuGroup.reset();
                currentItem.dispose();
                currentItem = host.createFrame(transitionId, columnIndex, rowIndex);
                placeHorizontalCursor(false);
                placeVerticalCursor(false);
                menuGroup.clear();
                menuGroup.add(currentItem);
                menuGroup.pack();
            }
            break;
            case 9: {
                // Restores the constructor's cursor params, forces the bounds, snaps the menu to
                // the origin and re-shows and repositions the arrows before telling the host which
                // id was chosen.
                mode = 2;
                horizontalCursor.setParam(3, 0);
                horizontalCursor.setParam(4, 7);
                verticalCursor.setParam(3, 0);
                verticalCursor.setParam(4, 7);
                placeHorizontalCursor(true);
                placeVerticalCursor(true);
                menuGroup.position[0] = originX;
                menuGroup.position[1] = originY;
                arrowGroup.reset();
                arrowGroup.setState(blinkState);
                updateArrows();
                host.selectFrame(transitionId);
            }
        }
        return true;
    }

    public final void onAction(Screen screen, int event) {
        switch (event) {
            // Undoes the narrowing done when fire is refused and returns to mode 2.
            case 1: {
                menuGroup.position[0] = originX;
                menuGroup.position[1] = originY;
                placeHorizontalCursor(true);
                placeVerticalCursor(true);
                horizontalCursor.setParam(10220222, 0);
                horizontalCursor.setParam(3, 0);
                arrowGroup.reset();
                arrowGroup.setState(blinkState);
                updateArrows();
                mode = 2;
                break;
            }
            case 12051: {
                resume();
                return;
            }
        }
    }

    public final void dispose() {
        if (overlayGroup != null) {
            overlayGroup.dispose();
        }
        menuGroup.dispose();
        arrowGroup.dispose();
    }

    /**
     * Needs the side arrows, which exist because columns is above 1. Any earlier overlay is
     * disposed and a new one built from the menu's bounds at the new y.
     */
    public final void setOriginY(int val) {
        originY = val;
        menuGroup.position[1] = originY;
        leftArrow.position[1] = originY;
        rightArrow.position[1] = originY;
        if (overlayGroup != null) {
            overlayGroup.dispose();
        }
        // Four rectangles around the menu group: left, right, above and below.
        overlayGroup = new Container();
        // Each strip is sized from the menu's edges and the screen size, so the corner regions
        // stay uncovered; attrs[2] tags each strip with its own id.
        Screen side;
        (side = new Screen(new Animation(new RectWidget(0, menuGroup.getBounds()[1], menuGroup.getBounds()[0], menuGroup.getBottom() - menuGroup.getBounds()[1])))).listener = this;
        side.attrs[2] = (short) 13032;
        overlayGroup.add(side);
        (side = new Screen(new Animation(new RectWidget(menuGroup.getRight(), menuGroup.getBounds()[1], GameCanvas.width - menuGroup.getRight(), menuGroup.getBottom() - menuGroup.getBounds()[1])))).listener = this;
        side.attrs[2] = (short) 13033;
        overlayGroup.add(side);
        (side = new Screen(new Animation(new RectWidget(menuGroup.getBounds()[0], 0, menuGroup.getRight() - menuGroup.getBounds()[0], menuGroup.getBounds()[1])))).listener = this;
        side.attrs[2] = (short) 13034;
        overlayGroup.add(side);
        (side = new Screen(new Animation(new RectWidget(menuGroup.getBounds()[0], menuGroup.getBottom(), menuGroup.getRight() - menuGroup.getBounds()[0], GameCanvas.height - menuGroup.getBottom())))).listener = this;
        side.attrs[2] = (short) 13035;
        overlayGroup.add(side);
        // Copies the picker's flags, then is pushed to the host and hidden at once.
        overlayGroup.flags = flags;
        host.pushScreen(overlayGroup);
        overlayGroup.hide();
    }
}
