/*
 * Exercises the engine apart from the menu shell. Screens hang under one root Container and `run`
 * drives them by calling update with a rising byte tick. A Recorder listener collects what each
 * screen reports, so assertions compare that event list and screen fields after a chosen number of
 * ticks. Drawing checks paint into mutable Images from the emulator that Phone sets up, then read
 * pixels back. Archive reading, fixed-point maths, bitmap text and triangle rotation are checked
 * on their own.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the jobs rest on: screens, controls, animations, archives. */
public class EngineTest {

	/** Records the callbacks a screen reports. */
	static class Recorder implements ActionHandler {
		/**
		 * Holds, in arrival order, strings for removals, actions and control events, and the
		 * Animation objects handed to onAnimationEnd; tests compare strings by equals and
		 * animations by identity.
		 */
		final Vector events = new Vector();

		public void onRemoved( Screen s ) {
			events.addElement( "removed" );
		}

		public void onAnimationEnd( Screen s, Animation a ) {
			events.addElement( a );
		}

		public boolean onUpdate( Screen s ) {
			return true;
		}

		public boolean onCollision( Screen s ) {
			return true;
		}

		public boolean onControlEvent( Screen s, int axis, int event ) {
			// Axis and event go into one string, so one assertion checks both, as in "drag 15 0".
			events.addElement( "drag " + axis + " " + event );
			return true;
		}

		public void onAction( Screen s, int action ) {
			events.addElement( "action " + action );
		}
	}

	private final Container root = new Container();
	final Recorder recorder = new Recorder();
	private byte tick;

	@BeforeClass
	public static void phone() {
		// Image, Graphics and RecordStore need the emulator set up before any test in this class
		// runs.
		Phone.init();
	}

	@Before
	public void ungate() {
		// A static field, so a value left by the program or another test would otherwise carry
		// into this one.
		GameCanvas.framesUntilTick = 0;
	}

	Screen child( Animation animation ) {
		Screen s = new Screen( animation );
		// The listener is set before the screen joins the root, so the first update already
		// reports to the recorder.
		s.listener = recorder;
		root.add( s );
		return s;
	}

	void run( int ticks ) {
		for ( int i = 0; i < ticks; i++ ) {
			// Pre-increment: the first update sees tick 1, never 0.
			root.update( ++tick );
		}
	}

	@Test
	public void timeoutDisposesAndReportsRemoved() {
		Screen s = child( null );
		s.setTimeout( (short) 3 );
		// With a timeout of 3 the screen survives two updates, and the third removes it and
		// reports the removal.
		run( 2 );
		assertSame( s, root.getFirst() );
		run( 1 );
		assertNull( root.getFirst() );
		assertEquals( "removed", recorder.events.lastElement() );
	}

	@Test
	public void scheduledEventFiresOnceAndCanBeCancelled() {
		Screen s = child( null );
		s.scheduleEvent( 2, (byte) 7 );
		run( 5 );
		assertEquals( 1, recorder.events.size() );
		assertEquals( "action 7", recorder.events.firstElement() );
		s.scheduleEvent( 2, (byte) 8 );
		// A delay of 0 cancels the pending event 8, so five more ticks add nothing to the one
		// event already recorded.
		s.scheduleEvent( 0, (byte) 0 );
		run( 5 );
		assertEquals( 1, recorder.events.size() );
	}

	@Test
	public void bouncingValueMovesItsScreenAndReportsTheBounce() {
		Screen s = child( null );
		BouncingValue control = new BouncingValue( s, 15 );
		control.setParam( 1, 0 );
		control.setParam( 0, 10 );
		control.setParam( 3, 4 );
		s.addControl( control );
		// The expected positions fit a step of 4 clamped at 10. The screen moves to 4 and then 8
		// after two ticks. On the third tick 12 is held at 10 and the bounce is reported under the
		// 15 given to the constructor. On the fourth it moves back to 6.
		run( 2 );
		assertEquals( 8, s.position[0] );
		assertTrue( recorder.events.isEmpty() );
		run( 1 );
		assertEquals( 10, s.position[0] );
		assertEquals( "drag 15 0", recorder.events.firstElement() );
		run( 1 );
		assertEquals( 6, s.position[0] );
	}

	private static Animation twoFrames() {
		Animation a = new Animation( new RectWidget( 0, 0, 2, 2 ) );
		a.addFrame( new RectWidget( 0, 0, 3, 3 ) );
		return a;
	}

	@Test
	public void finishedAnimationHandsOnToItsParentOrDisposesTheScreen() {
		Animation first = twoFrames(), next = twoFrames();
		first.setLoopLimit( 1 );
		first.setParent( next );
		Screen s = child( first );
		// With two frames and a loop limit of 1, the first tick stays on the first animation and
		// the second ends it. The screen then takes the parent, and the end callback receives that
		// parent.
		run( 1 );
		assertSame( first, s.animation );
		run( 1 );
		assertSame( next, s.animation );
		assertSame( next, recorder.events.firstElement() );

		next.setLoopLimit( 1 );
		// The parent has no parent of its own, so finishing it disposes the screen instead.
		run( 2 );
		assertNull( root.getFirst() );
		assertEquals( "removed", recorder.events.lastElement() );
	}

	@Test
	public void childrenAreKeptInDepthOrder() {
		Screen high = new Screen(), low = new Screen(), middle = new Screen();
		// Insertion keeps the list sorted by depth whatever the call order; a later depth change
		// takes effect only after sortByDepth.
		root.insert( high, 5 );
		root.insert( low, 1 );
		root.insert( middle, 3 );
		assertSame( low, root.getFirst() );
		assertSame( middle, low.next );
		assertSame( high, middle.next );
		low.depth = 9;
		root.sortByDepth();
		assertSame( low, high.next );
	}

	@Test
	public void readResourceFindsAnEntryInAnArchive() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// Each entry is a short name length, the name bytes, then two ints, and the data follow
		// the last entry. The numbers fit an offset counted from the end of the entry's own
		// 15-byte header: 15 past byte 15 is byte 30, where AAA starts, and 3 past byte 30 is byte
		// 33, where BB starts. The lengths are 3 and 2.
		out.writeShort( 5 );
		out.writeBytes( "a.txt" );
		out.writeInt( 15 );
		out.writeInt( 3 );
		out.writeShort( 5 );
		out.writeBytes( "b.txt" );
		out.writeInt( 3 );
		out.writeInt( 2 );
		out.writeBytes( "AAABB" );
		byte[] archive = bytes.toByteArray();
		assertEquals( "BB", new String( GameCanvas.readResource( new ByteArrayInputStream( archive ), "b.txt" ) ) );
		assertEquals( "AAA", new String( GameCanvas.readResource( new ByteArrayInputStream( archive ), "a.txt" ) ) );
	}

	private static RectWidget square( int[] color ) {
		RectWidget r = new RectWidget( 0, 0, 10, 10 );
		r.setColor( color );
		return r;
	}

	@Test
	public void containersDrawChildrenInDepthOrderInsideTheirBox() {
		Image image = Image.createImage( 30, 30 );
		Container box = new Container( 0, 0, 20, 20 );
		box.insert( new Screen( 5, 5, new Animation( square( GameCanvas.GREEN ) ) ), 2 );
		box.insert( new Screen( 5, 5, new Animation( square( GameCanvas.RED ) ) ), 1 );
		box.insert( new Screen( 15, 15, new Animation( square( GameCanvas.CYAN ) ) ), 0 );
		// Green at depth 2 is painted over red at depth 1, so 8,8 is green. Cyan at 15,15 would
		// reach 25,25, but the 20x20 box clips it, so 22,22 keeps the white of a new mutable
		// Image.
		box.paint( 0, 0, image.getGraphics() );
		assertEquals( 0x00ff00, Phone.pixel( image, 8, 8 ) & 0xffffff );
		assertEquals( 0x00ffff, Phone.pixel( image, 18, 18 ) & 0xffffff );
		assertEquals( 0xffffff, Phone.pixel( image, 22, 22 ) & 0xffffff );
	}

	private static int inked( Image image ) {
		int[] px = Phone.pixels( image );
		int n = 0;
		for ( int i = 0; i < px.length; i++ ) {
			// The mask drops the alpha byte so only the colour decides whether a pixel is inked.
			if ( ( px[i] & 0xffffff ) != 0 ) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void bitmapFontMeasuresWrapsAndDrawsText() throws Exception {
		BitmapFont font = new BitmapFont( "/04b038px.gfnt" );
		Cursor oneLine = new Cursor( -1, 0, 0, Integer.MAX_VALUE );
		int word = font.measure( "Blast", oneLine );
		assertTrue( word > 0 );
		assertTrue( font.measure( "Blast Blast", oneLine ) > 2 * word );
		// A width of word + 2 holds one word but not two with their space, since two words measure
		// more than twice one, so three words wrap to three lines.
		font.wrapText( "Blast Blast Blast", new Cursor( -1, 0, 0, word + 2 ) );
		assertEquals( 3, font.lines.size() );
		assertEquals( "Blast", font.lines.elementAt( 1 ) );

		Image image = Image.createImage( 60, 20 );
		Graphics g = image.getGraphics();
		g.setColor( 0 );
		// Blackening the image first means any non-black pixel afterwards comes from the text.
		g.fillRect( 0, 0, 60, 20 );
		assertEquals( 0, inked( image ) );
		font.drawText( g, "Blast", 2, 10, oneLine );
		assertTrue( inked( image ) > 10 );
	}

	@Test
	public void animationsCutColumnWiseCopyAndPlayWithoutASequence() throws Exception {
		Animation sheet = new Animation( new ImageSource( "options.png" ), 0, 0, 10, 9, 4, 16, 2 );
		// Regions read as x, y, width, height. Frame 1 sits under frame 0 and frame 2 starts the
		// next column, so frames are cut down each column before moving right.
		assertArrayEquals( new int[] { 0, 9, 10, 9 }, (int[]) ShellTest.field( sheet.getFrameAt( 1 ), "region" ) );
		assertArrayEquals( new int[] { 10, 0, 10, 9 }, (int[]) ShellTest.field( sheet.getFrameAt( 2 ), "region" ) );
		sheet.copy().clear(); // the copy lets go of the frames, the original keeps them
		assertTrue( sheet.draw( Image.createImage( 10, 10 ).getGraphics(), 0, 0 ) );
		sheet.setMode( 2 ); // no sequence: the frames in order
		sheet.tick( 1 );
		assertEquals( 1, sheet.getFrame() );
	}

	@Test
	public void fixedPointSineCosineAndRounding() {
		assertEquals( 0, GameCanvas.fixedSin( 0 ) );
		assertEquals( GameCanvas.fixedOne, GameCanvas.fixedCos( 0 ) );
		// 11 in fixed point divided by 4 is 2.75, which rounds up to 3 instead of truncating to 2.
		assertEquals( 3, GameCanvas.fixedToRoundedInt( GameCanvas.toFixed( 11 ) / 4 ) ); // 2.75
	}

	@Test
	public void triangleSpriteTurnsWithItsAngle() {
		TriangleSprite triangle = new TriangleSprite( 0, 0, 30, 0, 0, 6 );
		Image image = Image.createImage( 80, 80 );
		Graphics g = image.getGraphics();
		triangle.setAngle( 0 );
		triangle.draw( g, 40, 40 );
		// At angle 0 the shape reaches right of the draw point 40,40, so 60,41 is green and 39,60
		// below stays white. At 90 the two swap, so the turn goes toward growing y on screen.
		assertEquals( 0x00ff00, Phone.pixel( image, 60, 41 ) & 0xffffff );
		assertEquals( 0xffffff, Phone.pixel( image, 39, 60 ) & 0xffffff );

		image = Image.createImage( 80, 80 );
		triangle.setAngle( 90 );
		triangle.draw( image.getGraphics(), 40, 40 );
		assertEquals( 0x00ff00, Phone.pixel( image, 39, 60 ) & 0xffffff );
		assertEquals( 0xffffff, Phone.pixel( image, 60, 41 ) & 0xffffff );
	}
}
