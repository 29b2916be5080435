import java.util.TimerTask;

/**
 * Wakes the waiting game loop of the canvas every tick.
 */
public final class FrameTimerTask extends TimerTask {
	private final GameCanvas canvas;

	public FrameTimerTask( GameCanvas canvas ) {
		this.canvas = canvas;
	}

	public final void run() {
		synchronized ( this.canvas ) {
			this.canvas.notifyAll();
		}
	}
}
