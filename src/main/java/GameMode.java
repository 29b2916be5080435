import java.io.IOException;

/**
 * The game area: a container of the given size with the calls the shell
 * makes on the current game.
 */
public abstract class GameMode extends Container {

	public GameMode( int w, int h ) {
		super( 0, 0, w, h );
	}

	/** The game's entry: asks before erasing a saved game, else starts a new one. */
	public abstract void start();

	public abstract void startNewGame();

	public abstract void loadSavedGame() throws IOException;

	/** Redraws after the game was hidden. */
	public abstract void onShow();

	public abstract int getScore();

	public abstract boolean canPause();

	public abstract void setPaused( boolean paused );

	public abstract boolean requestQuit();

	public abstract void playTheme();

	/** The game's own work, once per tick after its screens were updated (ArcadeGame's hook). */
	public abstract boolean updateAnimation();

	public void update( byte tick ) {
		super.update( tick );
		// updateAnimation runs after the children were updated, and only while flag 1024 is set.
		if ( this.hasFlag( 1024 ) ) {
			this.updateAnimation();
		}
	}
}
