package synoria.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;

import synoria.Constants;

/**
 * Layer holding the objects on the map: the walls and the player's token.
 */
public class ObjectLayer implements Constants {

	/**
	 * Each step changes the ellipse width by 50, so its edge moves 25 from the token's centre.
	 */
	public static final int RADIUS_STEP = 50;

	private static final long serialVersionUID = 1130857614807583471L;

	private static final double EPSILON = 0.0001;

	// List of wall segments
	private Vector<Wall> walls = new Vector<Wall>();

	// The player's token
	private Token player;
	
	// Cached visibility information
	private Area visible;
	private Area visited;
	
	private int radius;
	/**
	 * The counters start unequal so the first area query computes sight. Anything that bumps
	 * lastUpdate forces a recompute on the next query.
	 */
	private int lastUpdate = 1;
	private int lastRedraw = 0;
	private boolean moving = false;
	
	public ObjectLayer(MapCanvas parent) {
		this.parent = parent;
		
		// Create the player's token
		player = new Token();
		player.setCenter(275, 275);
		player.setBackground(Color.cyan);
		player.setForeground(Color.darkGray);
		try {
			// A missing or unreadable image is ignored, and the token is drawn without one.
			player.setImage(ImageIO.read(getClass().getResource("images/gnome_male.gif")));
		} 
		catch (Exception e) {}
		
		// This value is the ellipse width in computeVisible, so 450 reaches 225 from the centre.
		radius = 450;
		
		// Create the walls
		Wall wall;
		Color wallColor = new Color(128, 64, 64);

		wall = new Wall();
		wall.setOrigin(new Point(50, 50));
		wall.setTarget(new Point(50, 250));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);		
		walls.add(wall);
		
		wall = new Wall();
		wall.setOrigin(new Point(50, 50));
		wall.setTarget(new Point(250, 50));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);		
		walls.add(wall);

		wall = new Wall();
		wall.setOrigin(new Point(50, 250));
		wall.setTarget(new Point(250, 250));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);		
		walls.add(wall);

		// The right side of the 50..250 square is split into two segments, which leaves an opening
		// between y=100 and y=200.
		wall = new Wall();
		wall.setOrigin(new Point(250, 50));
		wall.setTarget(new Point(250, 100));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);		
		walls.add(wall);
		
		wall = new Wall();
		wall.setOrigin(new Point(250, 200));
		wall.setTarget(new Point(250, 250));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);		
		walls.add(wall);

		wall = new Wall();
		wall.setOrigin(new Point(300, 450));
		wall.setTarget(new Point(700, 100));
		wall.setBackground(wallColor);
		wall.setForeground(wallColor);
		walls.add(wall);
		
		// Built last; its thread starts running as soon as it is constructed.
		fogProcessor = new FogProcessor();
	}
		
	// Changes the radius of visibility
	public void incrementRadius() {
		radius += RADIUS_STEP;
		lastUpdate++;
	}

	public void decrementRadius() {
		radius -= RADIUS_STEP;
		// Clamped so the ellipse never gets a negative size.
		if (radius < 0)
			radius = 0;
		lastUpdate++;
	}

	// Support for moving the player token
	public void setMoving(boolean moving) {
		
		this.moving = moving;		
	}
	
	public boolean isMoving() {
		
		return moving;
	}
	
	public boolean isPlayer(int x, int y) {
		
		return player.contains(x, y);
	}
	
	public void dragPlayer(int dx, int dy) {
		
		if (moving)
			player.moveto(dx, dy);
	}
	
	/**
	 * The token jumps to its goal before snapping, and sight is recomputed at once rather than on
	 * the next query.
	 */
	public void dropPlayer(Grid grid) {
		
		if (moving) {
			
			player.commit();
			grid.snap(player);
			updateSight();
		}
		// Cleared even when no drag was active.
		moving = false;
	}
	
	// Redraws the wall
	public void drawWalls(Graphics g) {
		
		drawWalls(g, Constants.IDENTITY_TRANSFORM);
	}
	
	public void drawWalls(Graphics g, AffineTransform tm) {
		
		for (Wall wall: walls)
			wall.draw(g, tm);
	}
	
	// Redraws the player
	public void drawPlayer(Graphics g) {
		
		drawPlayer(g, Constants.IDENTITY_TRANSFORM);
	}
	
	public void drawPlayer(Graphics g, AffineTransform tm) {
		
		player.draw(g, tm);
	}
	
	// Returns the area visible to the player
	public Area getVisibleArea() {
		
		if (lastUpdate != lastRedraw)
			updateSight();
		return visible;
	}

	public Area getVisibleArea(AffineTransform tm) {
		
		if (lastUpdate != lastRedraw)
			updateSight();
		return visible == null ? null : visible.createTransformedArea(tm);
	}

	// Returns the area seen before
	public Area getVisitedArea() {
		
		if (lastUpdate != lastRedraw)
			updateSight();

		// Synchronize on the sightLock because the FogProcessor could be working on the Areas
		synchronized (sightLock) {

			// Returns the shared instance. The fog thread replaces visited with a new Area and
			// never changes it in place.
			return visited;
		}
	}

	public Area getVisitedArea(AffineTransform tm) {
		
		if (lastUpdate != lastRedraw)
			updateSight();

		// Synchronize on the sightLock because the FogProcessor could be working on the Areas
		synchronized (sightLock) {

			return visited == null ? null : visited.createTransformedArea(tm);
		}
	}
	
	/**
	 * Unlike updateSight, this drops everything seen before, and the new visible area becomes the
	 * first content of the visited area.
	 */
	public void clearVisibility() {

		Area newArea = computeVisible();

		if (newArea != null) {

			// Synchronize on the sightLock because the FogProcessor could be working on the Areas
			synchronized (sightLock) {

				visible = newArea;
				visited = new Area();
			}
			
			// Views queued before the clear are dropped, so they cannot bring old ground back.
			synchronized (fogProcessor) {

				fogProcessor.queue.clear();
			}
			fogProcessor.process(newArea);
		}
		else {
			
            synchronized (sightLock) {

				visible = null;
				visited = null;
			}
		}

		lastRedraw = lastUpdate;
	}

	// Updates the visible area based on locations and states
	private void updateSight() {
				
		// Compute the visible area taking into account walls
		Area newArea = computeVisible();

		if (newArea != null) {

			// Synchronize on the sightLock because the FogProcessor could be working on the visited Area
			synchronized (sightLock) {

				// The visited area is left alone here; the fog thread merges the new view into it.
				visible = newArea;
			}
            
			// May block while the fog queue is over its limit.
			fogProcessor.process(newArea);
		}
		else {
			
            synchronized (sightLock) {

				visible = null;
				visited = null;
			}
		}

		lastRedraw = lastUpdate;
	}
	
	private final Area computeVisible() {

		Point p = player.getCenter();
		// Worked: centre (275,275) and radius 450 give an ellipse at (50,50) of size 450.
		Ellipse2D.Float circle = new Ellipse2D.Float(p.x - radius / 2, p.y - radius / 2, radius, radius);
		// Build the initial area from a flattened version of the circle
		GeneralPath flatPather = new GeneralPath();
		// Curves are flattened to straight segments within 1.0 unit, with at most 8 subdivision
		// levels, before wall shadows are subtracted.
		flatPather.append(new FlatteningPathIterator(circle.getPathIterator(Constants.IDENTITY_TRANSFORM), 1.0, 8), false);
		Area area = new Area(flatPather);
		
		for (Wall wall : walls) {
			
			// A wall that doesn't touch the ellipse can only shade points beyond it, which are
			// already outside the ellipse, so it is skipped.
			if (circle.intersects(wall.getBounds().getBounds2D()))
				area.subtract(wall.getObstruction(p.x, p.y));
		}
		
		return area;
	}
	
	// Fog of war processing
	private Object sightLock = new Object();
	private FogProcessor fogProcessor = null;

    /**
     * Background thread that merges each new visible area into the visited area, keeping the Area
     * union off the GUI thread.
     */
    private class FogProcessor implements Runnable {
        
        private static final int BUFFER_SIZE = 10;
		 
		private boolean alive = true;
		private boolean notify = true;
		private LinkedList<Area> queue = new LinkedList<Area>();
		private Area addition = null;
		
		public FogProcessor() {
			
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			// A daemon, so a map that is let go doesn't keep the program running.
			thread.setDaemon(true);
			thread.start();
		}
		
		public synchronized void dispose() {
			
			alive = false;
			queue.clear();
			notifyAll();
		}

		public synchronized boolean doesNotify() {
			
			return notify;
		}
		
		public synchronized void setNotify(boolean notify) {
			
			this.notify = notify;
		}
		
		public synchronized void process(Area area) {

			// The producer blocks once more than 10 areas are waiting, so at most 11 are ever
			// queued. Interrupts are ignored and the wait resumes.
			while(queue.size() > BUFFER_SIZE) {

			    try {
				wait();
			    }
			    catch (InterruptedException e) {
			    }
			}

			queue.addLast(area);

			notifyAll();
		}
		
		public synchronized void gobble() {
			
		    // Interrupts are ignored; the consumer keeps waiting until an area arrives or it is
		    // disposed.
		    while (queue.isEmpty() && alive) {

				try {

					wait();
				}
				catch (InterruptedException e) {
				}
		    }
		    if (!alive)
		    	return;

			addition = queue.removeFirst();
			
			// Wakes producers blocked in process, now that a slot is free.
			notifyAll();
		}
		
		private void generateFog() {
			
            Area total = null;
            Area base = null;

            // Synchronize on the sightLock because the main GUI thread could be hiding the visited Area
            synchronized (sightLock) {

				// A null addition clears the visited area. The first non-null addition becomes the
				// visited area as a copy.
				if (addition == null) {

					visited = null;
					return;
				}
				else if (visited == null) {

					visited = (Area) addition.clone();
					return;
				}

				// The union runs on a copy outside the lock, so the GUI thread can still read
				// visited meanwhile.
				base = visited;
				total = (Area) visited.clone();
			}

			Rectangle2D bounds = addition.getBounds2D();
			double x = bounds.getCenterX();
			double y = bounds.getCenterY();
			// A slightly scaled copy is compared against what was already seen, so edges that
			// differ only by rounding don't count as new ground.
			double factor = 0.9999;
			AffineTransform tx = AffineTransform.getTranslateInstance(-x, -y);
			tx.scale(factor, factor);
			tx.translate(x, y);
			Area area = addition.createTransformedArea(tx);
			area.subtract(total);
			
			// Nothing new was seen, so the union and the repaint are skipped.
			if (area.isEmpty())
				return;
            
            total.add(addition);

			// Synchronize on the sightLock because the main GUI thread could be hiding the visited Area
			synchronized (sightLock) {

	            // Swapped in whole, so readers never see a half-built Area. A visited area cleared
	            // meanwhile is left cleared.
	            if (visited != base)
	            	return;
	            visited = total;
			}
			
			// This runs on the fog thread, not the GUI thread.
			parent.repaint();
		}
		
		// Processes queued areas until disposed
		public void run() {

			while (alive) {

				// wait for a notification
				gobble();

				// Checked after waking, so a dispose stops the loop before another area is
				// processed.
				if (!alive)
					return;

				// process
				generateFog();
			}
		}
	}
	
	// Reference to the view
	private MapCanvas parent;
}
