/**
 * Receives the callbacks of the screens it listens to.
 */
public interface ActionHandler {
	/** The screen was disposed: timeout, left its limits, dispose(). */
	void onRemoved( Screen screen );

	/** The screen's animation ended or was replaced. */
	void onAnimationEnd( Screen screen, Animation animation );

	/** Each tick, before the controls move the screen; false skips the rest of its tick. */
	boolean onUpdate( Screen screen );

	/** Each tick, after the screen moved; false skips the rest of its tick. */
	boolean onCollision( Screen screen );

	/** A value control event: 0/1 bounce, 7 wrap, 9 stopped, 10 left its bounds. */
	boolean onControlEvent( Screen screen, int axis, int event );

	/** A scheduled event fired, or a caller sent one. */
	void onAction( Screen screen, int action );
}
