import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Blast from the program's start: blasting, the bombster, game over and the high scores, pause, quit, save. */
public class BlastTest {
	/**
	 * State values compared with BlastScreen.state. NEW_GAME_ASKED is the erase warning a new game
	 * shows while a save exists, and MazeTest waits for the same value.
	 */
	static final int PLAYING = 1, BUTTON = 23010800, QUIT_ASKED = 23010805, NEW_GAME_ASKED = 23010806;

	@Before
	public void fresh() {
		// The memory RMS is shared by every start in this JVM, so a save or high-score table left
		// by one case would leak into the next. The "no continue option" check below depends on
		// this.
		Phone.clearRms();
	}

	@After
	public void stop() {
		// Ends the MIDlet so the next case starts from a fresh shell.
		Phone.stop();
	}

	/**
	 * Null while any other screen is current, so the polling below can call this at any time.
	 */
	static BlastScreen blast() {
		Object s = ShellTest.game().currentScreen;
		return s instanceof BlastScreen ? (BlastScreen) s : null;
	}

	/**
	 * Returns the Blast screen that matched, once it exists and is in the wanted state.
	 */
	static BlastScreen awaitState( final int state ) throws Exception {
		ShellTest.until( "Blast in state " + state, () -> blast() != null && blast().state == state );
		return blast();
	}

	/** From the start to a new Blast game. */
	static BlastScreen newGame() throws Exception {
		ShellTest.toOptions();
		ShellTest.choose( 0 );
		return awaitState( PLAYING );
	}

	@Test
	public void cursorMovesAndABlastTakesTheBombsterAreaWithItThenCellsFall() throws Exception {
		// The cursor starts at column 4; LEFT gives 3 in the pause case.
		BlastScreen b = newGame();
		Phone.key( ShellTest.RIGHT );
		Phone.key( ShellTest.UP );
		assertEquals( 5, b.cursorCol );
		assertEquals( 6, b.cursorRow );
		// no group anywhere but the pair under the cursor, a bombster beside it
		for ( int c = 0; c < 9; c++ )
			for ( int r = 0; r < 10; r++ )
				b.board[c][r] = (byte) ( 1 + ( c + r ) % 2 );
		// Colour 0 appears nowhere else on the 1/2 checkerboard, so this pair is the only group.
		b.board[5][6] = b.board[5][7] = 0;
		b.board[6][6] = BlastScreen.BOMBSTER;
		Phone.key( ShellTest.FIRE );
		ShellTest.until( "the blast", () -> b.getScore() > 0 );
		// Ten points times n(n-1) for n cells. Here n is 8, with the bombster itself not counted:
		// 10 * 8 * 7 = 560.
		assertEquals( 10 * 8 * 7, b.getScore() ); // the pair and the six hoodies around the bombster
		for ( int c = 5; c <= 7; c++ ) {
			// Cells fall toward row 0. Row 4, below the blast, keeps its cells.
			assertEquals( 1 + ( c + 4 ) % 2, b.board[c][4] );
			assertEquals( 1 + ( c + 8 ) % 2, b.board[c][5] ); // rows 8 and 9 fell by three
			assertEquals( 1 + ( c + 9 ) % 2, b.board[c][6] );
			// Nothing is left above the fallen rows, so rows 7 and 9 are empty.
			assertEquals( BlastScreen.EMPTY, b.board[c][7] );
			assertEquals( BlastScreen.EMPTY, b.board[c][9] );
		}
		// Column 4 lies outside the bombster's 3x3 area and keeps its cells.
		assertEquals( 1 + ( 4 + 6 ) % 2, b.board[4][6] );
		assertEquals( PLAYING, b.state );
	}

	@Test
	public void gameOverSendsTheScoreToTheHighScoresWithANameOfNineLetters() throws Exception {
		BlastScreen b = newGame();
		// Columns 3 to 5 of colour 0 make 3 * 10 = 30 cells, and the start column 4 lies inside
		// them.
		for ( int c = 0; c < 9; c++ )
			for ( int r = 0; r < 10; r++ )
				b.board[c][r] = c >= 3 && c < 6 ? 0 : BlastScreen.EMPTY;
		Phone.key( ShellTest.FIRE ); // the last blast, a group of 30 under the cursor: nothing is left
		awaitState( BUTTON ); // "game over"
		assertEquals( 8700, b.getScore() ); // on the table's scale (5000 to 27500): ten times 30 * 29
		Phone.key( ShellTest.FIRE );
		Phone.key( ShellTest.FIRE ); // "new high score"
		ShellTest.awaitMode( 114 );
		TextInputField name = (TextInputField) ShellTest.field( ShellTest.field( ShellTest.game(), "highScoreScreen" ), "nameField" );
		assertTrue( name.getBounds()[1] > GameCanvas.height / 2 ); // inside the centred box, under "enter your name"
		while ( name.getText().length() > 0 )
			Phone.key( ShellTest.LEFT ); // the last name is offered first
		// Ten presses, but the name holds nine letters. Alternating keys commit each letter at
		// once, so the presses give A, D, A, D and so on.
		for ( int i = 0; i < 10; i++ )
			Phone.key( i % 2 == 0 ? '2' : '3' );
		assertEquals( "ADADADADA", name.getText() );
		Phone.key( ShellTest.POUND );
		ShellTest.awaitMode( 113 );
		// Layout: the last name entered, then ten entries of score and name.
		DataInputStream in = Assets.readRecord( "highscore_agent" );
		assertEquals( "ADADADADA", in.readUTF() );
		int[] scores = new int[10];
		String[] names = new String[10];
		for ( int i = 0; i < 10; i++ ) {
			scores[i] = in.readInt();
			names[i] = in.readUTF();
		}
		// 8700 slots in between 10000 and 7500, and the former last entry drops off the ten.
		assertEquals( 10000, scores[7] );
		assertEquals( 8700, scores[8] );
		assertEquals( "ADADADADA", names[8] );
		assertEquals( 7500, scores[9] );

		Phone.stop(); // the next start reads the table and the best score back
		ShellTest.start();
		HighScoreScreen table = (HighScoreScreen) ShellTest.field( ShellTest.game(), "highScoreScreen" );
		assertFalse( table.containsScore( 0, 8700, false ) );
		assertTrue( table.containsScore( 0, 7501, false ) );
		// The settings record starts with the best score.
		assertEquals( 8700, ShellTest.settings().readInt() );
	}

	@Test
	public void pauseContinuesQuitAsksFirstAndANewGameWarnsOfTheSave() throws Exception {
		BlastScreen b = newGame();
		Phone.key( '0' );
		ShellTest.panelIdle();
		Phone.waitFrames( 2, 1000 );
		// Canvas row 235 sits at y 22 + 235 in the screen buffer.
		for ( int x = 0; x < 320; x++ ) // the margin under the game area is cleared while paused: no rows of the list stay there
			assertEquals( 0, Phone.pixel( Phone.screen(), x, 22 + 235 ) & 0xffffff );
		// The paused game is kept, not disposed, while the menu shows.
		assertSame( b, ShellTest.game().suspendedScreen );
		assertEquals( 1, ShellTest.panel().getSelectedAttr() ); // continue
		Phone.key( ShellTest.FIRE );
		ShellTest.awaitMode( 107 );
		Phone.key( ShellTest.LEFT );
		assertEquals( 3, b.cursorCol );
		Phone.key( '0' );
		ShellTest.choose( 5 );
		awaitState( QUIT_ASKED );
		Phone.key( ShellTest.STAR ); // no: the pause menu again
		ShellTest.panelIdle();
		assertSame( b, ShellTest.game().suspendedScreen );
		ShellTest.choose( 5 );
		awaitState( QUIT_ASKED );
		Phone.key( ShellTest.POUND );
		ShellTest.panelIdle();
		assertNull( ShellTest.game().suspendedScreen );
		assertNull( blast() );
		// With a save left behind, a new game first warns that the save will be erased.
		ShellTest.choose( 0 );
		awaitState( NEW_GAME_ASKED );
		Phone.key( ShellTest.POUND ); // start new
		assertNotSame( b, awaitState( PLAYING ) );
		assertEquals( 0, blast().getScore() );
	}

	@Test
	public void aSavedGameContinuesAfterARestart() throws Exception {
		ShellTest.toOptions();
		// The continue option only appears once a save exists, and clearRms left none.
		assertFalse( ShellTest.hasOption( 1 ) );
		ShellTest.choose( 0 );
		BlastScreen b = awaitState( PLAYING );
		// The pair makes one scoring blast, so a save with a non-zero score exists before the
		// stop.
		b.board[4][4] = b.board[4][5] = 0;
		Phone.key( ShellTest.FIRE );
		ShellTest.until( "the blast", () -> b.getScore() > 0 );
		Phone.stop();

		ShellTest.toOptions();
		assertTrue( ShellTest.hasOption( 1 ) );
		ShellTest.choose( 1 );
		BlastScreen again = awaitState( PLAYING );
		assertNotSame( b, again );
		// A continued game runs in shell mode 109, as in MazeTest.
		assertEquals( 109, ShellTest.mode() );
		assertEquals( b.getScore(), again.getScore() );
		// The board comes back from the save cell for cell.
		for ( int c = 0; c < 9; c++ )
			assertArrayEquals( b.board[c], again.board[c] );
	}
}
