/*
 * Draws a triangle, filled or outlined, from three corner points relative to the draw anchor, and
 * can rotate those corners about the local origin. Fixed-point copies of the corners stay
 * unchanged as the rotation source, while rotX and rotY hold the integer corners that draw uses.
 */
import javax.microedition.lcdui.Graphics;

public final class TriangleSprite implements Layer
{
	private int[] baseX;
	private int[] baseY;
	private int[] rotX;
	private int[] rotY;
	private int[] bounds;
	public int[] color = GameCanvas.GREEN;
	private boolean filled = true;
	private int angle = 0;

	public TriangleSprite( int x1, int y1, int x2, int y2, int x3, int y3 ) {
		this.baseX = new int[] { GameCanvas.toFixed( x1 ), GameCanvas.toFixed( x2 ), GameCanvas.toFixed( x3 ) };
		this.baseY = new int[] { GameCanvas.toFixed( y1 ), GameCanvas.toFixed( y2 ), GameCanvas.toFixed( y3 ) };
		// Until setAngle is called, the corners are drawn as given.
		this.rotX = new int[] { x1, x2, x3 };
		this.rotY = new int[] { y1, y2, y3 };
		this.bounds = new int[4];
		// Bounds hold min x, min y, width and height of the unrotated corners; corners (0,0),
		// (10,0), (5,8) give 0, 0, 10, 8.
		this.bounds[0] = ( (x1 < x2) ? x1 : x2 );
		this.bounds[0] = ( (this.bounds[0] < x3) ? this.bounds[0] : x3 );
		this.bounds[2] = ( (x1 > x2) ? x1 : x2 );
		this.bounds[2] = ( (this.bounds[2] > x3) ? this.bounds[2] : x3 );
		this.bounds[2] -= this.bounds[0];
		this.bounds[1] = ( (y1 < y2) ? y1 : y2 );
		this.bounds[1] = ( (this.bounds[1] < y3) ? this.bounds[1] : y3 );
		this.bounds[3] = ( (y1 > y2) ? y1 : y2 );
		this.bounds[3] = ( (this.bounds[3] > y3) ? this.bounds[3] : y3 );
		this.bounds[3] -= this.bounds[1];
	}

	public final void setAngle( int angle ) {
		this.angle = GameCanvas.toRadians( GameCanvas.toFixed( angle ) );
		for ( int i = 0; i < 3; i++ ) {
			// Rotation formula x' = x cos - y sin, y' = x sin + y cos, always applied to the base
			// corners, so repeated calls do not build up rounding error.
			int tx = GameCanvas.fixedMul( GameCanvas.fixedCos( this.angle ), this.baseX[i] ) -
					GameCanvas.fixedMul( GameCanvas.fixedSin( this.angle ), this.baseY[i] );
			int ty = GameCanvas.fixedMul( GameCanvas.fixedSin( this.angle ), this.baseX[i] ) +
					GameCanvas.fixedMul( GameCanvas.fixedCos( this.angle ), this.baseY[i] );
			this.rotX[i] = GameCanvas.fixedToInt( tx );
			this.rotY[i] = GameCanvas.fixedToInt( ty );
		}
	}

	public final boolean draw( Graphics g, int ax, int ay ) {
		g.setColor( this.color[0], this.color[1], this.color[2] );
		if ( this.filled ) {
			g.fillTriangle( this.rotX[0] + ax, this.rotY[0] + ay, this.rotX[1] + ax, this.rotY[1] + ay,
					this.rotX[2] + ax, this.rotY[2] + ay );
		} else {
			g.drawLine( this.rotX[0] + ax, this.rotY[0] + ay, this.rotX[1] + ax, this.rotY[1] + ay );
			g.drawLine( this.rotX[1] + ax, this.rotY[1] + ay, this.rotX[2] + ax, this.rotY[2] + ay );
			g.drawLine( this.rotX[2] + ax, this.rotY[2] + ay, this.rotX[0] + ax, this.rotY[0] + ay );
		}
		return true;
	}

	public final int[] getBounds() {
		return this.bounds;
	}
	
}
