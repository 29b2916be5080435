/*
 * Runs screens' controls through EngineTest's engine, whose recorder collects listener events as
 * strings such as "drag 17 9", and types into a TextInputField by calling onKey directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The controls the games move their screens with, and the name entry's keys. */
public class ControlsTest {
	private final EngineTest engine = new EngineTest();
	private final EngineTest.Recorder recorder = engine.recorder;

	@BeforeClass
	public static void phone() {
		Phone.init();
	}

	@Test
	public void spriteValueReachesItsTargetAndReportsArrival() {
		Screen s = engine.child( null );
		SpriteValue move = new SpriteValue( s );
		move.setParam( 3, 4 );
		move.setParam( 201211211, 10 );
		move.setParam( 201211212, -6 );
		move.setParam( 4, 9 );
		s.addControl( move );
		// With speed 4 towards (10, -6), x goes 0, 4, 8 and y goes 0, -4, -6, so after two ticks
		// the target is not reached and nothing is reported.
		engine.run( 2 );
		assertArrayEquals( new int[] { 8, -6 }, s.position );
		assertTrue( recorder.events.isEmpty() );
		// The third tick clamps x to 10 and reports arrival once; the fourth changes nothing.
		engine.run( 2 );
		assertArrayEquals( new int[] { 10, -6 }, s.position );
		assertEquals( 1, recorder.events.size() );
		assertEquals( "drag 17 9", recorder.events.firstElement() );
		// A new target clears the arrived flag; 10 to 6 is within one step of 4, so one tick
		// reaches it and reports again.
		move.setParam( 201211211, 6 );
		engine.run( 1 );
		assertArrayEquals( new int[] { 6, -6 }, s.position );
		assertEquals( 2, recorder.events.size() );
	}

	@Test
	public void actionMenuFallsToItsRestHeightBouncesAndRests() {
		Screen s = engine.child( null );
		ActionMenu fall = new ActionMenu( s );
		fall.setParam( 21100210, GameCanvas.fixedOne );
		fall.setParam( 21100211, GameCanvas.fixedOne );
		fall.setParam( 21100213, GameCanvas.toFixed( 20 ) );
		fall.setParam( 21100214, 1 );
		s.addControl( fall );
		int lowest = 0;
		boolean wentBackUp = false;
		for ( int i = 0; i < 60 && recorder.events.isEmpty(); i++ ) {
			engine.run( 1 );
			assertTrue( s.position[1] <= 20 );
			// A y smaller than the deepest one seen so far proves a bounce.
			wentBackUp |= s.position[1] < lowest;
			lowest = Math.max( lowest, s.position[1] );
		}
		assertTrue( wentBackUp );
		assertEquals( 20, s.position[1] );
		assertEquals( "drag 16 9", recorder.events.firstElement() );
		assertEquals( GameCanvas.toFixed( 20 ), fall.getParam( 21100213 ) );
		engine.run( 5 );
		assertEquals( 20, s.position[1] );
		assertEquals( 1, recorder.events.size() );
	}

	@Test
	public void nameEntryEditsWithThePhoneKeys() throws Exception {
		BitmapFont font = new BitmapFont( "/TeachersPetBold8px.gfnt" );
		// The field holds at most three characters. No ticks pass here, so a repeated key always
		// counts as another tap.
		TextInputField field = new TextInputField( recorder, font, new Cursor( -1, 1, 34, 100 ), GameCanvas.WHITE, 3, null );
		field.setInputMode( 2 );
		field.onKey( Canvas.KEY_NUM2 );
		field.onKey( Canvas.KEY_NUM2 );
		assertEquals( "B", field.getText() );
		field.onKey( Canvas.KEY_NUM3 );
		// 3 appends D, and UP steps it to E.
		field.onKey( Canvas.UP );
		assertEquals( "BE", field.getText() );
		field.onKey( Canvas.DOWN );
		field.onKey( Canvas.DOWN );
		assertEquals( "BC", field.getText() );
		field.onKey( Canvas.KEY_NUM9 );
		// The text is already three long and 8 is a new key, so the key is ignored.
		field.onKey( Canvas.KEY_NUM8 );
		assertEquals( "BCW", field.getText() );
		field.onKey( Canvas.LEFT );
		field.setInputMode( 0 );
		field.onKey( Canvas.KEY_NUM7 );
		assertEquals( "BC7", field.getText() );
	}
}
