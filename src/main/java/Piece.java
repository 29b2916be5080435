// A falling column of Swapper cells: the cells above a gap drop until the game says they have landed.
public class Piece extends Container
{
	/** The column, and the board row of the lowest cell. */
	public int col, row;
	/** The cells of the column from row upwards, taken off the board while they fall. */
	public byte[] gems;
	/** Fall speed in pixels per tick. */
	public int speed = ArcadeGame.gridSize / 4;

	private GameScreen2 game;
	/** Pixels fallen since the last whole cell. */
	private int fallen;
	private boolean active = true;

	public Piece( GameScreen2 game, int col, int row ) {
		this.game = game;
		this.col = col;
		this.row = row;
		// The piece takes every cell from row up to the top of the column.
		this.gems = new byte[GameScreen2.COLUMN_HEIGHT - row];
		for ( int i = 0; i < this.gems.length; i++ ) {
			this.gems[i] = game.board[col][row + i];
			if ( this.gems[i] >= 0 ) {
				this.add( game.buildCellSprite( col, row + i ) );
			}
		}
		// The cells are cleared only after they all were copied and given sprites.
		for ( int i = 0; i < this.gems.length; i++ ) {
			game.board[col][row + i] = -1;
		}
	}

	/** True while the piece falls. */
	public final boolean isActive() {
		return this.active;
	}

	/** Falls by the speed; at each whole cell asks the game whether it has landed. */
	public void update( byte tick ) {
		super.update( tick );
		if ( !this.active || !this.hasFlag( 1024 ) ) {
			return;
		}
		int pitch = GameScreen2.cellHeight + GameScreen2.cellGap;
		this.position[1] += this.speed;
		this.fallen += this.speed;
		// A loop, not an if, so a speed larger than a cell's pitch still checks every row it
		// passes. The row is lowered before the game is asked.
		while ( this.fallen >= pitch ) {
			this.fallen -= pitch;
			this.row--;
			if ( this.game.tryDropPiece( this ) ) {
				this.active = false;
				return;
			}
		}
	}
}
