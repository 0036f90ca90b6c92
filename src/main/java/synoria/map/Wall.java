/*
 * Models a wall as a straight segment from origin to target, with a bounding box padded by 1 on
 * every side. contains counts points within 2.5 of the segment as hits. getObstruction returns the
 * shadow the segment casts from a viewpoint, which the caller subtracts from a sight area. draw
 * paints the segment as two stacked strokes, and every setter and move recomputes the bounds.
 */
package synoria.map;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Wall objects represent segments of walls in the map.  Walls can be both 
 * drawn and detect obstructions.
 */
public class Wall extends MapObject {

	private static final long serialVersionUID = 5726389625693113863L;

	/**
	 * Scale for the shadow's far corners: a corner 26 units from the viewer is pushed 260000 units
	 * out.
	 */
	private static final int INFINITY = 10000;
	
	// Position of the wall segment
	private Point origin = new Point();
	private Point target = new Point();
	
	private int direction;
	
	public Point getOrigin() {
		
		return new Point(origin);
	}
	
	public void setOrigin(Point p) {
		
		origin = new Point(p);
		computeBounds();
	}
	
	public Point getTarget() {
		
		return new Point(target);
	}
	
	public void setTarget(Point p) {
		
		target = new Point(p);
		computeBounds();
	}

	// Moves the wall so its bounds are at the requested location
	@Override
	public void setBounds(int x, int y, int width, int height) {

		// The bounds are padded by 1 on every side (see computeBounds), so the padding comes off
		// first and the same bounds come back.
		x += 1;
		y += 1;
		width -= 2;
		height -= 2;

		// Keeps which end has the lower x (and below, the lower y), so the slope survives the
		// move. For wall (50,50)-(50,250) with bounds (49,49,2,202), setBounds(99,49,2,202) sets
		// both x to 100 and keeps y at 50 and 250.
		if (origin.x < target.x) {

			origin.x = x;
			target.x = x + width;
		}
		else {

			target.x = x;
			origin.x = x + width;
		}

		if (origin.y < target.y) {

			origin.y = y;
			target.y = y + height;
		}
		else {

			target.y = y;
			origin.y = y + height;
		}

		computeBounds();
	}

	@Override
	public void translate(int dx, int dy) {

		origin.x += dx;
		target.x += dx;
		origin.y += dy;
		target.y += dy;

		computeBounds();
	}
	
	private void computeBounds() {
		
		// For (300,450)-(700,100) this gives bounds (299, 99, 402, 352).
		int x = (origin.x < target.x ? origin.x : target.x) - 1;
		int y = (origin.y < target.y ? origin.y : target.y) - 1;
		int width = origin.x < target.x ? target.x - origin.x : origin.x - target.x;
		width += 2;
		int height = origin.y < target.y ? target.y - origin.y : origin.y - target.y;
		height += 2;
		bounds = new Rectangle(x, y, width, height);
	}
	
	@Override
	public boolean contains(int x, int y) {
		
		float wallx = target.x - origin.x;
		float wally = target.y - origin.y;
		float b;
		float px, py;
		float bx, by;
		
		// A zero-length wall would divide by zero below, so it is tested as a point.
		if (wallx == 0 && wally == 0) {

			px = x - origin.x;
			py = y - origin.y;
			bx = origin.x;
			by = origin.y;
			return Math.sqrt(px * px + py * py) <= 2.5;
		}

		// b is where the point projects onto the segment, as a fraction of its length; below 0 or
		// above 1 the nearest point is an end. For (0,0)-(10,0), point (5,2) gives b 0.5 and
		// distance 2, a hit; (13,0) gives b 1.3 and distance 3 from target, a miss.
		b = ((x - origin.x) * wallx + (y - origin.y) * wally) / (wallx * wallx + wally * wally);
		if (b < 0) {

			px = x - origin.x;
			py = y - origin.y;
			bx = origin.x;
			by = origin.y;
		}
		else if (b > 1) {

			px = x - target.x;
			py = y - target.y;
			bx = target.x;
			by = target.y;
		}
		else {

			bx = origin.x + b * wallx;
			by = origin.y + b * wally;
			px = x - bx;
			py = y - by;
		}
		return Math.sqrt(px * px + py * py) <= 2.5;
	}
	
	// Returns the area hidden behind the wall as seen from the given point
	public Area getObstruction(float x, float y) {
	
		GeneralPath gp = new GeneralPath();
		
		float x0 = origin.x;
		float y0 = origin.y;
		float x1 = target.x;
		float y1 = target.y;

		float ax, ay, bx, by;
		// Moves each end 1 unit on each axis, apart from the other end where the coordinates
		// differ; equal coordinates take the else branch, so the vertical wall (50,50)-(50,250)
		// gives a (51,49) and b (49,251).
		if (x0 < x1) {

			ax = x0 - 1;
			bx = x1 + 1;
		}
		else {

			ax = x0 + 1;
			bx = x1 - 1;
		}
		if (y0 < y1) {

			ay = y0 - 1;
			by = y1 + 1;
		}
		else {

			ay = y0 + 1;
			by = y1 - 1;
		}

		float cx, cy, dx, dy;
		cx = (ax - x) * INFINITY;
		cy = (ay - y) * INFINITY;
		dx = (bx - x) * INFINITY;
		dy = (by - y) * INFINITY;

		// The shape runs from near end a out along the viewer's ray through a, across to the far
		// point behind b, and back to b, covering what the wall hides.
		gp.moveTo(ax, ay);
		gp.lineTo(x + cx, y + cy);
		gp.lineTo(x + dx, y + dy);
		gp.lineTo(bx, by);
		gp.closePath();

		return new Area(gp);
	}
	
	@Override
	public void draw(Graphics g, AffineTransform tm) {
		
		Graphics2D g2d = (Graphics2D)g;

		// Transform the end points into view coordinates
		Point2D.Float translated0 = new Point2D.Float(origin.x, origin.y);
		Point2D.Float translated1 = new Point2D.Float(target.x, target.y);        
		tm.transform(translated0, translated0);
		tm.transform(translated1, translated1);        
		
		// Ends are transformed before rounding, so the strokes keep their width in view pixels
		// instead of being scaled by tm.
		int x0 = Math.round(translated0.x);
		int y0 = Math.round(translated0.y);
		int x1 = Math.round(translated1.x);
		int y1 = Math.round(translated1.y);
		
		// The background line is painted over the foreground one, so only the part of the first
		// stroke lying outside the second stays visible.
		g2d.setColor(foreground);
		g2d.setStroke(STROKE_WALL);
		g2d.drawLine(x0, y0, x1, y1);
		g2d.setColor(background);
		g2d.setStroke(STROKE_THICK);
		g2d.drawLine(x0, y0, x1, y1);
	}
	
	@Override
	public String toString() {

		return super.toString() + "[" + origin + "," + target + "]";
	}
}
