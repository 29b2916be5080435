import javax.microedition.lcdui.Graphics;

/**
 * A node of the scene graph: an animation at a position inside its parent
 * {@link Container}, moved each tick by its value controls and reporting to
 * its {@link ActionHandler} listener.
 */
public class Screen {
	/** Anchor point {x, y}, relative to the parent. */
	public int[] position = new int[2];
	/** Position at the start of this tick. */
	public int[] previousPosition = new int[2];
	/** Small codes; [2] is the id or type code. */
	public short[] attrs = new short[3];
	public ActionHandler listener;
	public Animation animation;
	/**
	 * Z-order inside the parent; higher is drawn later. Screens start above
	 * the shell's backgrounds (depth 10) and below its options list (1024).
	 */
	public int depth = 100;
	/** A free link to an associated object. */
	public Object linked;
	/** Next sibling in the parent, in depth order. */
	public Screen next;
	public int anchor;
	/** 1024 = updated each tick; other bits belong to the classes that set them. */
	public int flags = 1024;
	/** The vertical or general value control. */
	public ValueControl value;
	/** The horizontal value control (axis 15). */
	ValueControl horizontal;
	Container parent;
	boolean visible = true;
	int state;
	private int stateTicks;
	private int[] values;
	private int eventTicks;
	private byte eventAction;
	private int timeout;
	private int[] limits;
	private byte clipMode;
	private int[] bounds = new int[4];

	public Screen() {
		this( 0, 0, null );
	}

	public Screen( Animation animation ) {
		this( 0, 0, animation );
	}

	public Screen( int x, int y ) {
		this( x, y, null );
	}

	public Screen( int x, int y, Animation animation ) {
		this.position[0] = x;
		this.position[1] = y;
		this.animation = animation;
	}

	/** Replaces the animation and reports it through onAnimationEnd. */
	public void setAnimation( Animation animation ) {
		this.animation = animation;
		if ( this.listener != null ) {
			this.listener.onAnimationEnd( this, animation );
		}
	}

	public final void setFlag( int bit, boolean on ) {
		if ( on ) {
			this.flags |= bit;
		} else {
			this.flags &= ~bit;
		}
	}

	public final boolean hasFlag( int bit ) {
		return ( this.flags & bit ) != 0;
	}

	public final int getValue( int i ) {
		return this.values == null || i >= this.values.length ? 0 : this.values[i];
	}

	public final void setValue( int i, int v ) {
		if ( this.values == null || i >= this.values.length ) {
			int[] grown = new int[i + 4];
			if ( this.values != null ) {
				System.arraycopy( this.values, 0, grown, 0, this.values.length );
			}
			this.values = grown;
		}
		this.values[i] = v;
	}

	/** Bounds relative to the parent: position plus the animation's bounds. */
	public int[] getBounds() {
		int[] own = this.animation == null ? Container.emptyBounds : this.animation.getBounds();
		this.bounds[0] = this.position[0] + own[0];
		this.bounds[1] = this.position[1] + own[1];
		this.bounds[2] = own[2];
		this.bounds[3] = own[3];
		return this.bounds;
	}

	public final int getRight() {
		int[] b = this.getBounds();
		return b[0] + b[2];
	}

	public final int getBottom() {
		int[] b = this.getBounds();
		return b[1] + b[3];
	}

	public final int getWidth() {
		return this.getBounds()[2];
	}

	public final int getHeight() {
		return this.getBounds()[3];
	}

	public final void setTop( int y ) {
		this.position[1] += y - this.getBounds()[1];
		this.refresh();
	}

	public final void setBottom( int y ) {
		this.position[1] += y - this.getBottom();
		this.refresh();
	}

	public final void setLeft( int x ) {
		this.position[0] += x - this.getBounds()[0];
		this.refresh();
	}

	public final void setRight( int x ) {
		this.position[0] += x - this.getRight();
		this.refresh();
	}

	/** Recomputes cached bounds after the position or limits changed. */
	public void refresh() {
		if ( this.parent != null ) {
			this.parent.refresh();
		}
	}

	/** Moves the screen so that its top is at y, as {@link #setTop(int)} does. */
	public final void refresh( int y ) {
		this.setTop( y );
	}

	public final void show() {
		this.visible = true;
	}

	public final void hide() {
		this.visible = false;
		this.state = 0; // a hidden screen stops blinking, else the blink shows it again
	}

	/** Back to normal: shown, state 0. */
	public final void reset() {
		this.setState( 0 );
	}

	/** 0 normal, 1 flashing (a chosen item), 6 blinking. */
	public void setState( int state ) {
		this.state = state;
		this.stateTicks = 0;
		this.visible = true;
	}

	/** After ticks updates the listener gets onAction(this, action); (0, 0) cancels. */
	public final void scheduleEvent( int ticks, byte action ) {
		this.eventTicks = ticks;
		this.eventAction = action;
	}

	/** After ticks updates the screen is disposed. */
	public final void setTimeout( short ticks ) {
		this.timeout = ticks;
	}

	/** Adds a control for its axis; null removes the general one. */
	public final void addControl( ValueControl control ) {
		if ( control != null && control.getParam( 5 ) == 15 ) {
			this.horizontal = control;
		} else {
			this.value = control;
		}
	}

	public final void setLimits( int x, int y, int w, int h ) {
		this.limits = GameCanvas.makeRect( x, y, w, h );
	}

	/** With mode 19 the screen is disposed once it leaves its limits. */
	public final void setClipMode( byte mode ) {
		this.clipMode = mode;
	}

	/** Whether the hit boxes (the animations' saved bounds) overlap. */
	public final boolean intersects( Screen other ) {
		return GameCanvas.intersects( this.hitBox(), other.hitBox() );
	}

	private int[] hitBox() {
		int[] saved = this.animation == null ? Container.emptyBounds : this.animation.savedBounds;
		return GameCanvas.makeRect( this.position[0] + saved[0], this.position[1] + saved[1], saved[2], saved[3] );
	}

	/** Detaches from the parent; nothing is reported. */
	public final void remove() {
		if ( this.parent != null ) {
			this.parent.remove( this );
		}
	}

	/** Detaches, stops controls and timers, then reports onRemoved. */
	public void dispose() {
		this.remove();
		this.value = null;
		this.horizontal = null;
		this.eventTicks = 0;
		this.timeout = 0;
		if ( this.listener != null ) {
			this.listener.onRemoved( this );
		}
	}

	public void onKeyPressed( int key ) {
	}

	public void onKeyReleased( int key ) {
	}

	/** One tick: the listener's callbacks, the controls, the animation, events and timeouts. */
	public void update( byte tick ) {
		if ( ( this.flags & 1024 ) == 0 ) {
			return;
		}
		this.previousPosition[0] = this.position[0];
		this.previousPosition[1] = this.position[1];
		if ( this.listener != null && !this.listener.onUpdate( this ) ) {
			return;
		}
		if ( this.horizontal != null && this.horizontal.isValid() ) {
			this.horizontal.update();
		}
		if ( this.value != null && this.value.isValid() ) {
			this.value.update();
		}
		if ( this.listener != null && !this.listener.onCollision( this ) ) {
			return;
		}
		this.stateTicks++;
		if ( this.state == 1 || this.state == 6 ) {
			this.visible = this.stateTicks % ( this.state == 1 ? 4 : 16 ) < ( this.state == 1 ? 2 : 10 );
		}
		Animation current = this.animation;
		if ( current != null && !current.stopped && !current.tick( tick ) && this.animation == current ) {
			if ( current.parent != null ) {
				current.parent.rewind();
				this.setAnimation( current.parent );
			} else {
				this.dispose();
				return;
			}
		}
		if ( this.eventTicks > 0 && --this.eventTicks == 0 && this.listener != null ) {
			this.listener.onAction( this, this.eventAction );
		}
		if ( this.timeout > 0 && --this.timeout == 0 ) {
			this.dispose();
			return;
		}
		// the limits are edges: left, top, right, bottom (MazeGame passes Integer.MIN_VALUE for "no top")
		if ( this.clipMode == 19 && this.limits != null && ( this.position[0] < this.limits[0] || this.position[1] < this.limits[1] || this.position[0] >= this.limits[2] || this.position[1] >= this.limits[3] ) ) {
			this.dispose();
		}
	}

	/** Draws the screen with its parent's origin at x, y. */
	public boolean paint( int x, int y, Graphics g ) {
		if ( !this.visible || this.animation == null ) {
			return true;
		}
		return this.animation.draw( g, x + this.position[0], y + this.position[1] );
	}
}
