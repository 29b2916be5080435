import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu shell from the program's start: language, splashes, chooser, options, pages, settings, exit. */
public class ShellTest {
	/**
	 * Navigation keys use negative codes; STAR and POUND are the character codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

	interface Cond {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, up to 8 s. */
	static void until( String what, Cond c ) throws Exception {
		// The condition is checked before the deadline, so one that already holds returns at once.
		// The test fails only after a check that still fails once 8 s have passed.
		long end = System.currentTimeMillis() + 8000;
		while ( !c.holds() ) {
			if ( System.currentTimeMillis() > end )
				fail( "timed out waiting for " + what );
			Thread.sleep( 20 );
		}
	}

	static Assets game() {
		return (Assets) GameCanvas.instance;
	}

	/** A private field, read where no public state shows it (Assets' mode, the menus' busy states). */
	static Object field( Object o, String name ) throws Exception {
		// getDeclaredField sees only fields declared by that exact class, so the search climbs the
		// superclasses. At the top of the chain it rethrows, so a misspelled name fails the test
		// instead of looping.
		for ( Class c = o.getClass();; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f.get( o );
			} catch ( NoSuchFieldException e ) {
				if ( c.getSuperclass() == null )
					throw e;
			}
		}
	}

	static int mode() throws Exception {
		return ( (Integer) field( game(), "mode" ) ).intValue();
	}

	static void awaitMode( final int m ) throws Exception {
		until( "mode " + m, () -> mode() == m );
	}

	static CarouselMenu panel() throws Exception {
		return (CarouselMenu) field( game(), "optionsPanel" );
	}

	/** Waits until the options list is shown and still (it ignores keys while it moves). */
	static void panelIdle() throws Exception {
		until( "options list", () -> mode() == 111 && panel() != null && ( (Integer) field( panel(), "mode" ) ).intValue() == 0 );
	}

	/** Waits until the game chooser is still. */
	static void chooserIdle() throws Exception {
		// Both top-level modes count, because the chooser is awaited after the splashes and again
		// after leaving an options list.
		until( "chooser", () -> ( mode() == 103 || mode() == 110 ) && ( (Integer) field( field( game(), "optionsMenu" ), "mode" ) ).intValue() == 2 );
	}

	/** Starts the program; the language menu shows first (there is no Default-Language). */
	static void start() throws Exception {
		Phone.start( "MenuMIDlet", true );
		until( "the language menu", () -> Phone.current() == GameCanvas.instance && mode() == 116 );
	}

	/** From the start: the language menu (FIRE keeps the highlighted language), both splashes skipped, the chooser. */
	static void toChooser() throws Exception {
		start();
		Phone.key( FIRE );
		awaitMode( 101 );
		Phone.key( FIRE );
		awaitMode( 102 );
		Phone.key( FIRE );
		chooserIdle();
	}

	static void toOptions() throws Exception {
		toChooser();
		Phone.key( FIRE );
		panelIdle();
	}

	/** Moves down the options list to the item with this id. */
	static void select( int id ) throws Exception {
		// The list ignores keys while it moves, so every DOWN waits for it to be still first.
		panelIdle();
		// Stops after 10 presses so a missing id fails instead of pressing DOWN forever.
		for ( int i = 0; panel().getSelectedAttr() != id; i++ ) {
			assertTrue( "no option " + id, i < 10 );
			Phone.key( DOWN );
			panelIdle();
		}
	}

	static void choose( int id ) throws Exception {
		select( id );
		Phone.key( FIRE );
	}

	static boolean hasOption( int id ) throws Exception {
		java.util.Vector items = (java.util.Vector) field( panel(), "itemSprites" );
		for ( int i = 0; i < items.size(); i++ )
			if ( ( (Screen) items.elementAt( i ) ).attrs[2] == id )
				return true;
		return false;
	}

	/** The settings record (Assets rewrites it under a new record id each time). */
	static DataInputStream settings() throws Exception {
		// With false, a missing "save_game" store throws rather than being created, so this needs
		// settings to have been written.
		RecordStore store = RecordStore.openRecordStore( "save_game", false );
		// Takes the first record only. With no comparator the enumeration order is unspecified, so
		// this relies on the store holding a single record.
		byte[] record = store.enumerateRecords( null, null, false ).nextRecord();
		store.closeRecordStore();
		return new DataInputStream( new ByteArrayInputStream( record ) );
	}

	@Before
	public void fresh() {
		// Each test starts without saved language, settings or scores.
		Phone.clearRms();
	}

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void languageMenuThenSplashesThenChooserInThatLanguage() throws Exception {
		start();
		// Two down and one up leave the highlight one below the first language. The French string
		// checked next follows from that choice.
		Phone.key( DOWN );
		Phone.key( DOWN );
		Phone.key( UP );
		Phone.key( FIRE );
		awaitMode( 101 );
		assertEquals( "nouvelle partie", game().getLocalized( "G_NEW_GAME", "" ) );
		Phone.key( FIRE );
		awaitMode( 102 );
		Phone.key( FIRE );
		chooserIdle();
		Phone.key( FIRE );
		panelIdle();
		// The options list always opens on item 0.
		assertEquals( 0, panel().getSelectedAttr() );
	}

	@Test
	public void chooserSlidesBetweenTheGamesAndOpensTheOptionsOfTheOneShown() throws Exception {
		toChooser();
		Object chooser = field( game(), "optionsMenu" );
		java.util.Vector sides = (java.util.Vector) field( field( chooser, "overlayGroup" ), "children" );
		for ( int i = 0; i < 2; i++ ) // the rectangles left and right of the game shown are as tall as it
			assertEquals( ( (Screen) field( chooser, "menuGroup" ) ).getHeight(), ( (Screen) sides.elementAt( i ) ).getHeight() );
		assertEquals( 0, game().currentGame );
		// LEFT steps forward through the three games and wraps: 0 → 1 → 2 → 0. RIGHT steps back: 0
		// → 2 → 1.
		int[] keys = { LEFT, LEFT, LEFT, RIGHT, RIGHT };
		int[] games = { 1, 2, 0, 2, 1 };
		for ( int i = 0; i < keys.length; i++ ) {
			Phone.key( keys[i] );
			chooserIdle();
			assertEquals( "after key " + i, games[i], game().currentGame );
		}
		Phone.key( FIRE );
		panelIdle();
		assertEquals( "Swapper", game().getGameName( game().currentGame ) );
		// Item 4 goes back to the chooser, which still shows game 1, so one RIGHT shows game 0.
		choose( 4 );
		chooserIdle();
		Phone.key( RIGHT );
		chooserIdle();
		assertEquals( 0, game().currentGame );
	}

	@Test
	public void aListRenamesTheItemAskedIsFilledAgainAfterClearAndMovesOnTheSidesAsked() throws Exception {
		start();
		EngineTest.Recorder host = new EngineTest.Recorder();
		javax.microedition.lcdui.Image image = GameCanvas.createImage( "options.png" );
		CarouselMenu menu = new CarouselMenu( host, new Animation( image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127 ), game().getFontHolder() );
		menu.addItem( "one", null, 3 );
		menu.addItem( "two", null, 8 );
		menu.setItemText( 3, null, "three" );
		assertEquals( "three", field( ( (java.util.Vector) field( menu, "itemLabels" ) ).firstElement(), "text" ).toString().toLowerCase() );
		menu.clear();
		menu.addItem( "one", null, 3 );
		menu.slideTo( 1, 100 ); // in from the left
		assertEquals( 0, menu.getRight() );
		// The tick is a byte, and the bound of 100 keeps it below 127 while stopping a slide that
		// never ends.
		byte tick = 0;
		while ( ( (Integer) field( menu, "mode" ) ).intValue() != 0 && tick < 100 )
			menu.update( ++tick );
		assertEquals( 100, menu.position[0] );
		menu.prepareDismiss( 3 ); // out to the right
		menu.onAction( (Screen) ( (java.util.Vector) field( menu, "itemSprites" ) ).firstElement(), 0 );
		while ( host.events.isEmpty() && tick < 100 )
			menu.update( ++tick );
		assertEquals( "action 3", host.events.firstElement() );
		assertTrue( menu.position[0] - image.getWidth() / 2 > GameCanvas.width ); // the items left past the right edge
	}

	@Test
	public void volumeSoundAndLanguageAreFoundAgainAfterARestart() throws Exception {
		start();
		// Two DOWNs pick the third language, which gives the Italian strings after the restart.
		Phone.key( DOWN );
		Phone.key( DOWN );
		Phone.key( FIRE );
		awaitMode( 101 );
		Phone.key( FIRE );
		awaitMode( 102 );
		Phone.key( FIRE );
		chooserIdle();
		Phone.key( FIRE );
		select( 8 );
		// The volume starts at 100 and moves in steps of 10: 100 − 10 − 10 + 10 = 90.
		assertEquals( 100, Assets.soundVolume );
		Phone.key( LEFT );
		Phone.key( LEFT );
		Phone.key( RIGHT );
		assertEquals( 90, Assets.soundVolume );
		assertTrue( GameCanvas.soundOn );
		Phone.key( FIRE );
		until( "sound off", () -> !GameCanvas.soundOn );
		// This stops without clearing the record store, so the second start reads what the first
		// one saved.
		Phone.stop();

		toOptions(); // FIRE in the language menu picks the saved language
		assertEquals( "nuova partita", game().getLocalized( "G_NEW_GAME", "" ) );
		assertEquals( 90, Assets.soundVolume );
		assertFalse( GameCanvas.soundOn );
		choose( 8 );
		until( "sound on", () -> GameCanvas.soundOn );
		Phone.key( LEFT );
		assertEquals( 80, Assets.soundVolume );
		// After 12 bytes that are not checked here come the sound flag, the volume as an int and a
		// short.
		DataInputStream in = settings();
		in.skipBytes( 12 );
		assertTrue( in.readBoolean() );
		assertEquals( 80, in.readInt() );
		assertEquals( 12043, in.readShort() );
	}

	@Test
	public void blastInstructionPagesWrapAndShowTheHoodieRowThenAboutAndHighScores() throws Exception {
		toOptions();
		choose( 2 );
		until( "page 1", () -> mode() == 104 && hasHoodieRow( game().currentScreen ) );
		assertHoodieRow( game().currentScreen );
		( (java.util.Vector) field( game(), "pageTexts" ) ).setElementAt( "one\n\ntwo", 1 ); // lines may end with "\n" alone
		for ( int i = 1; i <= 4; i++ ) {
			// Held so the wait below sees the page object change, not just time pass.
			final Container before = game().currentScreen;
			Phone.key( RIGHT );
			until( "page " + i, () -> game().currentScreen != before );
			// Only the RIGHT at i == 4 brings back a page with the hoodie row; the pages in
			// between have none.
			assertEquals( i == 4, hasHoodieRow( game().currentScreen ) );
			if ( i == 1 ) {
				java.util.Vector rows = (java.util.Vector) field( game().currentScreen, "children" );
				assertEquals( 3, rows.size() ); // the heading, "one" and "two"
				assertEquals( "one", field( ( (Screen) rows.elementAt( 1 ) ).animation.getFrameAt( 0 ), "text" ) );
			}
		}
		assertHoodieRow( game().currentScreen ); // the fifth RIGHT wrapped to page 1
		Phone.key( LEFT );
		// LEFT from page 1 wraps back to the last page.
		until( "last page", () -> !hasHoodieRow( game().currentScreen ) );
		Phone.key( FIRE );
		panelIdle();
		choose( 7 );
		awaitMode( 108 );
		Phone.key( FIRE );
		choose( 9 );
		awaitMode( 113 );
		Phone.waitFrames( 2, 1000 ); // menubg, centred on the screen, covers all of it
		assertEquals( Phone.pixel( Phone.screen(), 300, 22 + 235 ), Phone.pixel( Phone.screen(), 300, 22 + 5 ) );
		Phone.key( FIRE );
		panelIdle();
	}

	static boolean hasHoodieRow( Container page ) throws Exception {
		java.util.Vector rows = (java.util.Vector) field( page, "children" );
		for ( int i = 0; i < rows.size(); i++ )
			if ( rows.elementAt( i ) instanceof Container && ( (java.util.Vector) field( rows.elementAt( i ), "children" ) ).size() == 6 )
				return true;
		return false;
	}

	/** Page 1 holds a row of the six hoodies side by side. */
	static void assertHoodieRow( Container page ) throws Exception {
		assertTrue( hasHoodieRow( page ) );
		java.util.Vector rows = (java.util.Vector) field( page, "children" );
		for ( int i = 0; i < rows.size(); i++ )
			if ( rows.elementAt( i ) instanceof Container ) {
				java.util.Vector icons = (java.util.Vector) field( rows.elementAt( i ), "children" );
				// Each icon must start at or right of the previous icon's right edge; touching is
				// allowed.
				for ( int j = 1; j < icons.size(); j++ )
					assertTrue( "icon " + j + " overlaps", ( (Screen) icons.elementAt( j ) ).getBounds()[0] >= ( (Screen) icons.elementAt( j - 1 ) ).getRight() );
			}
	}

	@Test
	public void exitAsksToConfirmNoReturnsToTheMenuYesEnds() throws Exception {
		toOptions();
		choose( 5 );
		awaitMode( 112 );
		// STAR answers no, POUND answers yes.
		Phone.key( STAR );
		panelIdle();
		assertFalse( Phone.destroyed() );
		choose( 5 );
		awaitMode( 112 );
		Phone.press( POUND );
		assertTrue( Phone.waitDestroyed( 3000 ) );
		// the emulator brings its launcher back on the game's thread: let it finish before the next start
		until( "the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher );
		Thread.sleep( 300 );
	}

	@Test
	public void highScoreTableRanksANewScoreOnlyAboveAnEntry() throws Exception {
		start();
		HighScoreScreen table = (HighScoreScreen) field( game(), "highScoreScreen" );
		// the default tables: Blast 27500..5000, Swapper 47000..20000, MazeRunner 10000..1000
		assertFalse( table.containsScore( 0, 4999, false ) );
		assertFalse( table.containsScore( 0, 5000, false ) ); // ties with the last entry
		assertTrue( table.containsScore( 0, 5001, false ) );
		assertFalse( table.containsScore( 0, 27500, false ) ); // a tie anywhere does not count
		assertTrue( table.containsScore( 0, 27500, true ) ); // unless the first place is asked for
		// Swapper's last default entry is 20000, so 19000 falls short. MazeRunner's last is 1000,
		// so 1500 makes the table.
		assertFalse( table.containsScore( 1, 19000, false ) );
		assertTrue( table.containsScore( 2, 1500, false ) );
	}
}
