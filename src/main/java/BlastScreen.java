import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** The "Blast" game, game 0 of the chooser: blast groups of touching hoodies of one colour. */
public final class BlastScreen extends ArcadeGame {

	/** Background colour of the game area, set by the shell before it creates the game. */
	public static int[] backgroundColor;

	/** Colour of the cursor, set by the shell before it creates the game. */
	public static int[] cursorColor;

	/** Loops of the theme tune (0 = forever), set by the shell. */
	public static int themeLoops;

	/** Set by the shell once it has set the statics above. */
	public static boolean ready;

	/** Hoodies cut from blast.png: 0-5 the six colours, 6 joker, 7 doom, 8 copper, 9 granny. */
	public static Animation[] bubbleSprites;

	/** The bombster, 2 frames. */
	public static Animation bombSprite;

	/** Size of a hoodie in blast.png, which is also the board's cell size. */
	public static int bubbleW;
	public static int bubbleH;

	/** Where the bombster's two frames (side by side) are in blast.png. */
	public static int bombsterX;
	public static int bombsterY;
	public static int bombsterW;
	public static int bombsterH;

	/** Board size in cells. */
	static final int COLUMNS = 9;
	static final int ROWS = 10;

	/** Hoodie colours on the board: 0 to COLOURS - 1. */
	static final int COLOURS = 6;

	/** Board value of an empty cell. */
	static final byte EMPTY = -1;

	/** Board value of a bombster. */
	static final byte BOMBSTER = 10;

	/** Bombsters on a new board. */
	static final int BOMBSTERS = 3;

	/** The playing state (ArcadeGame keeps its dialog and button states in the same field). */
	private static final int PLAYING = 1;

	/** The theme id. */
	private static int themeId = -1;

	static {
		// The cell size follows the tile size, and any other tile size gets 24.
		switch (Assets.tileSize) {
		case 8:
			bubbleW = 12;
			break;
		case 12:
			bubbleW = 18;
			break;
		case 24:
			bubbleW = 36;
			break;
		case 36:
			bubbleW = 48;
			break;
		case 48:
			bubbleW = 72;
			break;
		default:
			bubbleW = 24;
			break;
		}
		bubbleH = bubbleW;
		// The bombster's frames start at the seventh cell of the second sprite row.
		bombsterX = bubbleW * 6;
		bombsterY = bubbleH;
		bombsterW = bubbleW;
		bombsterH = bubbleH;
	}

	/** The board, indexed [column][row]; row 0 is the bottom. Holds EMPTY, a colour or BOMBSTER. */
	byte[][] board = new byte[COLUMNS][ROWS];

	/** Total score of the current game. */
	private int score;

	/** The cell under the cursor. */
	int cursorCol;
	int cursorRow;

	/** Cells of the last blast: 1 in the group, 2 cleared by a bombster. */
	private byte[][] marks;

	/** One screen per board cell. */
	private Screen[][] cells;

	/** The cursor frame. */
	private Container cursor;

	/** The score display. */
	private NumberField scoreField;

	/** Top left of the board in the game area. */
	private int boardLeft;
	private int boardTop;

	public BlastScreen(Assets cfg) {
		super(cfg);
		boardLeft = (Assets.gameWidth - COLUMNS * bubbleW) / 2;
		boardTop = gridSize / 2;
		loadImages();
	}

	/**
	 * Cut the hoodies and the bombster out of blast.png, as the instruction pages do.
	 */
	private static void loadImages() {
		Image im;
		try {
			im = GameCanvas.createImage("blast.png");
		} catch (Exception e) {
			e.printStackTrace();
			// The blank fallback is 8 by 2 cells, so every sprite and the bombster still fall
			// inside the image.
			im = GameCanvas.createBlankImage(bubbleW << 3, bubbleH << 1, 0);
		}
		bubbleSprites = new Animation[10];
		int x = 0;
		int y = 0;
		// The sheet is read row by row. A new row starts once x reaches the image's width.
		for (int i = 0; i < 10; i++) {
			bubbleSprites[i] = new Animation(im, x, y, bubbleW, bubbleH, 1);
			if ((x += bubbleW) >= im.getWidth()) {
				x = 0;
				y += bubbleH;
			}
		}
		bombSprite = new Animation(im, bombsterX, bombsterY, bombsterW, bombsterH, 2);
		bombSprite.setFrameDuration(2);
	}

	/**
	 * Build the board screens, the cursor and the score display.
	 */
	private void initWorld() {
		if (cells != null) {
			return;
		}
		setColor(backgroundColor);
		Container boardGroup = new Container();
		cells = new Screen[COLUMNS][ROWS];
		for (int col = 0; col < COLUMNS; col++) {
			for (int row = 0; row < ROWS; row++) {
				cells[col][row] = new Screen(cellX(col), cellY(row), null);
				boardGroup.add(cells[col][row]);
			}
		}
		cursor = new Container();
		// Cursor positions are cell centres, so the frames are centred on 0,0. Two nested
		// one-pixel frames make the cursor two pixels thick.
		RectWidget frame = new RectWidget(0 - bubbleW / 2, 0 - bubbleH / 2, bubbleW - 1, bubbleH - 1);
		frame.filled = false;
		frame.setColor(cursorColor);
		cursor.add(new Screen(new Animation(frame)));
		frame = new RectWidget(1 - bubbleW / 2, 1 - bubbleH / 2, bubbleW - 3, bubbleH - 3);
		frame.filled = false;
		frame.setColor(cursorColor);
		cursor.add(new Screen(new Animation(frame)));
		boardGroup.insert(cursor, 1);
		add(boardGroup);

		scoreField = new NumberField(config.getLocalized("G_SCORE", "score"), 7);
		add(scoreField);
		scoreField.setTop(boardTop + ROWS * bubbleH + gridSize / 2);
		scoreField.setLeft((Assets.gameWidth - scoreField.getWidth()) / 2);
	}

	/** X of a column's centre in the game area. */
	private int cellX(int col) {
		return boardLeft + col * bubbleW + bubbleW / 2;
	}

	/** Y of a row's centre in the game area. */
	private int cellY(int row) {
		// Row 0 is the bottom, so the screen y is flipped.
		return boardTop + (ROWS - 1 - row) * bubbleH + bubbleH / 2;
	}

	/**
	 * Show the board, the cursor and the score.
	 */
	private void redraw() {
		for (int col = 0; col < COLUMNS; col++) {
			for (int row = 0; row < ROWS; row++) {
				byte piece = board[col][row];
				Screen cell = cells[col][row];
				if (piece == EMPTY) {
					cell.hide();
				} else {
					// Board values index bubbleSprites directly. Only colours 0 to COLOURS - 1,
					// EMPTY and BOMBSTER appear on the board.
					cell.setAnimation(piece == BOMBSTER ? bombSprite : bubbleSprites[piece]);
					cell.show();
				}
			}
		}
		cursor.position[0] = cellX(cursorCol);
		cursor.position[1] = cellY(cursorRow);
		scoreField.setValue(score);
	}

	// === The board rules ===

	private static boolean inside(int col, int row) {
		return col >= 0 && col < COLUMNS && row >= 0 && row < ROWS;
	}

	private boolean isHoodie(int col, int row) {
		return inside(col, row) && board[col][row] >= 0 && board[col][row] < COLOURS;
	}

	/**
	 * Size of the group of orthogonally touching hoodies of one colour at the
	 * cell (marked 1 in marks); 0 if the cell holds no hoodie.
	 */
	int groupAt(int col, int row) {
		// The marks are reset on every call, so blast() only sees the group just measured.
		marks = new byte[COLUMNS][ROWS];
		if (!isHoodie(col, row)) {
			return 0;
		}
		return markGroup(col, row, board[col][row]);
	}

	private int markGroup(int col, int row, byte colour) {
		// A cell is marked before its neighbours are visited, so each cell counts once. The
		// recursion reaches at most the 90 cells of the board.
		if (!inside(col, row) || marks[col][row] != 0 || board[col][row] != colour) {
			return 0;
		}
		marks[col][row] = 1;
		return 1 + markGroup(col - 1, row, colour) + markGroup(col + 1, row, colour)
				+ markGroup(col, row - 1, colour) + markGroup(col, row + 1, colour);
	}

	/**
	 * Blast the group at the cell if it has two or more hoodies: bombsters
	 * next to the group go off, the hoodies above fall and empty columns close
	 * up. Adds 10 * n * (n - 1) points to the score for the n hoodies cleared,
	 * on the scale of Blast's high-score table (5000 to 27500).
	 *
	 * @return the points scored, 0 if nothing was blasted
	 */
	int blast(int col, int row) {
		if (groupAt(col, row) < 2) {
			return 0;
		}
		for (int c = 0; c < COLUMNS; c++) {
			for (int r = 0; r < ROWS; r++) {
				// Only the group's cells, marked 1, set off neighbouring bombsters. Cells marked 2
				// spread only through explode().
				if (marks[c][r] == 1) {
					explodeNeighbour(c - 1, r);
					explodeNeighbour(c + 1, r);
					explodeNeighbour(c, r - 1);
					explodeNeighbour(c, r + 1);
				}
			}
		}
		int cleared = 0;
		for (int c = 0; c < COLUMNS; c++) {
			for (int r = 0; r < ROWS; r++) {
				if (marks[c][r] != 0) {
					// Bombsters are cleared without scoring, but hoodies cleared by a blast count
					// toward n. For example, 4 hoodies give 10 * 4 * 3 = 120 points.
					if (isHoodie(c, r)) {
						cleared++;
					}
					board[c][r] = EMPTY;
				}
			}
		}
		collapse();
		int points = 10 * cleared * (cleared - 1);
		score += points;
		return points;
	}

	private void explodeNeighbour(int col, int row) {
		if (inside(col, row) && marks[col][row] == 0 && board[col][row] == BOMBSTER) {
			explode(col, row);
		}
	}

	/**
	 * A bombster goes off: it and the 3x3 cells around it are cleared; a
	 * bombster among them goes off too.
	 */
	private void explode(int col, int row) {
		// Each bombster is marked before it spreads, so two adjacent bombsters do not set each
		// other off forever.
		marks[col][row] = 2;
		for (int c = col - 1; c <= col + 1; c++) {
			for (int r = row - 1; r <= row + 1; r++) {
				if (inside(c, r) && marks[c][r] == 0) {
					marks[c][r] = 2;
					if (board[c][r] == BOMBSTER) {
						explode(c, r);
					}
				}
			}
		}
	}

	/**
	 * Let the cells fall into the gaps below them, then close up empty
	 * columns to the left.
	 */
	private void collapse() {
		int to = 0;
		for (int c = 0; c < COLUMNS; c++) {
			int fill = 0;
			for (int r = 0; r < ROWS; r++) {
				if (board[c][r] != EMPTY) {
					// Cells keep their order as they fall, because fill never passes r.
					board[c][fill++] = board[c][r];
				}
			}
			while (fill < ROWS) {
				board[c][fill++] = EMPTY;
			}
			// After the fall a column is empty exactly when its bottom cell is. Swapping, rather
			// than copying, leaves the empty column arrays to the right.
			if (board[c][0] != EMPTY) {
				byte[] column = board[to];
				board[to] = board[c];
				board[c] = column;
				to++;
			}
		}
	}

	/**
	 * Is a group of two or more hoodies left?
	 */
	boolean hasMoves() {
		for (int c = 0; c < COLUMNS; c++) {
			for (int r = 0; r < ROWS; r++) {
				// Checking only the right and upper neighbours finds every pair, since each pair
				// is seen from its left or lower cell. Bombsters never count as a move.
				if (isHoodie(c, r) && ((c + 1 < COLUMNS && board[c + 1][r] == board[c][r])
						|| (r + 1 < ROWS && board[c][r + 1] == board[c][r]))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A new board of random hoodies with BOMBSTERS bombsters, with at least one move.
	 */
	private void fillBoard() {
		do {
			for (int c = 0; c < COLUMNS; c++) {
				for (int r = 0; r < ROWS; r++) {
					board[c][r] = (byte) GameCanvas.nextRandom(COLOURS);
				}
			}
			// Only cells not yet bombsters count, so exactly BOMBSTERS distinct cells get one.
			for (int i = 0; i < BOMBSTERS;) {
				int c = GameCanvas.nextRandom(COLUMNS);
				int r = GameCanvas.nextRandom(ROWS);
				if (board[c][r] != BOMBSTER) {
					board[c][r] = BOMBSTER;
					i++;
				}
			}
		} while (!hasMoves());
	}

	// === The game ===

	/**
	 * Save the board, the score and the cursor.
	 */
	private void saveGame() {
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bas);
			// The layout is score, cursor column and row, then COLUMNS * ROWS bytes column by
			// column. loadState and loadSavedGame read the same order.
			out.writeInt(score);
			out.writeInt(cursorCol);
			out.writeInt(cursorRow);
			for (int col = 0; col < COLUMNS; col++) {
				for (int row = 0; row < ROWS; row++) {
					out.writeByte(board[col][row]);
				}
			}
			out.close();
			config.save(bas.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Show the board and play, or end the game if no move is left.
	 */
	private void begin() {
		initWorld();
		state = PLAYING;
		redraw();
		playTheme();
		// A restored board may have no move left.
		if (!hasMoves()) {
			gameOver();
		}
	}

	/**
	 * No group is left: the saved game is done with, the score goes to the high scores.
	 */
	private void gameOver() {
		// The save is cleared so that a finished board is not resumed.
		config.clearSave();
		this.createTextButton(config.getProperty("G_GAME_OVER"), (short) 4, 48);
	}

	/** Start. */
	public final void start() {
		if (confirmNewGame()) {
			return;
		}
		startNewGame();
	}

	/** Start new game. */
	public final void startNewGame() {
		score = 0;
		cursorCol = COLUMNS / 2;
		cursorRow = ROWS / 2;
		fillBoard();
		saveGame();
		begin();
	}

	/**
	 * Read past a saved state without applying it.
	 */
	public final void loadState(DataInputStream in) throws IOException {
		in.readInt();
		in.readInt();
		in.readInt();
		for (int col = 0; col < COLUMNS; col++) {
			for (int row = 0; row < ROWS; row++) {
				in.readByte();
			}
		}
		in.close();
	}

	/** Load a saved game. */
	public final void loadSavedGame() throws IOException {
		DataInputStream in = config.openSave();
		int savedScore = in.readInt();
		int col = in.readInt();
		int row = in.readInt();
		// Reading into a new board means a read that fails leaves the current board, score and
		// cursor as they were.
		byte[][] saved = new byte[COLUMNS][ROWS];
		for (int c = 0; c < COLUMNS; c++) {
			for (int r = 0; r < ROWS; r++) {
				saved[c][r] = in.readByte();
			}
		}
		in.close();
		score = savedScore;
		cursorCol = col;
		cursorRow = row;
		board = saved;
		begin();
	}

	/**
	 * Handles a sprite event: the game over and high score buttons.
	 */
	public final void onRemoved(Screen spr) {
		// Button id 4 is the game-over button and id 5 the new-high-score button, as created with
		// createTextButton.
		switch (spr.attrs[2]) {
		case 4:
			if (config.submitScore(score)) {
				createTextButton(config.getProperty("G_NEW_HIGH_SCORE"), (short) 5, 48);
				return;
			}
			config.markReloadPending();
			return;
		case 5:
			config.markReloadPending();
			return;
		default:
			super.onRemoved(spr);
			break;
		}
	}

	/** On enter. */
	public final void onEnter() {
	}

	/**
	 * Update game.
	 * 
	 * @return true
	 */
	public final boolean updateGame() {
		return true;
	}

	/**
	 * Key pressed. Moves the cursor (wrapping at the edges), or blasts the group under it.
	 */
	public final void keyPressed(int keyCode) {
		if (state != PLAYING) {
			return;
		}
		switch (config.getGameAction(keyCode)) {
		case Canvas.UP:
			// UP raises the row, because row 0 is the bottom. Both axes wrap around.
			cursorRow = (cursorRow + 1) % ROWS;
			break;
		case Canvas.DOWN:
			cursorRow = (cursorRow + ROWS - 1) % ROWS;
			break;
		case Canvas.LEFT:
			cursorCol = (cursorCol + COLUMNS - 1) % COLUMNS;
			break;
		case Canvas.RIGHT:
			cursorCol = (cursorCol + 1) % COLUMNS;
			break;
		case Canvas.FIRE:
			// A cell without a group of two or more changes nothing, so nothing is redrawn or
			// saved.
			if (blast(cursorCol, cursorRow) == 0) {
				return;
			}
			redraw();
			if (!hasMoves()) {
				gameOver();
				return;
			}
			// A game is saved only while moves remain. Once none remain, gameOver() clears the
			// save instead.
			saveGame();
			return;
		default:
			return;
		}
		redraw();
	}

	/**
	 * Key released.
	 */
	public final void keyReleased(int keyCode) {
	}

	/**
	 * Restarts the theme tune when the game is shown again.
	 */
	public final void setPaused(boolean paused) {
		super.setPaused(paused);
		if (!paused) {
			playTheme();
		}
	}

	/**
	 * Load the theme tune.
	 */
	public final void loadSounds() {
		themeId = config.loadSound("theme");
	}

	/**
	 * Gets the score.
	 * 
	 * @return the score, 0 once the player quit
	 */
	public final int getScore() {
		if (state == 23010805 || state == -1) {
			return 0;
		}
		return score;
	}

	/**
	 * Start the theme tune.
	 */
	public final void playTheme() {
		if (state == 23010805) {
			return;
		}
		Assets.playSound(themeId, themeLoops);
	}

	/**
	 * Ask to quit.
	 * 
	 * @return false
	 */
	public final boolean requestQuit() {
		confirmQuit();
		return false;
	}

	/**
	 * Creates the layer covering the screen and hud.
	 */
	public final Layer createSceneRenderer() {
		return config.createFrame(ArcadeGame.hudLeft, this.getBounds()[1] - ArcadeGame.hudHeight, Assets.gameWidth, Assets.gameHeight + ArcadeGame.hudHeight);
	}
}
