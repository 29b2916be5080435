/*
 * Runs a MIDP game on its own thread. Each pass of run drains the key events that keyPressed and
 * keyReleased queued under the canvas lock. It then acts on the pause and resume requests raised
 * by hideNotify and showNotify, updates the DisplayManager and the subclass game, and repaints,
 * sometimes as a clip-based wipe or slide. Painting is driven from the loop through flushRepaint,
 * which on two platform codes is the only time paint may draw. Static fields such as instance,
 * manager, platform, width, height and clipRect are shared by the whole game and are set by the
 * constructor, which must therefore run before start and before fixedSin reads the platform code.
 * Static helpers also provide fixed point arithmetic with 12 fractional bits, a degree-table sine,
 * random numbers, rectangle and vector maths, number padding, string splitting and image loading
 * from files or a packed archive.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameCanvas is an extension of the Canvas class that acts as the main rendering
 * engine of the game. It runs the game loop, queues key events, drives screen
 * transitions and provides fixed point maths helpers.
 * <p>
 * Subclasses create the GameEngine instance and report the platform and device
 * type codes.
 * </p>
 */
public abstract class GameCanvas extends Canvas implements Runnable {


        private boolean initialised = false;

        /**
         * Printed by the constructor when a canvas is created.
         */
        private static int version = 18;

        /**
         * While true, paint returns at once on the two platform codes it checks. flushRepaint
         * clears it only for one repaint and paint sets it back, so those platforms draw one frame
         * per flush.
         */
        private boolean blockPaint = true;
        
        /**
         * Set by hideNotify on the UI thread and consumed by run, so pause() runs on the loop
         * thread.
         */
        private boolean pauseRequested;
        /**
         * Set by showNotify; run clears it after acting on it.
         */
        private boolean resumeRequested;

        /**
         * Reflects the last notification: hideNotify sets it and showNotify clears it.
         */
        public static boolean hidden = false;
        public static boolean debug = false;
        private static boolean unusedFlag = false;
        /**
         * Start of the 15000 ms window that run uses to limit pause() calls on a show while not
         * paused; run resets it when the loop starts.
         */
        public static long lastPauseCheck;

        /**
         * Guards paint against re-entry: a paint that arrives while another is drawing returns
         * without drawing.
         */
        private static boolean paintInProgress = false;

        /**
         * Transition to run on the next repaint, 0 for none
         */
        public int transition;
        /**
         * Pixels the transition clip grows per repaint. It must be positive, since a zero step
         * never widens the clip and the transition loop in run would not end. With width 240 and
         * step 8, a transition takes 30 repaints.
         */
        public int transitionStep = 1;
        /**
         * Set once by the constructor from getPlatform and compared in paint and fixedSin.
         */
        private static int platform;
        private static int deviceType;
        public String text = "";

        /**
         * One-shot clip {x, y, width, height} for the next paint. paint draws through it with
         * transitionOffset and then sets it back to null, and while it is set flushRepaint
         * repaints the whole canvas.
         */
        public int[] clipOverride;

        /**
         * Created by the subclass in the constructor, which then hands it this canvas through
         * setCanvas.
         */
        public static GameEngine manager;
        private long startTime = 0;

        public static boolean dirty = false;
        
        /**
         * Last pointer positions as {x, y}; Integer.MIN_VALUE marks that no such event has arrived
         * yet.
         */
        private int[] pointerDown = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        private int[] pointerUp = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        private int[] pointerDrag = {Integer.MIN_VALUE, Integer.MIN_VALUE};


        /**
         * Whether the full clip has been applied to the graphics. paint clears it after a
         * transition frame so that the next normal paint restores the full clip.
         */
        public boolean clipSet = false;
        /*
         * BUFFERING VALUES
         */
        public static int[] clipRect;
        /**
         * Device screen size, read from the canvas on construction only while -1. stop() resets
         * both to -1 so a later canvas reads them again.
         */
        public static int defaultWidth = -1, defaultHeight = -1;

        /*
         * Device specific key codes mapped to the game actions 15, 17 and 16
         */
        public static int extraKey15 = 0;
        public static int extraKey17 = 0;
        public static int extraKey16 = 0;
        /**
         * Loop passes per repaint. run reloads framesUntilTick from it after each paint, so 1
         * paints on every pass and 2 on every second pass.
         */
        private int framesPerTick = 1;

        /**
         * Counts down once per loop pass; the repaint, the transition and the frame wait run only
         * when it reaches 0.
         */
        static int framesUntilTick = 1;
        private static MIDlet midlet;
        /**
         * Colours as {red, green, blue}, each from 0 to 255, the form that applyColorKey and
         * hudColor use.
         */
        public static final int[] BLACK = { 0, 0, 0 };
        public static final int[] WHITE = { 255, 255, 255 };
        public static final int[] RED = { 255, 0, 0 }; 
        public static final int[] GREEN = { 0, 255, 0 };
        public static final int[] CYAN = { 0, 255, 255 };
        public static MIDlet getMIDlet() {
		return midlet;
        }

        public static void setMIDlet(MIDlet midlet) {
                GameCanvas.midlet = midlet;
        }

        /**
         * Thread that executes run; start creates it.
         */
        private Thread runner;
        /**
         * Counts updated frames only, so it does not advance while paused or not shown;
         * isEveryNFrames tests against it.
         */
        private int frameCount = 0;
        /**
         * Non-zero once startTimer has run. run then waits on this canvas's monitor after each
         * paint until notified; stop() sets it back to 0.
         */
        private int waitFrames = 0;

        /**
         * A static reference to the current instance to allow static methods within to
         * access the context.
         */
        public static GameCanvas instance;

        

        /**
         * Loop condition of run. start sets it before the thread begins, and stop clears it so
         * that the loop ends and cleanup runs.
         */
        private boolean running = false;
        public boolean paused = false;
        /**
         * Prepended to every file name by createImage.
         */
        public static String resourcePrefix = "/";

        private DisplayManager displayManager;
        /**
         * Logical game size, taken from the constructor arguments or from the device defaults;
         * stop() sets both to -1.
         */
        public static int width = 0;
        public static int height = 0;

        /**
         * Graphics of the paint in progress, which paint hands to the display manager.
         */
        private static Graphics graphics;
        private static Random random = null;
        private Timer timer;
        /**
         * True while run is playing a transition.
         */
        public static boolean transitioning;
        /**
         * Horizontal offset given to the display manager during slide transitions; it moves from
         * -width or width toward 0.
         */
        private int transitionOffset = 0;
        private int transitionStart = 0;

        

        /**
         * Passed to the display manager's update and afterUpdate. Because it is a byte, it wraps
         * from 127 to -128.
         */
        byte tick = 1;
        /**
         * Indexed by key code or game action. Codes outside 0 to 99 are not tracked, and isKeyDown
         * reports them as up.
         */
        private boolean[] keyState = new boolean[100];
        // Queue of key events
        private int keyQueueSize = 0;
        /**
         * Pending events in arrival order: a press is stored as the negated code, a release as the
         * code itself, and 0 ends the list. keyPressed and keyReleased add at most nine per frame
         * while holding the canvas lock.
         */
        private int[] keyQueue = new int[10];
        /**
         * Never written, so its zeros serve to clear keyQueue when run swaps the queues.
         */
        private int[] nextKeyQueue = new int[10];
        /**
         * Snapshot of keyQueue that run works through outside the lock.
         */
        private int[] currentKeyQueue = new int[10];
        
        /* *** FIXED POINT DECIMAL CLASS *** */

        /** The number of bits to shift to multiply by the decimal decimal */
        private static int fixedShift = 12;
        /** 2 to the power of fixedShift */
        private static int fixedPointScale = intPow(2, fixedShift);
        /** Rounding bias added before shifting (half the scale minus one) */
        private static int fixedRoundBias = fixedPointScale / 2 - 1;
        /** The number of decimal decimals to store as text */
        private static int decimalDigits = (1 << fixedShift) / 1000;
        /** Scale used for decimal fractions in text form */
        private static int decimalScale = 10000;

        /**
         * Fixed value representing 1
         */
        public final static int fixedOne = 1 << fixedShift;
        /**
         * Fixed value representing 0.5
         */
        public final static int fixedHalf = fixedOne / 2;
        /**
         * Fixed value representing the maximum number that can be represented
         */
        public final static int fixedMax = Integer.MAX_VALUE - fixedRoundBias;
        /**
         * Fixed value representing the minimum (negative) number that can be represented
         */
        public final static int fixedMin = Integer.MIN_VALUE + fixedRoundBias;

        /**
         * Fixed value of 2 PI, the full circle in radians.
         * 
         * @see #fixedSin
         */
        private static int fullAngle = fixedMul(12867, 2 << fixedShift);
        /**
         * Fixed value of PI / 2.
         * 
         * @see #fixedSin
         */
        private static int quarterAngle = fixedDiv(12867, 2 << fixedShift);;

        // Upper bound of the normalised angle range (3 PI / 2)
        private static int angleSpan = fullAngle - quarterAngle;

        /**
         * A lookup table for sine calculations, one entry per degree from 0 to 90
         */
        private static int[] sineTable;

        /** Whether sounds play; saved in the settings. */
        public static boolean soundOn = true;

        /** The game chooser's slide: frames of movement and of pause, fixed point. */
        public static int scrollFrames = toFixed(4), scrollPause = toFixed(2);

        /** The colour of the game's HUD bar. */
        public static int[] hudColor = BLACK;

        

        /**
         * Creates a new GameCanvas.
         */
        public GameCanvas(MIDlet gameMIDlet, int w, int h) {
                System.out.println("MEAT Version " + version);
                // The instance is published before createManager, getPlatform and getDeviceType
                // run, so subclass code in them can reach the canvas through GameCanvas.instance.
                GameCanvas.instance = this;
                manager = createManager();
                platform = getPlatform();
                deviceType = getDeviceType();
  
                // Ties the manager back to this canvas once both exist.
                manager.setCanvas(this);

                if (defaultWidth == -1)
                	defaultWidth = this.getWidth();
                if (defaultHeight == -1)
                	defaultHeight = this.getHeight();


                // Both sizes must be given to override the device size. If either is -1 the
                // defaults are used for both, so (320, -1) keeps the device width and height.
                if (w != -1 && h != -1) {
                	width = w;
                	height = h;
                } else {
                    width = defaultWidth;
                    height = defaultHeight;
                }
                // A null MIDlet keeps the one set earlier through setMIDlet.
                if (gameMIDlet != null)
                	GameCanvas.midlet = gameMIDlet;

                // Full-screen clip that paint applies and flushRepaint repaints.
                clipRect = new int[] { 0, 0, width, height };

                displayManager = new DisplayManager();

                // A count of 1 makes the first pass of run paint.
                this.framesUntilTick = 1;
        }

        public final void setBackground(int[] rgb) {
                displayManager.setBackground(rgb);
        }

        public final void start() {
                // running is set before the thread starts so that run does not exit at once.
                // initGame runs on the caller's thread, and it finishes before the loop begins.
                running = true;

                initGame();

                runner = new Thread(this);
                runner.start();
        }

        public final DisplayManager getDisplayManager() {
                return displayManager;
        }

        /**
         * Pushs a new screen to the display stack.
         * 
         * @param screen
         */
        public final void pushScreen(Screen screen) {
                displayManager.push(screen);
        }

        /**
         * Removes a screen from the display stack.
         * 
         * @param screen The screen to be removed
         */
        public final void removeScreen(Screen screen) {
                displayManager.remove(screen);
        }

        /**
         * The core game loop
         */
        public final void run() {
                // Both timestamps start at loop start, so the first 15000 ms window of the show
                // handling counts from here.
                startTime = System.currentTimeMillis();
                lastPauseCheck = System.currentTimeMillis();
  
                // Notifications that arrived before the loop started are discarded.
                resumeRequested = false;
                pauseRequested = false;

                while (running) {
                        // Flip key queues and update the key states
                        synchronized (this) { // keyPressed and keyReleased fill keyQueue meanwhile
                                // The queues are swapped under the same lock that keyPressed and
                                // keyReleased take, so no event is half-written or lost between
                                // the copy and the reset of keyQueueSize.
                                System.arraycopy(this.keyQueue, 0, this.currentKeyQueue, 0, 10);
                                System.arraycopy(this.nextKeyQueue, 0, this.keyQueue, 0, 10);
                                this.keyQueueSize = 0;
                        }
                        // The events are applied after the lock is released, so onKeyDown and
                        // onKeyUp run on the loop thread without blocking input.
                        for (int i = 0; i < 10; i++) {
                                int curKey = this.currentKeyQueue[i];
                                // A 0 entry ends this frame's events.
                                if (curKey == 0) {
                                        break;
                                } else if (curKey < 0) {
                                        // A press was stored negated, for example -50 for
                                        // KEY_NUM2, so negating it restores the code.
                                        curKey = 0 - curKey;
                                        if ((curKey < this.keyState.length) && (curKey >= 0)) {
                                                this.onKeyDown(curKey);
                                                this.keyState[curKey] = true;
                                                // The mapped action is marked as well. After a press
                                                // of KEY_NUM2 (50), both keyState[50] and
                                                // keyState[UP] are true.
                                                int actionCode = this.getGameAction(curKey);
                                                if (actionCode > 0) {
                                                        this.keyState[actionCode] = true;
                                                }
                                        }
                                } else if (curKey < this.keyState.length && curKey >= 0) {
                                        // A release clears the code and its action, undoing the
                                        // press branch above.
                                        this.onKeyUp(curKey);
                                        this.keyState[curKey] = false;
                                        int actionCode = this.getGameAction(curKey);
                                        if (actionCode > 0) {
                                                this.keyState[actionCode] = false;
                                        }
                                }
                        }

                        framesUntilTick--;
                        
                        // Key states are cleared on a pause so that keys held while the canvas was
                        // hidden do not stay down.
                        if(pauseRequested) {
                        	clearKeyState();
                            
                            // pause() is skipped if the game is already paused, so repeated hides
                            // call it once.
                            if (!paused)
                                    pause();
                            
                            paused = true;
                            
                            pauseRequested = false;
                        }
                        
                        if ((resumeRequested)) {
                               	clearKeyState();

                        	long currentTime = System.currentTimeMillis();

                            // A show while not paused calls pause() at most once per 15000 ms,
                            // counted from lastPauseCheck, and leaves paused false. A show while
                            // paused clears paused and calls resume().
                            if ((!paused) && (currentTime - lastPauseCheck > 15000)) {
                            	lastPauseCheck = currentTime;
                                pause();
                            } else if (paused) {
                                paused = false;
                                resume();
                            }
                            resumeRequested = false;
                        }
                        
                        // The game advances only while not paused and shown on screen; the repaint
                        // below still happens whenever framesUntilTick reaches 0.
                        if (!paused && isShown()) {
                                frameCount++;

                                // The display manager's update runs before updateGame and
                                // afterUpdate after it, both with the same tick.
                                displayManager.update(tick);

                                updateGame();

                                displayManager.afterUpdate(tick);
                        }

                        // With framesPerTick at 1 this is reached on every pass.
                        if (framesUntilTick == 0) {
                                if (transition == 0) {
                                        flushRepaint();
                                } else {
                                        transitioning = true;
                                        switch (transition) {
                                        // Wipe from the left: the clip starts 0 wide at x 0 and
                                        // grows rightward by transitionStep per repaint, clamped
                                        // to width. A final repaint then draws with the normal
                                        // clip.
                                        case 2: {
                                                int[] currentClip = { 0, 0, 0, height };
                                                while (currentClip[2] < width) {
                                                        currentClip[2] += transitionStep;
                                                        if (currentClip[2] > width) {
                                                                currentClip[2] = width;
                                                        }
                                                        clipOverride = currentClip;
                                                        flushRepaint();
                                                }
                                                flushRepaint();
                                                break;
                                        }
                                        // Slide in from the left: the clip grows as in case 2, and
                                        // the offset rises from -width by the same step, so the
                                        // content moves right together with the clip's edge.
                                        case 6: {
                                                int[] currentClip = { 0, 0, 0, height };
                                                transitionOffset = 0 - width;
                                                while (currentClip[2] < width) {
                                                        currentClip[2] += transitionStep;
                                                        transitionOffset += transitionStep;
                                                        if (currentClip[2] > width) {
                                                                currentClip[2] = width;
                                                        }
                                                        clipOverride = currentClip;
                                                        flushRepaint();
                                                }
                                                break;
                                        }
                                        // Slide in from the right: the clip's left edge moves from
                                        // width toward 0 as it widens, and the offset falls from
                                        // width by the same step, so the content's left edge
                                        // follows the clip's edge.
                                        case 5: {
                                                int[] currentClip = { width, 0, 0, height };
                                                transitionOffset = width;
                                                while (currentClip[0] > 0) {
                                                        currentClip[0] -= transitionStep;
                                                        currentClip[2] += transitionStep;
                                                        
                                                        transitionOffset -= transitionStep;
                                                        if (currentClip[0] < 0) {
                                                                currentClip[0] = 0;
                                                        }
                                                        clipOverride = currentClip;
                                                        flushRepaint();
                                                }
                                                break;
                                        }
                                        // Any other non-zero code wipes from the right edge
                                        // leftward with no offset, then repaints once more with
                                        // the normal clip.
                                        default: {
                                                int[] currentClip = { width, 0, 0, height };
                                                while (currentClip[0] > 0) {
                                                        currentClip[0] -= transitionStep;
                                                        currentClip[2] += transitionStep;
                                                        if (currentClip[0] < 0) {
                                                                currentClip[0] = 0;
                                                        }
                                                        clipOverride = currentClip;
                                                        flushRepaint();
                                                }
                                                flushRepaint();
                                        }
                                        }
                                        // The state is reset after the transition, so it plays
                                        // only once and the next paint uses offset 0.
                                        transitioning = false;
                                        transition = 0;
                                        transitionOffset = 0;
                                        transitionStart = 0;
                                        this.transition = 0;
                                }

                                // After startTimer, each painted frame blocks here until something
                                // notifies this canvas. stop() calls notifyAll and clears
                                // waitFrames, so a stopping loop is not left waiting.
                                if (waitFrames != 0) {
                                        synchronized (this) {
                                                try {
                                                        this.wait();
                                                        
                                                } catch (InterruptedException e) {
                                                }
                                        }
                                }
                                // The countdown restarts only after a paint, so every
                                // framesPerTick passes produce one frame.
                                framesUntilTick = framesPerTick;
                        }

                        tick++;
                }

                // Runs on the loop thread once stop has cleared running.
                this.cleanup();
        }

        /**
         * Called when the game loop has ended, to release threads and other resources.
         */
        public abstract void cleanup();

        /**
         * Cancels the timer, resets the screen size and ends the game loop.
         * 
         * @return always true
         */
        public final synchronized boolean stop() {
                System.out.println("stop");
                // Cancelling the timer first stops further timed runs before the loop ends.
                if (timer != null)
                        timer.cancel();

                // The static sizes are reset so that a canvas built afterwards reads the device
                // size again.
                GameCanvas.defaultWidth = -1;
                GameCanvas.defaultHeight = -1;
                GameCanvas.width = -1;
                GameCanvas.height = -1;
                waitFrames = 0;
                // running and waitFrames are cleared before the notify, so a loop woken from its
                // wait leaves at the next check instead of waiting again.
                running = false;

                synchronized (this) {
                        this.notifyAll();
                }

                return true;
        }

       
        public void paint(Graphics g) {
                // On these platforms painting only runs while flushRepaint is servicing repaints
                switch (platform) {
                // blockPaint is false only inside flushRepaint. Setting it back to true means any
                // further paint the system requests before the next flush is skipped.
                case 65538:
                        if (blockPaint)
                                return;
                        else
                                blockPaint = true;
                        break;
                case 786433:
                        if (blockPaint)
                                return;
                        else
                                blockPaint = true;
                        break;
                default:
                }
                // A paint while stopped or while another paint is drawing returns without drawing.
                if (!running || paintInProgress) {
                        System.out.println("Not running or paint in progress " + running + " " + paintInProgress);
                        return;
                }
                paintInProgress = true;
                // The display manager calls below read this static field.
                this.graphics = g;

                // The full clip is set on the first normal paint after start or after a
                // transition. On the listed platform and device codes it is set on every paint. It
                // is skipped while an override is pending because that branch sets its own clip.
                if (((!clipSet) || platform == 786433 || deviceType == 1245184) && clipOverride == null) {
                        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                        clipSet = true;
                }

                // Use the transition clip and pass it to the display manager with the offset
                if (clipOverride != null) {
                        // clipRect is swapped for the length of this paint, so code that reads
                        // GameCanvas.clipRect during it sees the transition clip; it is restored
                        // afterwards.
                        int[] originalClip = clipRect;
                        clipRect = clipOverride;
                        GameCanvas.graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                        displayManager.paint(this.transitionOffset, 0, GameCanvas.graphics);
                        clipRect = originalClip;
                        // Clearing clipSet makes the next normal paint set the full clip again,
                        // and nulling clipOverride applies the override to one paint only.
                        clipSet = false;
                        clipOverride = null;
                } else {
                        displayManager.paint(0, 0, GameCanvas.graphics);
                }

                paintInProgress = false;
        }
        
        public final boolean isEveryNFrames(int numFrames) {
                // numFrames must be non-zero or the remainder throws ArithmeticException. With 3,
                // the result is true when frameCount is 0, 3, 6 and so on; pauses do not advance
                // the count.
                if (frameCount % numFrames == 0) {
                        return true;
                }
                return false;
        }

        /**
         * Starts a timer that fires every 41 ms. The ticks argument is not used.
         */
        public final void startTimer(int ticks) {
                // A non-zero value makes run wait after each paint; see the wait in run.
                waitFrames = 24;

                // Any earlier timer is cancelled, so only one timer runs at a time.
                if (timer != null) {
                        timer.cancel();
                }

                FrameTimerTask timerTask = new FrameTimerTask(this);
                timer = new Timer();
                // A period of 41 ms is about 24 runs per second, since 1000 / 41 is 24.4.
                timer.scheduleAtFixedRate(timerTask, 41, 41);
        }

        /*
         * UTILITY AND HELPER METHODS
         */

        /**
         * Generates a number between 0 and 'gapSize' (exclusive).
         * 
         * @param gapSize
         * @return
         */
        public static int nextRandom(int gapSize) {
                // The generator is created on first use, seeded from the clock.
                if (random == null) {
                        random = new Random(System.currentTimeMillis());
                }
                // A gap of 0 would make the remainder below throw ArithmeticException, so 0 is
                // returned instead.
                if (gapSize == 0)
                        return 0;

                // The remainder keeps the sign of nextInt and is made positive afterwards. For
                // example, nextInt -7 with gapSize 5 gives -2, which is returned as 2.
                int value = random.nextInt() % gapSize;
                return (value < 0 ? -value : value);
        }

        public static boolean chance(int val) {
                // True with about val percent probability: a val of 0 or less is never true, and
                // 100 or more is always true.
                if (GameCanvas.nextRandom(100) < val) {
                        return true;
                }
                return false;
        }

        /**
         * Sets the seed with which random numbers will be generated.
         * 
         * @param seed
         */
        public static void setRandomSeed(int seed) {
                // Reseeding with the same value makes later nextRandom results repeat in the same
                // order.
                if (random == null) {
                        random = new Random(System.currentTimeMillis());
                }
                random.setSeed(seed);
        }

        public static void trace(String line) {
        }

        /* **********************************************
         * ******* UI AND TRANSITIONING METHODS ******** 
         ************************************************/

        /**
         * Repaints the clip area (or the whole screen during a transition) and
         * services the repaint.
         */
        public final void flushRepaint() {
                // Rebuilds a full-screen clip if none is set.
                if (clipRect == null)
                        clipRect = new int[] { 0, 0, width, height };

                // paint on the gated platforms draws only while blockPaint is false, which lasts
                // until serviceRepaints returns.
                blockPaint = false;
                // An override clip may lie outside clipRect, so the whole canvas is marked for
                // repaint.
                if (clipOverride != null) {

                        repaint();
                } else {
                        repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                }
                // serviceRepaints blocks until the pending paint has finished, so each transition
                // step is drawn before the clip changes again.
                serviceRepaints();
                blockPaint = true;
        }

        /**
         * Creates an image from a file, falling back to the packed image archive.
         * 
         * @param filename - path of file relative to resourcePrefix
         * @return an image instance of filename
         */
        public static Image createImage(String filename) {
                Image image = null;
                try {
                        System.out.println("Loading Image:" + resourcePrefix + filename);
                        image = Image.createImage(resourcePrefix + filename);
                } catch (Exception e) {
                        System.out.println("Could not load image " + resourcePrefix + filename);
                        e.printStackTrace();
                }
                // Image.createImage either returns an image or throws, so the archive is tried
                // only after the file could not be loaded.
                if (image == null) {
                        // If the name is not in the archive, readResource throws, and the
                        // throwable reaches the caller unchanged.
                        InputStream inp = ResourceHost.getResourceAsStream("/img.dat");
                        byte[] b = readResource(inp, filename);
                        image = Image.createImage(b, 0, b.length);
                }
                return image;
        }

        /**
         * The archive is a list of entries: a short name length, the name bytes, then an int
         * offset and an int length. On a match the offset is skipped from the stream position just
         * after that entry, so offsets count from there; any other entry skips its 8 bytes.
         */
        public static byte[] readResource(InputStream inp, String filename) {
                try {
                        DataInputStream din = new DataInputStream(inp);
                        byte[] fileName = null;
                        short nameLength = 0;
                        int startPoint = 0;
                        int length = 0;
                        while (true) {
                                // Reading past the last entry throws EOFException from readShort,
                                // which is passed on to the caller.
                                nameLength = din.readShort();
                                fileName = new byte[nameLength];
                                readFully(inp, fileName, fileName.length);

                                // The name bytes are decoded with the default charset and compared
                                // exactly, including case.
                                if (filename.equals(new String(fileName))) {
                                        startPoint = din.readInt();
                                        length = din.readInt();
                                        inp.skip(startPoint);
                                        byte[] b = new byte[length];
                                        readFully(inp, b, b.length);
                                        // The stream is closed on success as well as on failure,
                                        // so the caller must not reuse it.
                                        inp.close();
                                        return b;
                                } else {
                                        inp.skip(8);
                                }
                        }
                } catch (Throwable e) {
                        // Closing errors are ignored, so the original throwable passes on
                        // unwrapped, whether checked or not.
                        try {
                                inp.close();
                        } catch (Throwable closing) {
                        }
                        throw rethrow(e);
                }
        }

        /**
         * Reads until len bytes arrive, the stream ends or a read throws. It returns the count
         * actually read and leaves the rest of the buffer as it was.
         */
        private static int readFully(InputStream inp, byte[] buffer, int len) {
                int offset = 0;
                try {
                        while (offset < len) {
                                int readBytes = inp.read(buffer, offset, len - offset);
                                if (readBytes < 0)
                                        break;
                                offset += readBytes;
                        }
                } catch (Exception e) {
                }

                return offset;
        }

        public static Image createBlankImage(int width, int height, int colours) {
                return Image.createImage(width, height);
        }

        public void showNotify() {
                // Only sets flags; run handles them on the loop thread.
                resumeRequested = true;
                hidden = false;
        }

        public void hideNotify() {
                hidden = true;
                // A hide while already paused requests nothing, so pause() is not called twice.
                if (!paused)
                	pauseRequested = true;
        }

        /** Images are not cached, so there is nothing to release. */
        public static void releaseImage(String filename) {
        }

        /** Re-arms the frame timer if it runs. */
        public final void resetFrameTimer() {
                // Restarts the timer only if startTimer has created one.
                if (timer != null) {
                        startTimer(0);
                }
        }

        /** This canvas shows no soft-key labels: nothing to clear. */
        public final void clearSoftKeys() {
        }

        /** This canvas shows no soft-key labels: nothing to restore. */
        public final void restoreSoftKeys() {
        }

        public final void clearKeyState() {
                // Clears every tracked key and action, so no key stays down across a pause or
                // resume.
                for (int i = keyState.length - 1; i >= 0; i--) {
                        keyState[i] = false;
                }
        }

        /**
         * The three extra keys are checked first, so a device code assigned to one of them wins
         * over the switch. Arrow keys, fire and the actions 15 and 17 map to themselves. Keypad 2,
         * 4, 6, 8 and 5 map to UP, LEFT, RIGHT, DOWN and FIRE, and # and * keep their own codes.
         */
        public int getGameAction(int keyCode) {
                if (keyCode == extraKey15) {
                        return 15;
                } else if (keyCode == extraKey17) {
                        return 17;
                } else if (keyCode == extraKey16) {
                        return 16;
                } else {
			switch (keyCode) {
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
			case 15:
			case 17:
				return keyCode;
			case KEY_NUM2:
				return UP;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM5:
				return FIRE;
			case KEY_POUND:
				return KEY_POUND;
			case KEY_STAR:
				return KEY_STAR;
			// Other codes are passed to Canvas. A code it rejects gives 0, and a code with no game
			// action is returned as it is, so it can index keyState directly.
			default:
				int value;
                        	try {
                        	        value = super.getGameAction(keyCode);
                        	} catch (Exception e) {
                        	        return 0;
                        	}

                        	if (value == 0) {
                        	        return keyCode;
                        	}

                        	return value;
                        	}
                }
        }

        /**
         * ASCII digits, # and * map to the keypad constants, which have the same values. A block
         * of letters maps to keypad keys in either case: R T Y to 1 2 3, F G H to 4 5 6, V B N to
         * 7 8 9, M to 0, U to * and J to #. Other codes pass through.
         */
        private static int normalizeKey(int keyCode) {
                switch (keyCode) {
                case '0':
                case 'M':
                case 'm':
                        return KEY_NUM0;
                case '1':
                case 'R':
                case 'r':
                        return KEY_NUM1;
                case '2':
                case 'T':
                case 't':
                        return KEY_NUM2;
                case '3':
                case 'Y':
                case 'y':
                        return KEY_NUM3;
                case '4':
                case 'F':
                case 'f':
                        return KEY_NUM4;
                case '5':
                case 'G':
                case 'g':
                        return KEY_NUM5;
                case '6':
                case 'H':
                case 'h':
                        return KEY_NUM6;
                case '7':
                case 'V':
                case 'v':
                        return KEY_NUM7;
                case '8':
                case 'B':
                case 'b':
                        return KEY_NUM8;
                case '9':
                case 'N':
                case 'n':
                        return KEY_NUM9;
                case '#':
                case 'J':
                case 'j':
                        return KEY_POUND;
                case '*':
                case 'U':
                case 'u':
                        return KEY_STAR;
                }

                return keyCode;
        }

        public synchronized void keyPressed(int keyCode) {
                keyCode = normalizeKey(keyCode);
                // Once nine events are queued in a frame, further presses are dropped until run
                // empties the queue.
                if (keyQueueSize < 9) {
                        // A key already marked down is not queued again, which filters key repeat.
                        if (!isKeyDown(keyCode)) {
                                int code = 0;
                                try {
                                        code = getGameAction(keyCode);
                                        // Codes below KEY_POUND (35), such as negative device
                                        // codes, are queued as their game action, and actions 15
                                        // and 17 always are. For keypad 2, normalizeKey gives 50
                                        // and getGameAction gives UP, but 50 is not below 35, so
                                        // -50 is queued and run marks both 50 and UP down.
                                        if (code == 15 || code == 17 || ((keyCode < KEY_POUND) && code > 0)) {
                                                keyQueue[keyQueueSize] = 0 - code;
                                                keyQueueSize++;
                                                return;
                                        }
                                } catch (IllegalArgumentException e) {
                                }
                                // A negative code that maps to no positive action is dropped.
                                if (keyCode < 0)
                                        return;

                                keyQueue[keyQueueSize] = 0 - keyCode;
                                keyQueueSize++;
                        }
                }
        }

        /**
         * Mirrors keyPressed without the already-down check, queuing positive codes so that run
         * clears the same key and action states the press set.
         */
        public synchronized void keyReleased(int keyCode) {
                keyCode = normalizeKey(keyCode);
                if (keyQueueSize < 9) {
                        int code = 0;
                        try {
                                code = getGameAction(keyCode);
                                if (code == 15 || code == 17 || ((keyCode < KEY_POUND) && code > 0)) {
                                        keyQueue[keyQueueSize] = code;
                                        keyQueueSize++;
                                        return;
                                }
                        } catch (IllegalArgumentException e) {
                        }
                        if (keyCode < 0)
                                return;
                        keyQueue[keyQueueSize] = keyCode;
                        keyQueueSize++;
                }

        }

       
        /**
         * Called from run on the loop thread for each queued press, before keyState is updated.
         */
        public void onKeyDown(int keyCode) {
        }
        
        /**
         * Called from run on the loop thread for each queued release, before keyState is cleared.
         */
        public void onKeyUp(int keyCode) {
        }

        /**
         * Codes outside 0 to 99 are never tracked, so they report false.
         */
        public final boolean isKeyDown(int keyCode) {
                if (keyCode < keyState.length && keyCode >= 0)
                        return keyState[keyCode];
                else
                        return false;
        }

        /**
         * Rectangles are {x, y, width, height}. The union of {0, 0, 10, 10} and {5, 5, 10, 10} is
         * {0, 0, 15, 15}.
         */
        public static final int[] unionRect(int[] rect1, int[] rect2) {
                int x1 = Math.min(rect1[0], rect2[0]);
                int x2 = Math.max(rect1[0] + rect1[2], rect2[0] + rect2[2]);

                int y1 = Math.min(rect1[1], rect2[1]);
                int y2 = Math.max(rect1[1] + rect1[3], rect2[1] + rect2[3]);

                return new int[] { x1, y1, x2 - x1, y2 - y1 };
        }

        public static final boolean intersects(int[] rect1, int[] rect2) {
                // The comparisons are strict, so rectangles that only share an edge do not
                // intersect: {0, 0, 10, 10} and {10, 0, 5, 5} give false.
                if (rect2[0] + rect2[2] > rect1[0] && rect2[1] + rect2[3] > rect1[1] && rect2[0] < rect1[0] + rect1[2]
                                && rect2[1] < rect1[1] + rect1[3]) {
                        return true;
                }
                return false;
        }

        public static final int[] makeRect(int x, int y, int width, int height) {
                return new int[] { x, y, width, height };
        }

        public void pointerPressed(int x, int y) {
                // Only records the position; nothing here reacts to it.
                this.pointerDown[0] = x;
                this.pointerDown[1] = y;
        }

        public void pointerReleased(int x, int y) {
                this.pointerUp[0] = x;
                this.pointerUp[1] = y;
        }

        public void pointerDragged(int x, int y) {
                pointerDrag[0] = x;
                pointerDrag[1] = y;
        }

        /**
         * Called by start on the caller's thread, before the loop thread begins.
         */
        public abstract void initGame();

        /**
         * Read once in the constructor and compared in paint.
         */
        public abstract int getDeviceType();

        /**
         * Read once in the constructor; paint and fixedSin branch on it.
         */
        public abstract int getPlatform();
  
        /**
         * Called from run on the loop thread after a hide, and at most every 15000 ms on a show
         * while not paused.
         */
        public abstract void pause();
        public abstract void resume();
        /**
         * Called once per loop pass while not paused and shown, between the display manager's
         * update and afterUpdate.
         */
        public abstract void updateGame();

        /**
         * Called first in the constructor, after instance is set.
         */
        public abstract GameEngine createManager();
       
        /**
         * Converts an integer to a fixed point decimal.
         * 
         * @see #fixedToInt
         * @see #fixedToRoundedInt
         */
        public static final int toFixed(int value) {
                // Shifts the value into the 12 fractional bits, so 3 becomes 12288. Values above
                // 524287 or below -524288 overflow.
                return value << fixedShift;
        }

        private static int parseFixed(String value) {
                long fraction = 0, integer;
                int strIndex;
                boolean negative = false;

                // Only a leading minus is taken as the sign; it is removed and applied to the
                // result at the end.
                if (value.indexOf('-') == 0) {
                        negative = true;
                        value = value.substring(1);
                }

                if ((strIndex = value.indexOf('.')) >= 0) {
                        String fractionString = value.substring(strIndex + 1);
                        // The fraction text is padded or cut to decimalDigits (4) places: "2"
                        // becomes "2000" and "12345" becomes "1234".
                        while (fractionString.length() < GameCanvas.decimalDigits) {
                                fractionString += "0";
                        }
                        if (fractionString.length() > GameCanvas.decimalDigits) {
                                fractionString = fractionString.substring(0, GameCanvas.decimalDigits);
                        }
                        // For "1.25" the fraction is "2500", so this gives 2501.
                        fraction = Long.parseLong(fractionString) + 1;
                } else {
                        strIndex = value.length();
                }

                integer = Long.parseLong(value.substring(0, strIndex));

                // Continuing "1.25": 1 << 12 is 4096, and (2501 << 12) / 10000 is 1024, so the
                // result is 5120, which is 1.25.
                long result = (integer << fixedShift) +
                                (((fraction << fixedShift) / GameCanvas.decimalScale));

                return (int) (negative ? -result : result);
        }

        /**
         * Converts a fixed point decimal number to an integer, truncating towards zero.
         * 
         * @see #toFixed
         * @see #fixedToRoundedInt
         */
        public static final int fixedToInt(int value) {
                // Shifting a negative value directly would round toward minus infinity, so the
                // sign is removed first. -6144 (-1.5) gives -1, not -2.
                boolean negative = false;
                if (value < 0) {
                        negative = true;
                        value = -value;
                }
                int integer = (value >> fixedShift);
                return negative ? -integer : integer;
        }

        /**
         * Converts a fixed point decimal number to the nearest integer value.
         * 
         * @see #toFixed
         * @see #fixedToInt
         */
        public static final int fixedToRoundedInt(int value) {
                boolean negative = false;
                if (value < 0) {
                        negative = true;
                        value = -value;
                }
                // rem is the fractional part, and only a fraction above one half rounds up. 1.5
                // (6144) gives 1, 1.75 (7168) gives 2, and negatives are mirrored.
                int rem = value & (fixedOne - 1);

                if (rem > fixedHalf) {
                        int integer = (value >> fixedShift);
                        integer++;
                        return negative ? -integer : integer;
                } else {
                        int integer = (value >> fixedShift);
                        return negative ? -integer : integer;
                }
        }

        /**
         * Multiplies two fixed point values.
         * 
         */
        public static final int fixedMul(int value1, int value2) {
                // The product is taken as a long so that its 24 fractional bits do not overflow,
                // and adding the bias before the shift rounds it. For 1.5 * 2, 6144 * 8192 =
                // 50331648, plus 2047, shifted by 12, gives 12288, which is 3.0.
                long result = ((long) value1 * value2) + fixedRoundBias;
                return (int) (result >> fixedShift);
        }

        /**
         * Divides two fixed point values.
         * 
         */
        public static final int fixedDiv(int value1, int value2) {
                // The dividend is shifted 24 bits so the quotient keeps 12 extra fractional bits
                // for rounding. For 1.5 / 2, (6144 << 24) / 8192 = 12582912, plus 2047, shifted by
                // 12, gives 3072, which is 0.75. A zero divisor throws ArithmeticException.
                long result = ((long) value1 << (fixedShift << 1));
                result /= value2;
                return (int) ((result + fixedRoundBias) >> fixedShift);
        }

        /**
         * Initialises the lookup table for all sin calculations
         */
        public static void initSineTable() {
                // The table is built once; later calls return at once.
                if (sineTable != null) {
                        return;
                }

                sineTable = new int[] { 4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4034, 4021, 4006, 3991,
                                3974, 3956, 3937, 3917, 3895, 3873, 3849, 3824, 3797, 3770, 3742, 3712, 3681, 3649, 3616, 3582,
                                3547, 3511, 3473, 3435, 3395, 3355, 3314, 3271, 3228, 3183, 3137, 3091, 3044, 2995, 2946, 2896,
                                2845, 2793, 2741, 2687, 2632, 2578, 2521, 2465, 2407, 2349, 2290, 2231, 2170, 2109, 2048, 1986,
                                1923, 1859, 1795, 1731, 1666, 1600, 1534, 1468, 1401, 1333, 1266, 1197, 1129, 1060, 991, 921,
                                851, 781, 711, 641, 570, 499, 428, 357, 285, 214, 142, 71, 0 };
        }

        /**
         * Calculates a sine value of a fixed point angle in radians. Uses
         * DecimalNumber on platform 458758 and the lookup table (see
         * {@link #initSineTable}) elsewhere.
         * 
         * @see #fixedCos
         */
        public static final int fixedSin(int angle) {
                // On this platform the angle is written as decimal text with four fraction digits,
                // passed through FixedMath, and the text result is parsed back with parseFixed.
                // For example, 1.5 (6144) becomes "1.5000".
                if (platform == 458758) {
                        String decimal = "";
                        if (angle < 0) {
                                decimal = "-";
                                angle = -angle;
                        }

                        int integer = (angle >> fixedShift);
                        String intString = "" + integer;

                        int fraction = (angle & ((1 << fixedShift) - 1));
                        // The fraction is rescaled from 4096ths to 10000ths: 2048 becomes 5000.
                        fraction = (fraction * GameCanvas.decimalScale) >> fixedShift;

                        String fractionString = "" + fraction;
                        // Leading zeros keep the place value. A raw fraction of 204 becomes 498,
                        // padded to "0498", which avoids reading it as .498.
                        while (fractionString.length() < GameCanvas.decimalDigits) {
                                fractionString = "0" + fractionString;
                        }

                        decimal = decimal + intString + "." + fractionString;

                        long number = FixedMath.parse(decimal);
                        number = FixedMath.sin(number);
                        decimal = FixedMath.toString(number);
                        return parseFixed(decimal);

                } else {
                        boolean negate = false;

                        initSineTable();
                        // The table holds cosines: sin(x) = cos(x - pi/2)
                        angle -= quarterAngle;
                        // boundsCheck
                        while (angle < -quarterAngle) {
                                angle += fullAngle;
                        }

                        // These loops bring the shifted angle into -quarterAngle to angleSpan,
                        // that is -PI/2 to 3PI/2.
                        while (angle > (angleSpan)) {
                                angle -= fullAngle;
                        }

                        // Past PI/2 the value is the negated one at the angle minus PI, which
                        // brings the angle into -PI/2 to PI/2. Dropping the sign below then leaves
                        // 0 to PI/2.
                        if (angle > quarterAngle) {
                                negate = true;
                                angle -= 12867;
                        }

                        if (angle < 0) {
                                angle = -angle;
                        }

                        // Angle in degrees as a fixed value
                        int ceiling = fixedMul(180 << fixedShift, fixedDiv(angle, 12867));

                        // ceiling holds angle / PI * 180, the angle in fixed degrees. deg takes
                        // its whole part, and the remainder, once doubled, reaches 1 exactly when
                        // the fraction is at least one half.
                        int deg = ceiling >> fixedShift;
                        ceiling = ceiling - (deg << fixedShift);
                        ceiling = fixedMul(ceiling, 2 << fixedShift);

                        // Round to the nearest degree
                        if (ceiling >= (1 << fixedShift)) {
                                deg++;
                        }

                        // Rounding near PI/2 could give 91, so the index is clamped to the table's
                        // last entry.
                        if (deg > 90) {
                                deg = 90;
                        }

                        // For sin(0) the angle becomes -6433, its magnitude maps to 90 degrees,
                        // and entry 90 gives 0. For sin(PI/2) the shifted angle is 0, and entry 0
                        // gives 4096, which is 1.0.
                        if (negate) {
                                return -lookupSine(deg);
                        } else {
                                return lookupSine(deg);
                        }

                }
        }

        /**
         * Converts the table's 12 fractional bits to fixedShift's; with both at 12 the entry is
         * returned unchanged.
         */
        private static int lookupSine(int index) {
                // The table holds values with 12 fractional bits
                int scale = 12 - fixedShift;
                if (scale < 0) {
                        return sineTable[index] << -scale;
                } else {
                        return sineTable[index] >> scale;
                }
        }

        /**
         * Calculates the cosine value of a fixed point angle in radians.
         * 
         * @see #fixedSin
         */
        public static final int fixedCos(int angle) {
                // Shifting the angle by PI/2 reuses the sine path.
                return fixedSin(angle + quarterAngle);
        }

        /*
         * DATA TRANSFORMATION UTILITIES
         */

        // Multiplies by PI / 180
        public static final int toRadians(int angle) {
                // angle is in fixed degrees. For 180 (737280), the product with 12867 gives
                // 2316060, and dividing by 180 gives 12867, the value fullAngle doubles as PI.
                return (fixedDiv(fixedMul(angle, 12867), 180 << fixedShift));
        }

        /*
         * INSTANT MATH UTILITIES
         */

        /**
         * Calculates power value
         * 
         * @param b
         * @param exponent
         * @return
         */
        public static final int intPow(int b, int exponent) {
                // intPow(2, 12) gives 4096, which sets fixedPointScale. An exponent of 0 gives 1,
                // a negative exponent skips the loop and returns b, and results too large for an
                // int wrap.
                int result = b;
                if (exponent == 0)
                        return 1;
                for (--exponent; exponent > 0; --exponent) {
                        result *= b;
                }
                return result;
        }

        /**
         * Pads the requested number with the provided number of zeros<br>
         * Eg:<br>
         * <code>
         * padNumber(55, 3);
         * </code><br>
         * Returns:<br>
         * '055'<br>
         * A number longer than padSize is replaced by padSize nines.
         * 
         * @param number - The number to be padded
         * @param padSize - The intended length of number (post-padding) in characters
         * @return - A string representation of number with padSize zero decimals (if required)
         */
        public static final String padNumber(int number, int padSize) {
                String padding = String.valueOf(number);
                // The sign is not counted in the width: padNumber(-5, 3) gives "-005".
                if (number < 0)
                        padSize++;
                // A non-negative number too long for the width becomes all nines, so
                // padNumber(1234, 3) gives "999". A negative width always throws, because any text
                // is longer than it.
                if (padding.length() > padSize) {
                        if (padSize < 0) {
                                throw new IllegalArgumentException("negative powers not supported");
                        }
                        long limit = 1;
                        for (int power = padSize; power > 0; power--) {
                                limit *= 10;
                        }
                        padding = String.valueOf(limit - 1);
                }

                if (number >= 0) {
                        while (padding.length() < padSize) {
                                padding = '0' + padding;
                        }
                } else {
                        padding = String.valueOf(Math.abs(number));
                        while (padding.length() < padSize - 1) {
                                padding = '0' + padding;
                        }
                        padding = '-' + padding;
                }
                return padding;
        }

        public static Vector splitString(String title, char split) {
                Vector titles = new Vector();

                // Null or empty input gives an empty Vector rather than one empty piece.
                if (title == null || title.length() == 0) {
                        return titles;
                }

                int lastPos = 0;

                int cpos = 0;
                int nextPos = 0;

                int max = title.length();
                do {
                        nextPos = title.indexOf(split, cpos);
                        if (nextPos == -1)
                                nextPos = max;

                        // Only a separator at index 0 yields no piece; empty pieces elsewhere are
                        // kept. So ",a,,b," gives a, "", b and "".
                        if (nextPos > 0) {
                                titles.addElement(title.substring(cpos, nextPos));
                        }
                        cpos = nextPos + 1;
                } while (nextPos < max);
                return titles;

        }

        public static Image applyColorKey(Image image, int[] keyColor) {
                // Get the colourKey value as an int
                int maskColor = (keyColor[0] << 16) + (keyColor[1] << 8) + (keyColor[2]);

                int [] imgData;

                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();

                imgData = new int[imgWidth * imgHeight];

                // Fills imgData with ARGB pixels, one row of imgWidth after another.
                image.getRGB(imgData, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                for (int i = 0; i < imgData.length; i++) {
                        // Strip the alpha; a matching pixel becomes fully transparent
                        int pixel = imgData[i] & 0x00FFFFFF;

                        // A matching pixel is stored with alpha 0 and so becomes transparent,
                        // since createRGBImage is told to process alpha. Other pixels keep their
                        // original ARGB value.
                        if (pixel == maskColor) {
                                imgData[i] = pixel;
                        }
                }

                // Create a new image from the pixel data
                return Image.createRGBImage(imgData, imgWidth, imgHeight, true);
        }

        /**
         * Provides the fixed point unit vector pointing from point towards target.
         * 
         * @param point the start position
         * @param target the target position
         * @return a two element array containing the unit vector, or {0, 0} if both positions are equal
         */
        public static final int[] normalizeVector( int[] point, int[] target) {
                // Subtract the unmoved postition from the destination
                int[] vector = subtractVectors(target, point);
                // From {0, 0} to {3, 4} in fixed units (12288, 16384), the length is 5.0 (20480),
                // and dividing gives about {2458, 3277}, which is 0.6 and 0.8.
                int hyp = vectorLength(vector);

                if (hyp == 0) {
                        return new int[] { 0, 0 };
                } else {
                        return new int[] {
                                        fixedDiv(vector[0], hyp),
                                        fixedDiv(vector[1], hyp)
                        };
                }
        }

        /**
         * Calculates the length of a two element fixed point vector using eight
         * Newton iterations for the square root.
         * 
         * @param vector vector to be computed
         * @return the length of the vector
         */
        public static final int vectorLength(int [] vector) {
                // Sum of the squared components in fixed point. For {3, 4} this is 9.0 + 16.0 =
                // 25.0 (102400).
                int val =(fixedMul(vector[0], vector[0]) + fixedMul(vector[1], vector[1]));
                int guess0, guess1;
                guess0 = val;
                guess1 =val;
                
                if (val == 0)
                {        
                        guess0 = 0;
                             
                }
                else{     
                        // The first guess is half the squared length. Eight Newton steps, each
                        // averaging the guess with val divided by it, then refine it. For 25.0 the
                        // guesses run 12.5, 7.25, 5.35, 5.01 and settle on 5.0.
                        guess1 = (guess1+fixedRoundBias) >> 1;
                        for (int j = 0; j < 8; ++j)
                              guess1 = (guess1 + (fixedDiv(val, guess1))) >> 1;
                        guess0 = guess1;
              }

                // The result is returned as a non-negative value.
                return (guess0 <0) ? -guess0 : guess0;
        }
        
        /**
         * Multiplies two fixed point vectors element by element.
         * @param v0 vector 1
         * @param v1 vector 2
         * @return the element wise product
         */
        public static final int [] multiplyVectors(int [] v0, int[] v1){
                // v1 must be at least as long as v0, or indexing it throws.
                int [] product = new int[v0.length];
                for (int i = 0; i < v0.length; i++){
                        product[i] = fixedMul(v0[i], v1[i]);
                }
                return product;
        }
        
        /**
         * <p>Substracts two vectors</p>
         * @param v0 the first vector
         * @param v1 the second vector
         * @return vector
         */
        public static final int [] subtractVectors(int [] v0, int[] v1){
                // v1 must be at least as long as v0; the result is v0 - v1 element by element.
                int [] sub = new int[v0.length];
                for (int i = 0; i < v0.length; i++){
                        sub[i] = v0[i] - v1[i];
                }
                return sub;
        }

        // Rethrows any throwable without wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at the call site, so a checked throwable
                // passes through without being declared. The RuntimeException return type lets
                // callers write throw rethrow(e), which ends the method for the compiler.
                throw (T) thrown;
        }
 }
