import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen holding child screens, updated and drawn in depth order, with an
 * optional background colour, clip viewport and per-state children.
 */
public class Container extends Screen {
	public static boolean once = true;
	public static final int[] emptyBounds = new int[4];
	/** The paint state of a container that is drawn; 804001 is not drawn. */
	public static int dirtyState = 0;
	public int paintState = dirtyState;
	private Vector children = new Vector();
	private int[] box;
	private int[] color;
	private int[] viewport;
	private Screen[] stateChildren = new Screen[7];
	private int[] bounds = new int[4];

	public Container() {
	}

	/** A container with a fixed box (relative to its position) as its bounds and clip. */
	public Container( int x, int y, int w, int h ) {
		this.box = GameCanvas.makeRect( x, y, w, h );
	}

	public final void add( Screen screen ) {
		this.insert( screen, screen.depth );
	}

	/** Adds the screen at the given depth, after the children of the same depth. */
	public final void insert( Screen screen, int depth ) {
		if ( screen.parent != null ) {
			screen.parent.remove( screen );
		}
		screen.depth = depth;
		screen.parent = this;
		int i = this.children.size();
		while ( i > 0 && ( (Screen) this.children.elementAt( i - 1 ) ).depth > depth ) {
			i--;
		}
		this.children.insertElementAt( screen, i );
		this.relink();
	}

	public final void remove( Screen screen ) {
		if ( this.children.removeElement( screen ) ) {
			screen.parent = null;
			this.relink();
		}
	}

	/** Removes all children. */
	public void clear() {
		for ( int i = this.children.size() - 1; i >= 0; i-- ) {
			( (Screen) this.children.elementAt( i ) ).parent = null;
		}
		this.children.removeAllElements();
		this.relink();
	}

	public final Screen getFirst() {
		return this.children.isEmpty() ? null : (Screen) this.children.elementAt( 0 );
	}

	/** Re-sorts the children after their depths changed (stable). */
	public final void sortByDepth() {
		for ( int i = 1; i < this.children.size(); i++ ) {
			Screen s = (Screen) this.children.elementAt( i );
			int j = i;
			while ( j > 0 && ( (Screen) this.children.elementAt( j - 1 ) ).depth > s.depth ) {
				this.children.setElementAt( this.children.elementAt( j - 1 ), j );
				j--;
			}
			this.children.setElementAt( s, j );
		}
		this.relink();
	}

	private void relink() {
		Screen previous = null;
		for ( int i = 0; i < this.children.size(); i++ ) {
			Screen s = (Screen) this.children.elementAt( i );
			if ( previous != null ) {
				previous.next = s;
			}
			previous = s;
		}
		if ( previous != null ) {
			previous.next = null;
		}
	}

	/** Background fill, null for none. */
	public final void setColor( int[] rgb ) {
		this.color = rgb;
	}

	/** Clip window for the children, relative to the container. */
	public final void setViewport( int x, int y, int w, int h ) {
		this.viewport = GameCanvas.makeRect( x, y, w, h );
	}

	public final int[] getViewport() {
		return this.viewport;
	}

	/** A child drawn only while the container is in that state. */
	public final void setStateChild( Screen screen, int state ) {
		this.stateChildren[state] = screen;
	}

	private Screen stateChild() {
		return this.state < this.stateChildren.length ? this.stateChildren[this.state] : null;
	}

	/** Bounds from the children and the state child. */
	public final void pack() {
		this.box = null;
		int[] b = this.getBounds();
		this.box = GameCanvas.makeRect( b[0] - this.position[0], b[1] - this.position[1], b[2], b[3] );
	}

	public int[] getBounds() {
		if ( this.box != null ) {
			this.bounds[0] = this.position[0] + this.box[0];
			this.bounds[1] = this.position[1] + this.box[1];
			this.bounds[2] = this.box[2];
			this.bounds[3] = this.box[3];
			return this.bounds;
		}
		int[] union = null;
		for ( int i = -1; i < this.children.size(); i++ ) {
			Screen s = i < 0 ? this.stateChild() : (Screen) this.children.elementAt( i );
			if ( s != null ) {
				int[] b = s.getBounds();
				union = union == null ? GameCanvas.makeRect( b[0], b[1], b[2], b[3] ) : GameCanvas.unionRect( union, b );
			}
		}
		if ( union == null ) {
			union = emptyBounds;
		}
		this.bounds[0] = this.position[0] + union[0];
		this.bounds[1] = this.position[1] + union[1];
		this.bounds[2] = union[2];
		this.bounds[3] = union[3];
		return this.bounds;
	}

	public void update( byte tick ) {
		if ( ( this.flags & 1024 ) == 0 ) {
			return;
		}
		super.update( tick );
		Screen[] snapshot = new Screen[this.children.size()];
		this.children.copyInto( snapshot );
		for ( int i = 0; i < snapshot.length; i++ ) {
			if ( snapshot[i].parent == this ) {
				snapshot[i].update( tick );
			}
		}
	}

	/** Draws the background, the state child, then the children in depth order, clipped to the box and viewport. */
	public boolean paint( int x, int y, Graphics g ) {
		if ( !this.visible || this.paintState == 804001 ) {
			return true;
		}
		int ox = x + this.position[0];
		int oy = y + this.position[1];
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if ( this.box != null ) {
			g.clipRect( ox + this.box[0], oy + this.box[1], this.box[2], this.box[3] );
		}
		if ( this.viewport != null ) {
			g.clipRect( ox + this.viewport[0], oy + this.viewport[1], this.viewport[2], this.viewport[3] );
		}
		if ( this.color != null ) {
			int[] area = this.viewport != null ? this.viewport : this.box;
			g.setColor( this.color[0], this.color[1], this.color[2] );
			if ( area != null ) {
				g.fillRect( ox + area[0], oy + area[1], area[2], area[3] );
			} else {
				g.fillRect( cx, cy, cw, ch );
			}
		}
		if ( this.stateChild() != null ) {
			this.stateChild().paint( ox, oy, g );
		}
		super.paint( x, y, g );
		for ( int i = 0; i < this.children.size(); i++ ) {
			( (Screen) this.children.elementAt( i ) ).paint( ox, oy, g );
		}
		g.setClip( cx, cy, cw, ch );
		return true;
	}
}
