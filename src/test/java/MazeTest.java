/*
 * Plays MazeRunner through the emulated phone from the program's start. Each test reaches the game
 * through the chooser with key presses, then polls the running MazeGame and its Walkers, largely
 * through private fields read by reflection. A poll ends when a state or position is reached, or a
 * deadline fails the test. Some tests move walkers or rewrite fields to force a collision, the
 * last dot or a stuck ghost, then check lives, score, saved records and the high-score table.
 * Record stores are wiped before each test and the MIDlet is stopped after it, so each test starts
 * without a save.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MazeRunner from the program's start, on the levels of /levels_mazerunner.bin (00.txt: start at tile 9,19). */
public class MazeTest {
	/**
	 * Key codes are the emulator's defaults; the state numbers are the values compared with
	 * MazeGame.state.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int PLAYING = 1, WAITING = 3, CLEARED = 4, COMPLETE = 8, DYING = 9, GAME_OVER = 10, SELECT = 12, TRY_AGAIN = 13;

	@Before
	public void fresh() {
		// The in-memory record stores are shared by every start in the JVM, so a save left by one
		// test would change the next one.
		Phone.clearRms();
	}

	@After
	public void stop() {
		Phone.stop();
	}

	static MazeGame maze() {
		Object s = ShellTest.game().currentScreen;
		// Null while another screen is shown, which lets waits poll before the game exists.
		return s instanceof MazeGame ? (MazeGame) s : null;
	}

	static int num( String field ) throws Exception {
		return ( (Number) ShellTest.field( maze(), field ) ).intValue();
	}

	static void until( int seconds, String what, ShellTest.Cond c ) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Cond.holds may throw, so an assertion inside a condition fails the test at once instead
		// of timing out.
		while ( !c.holds() ) {
			if ( System.currentTimeMillis() > end )
				fail( "timed out waiting for " + what );
			Thread.sleep( 10 );
		}
	}

	static MazeGame awaitState( int seconds, final int state ) throws Exception {
		// The condition calls maze() each time, since the current screen can change between
		// checks.
		until( seconds, "MazeRunner in state " + state, () -> maze() != null && maze().state == state );
		return maze();
	}

	/** Chooser: RIGHT shows MazeRunner; FIRE opens its options; option 0 new game, 1 continue. */
	static void open( int option ) throws Exception {
		ShellTest.toChooser();
		Phone.key( RIGHT );
		ShellTest.chooserIdle();
		assertEquals( "MazeRunner", ShellTest.game().getGameName( ShellTest.game().currentGame ) );
		Phone.key( FIRE );
		ShellTest.choose( option );
	}

	static Walker player() throws Exception {
		return (Walker) ShellTest.field( maze(), "player" );
	}

	static Walker ghost( int i ) throws Exception {
		return (Walker) ( (Vector) ShellTest.field( maze(), "ghosts" ) ).elementAt( i );
	}

	static boolean at( Walker w, int tx, int ty ) {
		// The positions the tests use fit 8-pixel tiles: the centre of tile 9,19 is pixel 76,156
		// and that of 9,13 is 76,108.
		return w.position[0] == tx * MazeGame.tileW + MazeGame.tileW / 2 && w.position[1] == ty * MazeGame.tileH + MazeGame.tileH / 2;
	}

	static void place( Walker w, int tx, int ty, int direction ) {
		w.setPosition( tx * MazeGame.tileW + MazeGame.tileW / 2, ty * MazeGame.tileH + MazeGame.tileH / 2 );
		w.direction = direction;
	}

	@Test
	public void thePlayerRunsAlongCorridorsTurnsOnlyAtJunctionsStopsAtWallsAndEatsTheDots() throws Exception {
		open( 0 );
		MazeGame m = awaitState( 8, WAITING );
		assertEquals( 0, num( "level" ) );
		// Level 0's maze starts with 209 dots.
		assertEquals( 209, num( "dotsRemaining" ) );
		final Walker p = player();
		assertTrue( at( p, 9, 19 ) );
		Phone.key( UP );
		// LEFT is pressed before any left exit exists yet is not dropped: the player keeps going
		// up and turns only at 9,13.
		Phone.key( LEFT ); // no way left before the junction at 9,13
		until( 8, "the player at the wall junction 7,13", () -> {
			if ( p.position[1] > 108 )
				assertEquals( 76, p.position[0] ); // up the corridor, past 9,15 (no exit left)
			return at( p, 7, 13 );
		} );
		Thread.sleep( 300 );
		assertTrue( at( p, 7, 13 ) ); // stopped: no exit left of 7,13
		// Direction 2 is left, and the first key has moved the state from waiting to playing.
		assertEquals( 2, p.direction );
		assertEquals( PLAYING, m.state );
		// The seven dots from 9,19 up to 9,13, plus 8,13 and 7,13, make 9 points, leaving 209 - 9
		// = 200.
		assertEquals( 9, m.getScore() ); // one point a dot: 9,19 .. 9,13, 8,13, 7,13
		assertEquals( 200, num( "dotsRemaining" ) );
		// A reversal applies at once, mid-corridor, unlike a turn.
		Phone.key( RIGHT ); // a reversal goes at once
		until( 2, "the player back past 9,13", () -> p.position[0] > 76 );
		assertEquals( 108, p.position[1] );
	}

	@Test
	public void aPowerUpFrightensTheGhostsAndAnEatenGhostComesBack() throws Exception {
		open( 0 );
		final MazeGame m = awaitState( 8, WAITING );
		Phone.key( LEFT ); // along row 19 to the power-up at 1,19
		until( 5, "the power-up", () -> ( (Boolean) ShellTest.field( m, "frightened" ) ).booleanValue() );
		final Walker g = ghost( 0 );
		// The test expects flag 32768 set while the ghosts are frightened and cleared once the
		// ghost chases again.
		assertTrue( g.hasFlag( 32768 ) );
		final int score = m.getScore();
		// Facing left on row 19 with no junction in between, the ghost and the player must meet.
		place( g, 7, 19, 2 ); // no junction between it and the player
		Phone.key( RIGHT );
		// attrs[2] goes to 21 when the ghost is eaten, 15 once it is home at its origin, then 13
		// when it chases again.
		until( 3, "the ghost eaten", () -> g.attrs[2] == 21 );
		// The ghost is worth 25 points, and the way back along row 19 has no dots left to add
		// more.
		assertEquals( score + 25, m.getScore() ); // the dots on the way are eaten already
		until( 12, "the ghost back home", () -> g.attrs[2] == 15 );
		assertEquals( g.origin[0], g.position[0] );
		assertEquals( g.origin[1], g.position[1] );
		until( 6, "the ghost chasing again", () -> g.attrs[2] == 13 );
		assertFalse( g.hasFlag( 32768 ) );
		assertEquals( PLAYING, m.state );
	}

	@Test
	public void aGhostTouchingThePlayerCostsALifeAndSendsEveryoneHome() throws Exception {
		open( 0 );
		final MazeGame m = awaitState( 8, WAITING );
		final Walker p = player();
		Phone.key( UP );
		until( 5, "the player at 9,13", () -> at( p, 9, 13 ) );
		// Facing up (4) just below the player, the ghost runs into it at 9,13.
		place( ghost( 0 ), 9, 15, 4 );
		awaitState( 3, DYING );
		assertEquals( 2, num( "lives" ) );
		for ( int i = 0; i < 2; i++ ) {
			// While the player dies, each ghost is in state 11 with its pending target set to its
			// origin.
			assertEquals( 11, ghost( i ).state );
			assertArrayEquals( ghost( i ).origin, ghost( i ).pendingTarget );
		}
		// With no pending move, ghost 0 cannot walk home. The event 11 scheduled 24 ticks ahead is
		// the homing timeout the test relies on to put it at its origin anyway.
		ghost( 0 ).pendingMove = 0; // stuck: its homing timeout must put it home
		ghost( 0 ).scheduleEvent( 24, (byte) 11 );
		awaitState( 15, WAITING ); // ghost 1 walks home
		for ( int i = 0; i < 2; i++ ) {
			assertArrayEquals( ghost( i ).origin, ghost( i ).position );
			assertEquals( 1, ghost( i ).state );
		}
		// A new player Walker replaces the old one, back on the start tile.
		assertNotSame( p, player() );
		assertTrue( at( player(), 9, 19 ) );
		Phone.key( UP );
		awaitState( 2, PLAYING );
	}

	@Test
	public void clearingTheDotsEndsTheLevelAndSavesThenANewGameOffersTheClearedLevels() throws Exception {
		open( 0 );
		MazeGame m = awaitState( 8, WAITING );
		int[][] tiles = (int[][]) ShellTest.field( m, "tiles" );
		// Bit 0x8000 marks a dot. Clearing it everywhere but 8,19 and setting dotsRemaining to 1
		// leaves one step LEFT from the start to finish the level.
		for ( int x = 0; x < 21; x++ )
			for ( int y = 0; y < 21; y++ )
				if ( x != 8 || y != 19 )
					tiles[x][y] &= ~0x8000;
		java.lang.reflect.Field f = MazeGame.class.getDeclaredField( "dotsRemaining" );
		f.setAccessible( true );
		f.setInt( m, 1 ); // the last dot: 8,19
		Phone.key( LEFT );
		awaitState( 2, CLEARED ); // the ghosts leave, the player walks home
		awaitState( 5, COMPLETE );
		Thread.sleep( 1000 );
		// After a second the state is still COMPLETE, because the level-end dialog waits for a
		// key.
		assertEquals( COMPLETE, m.state ); // the dialog waits for a key
		assertEquals( 1, num( "level" ) );
		assertEquals( 1, m.getScore() );
		DataInputStream save = ShellTest.game().openSave();
		assertEquals( 1, save.readInt() ); // level
		assertEquals( 1, save.readInt() ); // score at the level's start
		assertEquals( 1, save.readInt() ); // score
		assertEquals( 3, save.readInt() ); // lives
		DataInputStream history = Assets.readRecord( "FlufflesHistory" );
		assertFalse( history.readBoolean() ); // level 1 done
		assertFalse( history.readBoolean() ); // not perfect
		assertEquals( 1, history.readInt() ); // best score
		assertTrue( history.readBoolean() ); // level 2 not done
		Phone.key( FIRE );
		awaitState( 5, TRY_AGAIN );
		// STAR answers no to trying again and starts level index 1, whose maze has 215 dots.
		Phone.key( ShellTest.STAR ); // no: on to level 2
		awaitState( 5, WAITING );
		assertEquals( 1, num( "level" ) );
		assertEquals( 215, num( "dotsRemaining" ) ); // 01.txt

		Phone.stop();
		open( 0 ); // the save is there: the erase warning first
		// 23010806 is the state the test expects for the erase warning shown when a save exists.
		awaitState( 8, 23010806 );
		Phone.key( ShellTest.POUND ); // start new
		m = awaitState( 8, SELECT );
		assertEquals( 0, num( "level" ) );
		assertEquals( 0, m.getScore() );
		Phone.key( UP );
		// The second UP is refused because the history marks level 2 as not done, so the level
		// stays at 1.
		Phone.key( UP ); // level 2 is not done: no further
		assertEquals( 1, num( "level" ) );
		Phone.key( DOWN );
		assertEquals( 0, num( "level" ) );
		Phone.key( UP );
		Phone.key( FIRE );
		awaitState( 5, WAITING );
		assertEquals( 1, num( "level" ) );
		assertEquals( 215, num( "dotsRemaining" ) );
	}

	@Test
	public void aContinuedGameEndsOnABlockerAndTheScoreGoesToTheHighScores() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// The save fields in order are level, score at the level's start, score and lives, then an
		// int and a long written as given.
		out.writeInt( 8 ); // level 9: 08.txt has a blocker
		out.writeInt( 1500 );
		out.writeInt( 1500 );
		out.writeInt( 0 ); // the last life
		out.writeInt( 40 );
		out.writeLong( 0 );
		Assets.writeRecord( "MazeRunner", bytes.toByteArray() );
		open( 1 );
		MazeGame m = awaitState( 8, WAITING );
		assertEquals( 109, ShellTest.mode() );
		assertEquals( 8, num( "level" ) );
		assertEquals( 1500, m.getScore() );
		Walker blocker = ghost( 2 );
		// On this level the third ghost is the blocker, which the test expects to carry attrs[2]
		// of 17.
		assertEquals( 17, blocker.attrs[2] );
		Phone.key( UP );
		awaitState( 2, PLAYING );
		Walker p = player();
		// Integer division turns the player's centre pixel into its tile index, so the blocker
		// lands on the player's tile.
		place( blocker, p.position[0] / MazeGame.tileW, p.position[1] / MazeGame.tileH, 16 );
		awaitState( 3, DYING );
		// With no lives left the count drops to -1, and game over follows once everyone is home.
		assertEquals( -1, num( "lives" ) );
		awaitState( 15, GAME_OVER ); // everyone home, then "game over, new high score"
		// The save is deleted at game over, so loading it must throw.
		try {
			m.loadState( ShellTest.game().openSave() );
			fail( "the save outlives the game" );
		} catch ( java.io.IOException e ) {
		}
		Phone.key( FIRE );
		ShellTest.awaitMode( 114 );
		final Object table = ShellTest.field( ShellTest.game(), "highScoreScreen" );
		until( 2, "the name entry", () -> ShellTest.field( table, "nameField" ) != null );
		TextInputField name = (TextInputField) ShellTest.field( table, "nameField" );
		// LEFT deletes characters until the name is empty; key '2' then enters A, and POUND
		// confirms.
		while ( name.getText().length() > 0 )
			Phone.key( LEFT );
		Phone.key( '2' );
		Phone.key( ShellTest.POUND );
		ShellTest.awaitMode( 113 );
		DataInputStream in = Assets.readRecord( "highscore_agent" );
		in.readUTF();
		// The record starts with a UTF string followed by 30 score and name pairs, ten per board.
		// The 30th is the last MazeRunner entry, where the new 1500 lands.
		for ( int i = 0; i < 30; i++ ) { // boards Blast, Swapper, then MazeRunner: 10000 .. 2000, the new score
			int score = in.readInt();
			String who = in.readUTF();
			if ( i == 29 ) {
				assertEquals( m.getScore(), score );
				assertEquals( "A", who );
			}
		}
	}

	@Test( timeout = 30000 )
	public void aGhostAtADeadEndTurnsBack() throws Exception {
		open( 0 );
		// Only the walker's position and direction matter here. The static chooser is invoked by
		// reflection with a null receiver.
		Walker g = new Walker( 0, 0, null, awaitState( 8, WAITING ) );
		g.direction = 2; // heading left into a tile open only to the right
		java.lang.reflect.Method choose = MazeGame.class.getDeclaredMethod( "chooseDirectionFor", Walker.class, int.class );
		choose.setAccessible( true );
		choose.invoke( null, g, 8 );
		// The tile is open only to the right (8), so a ghost heading into it reverses.
		assertEquals( 8, g.direction );
	}

	@Test
	public void aWalkerSnappedBackOntoItsTargetMovesOnFromIt() throws Exception {
		open( 0 );
		MazeGame m = awaitState( 8, WAITING );
		// The walker moves up, y falling, from 142 toward its pending target at y 140.
		Walker w = new Walker( 76, 142, null, m ); // corridor 9,16 .. 9,18: no junction
		w.previousPosition[1] = 142;
		w.pendingTarget[0] = 76;
		w.pendingTarget[1] = 140;
		w.state = 9;
		w.direction = 4; // up
		// A step of 3 would reach 139, past the target, so the move stops at 140. The next step
		// starts from the target and moves on to 139 instead of sticking there.
		w.advance( FixedMath.fromLong( 3 ) );
		assertEquals( 140, w.position[1] ); // 139 snapped back
		w.advance( FixedMath.fromLong( 1 ) );
		assertEquals( 139, w.position[1] );
		w = new Walker( 60, 156, null, m ); // corridor 4,19 .. 8,19
		w.previousPosition[0] = 60;
		w.pendingTarget[0] = 52;
		w.pendingTarget[1] = 156;
		w.state = 9;
		w.direction = 2; // left
		// The same from the other side: 60 minus 9 is 51, held at 52, then on to 51.
		w.advance( FixedMath.fromLong( 9 ) );
		assertEquals( 52, w.position[0] ); // 51 snapped back
		w.advance( FixedMath.fromLong( 1 ) );
		assertEquals( 51, w.position[0] );
	}

	@Test
	public void pauseStopsTheGameContinueResumesAndQuitAsksFirst() throws Exception {
		open( 0 );
		MazeGame m = awaitState( 8, WAITING );
		Phone.key( UP );
		Walker p = player();
		// The '0' key pauses: the game becomes the suspended screen and the player stops moving.
		Phone.key( '0' );
		ShellTest.panelIdle();
		assertSame( m, ShellTest.game().suspendedScreen );
		int y = p.position[1];
		Thread.sleep( 300 );
		assertEquals( y, p.position[1] );
		// The pause list opens on continue (id 1); FIRE resumes in mode 107.
		assertEquals( 1, ShellTest.panel().getSelectedAttr() ); // continue
		Phone.key( FIRE );
		ShellTest.awaitMode( 107 );
		until( 2, "the player moving on", () -> p.position[1] < y );
		Phone.key( '0' );
		ShellTest.panelIdle();
		Phone.key( UP );
		// UP lands directly on exit, id 5, so choose only has to press FIRE.
		ShellTest.choose( 5 ); // exit game, just above continue
		// The test expects 23010805 for the quit confirmation. STAR says no and returns to the
		// paused list with the game still suspended.
		awaitState( 5, 23010805 );
		Phone.key( ShellTest.STAR ); // no
		ShellTest.panelIdle();
		assertSame( m, ShellTest.game().suspendedScreen );
		ShellTest.choose( 5 );
		awaitState( 5, 23010805 );
		Phone.key( ShellTest.POUND ); // yes
		ShellTest.panelIdle();
		// POUND confirms: the suspended game is dropped and no MazeGame is shown.
		assertNull( ShellTest.game().suspendedScreen );
		assertNull( maze() );
	}
}
