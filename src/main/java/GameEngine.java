import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound manager: loads sounds into players and plays them while
 * {@link GameCanvas#soundOn} is set.
 */
public class GameEngine {
	private GameCanvas canvas;
	private final Vector players = new Vector();
	private int volume = 100;

	public GameEngine( GameCanvas canvas ) {
		this.canvas = canvas;
	}

	public final void setCanvas( GameCanvas canvas ) {
		this.canvas = canvas;
	}

	/** Loads a sound (type 1: WAV) and returns its id, or -1 if it can't be played. */
	public final int loadSound( byte[] data, int type ) {
		try {
			Player player = Manager.createPlayer( new ByteArrayInputStream( data ), type == 1 ? "audio/x-wav" : "audio/midi" );
			player.realize();
			this.players.addElement( player );
			return this.players.size() - 1;
		} catch ( Exception e ) {
			System.out.println( "Could not load sound: " + e );
			return -1;
		}
	}

	/** Plays a sound loops times, 0 for ever. */
	public final void play( int id, int loops ) {
		if ( !GameCanvas.soundOn || id < 0 || id >= this.players.size() ) {
			return;
		}
		Player player = (Player) this.players.elementAt( id );
		try {
			player.stop();
			player.setMediaTime( 0 );
			player.setLoopCount( loops == 0 ? -1 : loops );
			this.applyVolume( player );
			player.start();
		} catch ( Exception e ) {
			System.out.println( "Could not play sound " + id + ": " + e );
		}
	}

	public final void stopAll() {
		for ( int i = 0; i < this.players.size(); i++ ) {
			try {
				( (Player) this.players.elementAt( i ) ).stop();
			} catch ( Exception e ) {
			}
		}
	}

	/** Sets the volume of every sound, 0 to 100. */
	public final void setVolume( int volume ) {
		this.volume = volume;
		for ( int i = 0; i < this.players.size(); i++ ) {
			this.applyVolume( (Player) this.players.elementAt( i ) );
		}
	}

	private void applyVolume( Player player ) {
		VolumeControl control = (VolumeControl) player.getControl( "VolumeControl" );
		if ( control != null ) {
			control.setLevel( this.volume );
		}
	}
}
