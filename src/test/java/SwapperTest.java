import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Swapper (GameScreen2) played through the real MIDlet, from the program's start. */
public class SwapperTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private interface Cond {
		boolean holds() throws Exception;
	}

	@Before
	public void setUp() {
		Phone.clearRms();
	}

	@After
	public void tearDown() {
		Phone.stop();
	}

	private static void waitFor(String what, int seconds, Cond c) throws Exception {
		// 1000L makes the product a long before adding it to the clock.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			// Polls every 5 ms so short states, such as emptied cells before the refill, are seen.
			Thread.sleep(5);
		}
	}

	/**
	 * Returns the Field, not its value, so callers can set it as well as read it.
	 */
	private static Field field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	private static Assets assets() {
		return (Assets) GameCanvas.instance;
	}

	private static int mode() throws Exception {
		return field(assets(), "mode").getInt(assets());
	}

	private static GameScreen2 game() {
		// Null while any other screen is current, so waits test game() != null before reading its
		// state.
		return assets().currentScreen instanceof GameScreen2 ? (GameScreen2) assets().currentScreen : null;
	}

	private static void keys(int... codes) throws Exception {
		for (int k : codes) Phone.key(k);
	}

	/** Language menu, both splashes, Swapper in the chooser, its options list, then FIRE on the first item. */
	private static void toSwapperOptions() throws Exception {
		Phone.start("MenuMIDlet", true);
		waitFor("language menu", 5, () -> mode() == 116);
		keys(FIRE);
		waitFor("splash 1", 5, () -> mode() == 101);
		keys(FIRE);
		waitFor("splash 2", 5, () -> mode() == 102);
		keys(FIRE);
		waitFor("chooser", 5, () -> mode() == 103);
		// Fixed pauses let the chooser settle. One LEFT from game 0 shows game 1, Swapper, as
		// asserted below.
		Thread.sleep(800);
		keys(LEFT);
		Thread.sleep(1200);
		keys(FIRE);
		waitFor("options list", 5, () -> mode() == 111);
		assertEquals(1, assets().currentGame);
		Thread.sleep(1000); // the list slides in
	}

	private static void waitIdle() throws Exception {
		waitFor("the board to settle", 15, () -> game().state == 1);
	}

	private static GameScreen2 newGame() throws Exception {
		toSwapperOptions();
		keys(FIRE);
		waitFor("Swapper", 5, () -> game() != null && game().state == 1);
		return game();
	}

	/** A board without runs, (col + 2 row) % 6, with the given cells {col, row, value} changed. */
	private static void setBoard(GameScreen2 g, int[]... cells) {
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				g.board[c][r] = (byte) ((c + 2 * r) % 6);
		for (int[] cell : cells)
			g.board[cell[0]][cell[1]] = (byte) cell[2];
	}

	private static boolean full(GameScreen2 g) {
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				if (g.board[c][r] < 0) return false;
		return true;
	}

	private static byte[][] copy(byte[][] b) {
		byte[][] out = new byte[b.length][];
		for (int i = 0; i < b.length; i++) out[i] = b[i].clone();
		return out;
	}

	@Test
	public void swapThatMakesARunScoresVanishesAndRefills() throws Exception {
		GameScreen2 g = newGame();
		setBoard(g, new int[] {4, 5, 4}, new int[] {5, 4, 4}, new int[] {6, 4, 4});
		keys(FIRE, UP); // cursor starts at (4,4): its 0 goes up, the 4 comes down: 4 4 4 in row 4
		// -1 marks an emptied cell. Both must be seen before the refill, which waitIdle then
		// awaits.
		waitFor("the run to vanish", 3, () -> g.board[5][4] == -1 && g.board[6][4] == -1);
		waitIdle();
		assertTrue(g.getScore() >= 225);
		assertTrue(full(g));
	}

	@Test
	public void swapWithoutARunSwapsBack() throws Exception {
		GameScreen2 g = newGame();
		setBoard(g, new int[] {4, 5, 4}, new int[] {5, 4, 4});
		byte[][] before = copy(g.board);
		keys(FIRE, LEFT);
		// Waiting for the swap-back first keeps waitIdle from passing on the idle state before the
		// swap.
		waitFor("the swap back", 3, () -> g.state == 11);
		waitIdle();
		assertArrayEquals(before, g.board);
		assertEquals(0, g.getScore());
	}

	@Test
	public void fourRunLeavesABombThatClearsItsSquareWhenMatched() throws Exception {
		GameScreen2 g = newGame();
		// row 1: 2 4 4 [5] 4 1; the 4 below (3,1) swaps up: four 4s, the bomb stays at the swapped cell
		setBoard(g, new int[] {1, 1, 4}, new int[] {4, 1, 4}, new int[] {3, 0, 4});
		keys(LEFT, DOWN, DOWN, DOWN, FIRE, DOWN);
		waitIdle();
		// Read after the board settles and written back by the next setBoard, so the rebuilt board
		// keeps the bomb at (3,1).
		final byte bomb = g.board[3][1];
		assertTrue("bomb left at (3,1): " + bomb, bomb >= 10 && bomb <= 15);
		// bomb (colour 4), a 4 beside it; the 4 above (5,1) comes down: bomb 4 4
		setBoard(g, new int[] {3, 1, bomb}, new int[] {2, 1, 0}, new int[] {4, 1, 4}, new int[] {5, 2, 4});
		keys(RIGHT, RIGHT, FIRE, UP);
		waitFor("the 3x3 around the bomb to clear", 3, () -> {
			// Columns 2..4 and rows 0..2 are the 3x3 square centred on the bomb at (3,1).
			for (int c = 2; c <= 4; c++)
				for (int r = 0; r <= 2; r++)
					if (g.board[c][r] != -1) return false;
			return true;
		});
		waitIdle();
		assertTrue(full(g));
	}

	@Test
	public void missileClearsItsRowAndTheBoardRefills() throws Exception {
		GameScreen2 g = newGame();
		// missile of colour 1 at (4,4), a 1 beside it; the 1 above (6,4) comes down
		setBoard(g, new int[] {4, 4, 17}, new int[] {6, 5, 1});
		keys(RIGHT, RIGHT, FIRE, UP);
		waitFor("row 4 to clear", 3, () -> {
			for (int c = 0; c < 8; c++)
				if (g.board[c][4] != -1) return false;
			return true;
		});
		waitIdle();
		assertTrue(full(g));
	}

	@Test
	public void levelUpSavesAndTheSaveIsContinued() throws Exception {
		GameScreen2 g = newGame();
		field(g, "scoreSinceSave").setInt(g, 7001); // the points of a level, as if played
		setBoard(g, new int[] {4, 5, 4}, new int[] {5, 4, 4}, new int[] {6, 4, 4});
		keys(FIRE, UP);
		waitFor("the level-up", 15, () -> field(g, "level").getInt(g) == 1);
		waitIdle();
		// Taken before quitting, to compare with the continued game.
		final int score = g.getScore(), clock = field(g, "tickDivisor").getInt(g); // the clock is faster at level 1
		byte[][] saved = copy(g.board);
		quit();
		keys(DOWN, FIRE); // "continue game", listed below "new game" once a save exists
		// game() != g ensures a new screen built from the save, not the one that was left.
		waitFor("the continued game", 5, () -> mode() == 109 && game() != null && game() != g && game().state == 1);
		assertEquals(score, game().getScore());
		assertArrayEquals(saved, game().board);
		assertEquals(1, field(game(), "level").getInt(game()));
		assertEquals(clock, field(game(), "tickDivisor").getInt(game()));
		// a new game warns that it erases the save; '#' starts new
		quit();
		keys(FIRE);
		waitFor("the erase warning", 5, () -> game() != null && game().state == 23010806);
		keys('#');
		waitFor("a new game", 5, () -> game().state == 1);
		assertEquals(0, game().getScore());
	}

	/** '0' pauses; "exit game" asks; '#' confirms: back to the options list. */
	private static void quit() throws Exception {
		keys('0');
		waitFor("the pause menu", 3, () -> mode() == 111);
		// Lets the pause list slide in, since it ignores keys while it moves.
		Thread.sleep(1000);
		keys(UP, FIRE);
		waitFor("the quit question", 5, () -> assets().suspendedScreen == null && game() != null && game().state == 23010805);
		keys('#');
		waitFor("the options list", 5, () -> mode() == 111 && game() == null && assets().suspendedScreen == null);
		Thread.sleep(1000);
	}

	@Test
	public void timeUpEndsTheGameAndTheScoreGoesToTheHighScores() throws Exception {
		GameScreen2 g = newGame();
		// This is above Swapper's last default entry of 20000.
		field(g, "score").setInt(g, 30000); // a score that makes the table
		// With one unit left, time runs out on the next tick.
		field(g, "timeLeft").setInt(g, 1);
		waitFor("game over", 5, () -> g.state == 6);
		waitFor("the name entry", 15, () -> mode() == 114);
		keys('2');
		Thread.sleep(1200);
		keys('#');
		waitFor("the high-score table", 5, () -> mode() == 113);
		Object table = field(assets(), "highScoreScreen").get(assets()); // the HighScoreScreen
		int[][] scores = (int[][]) field(table, "scores").get(table);
		boolean listed = false;
		// Row 1 of the table is Swapper's, game index 1.
		for (int s : scores[1]) listed |= s == 30000;
		assertTrue(listed);
	}
}
