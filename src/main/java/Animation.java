import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based animation built from {@link Layer} frames.
 *
 * @see Screen
 */
public final class Animation {
    private boolean debug = false;

    static Animation empty;
    /**
     * Snapshot taken by initSavedBounds. A width and height of 0 both count as not yet taken.
     */
    int[] savedBounds = new int[4];
    private static Layer blankFrame;
    private int frame = 0;
    /**
     * When 0 or more, tick uses this as the last frame index instead of frames.length - 1. The
     * value -1 means every frame is used.
     */
    private int frameLimit = -1;
    private int sequenceIndex = 0;
    private int[] sequence;
    boolean stopped = false;
    private transient int loopCount = 0;
    private int frameDuration = 1;
    /**
     * Playback code read by tick: 0 loops forward, 1 plays back and forth, 2 follows sequence.
     */
    private int mode = 0;
    /**
     * Character.MAX_VALUE means there is no loop limit. Any other value ends playback after that
     * many loops.
     */
    private transient int loopLimit = Character.MAX_VALUE;
    /**
     * Direction for mode 1: 3 steps forward and 4 steps backward.
     */
    private transient int playDirection = 3;
    private transient int tickCount = 0;
    private transient boolean visible = true;
    Animation parent = null;
    private Layer[] frames = new Layer[0];
    private transient int lastTick;
    private boolean running = true;
    private int[] bounds;

    static {
        // blankFrame must exist before empty is built, because the no-argument constructor passes
        // it to addFrame. Swapping these lines would hand addFrame a null frame.
        blankFrame = new RectWidget();
        empty = new Animation();
    }

    /**
     * Creates an animation holding the shared blank frame.
     */
    public Animation() {
        this(blankFrame);
    }

    /**
     * Single image constructor — wraps the image as a single frame.
     */
    public Animation(Image img) {
        this(new ImageBackground(img));
    }

    /**
     * Constructs an animation from a sprite sheet.
     *
     * <p>Uses {@code 15} (row-wise fill) and {@code 127} (no wrap) —
     * equivalent to the 8-argument overload with those values.</p>
     *
     * @see #Animation(javax.microedition.lcdui.Image, int, int, int, int, int, int, int)
     */
    public Animation(Image sheet, int startX, int startY, int frameW, int
            frameH, int frameCount) {
        this(sheet, startX, startY, frameW, frameH, frameCount, 15, 127);
    }

    /** See {@link #Animation(Image, int, int, int, int, int)} for details. */
    public Animation(ImageSource atlas, int startX, int startY, int frameW, int
            frameH, int frameCount) {
        this(atlas, startX, startY, frameW, frameH, frameCount, 15, 127);
    }

    /**
     * Constructs an animation from a sprite sheet.
     *
     * <p>Each frame is cut out of the sheet as an
     * {@link ImageBackground}.</p>
     *
     * @param sheet      sprite sheet image
     * @param startX     crop region origin x (pixels)
     * @param startY     crop region origin y (pixels)
     * @param frameW     frame width (pixels)
     * @param frameH     frame height (pixels)
     * @param frameCount number of frames to extract
     * @param direction  15 (left to right, then next row) or 16 (top to bottom, then next column)
     * @param wrapAfter  frames per row or column, 127 for no wrap
     * @see GameCanvas#makeRect(int, int, int, int)
     */
    public Animation(Image sheet, int startX, int startY, int frameW, int
            frameH, int frameCount, int direction, int wrapAfter) {
        int currentX = startX;
        int currentY = startY;
        for (int i = 0; i < frameCount; ++i) {
            // The wrap happens before frame i is cut, on every nonzero multiple of wrapAfter. With
            // direction 15, frameW 16, wrapAfter 4 and start (0, 0), frames 0 to 3 sit at x 0, 16,
            // 32 and 48, and frame 4 sits at (0, frameH). wrapAfter must not be 0 when frameCount
            // is above 1, or the modulo throws ArithmeticException.
            if (wrapAfter != 127 &&
                        i > 0 &&
                        i % wrapAfter == 0) {
                switch (direction) {
                case 15:
                    currentX = startX;
                    currentY += frameH;
                    break;

                case 16:
                    currentY = startY;
                    currentX += frameW;
                    break;
                }
            }
            final int[] selRect = GameCanvas.makeRect(currentX, currentY, frameW
                        ,
                        frameH);
            this.addFrame(new ImageBackground(0, 0, sheet, selRect, null));
            // A direction other than 15 or 16 never moves the cut position, so every frame gets
            // the same rectangle.
            switch (direction) {
            case 15:
                currentX += frameW;
                break;

            case 16:
                currentY += frameH;
                break;
            }
        }
    }

    /** See {@link #Animation(Image, int, int, int, int, int, int, int)} for details. */
    public Animation(ImageSource atlas, int startX, int startY, int frameW, int
            frameH, int frameCount, int direction, int wrapAfter) {
        int currentX = startX;
        int currentY = startY;
        for (int i = 0; i < frameCount; ++i) {
            if (wrapAfter != 127 &&
                        i > 0 &&
                        i % wrapAfter == 0) {
                switch (direction) {
                case 15:
                    currentX = startX;
                    currentY += frameH;
                    break;

                case 16:
                    currentY = startY;
                    currentX += frameW;
                    break;
                }
            }
            final int[] selRect = GameCanvas.makeRect(currentX, currentY, frameW
                        ,
                        frameH);
            this.addFrame(new ImageBackground(0, 0, atlas, selRect, null));
            switch (direction) {
            case 15:
                currentX += frameW;
                break;

            case 16:
                currentY += frameH;
                break;
            }
        }
    }

    public Animation(Layer frame) {
        this.addFrame(frame);
        this.computeBounds();
        this.initSavedBounds();
    }

    public Animation(boolean deferred) {
        this.computeBounds();
    }

    /**
     * Draws the current frame.
     * Returns {@code false} once playback has ended.
     */
    public final boolean draw(Graphics graphics, int x, int y) {
        // Character.MAX_VALUE is the end marker that tick sets when the loop limit is reached. It
        // is checked first, so a finished animation reports false even while hidden.
        if (this.frame == Character.MAX_VALUE) {
            return false;
        }
        // A hidden animation skips drawing but still reports that it is playing.
        if (!this.visible) {
            return true;
        }
        return this.frames[this.frame].draw(graphics, x, y);
    }

    /**
     * Marks the animation as stopped.
     */
    public final void pause() {
        this.stopped = true;
    }

    /**
     * Returns the frame at the given index.
     */
    public final Layer getFrameAt(int index) {
        return this.frames[index];
    }

    /**
     * Clears the stopped flag.
     */
    public final void play() {
        this.stopped = false;
    }

    /**
     * Play-mode property setter.
     * Sets the play-mode integer code stored in {@link #mode}.
     */
    public final void setMode(int value) {
        this.mode = value;
    }

    /** Returns the frame. */
    public final int getFrame() {
        return this.frame;
    }

    /**
     * Returns the current frame, or {@code null} if the frame index is
     * out of range.
     */
    public final Layer getCurrentFrame() {
        if (this.frames != null &&
                    this.frame < this.frames.length &&
                    this.frame >= 0) {
            return this.frames[this.frame];
        }
        return null;
    }

    public final void setFrame(int frameIndex) {
        // An out-of-range index leaves the frame unchanged. The tick counter is still reset, so
        // the current frame is shown for a full duration again.
        if (frameIndex >= 0 &&
                    frameIndex <= this.frames.length - 1) {
            this.frame = frameIndex;
        }
        this.tickCount = 0;
    }

    /**
     * Appends an animation frame.
     */
    public final void addFrame(Layer frameLayer) {
        // The array grows by one on every call, so building n frames copies about n²/2 references
        // in total.
        Layer[] newFrames = new Layer[this.frames.length + 1];
        System.arraycopy(this.frames, 0, newFrames, 0, this.frames.length);
        newFrames[this.frames.length] = frameLayer;
        this.frames = newFrames;
        this.reset();
    }

    public final void setFrameAt(Layer frameLayer, int frameIndex) {
        // Bounds are not recomputed here. Call updateBounds after swapping in a frame of another
        // size.
        this.frames[frameIndex] = frameLayer;
    }

    /**
     * Bounds come first because initSavedBounds copies them. Exactly one frame means stopped, and
     * any other count, including zero, clears the flag. So adding a frame also undoes pause().
     */
    private final void reset() {
        this.computeBounds();
        this.initSavedBounds();
        if (this.frames.length == 1) {
            this.stopped = true;
            return;
        }
        this.stopped = false;
    }

    public final void rewind() {
        this.frame = 0;
        this.sequenceIndex = 0;
        this.loopCount = 0;
    }

    public final void setParent(Animation parentRef) {
        this.parent = parentRef;
    }

    /**
     * Advance the animation playhead with timing control.
     * Respects the tick gate ({@code framesUntilTick == 0}).
     */
    final boolean tick(int time) {
        // Returns early while the canvas gate is nonzero, or on a second call with the same time.
        // This way an animation advances at most once per time value.
        if (GameCanvas.framesUntilTick != 0 || this.lastTick == time) {
            return this.running;
        }
        this.lastTick = time;
        // With frameDuration 3, the frame changes on every third accepted tick. A duration of 1 or
        // less changes it on every tick.
        if (++this.tickCount < this.frameDuration) {
            return true;
        }
        this.tickCount = 0;
        int lastFrame = this.frames.length - 1;
        if (this.frameLimit >= 0) {
            lastFrame = this.frameLimit;
        }
        // without a sequence, mode 2 plays the frames in order like mode 0
        switch (this.mode == 2 && this.sequence == null ? 0 : this.mode) {
        case 0:
            ++this.frame;
            if (this.frame > lastFrame) {
                this.frame = 0;
                ++this.loopCount;
                // With loopLimit 2, the second wrap sets the end marker instead of showing frame 0
                // again.
                if (this.loopCount >= this.loopLimit &&
                            this.loopLimit != Character.MAX_VALUE) {
                    this.frame = Character.MAX_VALUE;
                    this.running = false;
                    return false;
                }
            }
            break;

        case 1:
            switch (this.playDirection) {
            case 3:
                if (this.frame >= lastFrame) {
                    // Four frames play 0, 1, 2, 3, 2, 1, 0, 1, and so on. A single frame stays at
                    // 0.
                    this.frame = this.frames.length - 2 > 0 ? this.frames.length - 2 :
                                0;
                    this.playDirection = 4;
                } else {
                    ++this.frame;
                }
                break;

            case 4:
                if (this.frame <= 0) {
                    // One loop is counted each time playback turns at frame 0.
                    this.frame = lastFrame + 1 >= 2 ? 1 : 0;
                    this.playDirection = 3;
                    ++this.loopCount;
                    if (this.loopCount >= this.loopLimit &&
                                this.loopLimit != Character.MAX_VALUE) {
                        this.frame = Character.MAX_VALUE;
                        this.running = false;
                        return false;
                    }
                } else {
                    --this.frame;
                }
                break;
            }
            break;

        case 2:
            // The index is advanced before it is read, so -1 makes the next tick show sequence[0].
            ++this.sequenceIndex;
            if (this.sequenceIndex >= this.sequence.length) {
                this.sequenceIndex = 0;
                ++this.loopCount;
                if (this.loopCount >= this.loopLimit &&
                            this.loopLimit != Character.MAX_VALUE) {
                    this.frame = Character.MAX_VALUE;
                    this.running = false;
                    return false;
                }
            }
            this.frame = this.sequence[this.sequenceIndex];
            break;
        }
        return true;
    }

    /** Returns the frames. */
    public final Layer[] getFrames() {
        return this.frames;
    }

    /**
     * The array is stored as given, not copied.
     */
    public final void setFrames(Layer[] newFrames) {
        this.frame = 0;
        this.frames = newFrames;
        this.reset();
    }

    public final void setLoopLimit(int limit) {
        this.loopLimit = limit;
        this.loopCount = 0;
        // This also brings the end marker or a stale index back to 0, playing forward. The running
        // flag is left as it is.
        if (this.frame > this.frames.length - 1 ||
                    this.frame < 0) {
            this.playDirection = 3;
            this.frame = 0;
        }
        if (this.frames.length == 1) {
            this.stopped = false;
        }
    }

    public final void setFrameDuration(int ticks) {
        this.frameDuration = ticks;
    }

    /**
     * Switches back-and-forth playback to the backward direction.
     */
    public final void playReverse(int ticks) {
        this.playDirection = 4;
    }

    /** Copies the given rectangle into the saved bounds. */
    public final void saveBounds(int[] saved) {
        System.arraycopy(saved, 0, this.savedBounds, 0, 4);
    }

    /**
     * Initialize the bounds snapshot if empty.
     * Only saves if bounds haven't been captured yet.
     */
    public final void initSavedBounds() {
        // Only the first nonzero size is kept. Later frame changes leave the snapshot alone.
        if (this.savedBounds[2] == 0 &&
                    this.savedBounds[3] == 0) {
            System.arraycopy(this.getBounds(), 0, this.savedBounds, 0, 4);
        }
    }

    /** Accessor — returns the pre-computed bounding rectangle (not recomputed per call). */
    public final int[] getBounds() {
        // Returns the live array, so a caller's writes change these bounds. It is null only when a
        // sprite-sheet constructor cut no frames.
        if (this.bounds == null) {
            return null;
        }
        return this.bounds;
    }

    /** Property setter — copies the given rectangle into the bounds. */
    public final void setBounds(int[] bounds) {
        this.bounds[0] = bounds[0];
        this.bounds[1] = bounds[1];
        this.bounds[2] = bounds[2];
        this.bounds[3] = bounds[3];
    }

    /** Recompute the bounding rectangle of all frames. */
    public final void updateBounds() {
        this.computeBounds();
    }

    private final void computeBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.frames.length == 0) {
            this.bounds[0] = 0;
            this.bounds[1] = 0;
            this.bounds[2] = 0;
            this.bounds[3] = 0;
            return;
        }
        int[] frameBounds;
        // If the first frame reports no bounds, the previous values are kept.
        if ((frameBounds = this.frames[0].getBounds()) == null) {
            return;
        }
        this.bounds[0] = frameBounds[0];
        this.bounds[1] = frameBounds[1];
        this.bounds[2] = frameBounds[2];
        this.bounds[3] = frameBounds[3];
        // This computes the union of all frame rectangles as {x, y, width, height}. For (0, 0, 10,
        // 10) and (-5, 2, 10, 20), x becomes -5 with width 15, and the height becomes 2 + 20 - 0 =
        // 22, giving (-5, 0, 15, 22). Later frames must not report null bounds.
        for (int i = 1; i < this.frames.length; ++i) {
            frameBounds = this.frames[i].getBounds();
            if (frameBounds[0] < this.bounds[0]) {
                this.bounds[2] += this.bounds[0] - frameBounds[0];
                this.bounds[0] = frameBounds[0];
            }
            if (frameBounds[1] < this.bounds[1]) {
                this.bounds[3] += this.bounds[1] - frameBounds[1];
                this.bounds[1] = frameBounds[1];
            }
            int xSpan = frameBounds[0] + frameBounds[2] - this.bounds[0];
            if (xSpan > this.bounds[2]) {
                this.bounds[2] = xSpan;
            }
            int ySpan = frameBounds[1] + frameBounds[3] - this.bounds[1];
            if (ySpan > this.bounds[3]) {
                this.bounds[3] = ySpan;
            }
        }
    }

    public final void clear() {
        // The shared empty instance is never emptied.
        if (this == Animation.empty) {
            return;
        }
        // Slots are nulled in the old array, which callers of getFrames() may still hold.
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
        this.frames = new Layer[0];
        this.computeBounds();
        this.reset();
    }

    /**
     * Creates a copy that shares this animation's frames, in an array of its
     * own, and copies its playback settings.
     */
    public final Animation copy() {
        Animation clone;
        // A separate array keeps clear() on one animation from emptying the other.
        Layer[] frameCopy = new Layer[this.frames.length];
        System.arraycopy(this.frames, 0, frameCopy, 0, this.frames.length);
        (clone = new Animation()).setFrames(frameCopy);
        clone.frameDuration = this.frameDuration;
        clone.mode = this.mode;
        // Settings are applied after setFrames, which resets the frame and the stopped flag.
        clone.setLoopLimit(this.loopLimit);
        clone.parent = this.parent;
        clone.setFrame(this.frame);
        clone.saveBounds(this.savedBounds);
        // The sequence array is shared. With index -1, the next tick lands on index 0 again, so
        // the first entry shows for another full duration.
        if (this.sequence != null) {
            clone.sequence = this.sequence;
            clone.sequenceIndex = -1;
            clone.mode = 2;
            clone.frame = this.sequence[0];
        }
        // This is copied last because setFrames and setLoopLimit both change the stopped flag.
        if (this.stopped) {
            clone.stopped = true;
        } else {
            clone.stopped = false;
        }
        return clone;
    }
}
