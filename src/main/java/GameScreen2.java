/*
 * Runs a match-three board game on an 8 by 8 visible grid, with 8 more hidden rows above it that
 * feed falling cells. The player moves a cursor and picks a neighbour to swap with. Runs of three
 * or more, laser pairs, bombs, missiles and depth charges first write marks into markGrid, and
 * resolveCell then turns those marks into cleared cells and effect sprites. Each effect raises
 * pendingEffects and lowers it when it ends; the last one calls refillColumns, which drops Piece
 * columns, and updateGame's refill states recheck matches until the board settles and resolveBoard
 * gives control back or breaks a deadlock. Cells are painted into one board buffer image, so
 * changing a visible cell means repainting it through drawCell or clearCell, and level-ups write
 * 14 ints plus the 8 by 16 board for loadSavedGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board geometry is static and fixed per gridSize when the class loads. Instances hold the board,
 * the marks, the scene graph and the flow, which is held in the state field this class reads and
 * writes: 1 waits for input, 9 picks a swap direction, 10 and 11 slide a swap out and back, 3
 * waits for effects, 2 and 5 refill, and 6 to 8 run game over.
 */
public final class GameScreen2 extends ArcadeGame {

	/** Total score of the current game. */
	private int score;

	/** The theme id. */
	private static int themeId = -1;
	
	/** Played when the board is set up and when a level is complete. */
	private static int levelSoundId = -1;
	
	/** Played when matched cells start to resolve. */
	private static int matchSoundId = -1;
	
	/** The game over sound. */
	private static int gameOverSoundId = -1;

	/** Cells per board column, including the hidden refill area. */
	public final static int COLUMN_HEIGHT = 16;
	/** Visible rows of the board. */
	public final static int ROWS = 8;
	
	/** Gap between cells, set from the grid size. */
	public static int cellGap;

	// Board geometry, computed once from gridSize.
	private static int boardLeft;
	/**
	 * Padding above the top visible row and below the bottom one: 4 for gridSize 12, otherwise
	 * gridSize / 2.
	 */
	private static int boardTopPad;
	/**
	 * y of the bottom edge of row 0, which is boardTopPad plus eight row pitches; cellToPixel and
	 * onCollision both measure rows from here.
	 */
	private static int boardBottom;
	/**
	 * Width of the first hud buffer loadImages creates: 32 for gridSize 8, otherwise three times
	 * gridSize.
	 */
	private static int panelWidth;
	/**
	 * The board buffer is as wide as the whole game area.
	 */
	private static int viewWidth;
	/**
	 * Height of the board area; buildHud places the hud's top at this y.
	 */
	private static int viewHeight;

	// Tile and source pixel dimensions within blast.png.
	public static int tileSrcX;
	public static int tileSrcY;
	public static int cellWidth;
	public static int cellHeight;
	public static int spareOffset;
	/**
	 * Two cell rows down in blast.png, where the laser, depth-charge and cursor-corner images are
	 * cut from.
	 */
	public static int cellHeightDouble;     // cellHeight * 2

	private static int halfCellWidth;       // cellWidth / 2
	private static int halfCellHeight;      // cellHeight / 2
	private static int vanishSrcX;          // cellWidth * 3
	private static int vanishSrcY;          // cellHeight
	private static int vanishSrcWidth;      // equals gridSize
	private static int vanishSrcHeight;     // equals gridSize
	private static int missileSrcX;         // x within blast.png of missileLeftSprite/missileRightSprite
	private static int missileSrcY;         // y within blast.png of missileLeftSprite/missileRightSprite
	private static int missileSrcWidth;     // per-frame source width for missiles
	private static int missileSrcHeight;    // per-frame source height for missiles
	private static int unusedA;
	private static int hudSrcY;             // y within blast.png of hudSprite
	private static int hudSrcWidth;         // hudSprite source width
	private static int hudSrcHeight;        // hudSprite source height

	static {
		// RGB triples assigned when the class loads, before any instance exists.
		fillColor = new int[] {
				213, 190, 133
		};
		highlightColor = new int[] {
				232, 215, 165
		};
		outerBorder = new int[] {
				129, 109, 76
		};
		innerBorder = new int[] {
				59, 59, 59
		};

		// Cell size and gap follow gridSize: 8, 12, 24, 36 and 48 have their own entries, and any
		// other value uses 24-pixel cells with a 4-pixel gap. Most source rectangles in blast.png
		// below are then measured in multiples of the cell size.
		switch (gridSize) {
		case 8:
			panelWidth = 32;
			cellGap = 1;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 12;
			cellHeight = 12;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = cellWidth * 6;
			missileSrcY = 31;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 8;
			break;
		case 12:
			panelWidth = gridSize * 3;
			cellGap = 2;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 18;
			cellHeight = 18;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = cellWidth * 6;
			missileSrcY = 43;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 12;
			break;
		case 24:
			panelWidth = gridSize * 3;
			cellGap = 4;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 36;
			cellHeight = 36;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = cellWidth * 6;
			missileSrcY = 86;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 24;
			break;
		case 36:
			panelWidth = gridSize * 3;
			cellGap = 8;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 48;
			cellHeight = 48;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = cellWidth * 6;
			missileSrcY = 122;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 34;
			break;
		case 48:
			panelWidth = gridSize * 3;
			cellGap = 8;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 72;
			cellHeight = 72;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = cellWidth * 6;
			missileSrcY = 172;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 48;
			break;
		default:
			panelWidth = gridSize * 3;
			cellGap = 4;
			tileSrcX = 0;
			tileSrcY = 0;
			cellWidth = 24;
			cellHeight = 24;
			spareOffset = 0;
			cellHeightDouble = cellHeight << 1;
			halfCellWidth = cellWidth / 2;
			halfCellHeight = cellHeight / 2;
			vanishSrcX = cellWidth * 3;
			vanishSrcY = cellHeight;
			vanishSrcWidth = gridSize;
			vanishSrcHeight = gridSize;
			missileSrcX = 144;
			missileSrcY = 61;
			missileSrcWidth = cellWidth;
			missileSrcHeight = 17;
			break;
		}

		unusedA = 0;
		// The hud strip sits five cell rows down in blast.png and is eight cells wide and gridSize
		// tall; with 24-pixel cells it is 192 pixels wide.
		hudSrcY = cellHeight * 5;
		hudSrcWidth = cellWidth << 3;
		hudSrcHeight = gridSize;

		// Only gridSize 12 uses a fixed 4-pixel padding; every other size pads by half a grid
		// unit.
		switch (gridSize) {
			case 12:
				boardTopPad = 4;
				break;
			default:
				boardTopPad = gridSize / 2;
				break;
		}
		// Example for gridSize 12: 4 + 8 × (2 + 18) = 164.
		boardBottom = boardTopPad + ROWS * (cellGap + cellHeight);
		
		viewWidth = Assets.gameWidth;
		// Every size sets cellWidth equal to cellHeight, so this is eight row pitches plus
		// boardTopPad above and below; for gridSize 12 that is 8 × 20 + 8 = 168.
		viewHeight = ROWS * (cellWidth + cellGap) + (boardTopPad << 1);
		// Centres the eight columns horizontally; a 240-pixel-wide game with 20-pixel pitches
		// gives (240 − 160) / 2 = 40.
		boardLeft = (Assets.gameWidth - 8 * (cellWidth + cellGap)) / 2;
		
		System.out.println("Game Height is " + viewHeight);
	}

	/** The board, indexed [column][row]; row 0 is the bottom. */
	byte board[][];
	
	/** Cells marked for resolving, -1 where unmarked. */
	private byte markGrid[][];

	/** The board buffer image. */
	private Image bufferImage;

	/** Graphics of the board buffer. */
	private Graphics bufferGraphics;

	/** The hud buffer image. */
	private Image hudBufferImage;

	/** Graphics of the hud buffer. */
	private Graphics hudBufferGraphics;
	
	/** The board buffer sprite. */
	private Animation swapperBgSprite;
	
	/** The cell sprites. */
	public Animation tileSprites;

	/** The board wallpaper. */
	private Animation backgroundSprite;
	
	/** The hud background. */
	private Animation hudBgSprite;

	/** Effect shown when a cell is removed. */
	private Animation vanishEffectSprite;
	
	/** Bomb and depth charge effects. */
	private Animation bombEffectSprite, depthChargeEffectSprite;
	
	/** Digits used for score popups. */
	private Animation labelDigits;

	/** Sparkle shown at random cells. */
	private Animation sparkleSprite;

	/** Overlays for bomb, missile, +5 and +10 cells. */
	public Animation bombOverlaySprite;
	
	/**
	 * Overlay for missile cells, board values 16 to 21.
	 */
	public Animation missileOverlaySprite;
	
	/**
	 * Overlay for +5 time cells, values 22 to 27.
	 */
	public Animation plus5OverlaySprite;
	
	/**
	 * Overlay for +10 time cells, values 28 to 33.
	 */
	public Animation plus10OverlaySprite;
	
	/** Missile flying left. */
	private Animation missileLeftSprite;
	
	/** Missile flying right. */
	private Animation missileRightSprite;
	
	/** Cursor corners. */
	private Animation cornerTopLeft;
	private Animation cornerTopRight;
	private Animation cornerBottomLeft;
	private Animation cornerBottomRight;
	
	/** The hud sprites. */
	private Animation hudSprite;
	/**
	 * hudSpriteAlt is the static strip that refreshHud bakes into the hud buffer; hudSprite, cut
	 * from the strip above it, becomes the timer bar that updateGame narrows.
	 */
	private Animation hudSpriteAlt;

	/** The score text. */
	private TextLabel scoreText;
	
	/** The level text. */
	private TextLabel levelText;

	/** The message text. */
	private TextLabel messageLabel;

	/** Host that appears on the right. */
	private CardPickScreen leftHost;

	/** Host that appears on the left. */
	private CardPickScreen rightHost;

	/** Sprite showing the board buffer. */
	private Screen backgroundNode;

	/** Wallpaper sprite used to clear buffer regions. */
	private Screen wallpaperNode;

	/** The hud background sprite. */
	private Screen bannerNode;

	/** The score value sprite. */
	private Screen scoreValueNode;

	/** The score text sprite. */
	private Screen scoreLabelNode;

	/** The level value sprite. */
	private Screen levelValueNode;

	/** The level text sprite. */
	private Screen levelLabelNode;

	/** The message sprite. */
	private Screen messageNode;

	/** Sprite used to draw cells into the buffer. */
	private Screen cellDrawSprite;

	/** Swap direction arrows. */
	private Screen cursorTopNode;

	private Screen cursorBottomNode;

	private Screen cursorLeftNode;

	private Screen cursorRightNode;

	/** The hud sprite. */
	private Screen hudNode;

	/** The hud group. */
	private Container menuGroup;
	
	/** The swap arrow group. */
	private Container cursorFrameGroup;

	/** The hint group. */
	private Container hintGroup;

	/** The cursor group. */
	private Container cursorGroup;

	/** The board group. */
	private Container boardGroup;

	/** The hud panel group. */
	private Container hudGroup;

	/** The time bar group. */
	private Container timerGroup;

	/** Points scored since the last level up. */
	private int scoreSinceSave;

	/** The falling pieces. */
	private Vector pieces;

	/** Pieces that stopped falling. */
	private Vector finishedPieces;

	/**
	 * Effect sprites and missiles still running. refillColumns runs when the last one ends, and
	 * the game-over sweep sets it to Integer.MAX_VALUE so that ending effects never bring it to
	 * zero.
	 */
	private int pendingEffects;
	
	/** Are we checking for matches in the model? */
	private boolean checkingMatches = false;
	
	/** Do we need to redraw the hud? */
	private boolean redrawNeeded;

	/**
	 * Board value whose cells onRemoved counts for the column bonus; initWorld sets it to 0 and
	 * each level-up in saveGame adds one.
	 */
	private int currentMarkTile;

	/** Current level. */
	private int level;
	
	/* The row being filled at game over */
	private int fillRow;
	
	/** Position of the hint marker. */
	private int hintCol;
	
	/** Position of the hint marker. */
	private int hintRow;

	/** Grid position of the cursor. */
	private int cursorCol, cursorRow;

	/** Position of the cell being swapped with. */
	private int swapFromCol, swapFromRow;

	/** Position of a cell that completes a match. */
	private int matchCol, matchRow;

	/** Number of moves found. */
	private int movesFound;

	/** Time left - 0 causes the game to end. */
	private int timeLeft;

	/** Points earned since the last move. */
	private int moveScore;

	// Bonuses added to the cells after a drop.

	private int laserBonusCount = 0;
	
	/**
	 * Bonuses waiting to be placed. addScore raises these counts, and dropPiece lowers one each
	 * time it writes that bonus into a refilled cell.
	 */
	private int depthChargeBonusCount = 0;
	
	private int plus5BonusCount = 0;
	
	private int plus10BonusCount = 0;

	// Score thresholds for the bonuses.
	private int laserBonusGate = 0;
	
	/**
	 * Score at which each bonus count next rises; addScore moves each gate up by its own fixed
	 * step once it is crossed.
	 */
	private int depthChargeBonusGate = 0;
	
	private int plus5BonusGate = 0;
	
	private int plus10BonusGate = 0;

	/** Frames per time tick. */
	private int tickDivisor = 24;

	/**
	 * Frames the cursor group waits before the hint event. A new game starts at 128, and each
	 * level-up adds 6.
	 */
	private int hintDelay = 0;

	/** The best points earned in a single move. */
	private int bestMoveScore = 0;

	/** Is there a valid move? */
	private boolean hintAvailable = false;

	/** Full time, in fixed point. */
	private static final long fullTime = FixedMath.fromLong(120);

	/** Shared result of cellToPixel. */
	private int[] cellIndexBuffer;
	
	/** Time of the last key press. */
	private long lastKeyPressTime;
	
	/** Time of the last key repeat. */
	private long lastRepeatTime;

	public GameScreen2(Assets cfg) {
		super(cfg);
		// cellToPixel writes into this one array, and onCollision reuses it too, so each result is
		// only valid until the next call to either.
		cellIndexBuffer = new int[2];
	}

	/**
	 * Clear mark array.
	 */
	private final void clearMarks() {
		// Resets all 16 stored rows, hidden ones included; the inner bound ROWS equals the 8 board
		// columns.
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			for (int col = 0; col < ROWS; col++) {
				markGrid[col][row] = -1;
			}
		}
	}

	/**
	 * Find one move that leads to a match.
	 * 
	 * @param showHint
	 *        If true, show a hint for the move found.
	 * @return true, if a move exists
	 */
	private final boolean findMatchableMove(boolean showHint) {
		// Earlier hint arrows are removed first, so at most one hint group is on screen.
		if (hintGroup != null) {
			hintGroup.remove();
		}
		// matchCol and matchRow become the partner cell of the move found; they stay -1 when there
		// is none.
		matchCol = -1;
		matchRow = -1;
		// The scan starts at a random visible cell, which varies the move found when several
		// exist, and then visits each of the 64 visible cells once.
		int col = GameCanvas.nextRandom(8);
		int row = GameCanvas.nextRandom(ROWS);
		int startCol = col;
		int startRow = row;
		do {
			boolean hasMatch = false;

			// Try swapping with above.
			if (row < ROWS - 1) {
				// Each trial swaps in the model, tests the whole row and column of both cells with
				// hasMatchAt, then swaps back, since swapCells undoes itself. hasMatchAt writes
				// marks, so markGrid holds stale marks after this method until clearMarks runs.
				swapCells(col, row, col, row + 1);
				if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
					matchCol = col;
					matchRow = row + 1;
					hasMatch = true;
				}
				swapCells(col, row, col, row + 1);
			}
			// Try swapping with below.
			if (!hasMatch && row != 0) {
				swapCells(col, row, col, row - 1);
				if (hasMatchAt(col, row) || hasMatchAt(col, row - 1)) {
					matchCol = col;
					matchRow = row - 1;
					hasMatch = true;
				}
				swapCells(col, row, col, row - 1);
			}
			// Try swapping with the left
			if (!hasMatch && col != 0) {
				swapCells(col, row, col - 1, row);
				if (hasMatchAt(col, row) || hasMatchAt(col - 1, row)) {
					matchCol = col - 1;
					matchRow = row;
					hasMatch = true;
				}
				swapCells(col, row, col - 1, row);
			}
			// Try swapping with the right
			if (!hasMatch && col < 7) {
				swapCells(col, row, col + 1, row);
				if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
					matchCol = col + 1;
					matchRow = row;
					hasMatch = true;
				}
				swapCells(col, row, col + 1, row);
			}
			// hintCol and hintRow, with matchCol and matchRow, are what onAction's case 1 uses to
			// play the hinted move.
			if (hasMatch) {
				hintCol = col;
				hintRow = row;
				if (showHint) {
					hintGroup = new Container();
					int[] loc = cellToPixel(col, row);
					// The group starts at the cell centre with its two arrows a quarter of
					// gridSize either side; one axis is then moved onto the edge shared with the
					// partner cell.
					hintGroup.position[0] = loc[0] + (cellWidth + cellGap) / 2;
					hintGroup.position[1] = loc[1] + (cellHeight + cellGap) / 2;
					if (col == matchCol) {
						Screen arrow = new Screen(config.arrowSprites[0]);
						arrow.setBottom(0 - gridSize / 4);
						hintGroup.add(arrow);
						arrow = new Screen(config.arrowSprites[2]);
						arrow.setTop(gridSize / 4);
						hintGroup.add(arrow);
						// Screen y grows downward, so a partner above (a higher row) puts the
						// arrows on this cell's top edge, loc[1], and a partner below puts them on
						// its bottom edge.
						if (matchRow > row) {
							hintGroup.position[1] = loc[1];
						} else {
							hintGroup.position[1] = loc[1] + cellHeight + cellGap;
						}
					} else {
						Screen arrow = new Screen(config.arrowSprites[1]);
						arrow.setRight(0 - gridSize / 4);
						hintGroup.add(arrow);
						arrow = new Screen(config.arrowSprites[3]);
						arrow.setLeft(gridSize / 4);
						hintGroup.add(arrow);
						// A partner to the left puts the arrows on this cell's left edge, and a
						// partner to the right one pitch further across.
						if (matchCol < col) {
							hintGroup.position[0] = loc[0];
						} else {
							hintGroup.position[0] = loc[0] + cellWidth + cellGap;
						}
					}
					add(hintGroup);
					hintGroup.setState(Assets.blinkState);
					hintGroup.listener = this;
				}
				return true;
			}
			// Cycle round all squares until we find a move or get back to the start.
			col++;
			// col wraps after 7; when it comes back to startCol the row advances with the same
			// wrap, and returning to startRow means every cell failed. Example: starting at (5,2)
			// the scan runs (6,2), (7,2), (0,2) through (4,2), then (5,3).
			if (col == 8) {
				col = 0;
			}
			if (col == startCol) {
				row++;
				if (row == ROWS) {
					row = 0;
				}
				if (row == startRow) {
					return false;
				}
			}
		} while (true);

	}

	/**
	 * Checks for a valid move; without one, removes cells until the board can move again.
	 */
	private final void resolveBoard() {
		// hintAvailable also tells onControlEvent whether a finished swap gets a match test at
		// all.
		hintAvailable = findMatchableMove(false);
		if (!hintAvailable) {
			// With no move, the fallbacks run in order and the first kind that clears anything
			// starts resolving: all bombs, otherwise all missiles, otherwise all depth charges,
			// otherwise every plain cell of one random colour.
			int cleared = 0;
			showMessage(config.getProperty("M_DEADLOCK"));
			// Is there a bomb?
			for (int row = 0; row < ROWS; row++) {
				for (int col = 0; col < 8; col++) {
					// Each bomb gets fresh marks and is resolved straight away, because the
					// clearMarks before the next bomb would otherwise throw this one's marks away.
					if (board[col][row] >= 10 && board[col][row] <= 15) {
						clearMarks();
						explodeBomb(col, row);
						cleared++;
						for (int i = 0; i < COLUMN_HEIGHT; i++) {
							for (int j = 0; j < 8; j++) {
								resolveCell(j, i);
							}
						}
					}
				}
			}
			if (cleared != 0) {
				startResolving();
				return;
			}
			// Is there a missile?
			for (int row = 0; row < ROWS; row++) {
				for (int col = 0; col < 8; col++) {
					// Missiles are only fired here, for 25 points each; the cells they destroy are
					// handled later in onCollision as each missile crosses them.
					if (board[col][row] >= 16 && board[col][row] <= 21) {
						clearMarks();
						fireMissile(col, row);
						cleared++;
						int[] startPos = cellToPixel(col, row);
						int startX = startPos[0] + cellWidth / 2;
						int startY = startPos[1] + cellWidth / 2;
						spawnExplosionText(startX, startY, 25);
						addScore(25);
					}
				}
			}

			if (cleared != 0) {
				startResolving();
				return;
			}
			// Is there a depth charge?
			for (int row = 0; row < ROWS; row++) {
				for (int col = 0; col < 8; col++) {
					// Depth charges follow the same fresh-marks-then-resolve pattern as bombs.
					if (board[col][row] == 9) {
						clearMarks();
						explodeDepthcharge(col, row);
						cleared++;
						for (int i = 0; i < COLUMN_HEIGHT; i++) {
							for (int j = 0; j < 8; j++) {
								resolveCell(j, i);
							}
						}
					}
				}
			}
			if (cleared != 0) {
				startResolving();
				return;
			}

			// Remove all cells of one random colour.
			int colour = GameCanvas.nextRandom(6);
			for (int row = 0; row < ROWS; row++) {
				for (int col = 0; col < 8; col++) {
					if (board[col][row] == colour) {
						clearCell(col, row);
						spawnVanishEffect(col, row);
						cleared++;
						int[] startPos = cellToPixel(col, row);
						int startX = startPos[0] + cellWidth / 2;
						int startY = startPos[1] + cellWidth / 2;
						spawnExplosionText(startX, startY, 25);
						addScore(25);
					}
				}
			}

			if (cleared != 0) {
				startResolving();
				return;
			}

			// When the chosen colour has no plain cell in the visible rows, nothing was cleared,
			// so the whole check runs again and picks a new random colour.
			resolveBoard();
			return;
		} else {

			// A move exists: the last move's points are folded into bestMoveScore, and moveScore
			// restarts for the next move.
			if (moveScore > bestMoveScore) {
				bestMoveScore = moveScore;
			}
			movesFound++;
			moveScore = 0;

			// Level up once enough points were scored since the last one.
			if (scoreSinceSave > 7000) {
				saveGame();
			}

			// The timer keeps counting while cells resolve, so a run-out is also acted on here,
			// once the board has settled.
			if (timeLeft == 0) {
				endGame();
				return;
			}
			// Event code 3 matches onAction's hint case, so the hint appears hintDelay frames from
			// now.
			cursorGroup.scheduleEvent(hintDelay, (byte) 3);

			// State 1 is the state that keyPressed and updateGame treat as waiting for the player.
			state = 1;

			updateCursorVisibility();
			cursorGroup.show();
		}
	}

	/**
	 * Begin a pair of gems swapping.
	 */
	private final void beginSwap() {
		if (hintGroup != null) {
			hintGroup.remove();
		}
		// State 10 makes onControlEvent treat the end of the slide as a new swap to test, and
		// makes canPause refuse.
		state = 10;
		// Spawn cells that will slide
		Screen slideCell1 = spawnPieceAt(cursorCol, cursorRow);
		// spawnPieceAt clears both cells from the board buffer, so until onControlEvent redraws
		// them only the sliding sprites show them.
		Screen slideCell2 = spawnPieceAt(swapFromCol, swapFromRow);
		animateSwap(slideCell1, slideCell2);
	}

	/**
	 * Animate a pair of pieces swapping.
	 * 
	 * @param cell1
	 *        Sliding cell.
	 * @param cell2
	 *        Sliding cell.
	 */
	private final void animateSwap(Screen cell1, Screen cell2) {
		// Each cell's control gets the other cell's current position. Only cell2 gets this screen
		// as listener, cell1 as its linked partner and tag 10, so onControlEvent handles the pair
		// once, through cell2.
		ValueControl vr = new SpriteValue(cell1);
		vr.setParam(3, gridSize / 4);
		vr.setParam(201211211, cell2.position[0]);
		vr.setParam(201211212, cell2.position[1]);
		vr.setParam(4, 9);
		ValueControl vr2 = new SpriteValue(cell2);
		vr2.setParam(3, gridSize / 4);
		vr2.setParam(201211211, cell1.position[0]);
		vr2.setParam(201211212, cell1.position[1]);
		vr2.setParam(4, 9);
		cell2.addControl(vr2);
		cell1.addControl(vr);
		cell2.listener = this;
		cell2.linked = cell1;
		cell2.attrs[2] = 10;
	}

	/**
	 * Swap two cells of the board.
	 */
	private final void swapCells(int col1, int row1, int col2, int row2) {
		// Calling it twice with the same arguments restores the board, which findMatchableMove and
		// the swap-back path rely on.
		byte t = board[col2][row2];
		board[col2][row2] = board[col1][row1];
		board[col1][row1] = t;
	}

	/**
	 * Spawn a cell sprite and clear the cell from the buffer.
	 */
	private final Screen spawnPieceAt(int col, int row) {
		Screen spr = buildCellSprite(col, row);
		int[] loc = cellToPixel(col, row);
		// Clean the buffer
		int clearX = (loc[0] > 0 ? loc[0] : 0);
		int clearY = (loc[1] > 0 ? loc[1] : 0);
		// Coordinates below 0 are clamped so that the repaint starts on the buffer; the area
		// cleared is one full pitch, cell plus gap.
		clearRegion(clearX, clearY, (cellWidth + cellGap), (cellHeight + cellGap));
		boardGroup.add(spr);
		return spr;
	}

	/**
	 * Build a sprite for a cell, with its overlay if any.
	 */
	public final Screen buildCellSprite(int col, int row) {
		// The frame gets its own Animation instead of sharing tileSprites, whose current frame
		// drawCell keeps changing. cellFrame yields 6 or 9 for laser and depth-charge cells, which
		// index the frames loadImages swapped into the tile strip.
		Screen spr = new Screen(new Animation(tileSprites.getFrameAt(cellFrame(col, row))));
		byte item = board[col][row];
		// Bomb, missile, +5 and +10 cells become a Container holding the tile and its overlay, so
		// placing the container moves both.
		if (item >= 10 && item <= 15) {
			Container doubleSprite = new Container();
			doubleSprite.add(spr);
			spr = new Screen(bombOverlaySprite);
			doubleSprite.add(spr);
			spr = doubleSprite;
		} else if (item >= 16 && item <= 21) {
			Container doubleSprite = new Container();
			doubleSprite.add(spr);
			spr = new Screen(missileOverlaySprite);
			doubleSprite.add(spr);
			spr = doubleSprite;
		} else if (item >= 22 && item <= 27) {
			Container doubleSprite = new Container();
			doubleSprite.add(spr);
			spr = new Screen(plus5OverlaySprite);
			doubleSprite.add(spr);
			spr = doubleSprite;
		} else if (item >= 28 && item <= 33) {
			Container doubleSprite = new Container();
			doubleSprite.add(spr);
			spr = new Screen(plus10OverlaySprite);
			doubleSprite.add(spr);
			spr = doubleSprite;
		}
		placeAtCell(spr, col, row);
		return spr;
	}

	/**
	 * Move the passed in sprite to the centre of the given cell.
	 */
	private void placeAtCell(Screen spr, int col, int row) {
		// Adds half a pitch to the top-left corner; with 18-pixel cells and a 2-pixel gap the
		// centre lies 10 pixels right of and below it. The addition changes the shared cellToPixel
		// array.
		int[] cellLocation = cellToPixel(col, row);
		cellLocation[0] += (cellGap + cellWidth) / 2;
		cellLocation[1] += (cellGap + cellHeight) / 2;
		spr.position[0] = cellLocation[0];
		spr.position[1] = cellLocation[1];
	}

	/**
	 * Creates a text button centred on the view.
	 */
	public final Screen createTextButton(String s, short code, int frames) {
		// The base button is built first, and then only its linked screen's x is moved to the
		// middle of viewWidth.
		Screen c = super.createTextButton(s, code, frames);
		((Screen) c.linked).position[0] = viewWidth / 2;
		return c;
	}	

	/**
	 * Level up and save the game.
	 */
	private final void saveGame() {
		// Each level-up raises currentMarkTile, the board value that onRemoved's column bonus
		// counts.
		level++;
		currentMarkTile++;
		// The clock speeds up: tickDivisor drops by 2 while above 16 and by 1 while above 4, so
		// from 32 it reaches 16 after eight level-ups and stops at 4. For example 18 becomes 16
		// and 16 becomes 15.
		if (tickDivisor > 16) {
			tickDivisor -= 2;
		} else if (tickDivisor > 4) {
			tickDivisor--;
		}
		// The hint waits 6 frames longer on each new level.
		hintDelay += 6;
		showMessage(config.getProperty("M_LEVELUP"));
		// This reset comes before the writes, so the saved scoreSinceSave is always 0.
		scoreSinceSave = 0;

		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bas);
			// The layout, 14 ints followed by 128 board bytes, must match loadSavedGame's reads
			// and loadState's skips, field for field and in the same order.
			out.writeInt(level);
			out.writeInt(scoreSinceSave);
			out.writeInt(score);
			out.writeInt(timeLeft);
			out.writeInt(hintDelay);

			out.writeInt(laserBonusGate);
			out.writeInt(depthChargeBonusGate);
			out.writeInt(plus5BonusGate);
			out.writeInt(plus10BonusGate);

			out.writeInt(laserBonusCount);
			out.writeInt(depthChargeBonusCount);
			out.writeInt(plus5BonusCount);
			out.writeInt(plus10BonusCount);
			out.writeInt(tickDivisor);

			// Rows run outer and columns inner, hidden rows included; the inner bound ROWS equals
			// the 8 columns.
			for (int row = 0; row < COLUMN_HEIGHT; row++) {
				for (int col = 0; col < ROWS; col++) {
					out.writeByte(board[col][row]);
				}
			}
			out.close();
			config.save(bas.toByteArray());
			System.out.println("Game Saved!");
		} catch (Exception e) {
		}
		// The hud shows the new level on the next updateGame.
		redrawNeeded = true;
	}

	/**
	 * Drop the piece if it has landed.
	 * 
	 * @return true, if the piece was dropped
	 */
	public final boolean tryDropPiece(Piece p) {
		// A piece at row 0 lands at once; this check also keeps the p.row - 1 index below from
		// going negative.
		if (p.row == 0) {
			dropPiece(p);
			return true;
		}
		// A piece above the stored rows keeps falling; otherwise it lands as soon as the cell
		// under it is filled.
		if (p.row < COLUMN_HEIGHT && board[p.col][p.row - 1] >= 0) {
			dropPiece(p);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Put a landed piece on the board and refill the column.
	 */
	private final void dropPiece(Piece p) {
		// The sprite leaves the scene and its gems are written from p.row upward. Gems beyond the
		// stored column are dropped, and drawCell skips the hidden rows.
		p.remove();
		for (int aa = 0; aa < p.gems.length; aa++) {
			if ((p.row + aa) < COLUMN_HEIGHT) {
				board[p.col][p.row + aa] = p.gems[aa];
				drawCell(p.col, p.row + aa);
			}
		}
		int col = p.col;
		int j = COLUMN_HEIGHT - 1;
		boolean bonusCheck = false;
		// The move test runs on the board after the landing and leaves marks in markGrid as a side
		// effect.
		if (findMatchableMove(false)) {
			// Refill the hidden cells, adding one bonus if any is due.
			for (; board[col][j] < 0; j--) {
				board[col][j] = (byte) GameCanvas.nextRandom(6);
				// At most one bonus is placed per landing, in the order +10, +5, depth charge,
				// laser. Example: with one +10 and one +5 pending, the topmost empty cell gets 28
				// added and the +5 waits for a later landing.
				if (!bonusCheck) {
					if (plus10BonusCount > 0) {
						plus10BonusCount--;
						board[col][j] += 28;
						bonusCheck = true;
					} else if (plus5BonusCount > 0) {
						plus5BonusCount--;
						board[col][j] += 22;
						bonusCheck = true;
					} else if (depthChargeBonusCount > 0) {
						depthChargeBonusCount--;
						board[col][j] = 9;
						bonusCheck = true;
					} else if (laserBonusCount > 0) {
						// Only one laser per column.
						boolean hasLaser = false;
						// The laser check covers the whole stored column, hidden rows included; if
						// a laser is already there, the pending laser waits for another column.
						for (int k = 0; k < COLUMN_HEIGHT; k++) {
							if (board[col][k] == 6) {
								hasLaser = true;
								break;
							}
						}
						if (!hasLaser) {
							laserBonusCount--;
							board[col][j] = 6;
							bonusCheck = true;
						}
					}
				}
			}
			return;
		}
		// No move: rig the refill so that one appears.
		int gapLocation = 0;
		int gapSize = 0;
		// gapLocation counts empty cells that have a filled cell somewhere above them, scanning
		// bottom up; empty cells at the top are not counted. Example: filled 0 to 4, empty 5 and
		// 6, filled 7 to 11 and empty 12 to 15 gives 2.
		for (int gap = 0; gap < COLUMN_HEIGHT; gap++) {
			if (board[col][gap] < 0) {
				gapSize++;
			} else {
				gapLocation += gapSize;
				gapSize = 0;
			}
		}
		// The first hidden row copies the top visible cell, and every hidden row from ROWS + 1 up
		// is then overwritten, whether it was filled or empty.
		j = ROWS;
		board[col][j] = board[col][j - 1];
		j++;

		System.out.println("=== Rigging it in column "+col+" where there's "+gapLocation+" gaps.");

		while (j < COLUMN_HEIGHT) {
			int bonusOffset = 0;
			// A +5 or +10 offset already on the cell being overwritten is kept and added back onto
			// the new colour.
			if (board[col][j] >=  22 && board[col][j] <= 27) {
				bonusOffset = 22;					
			} else if (board[col][j] >= 28 && board[col][j] <= 33) {
				bonusOffset = 28;
			}
			// Copy the colour of a neighbouring column.
			if (col > 0 && (j % 2 == 0 || col == 7)) {
				// Rows alternate between copying the left and the right neighbour, with the other
				// side as fallback. The neighbour is read gapLocation rows lower, the row this
				// cell would reach once the counted gaps close, so equal colours land side by
				// side.
				board[col][j] = cellFrame(col - 1, j - gapLocation);
				if (board[col][j] == -1 && col < 7) {
					board[col][j] = cellFrame(col + 1, j - gapLocation);
				}
			} else {
				board[col][j] = cellFrame(col + 1, j - gapLocation);
				if (board[col][j] == -1 && col > 0) {
					board[col][j] = cellFrame(col - 1, j - gapLocation);
				}
			}
			if (board[col][j] == -1) { // tile can be anything
				board[col][j] = (byte) GameCanvas.nextRandom(6);
			}
			
			if (bonusOffset > 0) {
				board[col][j] += bonusOffset;
			} else if (!bonusCheck) {
				// Only +10 and +5 bonuses can be added while rigging, one per landing; depth
				// charges and lasers wait for a landing that finds a move.
				if (plus10BonusCount > 0) {
					System.out.println("Added a plus 10!");
					plus10BonusCount--;
					board[col][j] += 28;
					bonusCheck = true;

				} else if (plus5BonusCount > 0) {
					System.out.println("Added a plus 5!");
					plus5BonusCount--;
					board[col][j] += 22;
					bonusCheck = true;
				}
			}
			j++;
		}
	}

	/**
	 * Load the images.
	 */
	private final void loadImages() {

		Image im = null;
		Image wallpaper;
		Image hudBackground;

		// A missing wallpaper or hud background is replaced by a solid-colour image of the needed
		// size, so layout can still go ahead.
		try {
			wallpaper = GameCanvas.createImage("swapper_gbg.png");
		} catch (Exception e) {
			wallpaper = GameCanvas.createBlankImage(Assets.gameWidth, viewHeight, 0);
			Graphics gg = wallpaper.getGraphics();
			gg.setColor(0, 255, 0);
			gg.fillRect(0, 0, Assets.gameWidth, viewHeight);
		}
		try {
			hudBackground = GameCanvas.createImage("swapper_hudbg.png");
		} catch (Exception e) {
			hudBackground = GameCanvas.createBlankImage(Assets.gameWidth, (Assets.gameHeight - viewHeight), 0);
			Graphics gg = hudBackground.getGraphics();
			gg.setColor(255, 255, 0);
			gg.fillRect(0, 0, Assets.gameWidth, (Assets.gameHeight - viewHeight));
		}
		try {
			im = GameCanvas.createImage("blast.png");
			// The board buffer is viewWidth by the whole game height. clearRegion and drawCell
			// paint into it, and backgroundNode displays it.
			bufferImage = GameCanvas.createBlankImage(viewWidth, Assets.gameHeight, 0);
			bufferGraphics = bufferImage.getGraphics();
			hudBufferImage = GameCanvas.createBlankImage(panelWidth, Assets.gameHeight, 0);
			hudBufferGraphics = hudBufferImage.getGraphics();
			hudBgSprite = new Animation(hudBackground);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tiles are cut from the top-left of blast.png, one cell per frame, so frame index equals
		// colour.
		tileSprites = new Animation(im, tileSrcX , tileSrcY, cellWidth, cellHeight, 11, 15, 8);

		// Special cells.
		Animation laserFrame = new Animation(im, cellWidth, cellHeightDouble, cellWidth, cellHeight, 1);
		// The laser image is the second cell and the depth-charge image the third cell of the
		// third cell row.
		Animation depthChargeFrame = new Animation(im, cellWidth << 1, cellHeightDouble, cellWidth, cellHeight, 1);
		// Frames 6 and 9 of the tile strip are replaced, so cellFrame's raw values 6 and 9 draw
		// the laser and depth-charge images.
		tileSprites.setFrameAt(laserFrame.getFrameAt(0), 6);
		tileSprites.setFrameAt(depthChargeFrame.getFrameAt(0), 9);

		// The vanish effect has four frames plus one appended frame and plays through once.
		vanishEffectSprite = new Animation(im, vanishSrcX, vanishSrcY, vanishSrcWidth, vanishSrcHeight, 4);
		vanishEffectSprite.setFrameDuration(2);
		vanishEffectSprite.setLoopLimit(1);
		vanishEffectSprite.setParent(null);
		Animation hiddenItemExplosion = new Animation(im, cellWidth * 3, cellHeight << 1, cellWidth, cellHeight, 1);
		vanishEffectSprite.addFrame(hiddenItemExplosion.getFrameAt(0));
		// The bomb effect is built from one frame at the fifth column of the third row, followed
		// by four frames starting at the third column of the fourth row; it also plays once.
		hiddenItemExplosion = new Animation(im, cellWidth << 2, cellHeight << 1, cellWidth, cellHeight, 1);
		bombEffectSprite = new Animation(im, cellWidth << 1, cellHeightDouble + cellHeight, cellWidth, cellHeight, 4);
		for (int aa = 0; aa < 4; aa++) {
			hiddenItemExplosion.addFrame(bombEffectSprite.getFrameAt(aa));
		}
		bombEffectSprite = hiddenItemExplosion;
		bombEffectSprite.setFrameDuration(2);
		bombEffectSprite.setLoopLimit(1);
		bombEffectSprite.setParent(null);
		depthChargeEffectSprite = new Animation(im, cellWidth << 1, cellHeight << 2, cellWidth, cellHeight, 5);
		depthChargeEffectSprite.setFrameDuration(2);
		depthChargeEffectSprite.setLoopLimit(1);
		depthChargeEffectSprite.setParent(null);

		sparkleSprite = new Animation(im, cellWidth * 7, cellHeight << 2, cellWidth / 2, cellWidth / 2, 4, 15, 2);
		sparkleSprite.setFrameDuration(2);
		sparkleSprite.setLoopLimit(1);

		// The second hud strip lies directly beneath the first in blast.png.
		hudSprite = new Animation(im, 0, hudSrcY, hudSrcWidth, hudSrcHeight, 1);
		hudSpriteAlt = new Animation(im, 0, hudSrcY + hudSrcHeight, hudSrcWidth, hudSrcHeight, 1);
		missileLeftSprite = new Animation(im, missileSrcX, missileSrcY, missileSrcWidth, missileSrcHeight, 2, 16, 127);
		missileRightSprite = new Animation(im, missileSrcX+missileSrcWidth, missileSrcY, missileSrcWidth, missileSrcHeight, 2, 16, 127);
		missileLeftSprite.setFrameDuration(2);
		missileRightSprite.setFrameDuration(2);
		
		// Each cursor corner is a quarter cell, cut from the first cell of the third row.
		cornerTopLeft = new Animation(im, 0, cellHeightDouble, halfCellWidth, halfCellHeight, 1);
		cornerTopRight = new Animation(im, 0+halfCellWidth, cellHeightDouble , halfCellWidth, halfCellHeight, 1);
		cornerBottomLeft = new Animation(im, 0, cellHeightDouble+(halfCellHeight), halfCellWidth, halfCellHeight, 1);
		cornerBottomRight = new Animation(im, 0+halfCellWidth, cellHeightDouble+(halfCellHeight), halfCellWidth, halfCellHeight, 1);
		
		// Bomb and missile overlays come from the fourth cell row, and +5 and +10 from the fifth,
		// in the first two columns.
		bombOverlaySprite = new Animation(im, 0, cellHeightDouble+cellHeight, cellWidth, cellHeight, 1);
		missileOverlaySprite = new Animation(im, 0+cellWidth, cellHeightDouble+cellHeight, cellWidth, cellHeight, 1);
		plus5OverlaySprite = new Animation(im, 0, (cellHeight << 2), cellWidth, cellHeight, 1);
		plus10OverlaySprite = new Animation(im, 0+cellWidth, (cellHeight << 2), cellWidth, cellHeight, 1);
	
		TextLabel textSprite;
		Cursor digitStyle = new Cursor(config.getLineHeight(), 0, 58, gridSize);
		labelDigits = new Animation(false);
		// Digits 0 to 9 are added in order, so a frame's index is its digit when NumberDisplay
		// draws from labelDigits.
		for (int digit = 0; digit < 10; digit++) {
			textSprite = new TextLabel(config.getRenderer(), digitStyle, String.valueOf(digit), null);
			labelDigits.addFrame(textSprite);
		}

		backgroundSprite = new Animation(wallpaper);
		hudBgSprite = new Animation(hudBackground);
		swapperBgSprite = new Animation(bufferImage);
		new Animation(hudBufferImage);
	}

	/**
	 * Move the cursor to its cell and hide arrows at the board edges.
	 */
	private final void updateCursorVisibility() {
		// Both the corner group and the arrow group are centred on the cursor cell.
		placeAtCell(cursorGroup, cursorCol, cursorRow);
		placeAtCell(cursorFrameGroup, cursorCol, cursorRow);
		// Arrows that would point off the board are hidden; keyPressed makes the same edge checks
		// in state 9 before starting a swap.
		if (cursorCol == 0) {
			cursorLeftNode.hide();
		} else {
			cursorLeftNode.show();
		}
		if (cursorCol == 7) {
			cursorRightNode.hide();
		} else {
			cursorRightNode.show();
		}
		if (cursorRow == 0) {
			cursorBottomNode.hide();
		} else {
			cursorBottomNode.show();
		}
		if (cursorRow == ROWS - 1) {
			cursorTopNode.hide();
		} else {
			cursorTopNode.show();
		}
	}

	/**
	 * Build hud.
	 */
	private final void buildHud() {
		// The hud sits directly under the board: menuGroup's top is viewHeight, and it is inserted
		// at index 1, just above the board buffer screen at index 0.
		menuGroup = new Container();
		menuGroup.listener = this;
		try {
			bannerNode = new Screen(hudBgSprite);
			bannerNode.setTop(0);
			bannerNode.position[0] = Assets.gameWidth / 2;
			// The hud buffer is rebuilt at game width and at the height taken from the banner's
			// bounds, replacing the one loadImages made.
			hudBufferImage = GameCanvas.createBlankImage(Assets.gameWidth, bannerNode.getBounds()[3], 0);
			hudBufferGraphics = hudBufferImage.getGraphics();
			
			Screen hudBuffer = new Screen(new Animation(hudBufferImage));
			hudBuffer.setTop(0);
			hudBuffer.position[0] = Assets.gameWidth / 2;
			menuGroup.insert(hudBuffer, 0);
			menuGroup.setTop(viewHeight);
			insert(menuGroup, 1);
		} catch (Exception e) {
		}

		// The vertical gap between hud rows depends on gridSize: four gaps for 8, two gaps plus 2
		// for 48, one gap otherwise. For 24 it also depends on screen height: two gaps between 421
		// and 449 pixels, three above 450.
		int scoreGap = cellGap;
		switch (gridSize) {
		case 8:
			scoreGap = cellGap << 2;
			break;
		case 24:
			if (GameCanvas.height > 420 && GameCanvas.height < 450) {
				scoreGap = (cellGap << 1);
			} else {
				if (GameCanvas.height > 450) {
					scoreGap = (cellGap * 3);
				}
			}
			break;
		case 48:
			scoreGap = (cellGap << 1) + 2;
			break;
		default:
			break;
		}

		hudGroup = new Container();
		// hudGroup holds the hud strip and the timer bar; refreshHud bakes the strip into the
		// buffer and leaves only the timer drawn live.
		hudNode = new Screen(hudSpriteAlt);
		hudGroup.add(hudNode);
		timerGroup = new Container();
		Screen clock = new Screen(hudSprite);
		timerGroup.add(clock);
		hudGroup.add(timerGroup);
		menuGroup.insert(hudGroup, 2);
		hudGroup.position[0] = Assets.gameWidth / 2;
		hudGroup.setTop(scoreGap);

		TextLabel textSprite;
		textSprite = new TextLabel(config.getRenderer(), config.getCursor(), config.getProperty("G_LEVEL") + ":", null);
		levelLabelNode = new Screen(new Animation(textSprite));
		textSprite = new TextLabel(config.getRenderer(), config.getCursor(), config.getProperty("G_SCORE") + ":", null);
		scoreLabelNode = new Screen(new Animation(textSprite));
		levelText = new TextLabel(config.getRenderer(), config.getCursor(), "00", null);
		scoreText = new TextLabel(config.getRenderer(), config.getCursor(), "0000000", null);

		levelValueNode = new Screen(new Animation(levelText));
		scoreValueNode = new Screen(new Animation(scoreText));

		// Labels are placed against the host images: the level text starts right of rightHost,
		// which sits at the left edge, and the score ends left of leftHost at the right edge. The
		// hosts therefore have to exist before this runs.
		levelLabelNode.setLeft(rightHost.getRight() + cellGap);
		switch (gridSize) {
		case 48:
			levelLabelNode.setTop(hudGroup.getBottom() + scoreGap+24);
			break;
		default:
			levelLabelNode.setTop(hudGroup.getBottom() + scoreGap);
			break;
		}
		levelValueNode.setLeft(levelLabelNode.getRight());
		levelValueNode.setTop(levelLabelNode.getBounds()[1]);

		scoreValueNode.setRight(leftHost.getBounds()[0] - cellGap);
		scoreValueNode.setTop(levelLabelNode.getBounds()[1]);

		scoreLabelNode.setRight(scoreValueNode.getBounds()[0]);
		scoreLabelNode.setTop(levelLabelNode.getBounds()[1]);

		messageLabel = new TextLabel(config.getRenderer(), config.getCursor(), "", null);
		messageNode = new Screen(new Animation(messageLabel));
		messageNode.position[0] = Assets.gameWidth / 2;
		messageNode.setTop(scoreLabelNode.getBottom() + scoreGap);
		messageNode.hide();
		// A message line that would fall below the screen is dropped from the hud; showMessage
		// still sets its text.
		if (messageNode.getBottom() > Assets.gameHeight) {
			messageNode.remove();
		}
		refreshHud();
	}

	/** Write values to hud. */
	private final void refreshHud() {
		// The banner and hud strip are baked into the hud buffer: the timer is hidden and the
		// strip shown only while painting, then switched back so the live hudGroup draws just the
		// timer bar over the baked background.
		bannerNode.paint(0, 0, hudBufferGraphics);
		timerGroup.hide();
		hudNode.show();
		hudGroup.paint(0, 0, hudBufferGraphics);
		timerGroup.show();
		hudNode.hide();
		
		// Levels show one-based, so level 0 reads 01; the score is padded to seven digits.
		levelText.setText(GameCanvas.padNumber(level + 1, 2));
		scoreText.setText(GameCanvas.padNumber(score, 7));
		levelLabelNode.paint(0, 0, hudBufferGraphics);
		levelValueNode.paint(0, 0, hudBufferGraphics);
		scoreLabelNode.paint(0, 0, hudBufferGraphics);
		scoreValueNode.paint(0, 0, hudBufferGraphics);
		messageNode.paint(0, 0, hudBufferGraphics);
	}

	/**
	 * Show a player-facing message on the lower hud.
	 * 
	 * @param text
	 *        the text
	 */
	private final void showMessage(String text) {
		messageLabel.setText(text);
		messageNode.show();
		// Event code 2 matches onAction's case that hides the message, so each message stays up
		// for 72 frames.
		menuGroup.scheduleEvent(72, (byte) 2);
		redrawNeeded = true;
	}

	/**
	 * Fire a missile: remove the cell and shoot two missiles to the sides.
	 */
	private final void fireMissile(int col, int row) {
		System.out.println("Firing missile at "+col+","+row);

		// The firing cell is emptied and given its own vanish effect before the missiles leave.
		spawnVanishEffect(col, row);
		clearCell(col, row);
		int[] loc = cellToPixel(col, row);
		loc[0] += (cellGap + cellWidth) / 2;
		loc[1] += (cellGap + cellHeight) / 2;

		// Two missiles leave the cell centre, one heading left and one heading right. Tag 12
		// routes their hits to onCollision and their end to onControlEvent.
		Screen missile = new Screen(missileLeftSprite);
		missile.position[0] = loc[0];
		missile.position[1] = loc[1];
		missile.attrs[2] = 12;
		missile.listener = this;

		// Value 0 holds the firing column, which onCollision skips.
		missile.setValue(0, col);

		ValueControl vr = new BouncingValue(missile, 15);
		vr.setParam(3, 0 - gridSize / 2);
		vr.setParam(10220222, 0);
		vr.setParam(1, 0 - (cellWidth / 2));
		vr.setParam(4, 10);
		missile.addControl(vr);
		boardGroup.add(missile);
		// Each missile counts as pending until onControlEvent sees it leave the board.
		pendingEffects++;

		missile = new Screen(missileRightSprite);
		missile.position[0] = loc[0];
		missile.position[1] = loc[1];
		missile.attrs[2] = 12;
		missile.listener = this;

		missile.setValue(0, col);

		ValueControl vr2 = new BouncingValue(missile, 15);
		vr2.setParam(3, (gridSize / 2));
		vr2.setParam(10220222, 0);
		vr2.setParam(0, Assets.gameWidth + (cellWidth / 2));
		vr2.setParam(4, 10);
		missile.addControl(vr2);
		boardGroup.add(missile);
		pendingEffects++;
	}

	/**
	 * Turn a cell into a bomb of the given colour.
	 */
	private final void makeBomb(int col, int row, int colour) {
		// Bombs are stored as colour + 10, so colour 3 becomes 13; drawCell repaints the cell with
		// the bomb overlay.
		board[col][row] = (byte) (colour+10);
		drawCell(col, row);
	}

	/**
	 * Turn a cell into a missile of the given colour.
	 */
	private final void makeMissile(int col, int row, int colour) {
		// Missiles are stored as colour + 16, so colour 2 becomes 18.
		board[col][row] = (byte) (colour + 16);
		drawCell(col, row);
	}

	/**
	 * Spawn the cell removal effect.
	 */
	private final void spawnVanishEffect(int col, int row) {
		int[] startPos = cellToPixel(col, row);
		int startX = startPos[0] + cellWidth / 2;
		int startY = startPos[1] + cellHeight / 2;
		// Each effect gets its own copy of the animation and tag 1; onRemoved lowers
		// pendingEffects for tag 1 and refills the board when it reaches 0.
		Screen set = new Screen(startX, startY, vanishEffectSprite.copy());
		set.attrs[2] = 1;
		set.listener = this;
		boardGroup.add(set);
		pendingEffects++;
	}

	/**
	 * Spawn the bomb effect.
	 */
	private final void spawnBombEffect(int col, int row) {
		int[] startPos = cellToPixel(col, row);
		int startX = startPos[0] + cellWidth / 2;
		int startY = startPos[1] + cellHeight / 2;
		// Counted in pendingEffects the same way as the vanish effect.
		Screen set = new Screen(startX, startY, bombEffectSprite.copy());
		set.attrs[2] = 1;
		set.listener = this;
		boardGroup.add(set);
		pendingEffects++;
	}

	/**
	 * Spawn the depth charge effect.
	 */
	private final void spawnDepthChargeEffect(int col, int row) {
		int[] startPos = cellToPixel(col, row);
		int startX = startPos[0] + cellWidth / 2;
		int startY = startPos[1] + cellHeight / 2;
		Screen set = new Screen(startX, startY, depthChargeEffectSprite.copy());
		set.attrs[2] = 1;
		set.listener = this;
		boardGroup.add(set);
		pendingEffects++;
	}

	/**
	 * Empty a cell and clear it from the buffer.
	 */
	private final void clearCell(int col, int row) {
		// -1 marks the cell empty in the model, and the wallpaper is repainted over it so the
		// buffer matches.
		board[col][row] = -1;
		int[] loc = cellToPixel(col, row);
		int clearX = (loc[0] > 0 ? loc[0] : 0);
		int clearY = (loc[1] > 0 ? loc[1] : 0);	
		clearRegion(clearX, clearY, (cellWidth + cellGap), (cellHeight + cellGap));
	}

	/**
	 * Clear screen.
	 */
	private final void clearScreen() {
		// Repaints the wallpaper over the whole board buffer.
		clearRegion(0,0,viewWidth,Assets.gameHeight);
	}

	/**
	 * Repaint the wallpaper over a region of the buffer.
	 */
	private final void clearRegion(int cleanX, int cleanY, int w, int h) {
		// The clip limits the full wallpaper paint to the rectangle; it is then reset to the
		// buffer's size so later drawing is not clipped.
		bufferGraphics.setClip(cleanX, cleanY, w, h);
		wallpaperNode.paint(0, 0, bufferGraphics);
		bufferGraphics.setClip(0, 0, viewWidth, Assets.gameHeight);
	}

	/**
	 * Redraw board.
	 */
	private final void redrawBoard() {
		// Paints every filled visible cell over what the buffer already holds and does not clear
		// it first, so pixels of emptied cells stay unless cleared elsewhere.
		int[] loc = cellToPixel(0, 0);
		int colSize = (cellWidth + cellGap);
		int rowSize = (cellHeight + cellGap);
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < 8; col++) {
				if (board[col][row] > -1) {
					drawCell(col, row);
				}
				loc[0] += colSize;
			}
			loc[1] -= rowSize;
			loc[0] -= (colSize << 3);
		}
	}

	/**
	 * Draw a cell into the buffer.
	 */
	private final void drawCell(int col, int row) {
		// Hidden rows and empty cells are skipped.
		if (row >= ROWS || board[col][row] < 0) {
			return;
		}
		int[] loc = cellToPixel(col, row);
		// The shared tileSprites frame is set to the cell's colour, or to the raw value for 6 to
		// 9; half the gap is added so the tile sits centred in its pitch.
		tileSprites.setFrame(cellFrame(col, row));
		cellDrawSprite.setLeft(loc[0] + (cellGap / 2));
		cellDrawSprite.setTop(loc[1] + (cellGap / 2));
		cellDrawSprite.paint(0, 0, bufferGraphics);
		byte item = board[col][row];
		// Draw the overlay, then restore the tile animation.
		if (item >= 10 && item <= 15) {
			cellDrawSprite.setAnimation(bombOverlaySprite);
			cellDrawSprite.paint(0, 0, bufferGraphics);
			cellDrawSprite.setAnimation(tileSprites);
			return;
		} else if (item >= 16 && item <= 21) {
			cellDrawSprite.setAnimation(missileOverlaySprite);
			cellDrawSprite.paint(0, 0, bufferGraphics);
			cellDrawSprite.setAnimation(tileSprites);
			return;
		} else if (item >= 22 && item <= 27) {
			cellDrawSprite.setAnimation(plus5OverlaySprite);
			cellDrawSprite.paint(0, 0, bufferGraphics);
			cellDrawSprite.setAnimation(tileSprites);
			return;
		} else if (item >= 28 && item <= 33) {
			cellDrawSprite.setAnimation(plus10OverlaySprite);
			cellDrawSprite.paint(0, 0, bufferGraphics);
			cellDrawSprite.setAnimation(tileSprites);
			return;
		}
	}

	/**
	 * Translate grid cell to pixels. Returns a shared array that the next call overwrites.
	 */
	final int[] cellToPixel(int col, int row) {
		// Rows count up from the bottom, so y is row + 1 pitches above boardBottom. Example with
		// 18-pixel cells, a 2-pixel gap, boardBottom 164 and boardLeft 40: (0,0) gives (40,144)
		// and (0,7) gives (40,4). Hidden rows come out at negative y.
		cellIndexBuffer[0] = boardLeft + (col * (cellWidth + cellGap));
		cellIndexBuffer[1] = boardBottom - ((row + 1) * (cellHeight + cellGap));
		return cellIndexBuffer;
	}

	/**
	 * Gets the colour of a cell, -1 if outside the board or empty.
	 */
	private byte cellFrame(int col, int row) {
		// Returns -1 outside the 8 by 16 storage, the stored value for empty cells, and colour 0
		// to 5 for bomb, missile, +5 and +10 values. Any other value comes back as it is, so 6, 7,
		// 8 and 9 are unchanged. Example: 24 gives 2.
		if (!inBounds(col, row)) { return -1; }
		byte piece = board[col][row];
		if (piece < 0) { return piece; }
		if (piece >= 10 && piece <= 15) { return (byte) (piece - 10); }
		if (piece >= 16 && piece <= 21) { return (byte) (piece - 16); }
		if (piece >= 22 && piece <= 27) { return (byte) (piece - 22); }
		if (piece >= 28 && piece <= 33) { return (byte) (piece - 28); }
		
		// Marked values should not be on the board.
		if (piece >= 40 && piece <= 45) {
			// Marks 40 to 51 belong in markGrid; if one reaches the board, its colour is still
			// recovered after the log lines.
			System.out.println("");
			System.out.println("Error? Grid position "+col+","+row+" colour is " +piece);
			System.out.println("");
			return (byte) (piece - 40); 
		}
		if (piece >= 46 && piece <= 51) {
			System.out.println("");
			System.out.println("Error? Grid position "+col+","+row+" colour is " +piece);
			System.out.println("");
			return (byte) (piece - 46); 
		}
		return piece;
	}

	/**
	 * Handles a sprite event.
	 */
	public final void onRemoved(Screen spr) {
		// Switches on the tag in attrs[2]. Tags 3, 4, 5 and 9 are codes this class passes to
		// createTextButton: level complete, game over, new high score and column bonus.
		switch (spr.attrs[2]) {
		case 1:
			// Tag 1 is a finished cell effect; the last one to end starts the refill.
			pendingEffects--;
			if (pendingEffects == 0) {
				refillColumns();
				return;
			}
			break;
		case 3: {
			// The bonus counts cells, hidden rows included, whose raw value equals
			// currentMarkTile, at 25 each, times ten times the one-based level. Example: six such
			// cells at level 0 give 6 × 25 × 10 = 1500.
			int bonus = 0;
			for (int row = 0; row < COLUMN_HEIGHT; row++) {
				for (int col = 0; col < 8; col++) {
					if (board[col][row] == currentMarkTile) {
						bonus += pointsFor(board[col][row]);
					}
				}
			}
			state = 5;
			createTextButton(config.getProperty("M_COLUMNS_BONUS") + ":" + (bonus * ((level + 1) * 10)), (short) 9, 48);
			return;
		}
		case 4:
			// A new high score shows one more button, tagged 5; otherwise a reload is flagged at
			// once, and case 5 flags it after that button.
			if (config.submitScore(score)) {
				createTextButton(config.getProperty("G_NEW_HIGH_SCORE"), (short) 5, 48);
				return;
			}
			config.markReloadPending();
			return;
		case 5:
			config.markReloadPending();
			return;
		case 6:
			Assets.playSound(levelSoundId, 1);
			createTextButton(config.getProperty("G_LEVEL_COMPLETE"), (short) 3, 48);
			return;
		case 7: {
			// Tag 7 applies the column bonus: the cells case 3 counted are cleared and scored with
			// the same formula.
			scoreSinceSave = 0;
			int scoreSaved = 0;
			state = 5;
			boolean removed = false;
			for (int row = 0; row < COLUMN_HEIGHT; row++) {
				for (int col = 0; col < 8; col++) {
					if (board[col][row] == currentMarkTile) {
						scoreSaved += pointsFor(board[col][row]);
						clearCell(col, row);
						spawnVanishEffect(col, row);
						removed = true;
					}
				}
			}
			addScore(scoreSaved * ((level + 1) * 10));
			// When cells were removed, resolving starts with state 5 saved, so the refill ends in
			// updateGame's state 5 branch, which saves and resumes. When none were, that happens
			// here straight away.
			if (removed) {
				startResolving();
				break;
			}
			saveGame();
			resolveBoard();
			return;
		}
		case 8:
			// Restores the state that startResolving saved.
			state = savedState;
			boardGroup.setFlag(1024, true);
			return;
		case 9:
			// startPulse is given 7, the same number that case 7 handles.
			startPulse(7, 24);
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
	 * Read past a saved state without applying it.
	 */
	public final void loadState(DataInputStream in) throws IOException {
		// Reads and discards the same 14 ints and 128 bytes that saveGame writes, then closes the
		// stream; no field changes.
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			for (int col = 0; col < ROWS; col++) {
				in.readByte();
			}
		}
		in.close();
	}

	/**
	 * On hide.
	 */
	public final void start() {
		// When confirmNewGame returns true nothing more happens here; otherwise a new game starts
		// at once.
		if (confirmNewGame()) {
			return;
		}
		startNewGame();
	}

	/** Start new game. */
	public final void startNewGame() {
		level = 0;
		scoreSinceSave = 0;
		score = 0;
		// Starting values: 120 ticks of time, which fills the timer bar, and a hint after 128
		// frames. The first +5, +10, laser and depth-charge bonuses come at 1100, 3500, 6000 and
		// 11000 points, and a tick lasts 32 frames.
		this.timeLeft = 120;
		hintDelay = 128;
		laserBonusGate = 6000;
		depthChargeBonusGate = 11000;
		plus5BonusGate = 1100;
		plus10BonusGate = 3500;
		laserBonusCount = 0;
		depthChargeBonusCount = 0;
		plus5BonusCount = 0;
		plus10BonusCount = 0;
		tickDivisor = 32;
		// initWorld builds the buffers, scene and hud; buildHud's refreshHud reads level and
		// score, so those are set before it runs.
		board = new byte[8][COLUMN_HEIGHT];
		initWorld();
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			for (int col = 0; col < 8; col++) {
				board[col][row] = -1;
			}
		}
		// All 16 stored rows get random colours 0 to 5, so the hidden rows are ready to fall.
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			for (int col = 0; col < 8; col++) {
				board[col][row] = (byte) GameCanvas.nextRandom(6);
			}
		}

		// Change one matched cell at a time until no match is left.
		while (processMatches(false)) {
			// processMatches(false) only marks, with no score and no specials. The first marked
			// visible cell is re-rolled to a different colour, and setting i and j to 256 ends
			// both loops, so the board is checked again after each single change, since a new
			// colour can form another run.
			for (int i = 0; i < ROWS; i++) {
				for (int j = 0; j < 8; j++) {
					if (markGrid[j][i] >= 0) {
						byte previous = board[j][i];
						while (previous == board[j][i]) {
							board[j][i] = (byte) GameCanvas.nextRandom(6);
						}
						i = 256;
						j = 256;
					}
				}
			}
		}
		// redrawBoard paints the settled board, and resolveBoard checks for a move and hands
		// control to the player.
		redrawBoard();
		playTheme();
		resolveBoard();
	}

	/** Load a saved game. */
	public final void loadSavedGame() throws IOException {
		// Fields come back in saveGame's order, and the board loop matches the save's row-outer
		// order.
		DataInputStream in = config.openSave();
		level = in.readInt();
		scoreSinceSave = in.readInt();
		score = in.readInt();
		timeLeft = in.readInt();
		hintDelay = in.readInt();
		laserBonusGate = in.readInt();
		depthChargeBonusGate = in.readInt();
		plus5BonusGate = in.readInt();
		plus10BonusGate = in.readInt();
		laserBonusCount = in.readInt();
		depthChargeBonusCount = in.readInt();
		plus5BonusCount = in.readInt();
		plus10BonusCount = in.readInt();
		tickDivisor = in.readInt();
		board = new byte[8][COLUMN_HEIGHT];
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			for (int col = 0; col < 8; col++) {
				board[col][row] = in.readByte();
			}
		}
		in.close();
		// initWorld runs after reading, which resets currentMarkTile and movesFound to 0 whatever
		// level was loaded.
		initWorld();
		redrawBoard();
		refreshHud();
		playTheme();
		resolveBoard();
	}

	/** Init world. */
	private final void initWorld() {
		currentMarkTile = 0;
		movesFound = 0;
		if (overlay != null) overlay.paintState = Container.dirtyState;
		pieces = new Vector();
		finishedPieces = new Vector();
		// markGrid has the same 8 by 16 shape as the board.
		markGrid = new byte[8][COLUMN_HEIGHT];
		// loadImages must run first, because the buffer, swapperBgSprite and every sprite below
		// come from it.
		loadImages();
		boardGroup = new Container(0, 0, Assets.gameWidth, viewHeight);
		add(boardGroup);
		// backgroundNode shows the board buffer and is inserted at index 0, so all sprites draw
		// above it.
		backgroundNode = new Screen(swapperBgSprite);	
		backgroundNode.setLeft(0);
		backgroundNode.setTop(0);
		insert(backgroundNode, 0);
		// wallpaperNode is never added to the scene: clearRegion paints it into the buffer. It is
		// centred horizontally on the buffer.
		wallpaperNode = new Screen(backgroundSprite);	
		wallpaperNode.setLeft((backgroundNode.getBounds()[2] - wallpaperNode.getBounds()[2]) / 2);
		wallpaperNode.setTop(0);
		
		// cellDrawSprite is likewise used only to paint tiles into the buffer.
		cellDrawSprite = new Screen(this.tileSprites);
		cursorGroup = new Container();
		cursorGroup.listener = this;
		// The corners sit half a pitch from the group's origin, so they frame the cell once
		// placeAtCell centres the group.
		Screen cursorNode = new Screen(cornerTopLeft);
		cursorNode.setTop(0-(cellHeight/2)-(cellGap/2));
		cursorNode.setLeft(0-(cellWidth/2)-(cellGap/2));
		cursorGroup.add(cursorNode);
		cursorNode = new Screen(cornerTopRight);
		cursorNode.setTop(0-(cellHeight/2)-(cellGap/2));
		cursorNode.setRight((cellWidth/2)+(cellGap/2));
		cursorGroup.add(cursorNode);
		cursorNode = new Screen(cornerBottomLeft);
		cursorNode.setBottom((cellHeight/2)+(cellGap/2));
		cursorNode.setLeft(0-(cellWidth/2)-(cellGap/2));
		cursorGroup.add(cursorNode);
		cursorNode = new Screen(cornerBottomRight);
		cursorNode.setBottom((cellHeight/2)+(cellGap/2));
		cursorNode.setRight((cellWidth/2)+(cellGap/2));
		cursorGroup.add(cursorNode);
		boardGroup.add(cursorGroup);
		cursorGroup.hide();
		// Arrows around the cursor for choosing the swap direction
		cursorFrameGroup = new Container();
		// Arrows sit one pitch from the centre: arrowSprites 0 above, 2 below, 1 left and 3 right,
		// the same mapping findMatchableMove uses for hints.
		cursorNode = new Screen(config.arrowSprites[0]);
		cursorNode.position[1] = 0 - (cellHeight + cellGap);
		cursorFrameGroup.add(cursorNode);
		cursorTopNode = cursorNode;
		cursorNode = new Screen(config.arrowSprites[2]);
		cursorNode.position[1] = cellHeight + cellGap;
		cursorFrameGroup.add(cursorNode);
		cursorBottomNode = cursorNode;
		cursorNode = new Screen(config.arrowSprites[1]);
		cursorNode.position[0] = 0 - (cellHeight + cellGap);
		cursorFrameGroup.add(cursorNode);
		cursorLeftNode = cursorNode;
		cursorNode = new Screen(config.arrowSprites[3]);
		cursorNode.position[0] = cellHeight + cellGap;
		cursorFrameGroup.add(cursorNode);
		cursorRightNode = cursorNode;
		boardGroup.add(cursorFrameGroup);
		cursorFrameGroup.hide();
		// The buffer starts as pure wallpaper; the callers draw the cells afterwards.
		clearScreen();

		try {
			// leftHost is pinned to the bottom-right corner and rightHost to the bottom-left;
			// buildHud lays the text out against both.
			Image im = GameCanvas.createImage("host_1_left.png");
			leftHost = new CardPickScreen(this, im);
			leftHost.setBottom(Assets.gameHeight);
			leftHost.setRight(Assets.gameWidth);
			add(leftHost);
			
			im = GameCanvas.createImage("host_2_right.png");
			rightHost = new CardPickScreen(this, im);
			rightHost.setBottom(Assets.gameHeight);
			rightHost.setLeft(0);
			add(rightHost);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// buildHud needs the hosts, so it comes after them.
		buildHud();
		Assets.playSound(levelSoundId, 1);
		// The cursor starts at column 4, row 4.
		cursorCol = 4;
		cursorRow = ROWS / 2;
	}

	/** Start resolving the marked cells. */
	private void startResolving() {
		// Both groups receive event code 0 with no delay; hintGroup is null until a hint has been
		// shown, and the catch covers that.
		try {
			cursorGroup.scheduleEvent(0, (byte) 0);
			hintGroup.scheduleEvent(0, (byte) 0);
		} catch (NullPointerException e) {
		}
		// The current state is kept so refillColumns can tell a bonus clear (state 5) from a
		// normal one. State 3 has no branch in updateGame or keyPressed, so play waits until
		// pendingEffects reaches 0.
		savedState = state;
		state = 3;
		Assets.playSound(matchSoundId, 1);
		// One of the two hosts, chosen at random, jumps.
		if (GameCanvas.nextRandom(2) == 0) {
			leftHost.jump();
		} else {
			rightHost.jump();
		}
	}

	/** Refill the columns once all effects are done. */
	private void refillColumns() {
		try {
			cursorGroup.scheduleEvent(0, (byte) 0);
			hintGroup.scheduleEvent(0, (byte) 0);
		} catch (NullPointerException e) {
		}
		// State 5 carries through resolving so that, once the board settles, updateGame saves and
		// resumes; every other case refills in state 2.
		if (savedState == 5) {
			state = 5;
		} else {
			state = 2;
		}
		// Each column with a gap below a filled cell gets a falling Piece.
		for (int col=0; col < 8; col++) {
			dropColumnPiece(col);
		}
	}

	private void endGame() {
		// The cursor group receives event 0, the cursor and hint go away, all sound stops, and
		// state 6 starts the row fill from the bottom.
		cursorGroup.scheduleEvent(0, (byte) 0);
		cursorGroup.hide();
		if (hintGroup != null) {
			hintGroup.remove();
		}
		GameCanvas.manager.stopAll();
		state = 6;
		fillRow = 0;
		Assets.playSound(gameOverSoundId, 1);
	}

	/** Starts the cells above a gap in the column falling. */
	private void dropColumnPiece(int col) {
		// Nothing falls when the column has no filled cell above an empty one.
		int row = findGapInColumn(col);
		if (row < 0) {
			return;
		}
		// Clear the area where these tiles are to be
		int[] startLocation = cellToPixel(col, row);
		// The buffer is cleared from the screen top down to the bottom edge of the first falling
		// cell, since the moving Piece now draws everything above it.
		clearRegion(startLocation[0], 0, cellWidth + cellGap, startLocation[1] + cellHeight + cellGap);
		Piece piece = new Piece(this, col, row);
		piece.speed = 3;
		// updateGame polls pieces to learn when the fall is over.
		pieces.addElement(piece);
		boardGroup.add(piece);
	}

	/**
	 * Find the first filled row above a gap in a column.
	 * 
	 * @return the row, or -1 if there is none
	 */
	private final int findGapInColumn(int col) {
		// Scans up to the first empty cell and then on to the next filled one. Example: filled 0
		// to 2, empty 3 and 4, filled from 5 gives 5. A column with no empty cell, or with empties
		// only at the top, gives -1, and the result is never 0.
		for (int row = 0; row < COLUMN_HEIGHT; row++) {
			if (this.board[col][row] == -1) {
				while (row < COLUMN_HEIGHT) {
					if (this.board[col][row] >= 0) { return row; }
					row++;
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Update game.
	 * 
	 * @return true
	 */
	public final boolean updateGame() {
		if (redrawNeeded) {
			refreshHud();
			redrawNeeded = false;
		}
		// Every tickDivisor frames one tick comes off timeLeft, and the timer viewport is narrowed
		// in fixed point to timeLeft / 120 of the strip width. Example: with 24-pixel cells the
		// strip is 192 wide, so 60 ticks left show 96 pixels.
		if (config.isEveryNFrames(tickDivisor) && timerGroup != null) {
			timeLeft--;
			long remaining = FixedMath.fromLong(timeLeft);
			// Negative time is drawn as an empty bar.
			if (remaining < 0L) {
				remaining = 0L;
			}
			long proportion = FixedMath.divide(remaining, fullTime);
			long output = FixedMath.multiply(proportion, FixedMath.fromLong(hudSrcWidth));
			int barWidth = (int) FixedMath.roundToLong(output);
			// Sets the width of the time bar.
			timerGroup.setViewport(0 - hudSrcWidth / 2, 0 - hudSrcHeight / 2, barWidth, hudSrcHeight);
		}
		switch (state) {
		case 1:
			// While waiting for input, a sparkle appears on a random visible cell every 96 frames.
			if (config.isEveryNFrames(96)) {
				int col = GameCanvas.nextRandom(8);
				int row = GameCanvas.nextRandom(ROWS);
				int[] loc = cellToPixel(col, row);
				Screen sparkle = new Screen(loc[0] + cellWidth / 2 + cellWidth / 3, loc[1] + cellHeight / 2 - cellHeight / 4, sparkleSprite.copy());
				boardGroup.add(sparkle);
			}
			if (timeLeft <= 0) {
				endGame();
				return true;
			}

			// Held direction keys repeat through canRepeatInput, after keyPressed has made the
			// first step.
			if (config.isKeyDown(Canvas.LEFT) && this.canRepeatInput()) {
				moveCursorLeft();
			} else if (config.isKeyDown(Canvas.RIGHT) && this.canRepeatInput()) {
				moveCursorRight();
			} else if (config.isKeyDown(Canvas.UP) && this.canRepeatInput()) {
				moveCursorUp();
			} else if (config.isKeyDown(Canvas.DOWN) && this.canRepeatInput()) {
				moveCursorDown();
			}
			break;
		case 2:
		case 5: {
			Enumeration e;
			// Has any piece stopped?
			boolean need = true;
			// need is true when no piece is falling or at least one has stopped; only then does
			// the code look for new gaps.
			if (pieces.size() != 0) {
				need = false;
				e = pieces.elements();
				while (e.hasMoreElements()) {
					Piece p = (Piece) e.nextElement();
					if (!p.isActive()) {
						need = true;
						break;
					}
				}
			}
			boolean canCheck = need;
			if (need) {
				// Any column that still has a gap gets a new Piece, and the match check waits for
				// a later frame.
				for (int col = 0; col < 8; col++) {
					if (findGapInColumn(col) > 0) {
						dropColumnPiece(col);
						canCheck = false;
					}
				}
			}
			// checkingMatches makes the match functions add scores and popups; processMatches
			// clears it again.
			checkingMatches = true;
			if (canCheck && processMatches(true)) {
				checkingMatches = false;
				// Every marked cell, hidden rows included, is resolved, and startResolving then
				// waits for the effects.
				for (int row = 0; row < COLUMN_HEIGHT; row++) {
					for (int col = 0; col < 8; col++) {
						resolveCell(col, row);
					}
				}
				startResolving();
			} else {
				checkingMatches = false;
				// Does any piece remain in animation?
				boolean active = false;
				e = pieces.elements();
				while (e.hasMoreElements()) {
					Piece p = (Piece) e.nextElement();
					if (p.isActive()) {
						active = true;
						break;
					}
				}
				// With no match and no piece moving, the board has settled. State 5 first levels
				// up and saves, then resolveBoard checks for a move.
				if (!active) {
					switch (state) {
						case 5:
							saveGame();
							resolveBoard();
							break;
						default:
							resolveBoard();
							break;
					}
				}
			}
			
			// Stopped pieces are collected first and removed afterwards, so the Vector is not
			// changed while it is being enumerated.
			finishedPieces.removeAllElements();
			e = pieces.elements();
			while (e.hasMoreElements()) {
				Piece p = (Piece) e.nextElement();
				if (!p.isActive()) {
					finishedPieces.addElement(p);
				}
			}

			e = finishedPieces.elements();
			while (e.hasMoreElements()) {
				pieces.removeElement(e.nextElement());
			}
			break;
		}
		case 6:
			// Game over, state 6: every 6 frames one row, from the bottom up, is filled with value
			// 7, which draws tile frame 7; after ROWS rows, state 7 starts.
			if (config.isEveryNFrames(6)) {
				for (int aa=0; aa < 8; aa++) {
					clearCell(aa, fillRow);
					board[aa][fillRow] = 7;
				}
				fillRow++;
				if (fillRow == ROWS) {
					fillRow = 0;
					state = 7;
					fillRow = 0;
				}
				redrawBoard();
			}
			break;
		case 7: {
			// State 7 clears one filled visible cell per frame, starting at a random cell and
			// sweeping right, then up a row on each wrap. count counts wraps, so 64 wraps end the
			// search. pendingEffects is set to Integer.MAX_VALUE so these bomb effects never start
			// a refill.
			int fillX = GameCanvas.nextRandom(8);
			int fillY = GameCanvas.nextRandom(ROWS);
			int count = 0;
			boolean added;
			// Find the next filled cell, sweeping right, then up.
			while (board[fillX][fillY] < 0 && count < (8*ROWS)) {
				fillX++;
				if (fillX == 8) {
					fillX = 0;
					fillY = (fillY + 1) % ROWS;
					count++;
				}
			}
			if (count == (8*ROWS)) {
				added = false;
			} else {
				clearCell(fillX, fillY);
				spawnBombEffect(fillX,fillY);
				pendingEffects = Integer.MAX_VALUE;
				added = true;
			}
			
			// Once nothing is left, state 8 begins and the game-over button, code 4, is shown.
			if (!added) {
				state = 8;
				this.createTextButton(config.getProperty("G_GAME_OVER"), (short) 4, 48);
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Resolve a marked cell.
	 */
	private void resolveCell(int col, int row) {
		// Only marked cells are handled, and the mark is cleared at the end, so a second pass over
		// the same cell does nothing.
		if (markGrid[col][row] >= 0) {
			// Time bonus cells.
			if (board[col][row] >= 22 && board[col][row] <= 27) {
				// The time bonus is read from the board value, so it is granted whichever mark
				// removes the cell.
				addTime(5);
				Screen plus5Sprite = new Screen(plus5OverlaySprite);
				placeAtCell(plus5Sprite, col, row);
				attachFloatEffect(plus5Sprite);
				boardGroup.add(plus5Sprite);
			} else if (board[col][row] >= 28 && board[col][row] <= 33) {
				addTime(10);
				Screen plus10Sprite = new Screen(plus10OverlaySprite);
				placeAtCell(plus10Sprite, col, row);
				attachFloatEffect(plus10Sprite);
				boardGroup.add(plus10Sprite);
			}

			// Marks 10 to 15 come from explodeBomb, on the cells around a bomb and on the bomb
			// itself.
			if (markGrid[col][row] >= 10 && markGrid[col][row] <= 15) {
				// Hit by a bomb
				clearCell(col, row);
				spawnBombEffect(col, row);
			} else if (markGrid[col][row] >= 34 && markGrid[col][row] <= 39) {
				// Hit by a depth charge or laser
				clearCell(col, row);
				spawnDepthChargeEffect(col, row);
			} else if ((markGrid[col][row] >= 16 && markGrid[col][row] <= 21) || ((board[col][row] >= 16 && board[col][row] <= 21) && markGrid[col][row] >= 40)) {
				// A missile fires when the cell is marked as one, or when a missile cell carries a
				// mark of 40 or above because a run placed a new special on it. fireMissile
				// empties the cell, and the new bomb or missile is then built in its place.
				fireMissile(col, row);
				if (markGrid[col][row] >= 46 && markGrid[col][row] <= 51) {
					makeMissile(col, row, markGrid[col][row] - 46);
				} else if (markGrid[col][row] >= 40 && markGrid[col][row] <= 45) {
					makeBomb(col, row, markGrid[col][row] - 40);
				}
			} else if (markGrid[col][row] >= 40 && markGrid[col][row] <= 45) {
				// Becomes a bomb
				spawnVanishEffect(col, row);
				// The matched cell vanishes and is rebuilt as a bomb of the run's colour; mark 42
				// gives board value 12.
				clearCell(col, row);
				makeBomb(col, row, markGrid[col][row] - 40);
			} else if (markGrid[col][row] >= 46 && markGrid[col][row] <= 51) {
				// Becomes a missile
				spawnVanishEffect(col, row);
				// Same for a missile: mark 48 gives board value 18.
				clearCell(col, row);
				makeMissile(col, row, markGrid[col][row] - 46);
			} else {
				clearCell(col, row);
				spawnVanishEffect(col, row);
			}
			markGrid[col][row] = -1;
		}
	}

	/**
	 * Adds time.
	 * 
	 * @param seconds
	 *        the amount to add, scaled by the tick divisor
	 */
	private void addTime(int seconds) {
		System.out.println("Increase time "+seconds);
		// Seconds are turned into ticks so the added time stays near seconds × 24 frames whatever
		// tickDivisor is: 5 seconds at tickDivisor 32 gives 120 / 32 = 3 ticks, and at 12 gives
		// 10. timeLeft is capped at 120, a full bar.
		int scale = seconds * 24;
		int drop = scale/tickDivisor;
		timeLeft+=drop;
		if (timeLeft>120) {
			timeLeft=120;
		}
	}

	/**
	 * Adds the score and awards bonuses at the thresholds.
	 */
	private void addScore(int p) {

		// Both new totals are computed before assignment, so each threshold test compares the old
		// value with the new one.
		int nMoveScore = moveScore + p;
		int nScore = score+p;
		// Only the first message threshold crossed in a call is shown; moveScore going from 400 to
		// 1200 shows only the first message.
		if (moveScore < 500 &&
				nMoveScore >= 500) {
			showMessage(config.getProperty("M_WELLDONE1"));
		} else if (moveScore < 1000 &&
				nMoveScore >= 1000) {
			showMessage(config.getProperty("M_WELLDONE2"));
		} else if (moveScore < 2000 &&
				nMoveScore >= 2000) {
			showMessage(config.getProperty("M_WELLDONE3"));
		} else if (moveScore < 3000 &&
				nMoveScore >= 3000) {
			showMessage(config.getProperty("M_WELLDONE4"));
		} else if (moveScore < 5000 &&
				nMoveScore >= 5000) {
			showMessage(config.getProperty("M_WELLDONE5"));
		} else if (moveScore < 7500 &&
				nMoveScore >= 7500) {
			showMessage(config.getProperty("M_WELLDONE6"));
		}

		// A crossed gate queues one bonus for dropPiece and moves up by its fixed step: +5 every
		// 1100, +10 every 3500, laser every 6000, depth charge every 11000. Example: 1000 plus 200
		// crosses 1100, so one +5 is queued and the gate becomes 2200. A single call queues at
		// most one bonus of each kind.
		if (score < laserBonusGate &&
			nScore >= laserBonusGate) {
			laserBonusCount++;
			laserBonusGate +=6000;
		}
		if (score < depthChargeBonusGate &&
				nScore >= depthChargeBonusGate) {
			depthChargeBonusCount++;
			depthChargeBonusGate += 11000;
		}	
		if (score < plus5BonusGate &&
				nScore >= plus5BonusGate) {
			plus5BonusCount++;
			plus5BonusGate += 1100;
		}
		if (score < plus10BonusGate &&
				nScore >= plus10BonusGate) {
			plus10BonusCount++;
			plus10BonusGate += 3500;
		}
		score = nScore;
		moveScore = nMoveScore;
		// scoreSinceSave feeds the level-up check in resolveBoard.
		scoreSinceSave += p;
		redrawNeeded = true;
	}
	
	/**
	 * Mark the matches on the board. Cells are only marked here; resolveCell removes them.
	 * 
	 * @param triggerSpecials
	 *        if true, also trigger bombs, missiles, lasers and depth charges
	 * 
	 * @return true, if anything was marked
	 */
	private boolean processMatches(boolean triggerSpecials) {
		// Rows are scanned and then columns, so a cell in both a row run and a column run ends up
		// with the column's mark.
		clearMarks();
		boolean foundAny = false;
		for (int row = 0; row < ROWS; row++) {
			if (matchInRow(row)) {
				foundAny = true;
			}
		}
		boolean foundAxisGroups = foundAny;
		
		foundAny = false;
		for (int col = 0; col < 8; col++) {
			if (matchColumn(col)) {
				foundAny = true;
			}
		}
		if (foundAny) {
			foundAxisGroups = true;
		}

		// Without triggerSpecials only runs count; startNewGame and the swap test in
		// onControlEvent use this form.
		if (!triggerSpecials) {
			checkingMatches = false;
			return foundAxisGroups;
		}

		boolean explosion = false;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < 8; col++) {
				// A bomb explodes when a run marked it with its colour or with a new-special mark.
				// A bomb already hit by an explosion carries a mark of 10 to 15 and is skipped.
				if (board[col][row] >= 10 && board[col][row] <= 15 && markGrid[col][row] >= 0 && (markGrid[col][row] < 6 || markGrid[col][row] >= 40)) {
					explosion = true;
					explodeBomb(col, row);
				}
			}
		}
		if (explosion) {
			foundAxisGroups = true;
		}
		explosion = false;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < 8; col++) {
				// Marked missiles get their own value as mark, so resolveCell fires them; a mark
				// of 40 or more is kept, so the cell is rebuilt after firing.
				if (board[col][row] >= 16 && board[col][row] <= 21 && markGrid[col][row] >= 0) {
					explosion = true;
					if (markGrid[col][row] < 40) {
						markGrid[col][row] = board[col][row];
					}
				}
			}
		}
		if (explosion) {
			foundAxisGroups = true;
		}

		boolean hasLaser = false;
		for (int row = 0; row < ROWS; row++) {
			// resolveRun starts at column 0 of each row and resolveColumnRun at row 0 of each
			// column; each one carries on along its line by itself.
			if (resolveRun(0, row)) {
				hasLaser = true;
			}		
		}
		for (int col = 0; col < 8; col++) {
			if (resolveColumnRun(col, 0)) {
				hasLaser = true;
			}
		}
		if (hasLaser) {
			foundAxisGroups = true;
		}
		
		boolean depthchargeInRow = false;
		// A depth charge in the bottom row explodes whether or not any run reached it.
		for (int col = 0; col < 8; col++) {
			if (board[col][0] == 9) {
				explodeDepthcharge(col, 0);
				depthchargeInRow = true;
			}
		}
		if (depthchargeInRow) {
			foundAxisGroups = true;
		}
		// checkingMatches is reset here, so a caller that wants scores sets it just before each
		// call.
		checkingMatches = false;
		return foundAxisGroups;
	}

	/**
	 * Checks for a match in the column or row of a cell.
	 */
	private boolean hasMatchAt(int col, int row) {
		// Tests the whole column and row rather than only runs through this cell, and marks
		// markGrid as it goes.
		if (matchColumn(col)) { return true; }
		if (matchInRow(row)) { return true; }
		return false;
	}

	/**
	 * Explode a depth charge along both diagonals, and along the bottom row when it is there.
	 */
	private final void explodeDepthcharge(int col, int row) {
		System.out.println("Actually Exploding depthcharge at "+col+","+row);
		// The charge scores 1000 plus the points of every cell it newly marks.
		int spawnScore = 1000;
		// The charge is recorded in markGrid and its board cell emptied, so the chained explosions
		// below cannot set it off again.
		markGrid[col][row] = board[col][row];
		board[col][row] = -1;
		int y2;
		int x2;
		int y = row;
		int x = col;
		// A charge in the bottom row also takes the whole of that row.
		if (row == 0) {
			for (int aa = 0; aa < 8; aa++) {
				if (board[aa][row] >= 10 && board[aa][row] <= 15 && markGrid[aa][row] < 0) {
					explodeBomb(aa, row);
				} else if (markGrid[aa][row] < 0) {
					spawnScore += pointsFor(board[aa][row]);
					// Plain colours get 34 + colour so that resolveCell plays the depth-charge
					// effect; other values keep their raw board value as mark.
					if (board[aa][row] < 6) {
						markGrid[aa][row] = (byte) (34 + cellFrame(aa, row));
					} else {
						markGrid[aa][row] = board[aa][row];
					}
				}
			}
		}
		// UP AND RIGHT
		x2 = x;
		y2 = y;

		// Each diagonal starts on the charge's own cell, now empty and marked, and runs to the
		// board edge; unmarked bombs and depth charges on it chain.
		while (x2 < 8 && y2 < ROWS) {
			if (board[x2][y2] >= 10 && board[x2][y2] <= 15 && markGrid[x2][y2] < 0) {
				explodeBomb(x2, y2);
			} else if (board[x2][y2] == 9 && markGrid[x2][y2] < 0) {
				explodeDepthcharge(x2, y2);
			} else if (markGrid[x2][y2] < 0) {
				spawnScore += pointsFor(board[x2][y2]);
				if (board[x2][y2] < 6) {
					markGrid[x2][y2] = (byte) (34 + cellFrame(x2, y2));
				} else {
					markGrid[x2][y2] = board[x2][y2];
				}
			}
			x2++;
			y2++;
		}
		// UP AND LEFT
		x2 = x;
		y2 = y;
		while (x2 >= 0 && y2 < ROWS) {
			if (board[x2][y2] >= 10 && board[x2][y2] <= 15 && markGrid[x2][y2] < 0) {
				explodeBomb(x2, y2);
			} else if (board[x2][y2] == 9 && markGrid[x2][y2] < 0) {
				explodeDepthcharge(x2, y2);
			} else if (markGrid[x2][y2] < 0) {
				spawnScore += pointsFor(board[x2][y2]);
				if (board[x2][y2] < 6) {
					markGrid[x2][y2] = (byte) (34 + cellFrame(x2, y2));
				} else {
					markGrid[x2][y2] = board[x2][y2];
				}
			}
			x2--;
			y2++;
		}
		// DOWN AND RIGHT
		x2 = x;
		y2 = y;
		while (x2 < 8 && y2 >= 0) {
			if (board[x2][y2] >= 10 && board[x2][y2] <= 15 && markGrid[x2][y2] < 0) {
				explodeBomb(x2, y2);
			} else if (board[x2][y2] == 9 && markGrid[x2][y2] < 0) {
				explodeDepthcharge(x2, y2);
			} else if (markGrid[x2][y2] < 0) {
				spawnScore += pointsFor(board[x2][y2]);
				if (board[x2][y2] < 6) {
					markGrid[x2][y2] = (byte) (34 + cellFrame(x2, y2));
				} else {
					markGrid[x2][y2] = board[x2][y2];
				}
			}
			x2++;
			y2--;
		}
		// DOWN AND LEFT
		x2 = x;
		y2 = y;
		while (x2 >= 0 && y2 >= 0) {
			if (board[x2][y2] >= 10 && board[x2][y2] <= 15 && markGrid[x2][y2] < 0) {
				explodeBomb(x2, y2);
			} else if (board[x2][y2] == 9 && markGrid[x2][y2] < 0) {
				explodeDepthcharge(x2, y2);
			} else if (markGrid[x2][y2] < 0) {
				spawnScore += pointsFor(board[x2][y2]);
				if (board[x2][y2] < 6) {
					markGrid[x2][y2] = (byte) (34 + cellFrame(x2, y2));
				} else {
					markGrid[x2][y2] = board[x2][y2];
				}
			}
			x2--;
			y2--;
		}
		int[] loc = cellToPixel(col, row);
		spawnExplosionText(loc[0] + cellWidth / 2, loc[1] + cellWidth / 2, spawnScore);
		// Example: a charge at (3,3) with thirteen unmarked plain cells on its four diagonals
		// scores 1000 + 13 × 25 = 1325.
		addScore(spawnScore);
	}

	/**
	 * Mark the cells between two lasers in a row.
	 * 
	 * @return true, if a laser pair was found
	 */
	private final boolean resolveRun(int col, int row) {
		// Finds the first laser, value 6, at or after col.
		while (col < 8 && board[col][row] != 6) {
			col++;
		}
		if (col == 8) { return false; }
		int startCol = col;
		col++;
		// Find the next laser with no gap in between
		while (col < 8 && board[col][row] >= 0 && board[col][row] != 6) {
			col++;
		}
		// Reaching the row's end without a second laser means no pair is left.
		if (col == 8) { return false; }
		if (board[col][row] < 0) {
			// Run from the next item.
			return resolveRun(col, row);
		}
		// Example: lasers at columns 1 and 4 with plain cells at 2 and 3 mark columns 1 to 4 and
		// score 100 + 25 + 25 = 150, since lasers themselves score 0.
		int spawnScore = 100;
		for (int col2 = startCol; col2 <= col; col2++) {
			// Bombs and depth charges between the lasers explode, missiles are marked to fire for
			// 25 each, and other cells are marked like a depth-charge hit; cells already marked
			// stay as they are.
			if (markGrid[col2][row] < 0 && board[col2][row] >= 10 && board[col2][row] <= 15) {
				explodeBomb(col2, row);
			} else if (markGrid[col2][row] < 0 && board[col2][row] == 9) {
				explodeDepthcharge(col2, row);
			} else if (markGrid[col2][row] < 0 && board[col2][row] >= 16 && board[col2][row] <= 21) {
				markGrid[col2][row] = board[col2][row];
				spawnScore += 25;
			} else if (markGrid[col2][row] < 0) {
				spawnScore += pointsFor(board[col2][row]);
				if (board[col2][row] < 6) {
					markGrid[col2][row] = (byte) (34 + cellFrame(col2, row));
				} else {
					markGrid[col2][row] = board[col2][row];
				}
			}
		}
		// Points and the popup are added only during a scoring check, but the marks are made
		// either way.
		if (checkingMatches) {
			int[] loc = cellToPixel(startCol, row);
			// The popup is centred over the span between the two lasers.
			loc[0] += (((col - startCol) * cellWidth) / 2) + cellWidth / 2;
			loc[1] += (cellHeight / 2);
			spawnExplosionText(loc[0], loc[1], spawnScore);
			addScore(spawnScore);
		}
		// The search carries on from the second laser, which can pair with a third.
		resolveRun(col, row);
		return true;
	}

	/**
	 * Mark the cells between two lasers in a column.
	 * 
	 * @return true, if a laser pair was found
	 */
	private final boolean resolveColumnRun(int col, int row) {
		// The vertical twin of resolveRun, working upward over the visible rows, with the same
		// marking and scoring rules.
		while (row < ROWS && board[col][row] != 6) {
			row++;
		}
		if (row >= ROWS) { return false; }
		int startRow = row;
		row++;
		while (row < ROWS && board[col][row] >= 0 && board[col][row] != 6) {
			row++;
		}
		if (row >= ROWS) { return false; }
		if (board[col][row] < 0) {
			// Run from the next item.
			return resolveColumnRun(col, row);
		}
		int spawnPoints = 100;
		for (int row2 = startRow; row2 <= row; row2++) {
			if (markGrid[col][row2] < 0 && board[col][row2] >= 10 && board[col][row2] <= 15) {
				explodeBomb(col, row2);
			} else if (markGrid[col][row2] < 0 && board[col][row2] == 9) {
				explodeDepthcharge(col, row2);
			} else if (markGrid[col][row2] < 0 && board[col][row2] >= 16 && board[col][row2] <= 21) {
				markGrid[col][row2] = board[col][row2];
				spawnPoints += 25;
			} else if (markGrid[col][row2] < 0) {
				spawnPoints += pointsFor(board[col][row2]);
				if (board[col][row2] < 6) {
					markGrid[col][row2] = (byte) (34 + cellFrame(col, row2));
				} else {
					markGrid[col][row2] = board[col][row2];
				}
			}
		}
		if (checkingMatches) {
			int[] loc = cellToPixel(col, startRow);
			loc[0] += cellWidth / 2;
			// Screen y grows downward, so the popup moves up by half the span to reach its middle.
			loc[1] += -(((row - startRow) * cellHeight) / 2) + cellWidth / 2;
			spawnExplosionText(loc[0], loc[1], spawnPoints);
			addScore(spawnPoints);
		}
		resolveColumnRun(col, row);
		return true;
	}

	/**
	 * Explode a bomb and the eight cells around it, chaining into other bombs.
	 */
	private final void explodeBomb(int col, int row) {
		System.out.println("Explode bomb at "+col+","+row);
		// 25 points when the bomb itself was not already marked.
		int spawnScore = 0;
		if (markGrid[col][row] < 0) {
			spawnScore += 25;
		}
		// A bomb marked below 40 records its own value, so resolveCell plays the bomb effect. One
		// marked 40 or above keeps that mark and is emptied on the board, so the chain cannot
		// explode it again and resolveCell rebuilds it as the new special.
		if (markGrid[col][row] < 40) {
			markGrid[col][row] = board[col][row];
		} else {
			board[col][row] = -1;
		}
		for (int x = -1; x < 2; x++) {
			for (int y = -1; y < 2; y++) {
				// The eight neighbours that lie inside the visible board are visited.
				boolean onBoard = (col + x >= 0 && col + x < 8 && row + y >= 0 && row + y < ROWS);
				if (onBoard && (x != 0 || y != 0)) {
					// Unmarked, or marked to change into a special cell
					boolean unresolved = !(markGrid[col + x][row + y] >= 0 && markGrid[col + x][row + y] < 40);
					// Unresolved bombs chain. The recursion ends because each exploded bomb gets a
					// mark below 40 or an empty board cell.
					if (unresolved && (board[col + x][row + y] >= 10 && board[col + x][row + y] <= 15)) {
						explodeBomb(col + x, row + y);
					} else if (unresolved && (board[col + x][row + y] >= 16 && board[col + x][row + y] <= 21)) {
						// An unmarked neighbouring missile is marked to fire; one already marked
						// to become a missile gets board value 16, so resolveCell fires it and
						// then rebuilds it.
						if (markGrid[col + x][row + y] < 0) {
							markGrid[col + x][row + y] = board[col + x][row + y];
							spawnScore += 25;
						} else if (markGrid[col + x][row + y] >= 46 && markGrid[col + x][row + y] <= 51) {
							board[col + x][row + y] = 16;
						}
					} else if (board[col + x][row + y] == 9) {
						// Depth charges go off whatever their mark; explodeDepthcharge empties
						// their cell, which prevents repeats.
						explodeDepthcharge(col + x, row + y);
					} else if (board[col + x][row + y] >= 0) {
						if (markGrid[col + x][row + y] < 0) {
							spawnScore += 25;
						}
						// Plain colours get 10 + colour so that resolveCell shows the bomb effect,
						// and other values record their raw board value; cells marked to become
						// specials keep that mark.
						if (board[col + x][row + y] < 6 && markGrid[col + x][row + y] < 40) {
							markGrid[col + x][row + y] = (byte) (10 + cellFrame(col + x, row + y));
						} else if (markGrid[col + x][row + y] < 40) {
							markGrid[col + x][row + y] = board[col + x][row + y];
						}
					}
				}
			}
		}
		int[] loc = cellToPixel(col, row);
		spawnExplosionText(loc[0] + cellWidth / 2, loc[1] + cellWidth / 2, spawnScore);
		// Example: an unmarked bomb with eight unmarked plain neighbours scores 25 + 8 × 25 = 225.
		addScore(spawnScore);
	}

	/**
	 * Points for a cell value.
	 */
	private static int pointsFor(int id) {
		// Values 6 and 10 score 0, 7 and 9 score 250, negative values 0 and every other value 25.
		switch (id) {
		case 6:
		case 10:
			break;
		case 7:
			return 250;
		case 8:
			return 25;
		case 9:
			return 250;
		default:
			if (id >= 0) {
				return 25;
			}
			break;
		}
		return 0;
	}

	/**
	 * Mark runs of three or more in a row. Cells of value 8 match any colour.
	 * 
	 * @return true, if any match was found.
	 */
	private final boolean matchInRow(int row) {
		int col = 0;
		boolean matchFound = false;
		while (col < 8) {
			// Leading wildcards are counted into the run, and piece becomes the colour that
			// follows them; past column 7, cellFrame reads -1.
			byte piece = cellFrame(col,row);
			int count = 0;
			while (col < 8 && board[col][row] == 8) {
				col++;
				count++;
				piece = cellFrame(col,row);
			}
			// Only colours 0 to 5 and values 10 and above start a run. cellFrame has already
			// reduced bomb, missile and bonus cells to their colour, so they match plain cells of
			// that colour.
			if (isMatchable(piece)) {
				while (col < 8 && (cellFrame(col,row) == piece || board[col][row] == 8)) {
					count++;
					col++;
				}
				// Every run cell, wildcards included, is marked with the run's colour.
				if (count >= 3) {
					matchFound=true;
					for (int i = 1; i <= count; i++) {
						markGrid[col-i][row] = piece;
					}
					if (checkingMatches) {
						// 3:225, 4:400, 5:625, etc.
						int spawnPoints = count * count * 25;
						// cellToPixel is given the column just past the run, and the popup is
						// moved left by half the run's width.
						int[] loc = cellToPixel(col, row);
						loc[0] += -  count * cellWidth / 2;
						loc[1] += (cellHeight / 2);
						spawnExplosionText(loc[0], loc[1], spawnPoints);
						addScore(spawnPoints);
						if (count == 4) {
							// Four in a row leaves a bomb, under the swapped cell if it was involved.
							boolean done =false;
							// Each run cell lying in one of the two swap columns, when the row is
							// one of the two swap rows, takes the bomb mark. Without such a cell,
							// the second cell from the run's right end takes it; a run at columns
							// 2 to 5 with no swapped cell puts the bomb at column 4.
							for (int i = 1; i <= count; i++) {
								if ((col-i == swapFromCol || col-i == cursorCol) && (row == swapFromRow || row == cursorRow)) {
									done = true;
									markGrid[col-i][row] = (byte)(piece + 40);
								}
							}
							if (done == false) {
								markGrid[col-2][row] = (byte)(piece + 40);
							}
						} else if (count == 5) {
							// Five in a row leaves a missile.
							boolean done =false;
							// A run of five puts the missile under the swapped cell, or otherwise
							// at col - 3, its middle cell.
							for (int i = 1; i <= count; i++) {
								if ((col-i == swapFromCol || col-i == cursorCol) && (row == swapFromRow || row == cursorRow)) {
									done = true;
									markGrid[col-i][row] = (byte)(piece + 46);
								}
							}
							if (done == false) {
								markGrid[col-3][row] = (byte)(piece + 46);
							}
						}
					}
				}
				// Step back over wildcards so they can start the next run.
				while (col > 0 && board[col - 1][row] == 8) {
					// Example: A A 8 B B matches A A 8, steps back onto the 8, and the next pass
					// matches 8 B B.
					col--;
				}
			} else {
				col++;
			}
		}
		return matchFound;
	}

	/**
	 * Mark runs of three or more in a column. Cells of value 8 match any colour.
	 * 
	 * @return true, if any match was found.
	 */
	private final boolean matchColumn(int col) {
		// The vertical twin of matchInRow over the visible rows. By default a four-run's bomb goes
		// at row - 2 and a five-run's missile at row - 3, where row is the row just above the run.
		int row = 0;
		boolean matchFound = false;
		while (row < ROWS) {
			byte piece = cellFrame(col,row);
			int count = 0;
			while (row < ROWS && board[col][row] == 8) {
				row++;
				count++;
				piece = cellFrame(col,row);
			}
			if (isMatchable(piece)) {
				while (row < ROWS && (cellFrame(col,row) == piece || board[col][row] == 8)) {
					count++;
					row++;
				}
				if (count >= 3) {
					matchFound=true;
					for (int i = 1; i <= count; i++) {
						markGrid[col][row-i] = piece;
					}
					if (checkingMatches) {
						int spawnPoints = count * count * 25;
						int[] loc = cellToPixel(col, row);
						loc[0] += cellWidth / 2;
						// y grows downward, so the popup is moved down from the row above the run
						// to about the run's middle.
						loc[1] += (count * cellHeight / 2) + cellHeight;
						spawnExplosionText(loc[0], loc[1], spawnPoints);
						addScore(spawnPoints);
						if (count == 4) {
							boolean done =false;
							for (int i = 1; i <= count; i++) {
								if ((row-i == swapFromRow || row-i == cursorRow) && (col == swapFromCol || col == cursorCol)) {
									done = true;
									markGrid[col][row-i] = (byte)(piece + 40);
								}
							}
							if (done == false) {
								markGrid[col][row-2] = (byte)(piece + 40);
							}
						} else if (count == 5) {
							boolean done =false;
							for (int i = 1; i <= count; i++) {
								if ((row-i == swapFromRow || row-i == cursorRow) && (col == swapFromCol || col == cursorCol)) {
									done = true;
									markGrid[col][row-i] = (byte)(piece + 46);
								}
							}
							if (done == false) {
								markGrid[col][row-3] = (byte)(piece + 46);
							}
							System.out.println("Added missile");
						}
					}
				}
				// Step back over wildcards so they can start the next run.
				while (row > 0 && board[col][row-1] == 8) {
					row--;
				}
			} else {
				row++;
			}
		}
		return matchFound;
	}

	/**
	 * Checks if a cell is inside the board storage.
	 */
	private static boolean inBounds(int col, int row) {
		// Covers all 16 stored rows, not just the 8 visible ones.
		return (col >= 0 && col < 8 && row >= 0 && row < COLUMN_HEIGHT);
	}

	/**
	 * Is the indicated piece matchable?
	 */
	private static boolean isMatchable(int p) {
		// -1 and values 6 to 9 never start a run.
		if (p >= 0 && (p < 6 || p >= 10)) { return true; }
		return false;
	}

	/**
	 * Spawn a rising score popup.
	 */
	private final Screen spawnExplosionText(int startX, int startY, int points) {
		// A four-digit number built from labelDigits, centred on the point, drawn above everything
		// else and then set floating by attachFloatEffect.
		NumberDisplay textSprite = new NumberDisplay(startX, startY, 4, labelDigits);
		textSprite.setAlignCenter(1);
		textSprite.setExtraWidth(2);
		textSprite.depth = Integer.MAX_VALUE;
		textSprite.setValue(points);
		textSprite.setTimeout((short) 32767);
		textSprite.setFlag(1024, true);
		this.add(textSprite);
		attachFloatEffect(textSprite);
		return textSprite;
	}

	/**
	 * Make a sprite float upwards until it leaves the screen.
	 */
	private final void attachFloatEffect(Screen spr) {
		// Tag 2 has no case of its own in onRemoved, so its removal is passed on to the superclass
		// handler.
		ValueControl vcText = new BouncingValue(spr, 16);
		vcText.setParam(3, 0 - gridSize / 3);
		vcText.setParam(10220222, 0);
		vcText.setParam(4, 10);
		spr.addControl(vcText);
		spr.setLimits(0, 0 - gridSize, Assets.gameWidth, 32767);
		spr.setClipMode((byte) 19);
		spr.attrs[2] = 2;
	}

	/**
	 * Key pressed. Moves the cursor, or picks the swap direction.
	 */
	public final void keyPressed(int keyCode) {
		// Each press resets the repeat clock, and updateGame repeats held directions only when
		// canRepeatInput allows it.
		lastKeyPressTime = System.currentTimeMillis();
		lastRepeatTime = 0L;
		int action = config.getGameAction(keyCode);
		switch (state) {
		case 1:
			switch (action) {
			case Canvas.UP:
				moveCursorUp();
				break;
			case Canvas.LEFT:
				moveCursorLeft();
				break;
			case Canvas.RIGHT:
				moveCursorRight();
				break;
			case Canvas.DOWN:
				moveCursorDown();
				break;
			case Canvas.FIRE:
				// FIRE enters state 9: the hint and the corners are hidden and the four arrows
				// blink while the player picks a direction.
				state = 9;
				if (hintGroup != null) {
					hintGroup.remove();
				}
				cursorGroup.hide();
				this.cursorFrameGroup.setState(Assets.blinkState);
				break;
			default:
				break;
			}
			return;
		case 9:
			switch (action) {
				case Canvas.UP:
					// A direction that leads off the board is ignored, and state 9 stays.
					if (cursorRow != (ROWS - 1)) {
						swapFromRow = cursorRow + 1;
						swapFromCol = cursorCol;
						cursorFrameGroup.hide();
						beginSwap();
					}
					return;
				case Canvas.LEFT:
					if (cursorCol != 0) {
						swapFromCol = cursorCol - 1;
						swapFromRow = cursorRow;
						cursorFrameGroup.hide();
						beginSwap();
					}
					return;
				case Canvas.RIGHT:
					if (cursorCol != 7) {
						swapFromCol = cursorCol + 1;
						swapFromRow = cursorRow;
						cursorFrameGroup.hide();
						beginSwap();
					}
					return;
				case Canvas.DOWN:
					if (cursorRow != 0) {
						swapFromRow = cursorRow - 1;
						swapFromCol = cursorCol;
						cursorFrameGroup.hide();
						beginSwap();
					}
					return;
				case Canvas.FIRE:
					// FIRE again cancels the choice; resolveBoard goes back to state 1 and shows
					// the cursor again.
					this.cursorFrameGroup.hide();
					resolveBoard();
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Move cursor left.
	 */
	private final void moveCursorLeft() {
		// The cursor wraps: left of column 0 is column 7.
		cursorCol--;
		if (cursorCol < 0) {
			cursorCol = 7;
		}
		updateCursorVisibility();
	}

	/**
	 * Move cursor right.
	 */
	private final void moveCursorRight() {
		cursorCol++;
		// Wrap around on hit edge.
		if (cursorCol == 8) {
			cursorCol = 0;
		}
		updateCursorVisibility();
	}

	/**
	 * Move cursor up.
	 */
	private final void moveCursorUp() {
		// Up increases the row, since row 0 is the bottom; above the top row the cursor wraps to
		// row 0.
		cursorRow++;
		// Wrap around on hit edge.
		if (cursorRow == ROWS) {
			cursorRow = 0;
		}
		updateCursorVisibility();
	}

	/**
	 * Move cursor down.
	 */
	private final void moveCursorDown() {
		cursorRow--;
		// Wrap around on hit edge.
		if (cursorRow < 0) {
			cursorRow = ROWS - 1;
		}
		updateCursorVisibility();
	}

	/**
	 * Show or hide the hud; redraws the board when it is hidden.
	 */
	public final void setPaused(boolean paused) {
		// Pausing blanks the board buffer. Resuming repaints the cells from the model, except in
		// the state value tested below, and restarts the theme.
		super.setPaused(paused);
		if (paused == true) {
			clearScreen();
			return;
		}
		if (state != 23010805) {
			redrawBoard();
		}
		playTheme();
	}

	/** Can the screen be left now? Not while a swap is animating. */
	public final boolean canPause() {
		// During a swap (10) or a swap-back (11), the two cells exist only as sliding sprites over
		// a cleared area of the buffer.
		switch (state) {
			case 10:
			case 11:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Key released.
	 */
	public final void keyReleased(int keyCode) {
		config.getGameAction(keyCode);
	}

	/**
	 * Load the theme tune.
	 */
	public final void loadSounds() { themeId = config.loadSound("theme"); }

	/**
	 * Gets the score.
	 * 
	 * @return the score
	 */
	public final int getScore() {
		if (state == 23010805 || state == -1) { return 0; }
		return score;
	}

	/**
	 * Start the theme tune.
	 */
	public final void playTheme() {
		if (state == 23010805) { return; }
		Assets.playSound(themeId, 0);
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
		// The frame starts hudHeight pixels above this screen's top and is that much taller than
		// the game area.
		return config.createFrame(ArcadeGame.hudLeft, this.getBounds()[1] - ArcadeGame.hudHeight, Assets.gameWidth, Assets.gameHeight + ArcadeGame.hudHeight);
	}

	/**
	 * Handles a host menu choice.
	 */
	public final void onAction(Screen sprite, int action) {
		switch (action) {
		case 1:
			// Play the hinted move.
			cursorCol = hintCol;
			// Plays the move that the last findMatchableMove found: the hint cell becomes the
			// cursor, and its partner becomes the swap target.
			cursorRow = hintRow;
			swapFromCol = matchCol;
			swapFromRow = matchRow;
			updateCursorVisibility();
			beginSwap();
			break;
		case 2:
			messageNode.hide();
			redrawNeeded = true;
			return;
		case 3:
			findMatchableMove(true);
			return;
		default:
			break;
		}
	}
	
	/**
	 * Handles a missile passing over the board.
	 */
	public final boolean onCollision(Screen sprite) {
		switch (sprite.attrs[2]) {
		case 12: {
			// Tag 12 is a missile. Its centre is turned into a cell using the same pitches as
			// cellToPixel, written into that shared array.
			int x = sprite.position[0];
			int y = sprite.position[1];
			int dx = x - boardLeft;
			int dy = boardBottom - y;
			// Integer division truncates toward zero, so a point up to one pitch left of the board
			// would give column 0; it is forced to -1 instead. Example with a 20-pixel pitch: dx
			// of -5 gives -1 and dx of 45 gives 2.
			if (dx < 0 && dx > 0 - (cellWidth + cellGap)) {
				cellIndexBuffer[0] = -1;
			} else {
				cellIndexBuffer[0] = dx / (cellWidth + cellGap);
			}
			// Points up to one pitch below the board are forced to row -1 in the same way.
			if (dy < 0 && dy > 0 - (cellHeight + cellGap)) {
				cellIndexBuffer[1] = -1;
			} else {
				cellIndexBuffer[1] = dy / (cellHeight + cellGap);
			}
			int col = cellIndexBuffer[0];
			int row = cellIndexBuffer[1];
			// Cells in the firing column, outside the stored board or already empty are ignored. A
			// hit cell is emptied, so each cell is hit only once.
			if (col != sprite.getValue(0) && inBounds(cellIndexBuffer[0], cellIndexBuffer[1]) && board[cellIndexBuffer[0]][cellIndexBuffer[1]] >= 0) {
				byte ptype = board[col][row];
				// Explode bombs and depth charges that are hit.
				if ((ptype >= 10 && ptype <= 15) || ptype == 9) {
					// A bomb or depth charge hit by a missile explodes at once with fresh marks,
					// and every marked cell is resolved.
					clearMarks();
					if (ptype==9) {
						explodeDepthcharge(col,row);
					} else {
						explodeBomb(col,row);
					}
					for (int i=0; i<COLUMN_HEIGHT; i++) {
						for (int j=0; j< 8; j++) {
							resolveCell(j,i);
						}
					}
				} else {
					// Other cells give their time bonus, vanish with the depth-charge effect and
					// score 25; that effect also counts as pending, so the refill waits for it.
					if (board[col][row] >= 22 && board[col][row] <= 27) {
						addTime(5);
						Screen plus5Sprite = new Screen(plus5OverlaySprite);
						placeAtCell(plus5Sprite, col, row);
						attachFloatEffect(plus5Sprite);
						boardGroup.add(plus5Sprite);
					} else if (board[col][row] >= 28 && board[col][row] <= 33) {
						addTime(10);
						Screen plus10Sprite = new Screen(plus10OverlaySprite);
						placeAtCell(plus10Sprite, col, row);
						attachFloatEffect(plus10Sprite);
						boardGroup.add(plus10Sprite);
					}
					clearCell(col,row);
					spawnDepthChargeEffect(col,row);
					int[] loc = cellToPixel(col, row);
					spawnExplosionText(loc[0] + (cellWidth+cellGap) / 2, loc[1] + (cellWidth+cellGap) / 2, 25);
					addScore(25);
				}
			}
			return true;
		}
		default:
			return true;
		}
	}
	
	/**
	 * Handles the end of a sprite animation.
	 */
	public final boolean onControlEvent(Screen sprite, int axis, int event) {
		// Tag 10 is the swap pair's listener cell, and the state tells whether this is the end of
		// the outward slide (10) or of the return (11).
		switch (sprite.attrs[2]) {
		case 10: {
			switch (state) {
			case 10: {
				// Only now, after the slide, is the swap applied to the model.
				swapCells(cursorCol, cursorRow, swapFromCol, swapFromRow);
				// With no move on the board, the swap is kept without a match test, and
				// resolveBoard handles the deadlock.
				if (hintAvailable == false) {
					sprite.remove();
					((Screen) sprite.linked).remove();
					drawCell(swapFromCol, swapFromRow);
					drawCell(cursorCol, cursorRow);
					resolveBoard();
					return true;
				}
				// The unscored test decides. A second, scoring run of processMatches then redoes
				// the marks with popups and places any new bomb or missile at the swapped cells.
				if (this.processMatches(false)) {
					sprite.remove();
					((Screen) sprite.linked).remove();
					// Both cells are painted back into the buffer before resolveCell clears the
					// matched ones.
					drawCell(swapFromCol, swapFromRow);
					drawCell(cursorCol, cursorRow);
					checkingMatches = true;
					processMatches(true);
					for (int i=0; i<COLUMN_HEIGHT; i++) {
						for (int j=0; j< 8; j++) {
							resolveCell(j,i);
						}
					}
					startResolving();
					break;
				}
				// No match: swap back and animate the cells returning.
				swapCells(cursorCol, cursorRow, swapFromCol, swapFromRow);
				int sx1 = ((Screen) sprite.linked).position[0];
				int sy1 = ((Screen) sprite.linked).position[1];
				int sx2 = sprite.position[0];
				int sy2 = sprite.position[1];

				// State 11 makes the next tag-10 event finish the return.
				state = 11;
				// Each sprite now sits on the other's original cell, so targeting the other's
				// current position slides both back; their positions are written back afterwards.
				animateSwap((Screen) sprite.linked, sprite);

				((Screen) sprite.linked).position[0] = sx1;
				((Screen) sprite.linked).position[1] = sy1;
				sprite.position[0] = sx2;
				sprite.position[1] = sy2;
				break;
			}
			case 11: {
				// The return is finished: the sprites go, the unchanged cells are repainted, and
				// play resumes through resolveBoard.
				sprite.remove();
				((Screen) sprite.linked).remove();
				drawCell(swapFromCol, swapFromRow);
				drawCell(cursorCol, cursorRow);
				resolveBoard();
				break;
			}
			default:
				break;
			}
			return true;
		}
		case 12: {
			switch (event) {
				case 10: {
					// Missile left the board.
					pendingEffects--;
					// The missile is timed out and detached from this listener so it reports
					// nothing more; the last pending effect starts the refill.
					sprite.setTimeout((short) 1);
					sprite.listener = null;
					if (pendingEffects == 0) {
						refillColumns();
					}
					return true;
				}
				default:
					return true;
			}
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Key repeat: first after 250 ms, then every 100 ms.
	 */
	private boolean canRepeatInput() {
		long currentTime = System.currentTimeMillis();
		// Example: after a press at 0 ms, calls at 100 and 240 ms fail, 260 ms succeeds, then 300
		// ms fails and 360 ms succeeds.
		if (lastRepeatTime == 0L && currentTime - lastKeyPressTime >= 250L) {
			lastRepeatTime = currentTime;
			return true;
		}
		if (lastRepeatTime > 0L && currentTime - lastRepeatTime >= 100L) {
			lastRepeatTime = currentTime;
			return true;
		}
		return false;
	}

}
