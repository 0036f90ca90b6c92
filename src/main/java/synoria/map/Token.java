/*
 * A map token that paints a given image, scaled to fit inside a bevelled border over its
 * background colour, into a bitmap the size of its bounds, plus a translucent copy of that bitmap.
 * setImage rebuilds both bitmaps and is called again from setBounds, setForeground and
 * setBackground. A pending move lives in goal: moveto builds it up from the token's center, draw
 * paints the translucent copy there as well as the solid token, commit moves the token to it, and
 * abort drops it.
 */
package synoria.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Token extends MapObject {

	/**
	 * Center of the pending move in map coordinates; null means no move is pending.
	 */
	private Point goal;
	private BufferedImage image;
	private BufferedImage origin;
	/**
	 * Copy of origin with each pixel's alpha scaled by TOKEN_ALPHA_RATIO, painted at the goal.
	 */
	private BufferedImage target;

	// Anchor constants	
	public static final int ANCHOR_TOP_LEFT = 0;
	public static final int ANCHOR_TOP_CENTER = 1;
	public static final int ANCHOR_TOP_RIGHT = 2;
	public static final int ANCHOR_CENTER_LEFT = 3;
	public static final int ANCHOR_CENTER_RIGHT = 4;
	public static final int ANCHOR_BOTTOM_LEFT = 5;
	public static final int ANCHOR_BOTTOM_CENTER = 6;
	public static final int ANCHOR_BOTTOM_RIGHT = 7;
	public static final int ANCHOR_MOVE = 8;

	// Colour step used for the border shading
	private static final int INCREMENT = 64;
	
	public Token() {
		
		this(null);
	}

	public Token(BufferedImage image) {
		
		setImage(image);
	}
	
	public void setImage(BufferedImage image) {
		
		// Kept even without a size, so the next setBounds renders it
		this.image = image;
		// Nothing to render until the token has a size
        if (bounds.width == 0 || bounds.height == 0)
            return;
        
        // generates a local image of the correct size
        try {
        	
		    // Clean up the old images
		    if (origin != null) {
		    	
				origin.flush();
				origin = null;
				// Both bitmaps are always created together, so target is non-null whenever origin
				// is.
				target.flush();
				target = null;
		    }
		    
		    // Draw the image into origin
			Rectangle rect = new Rectangle();
			rect.x = 1;
			rect.y = 1;
			rect.width = bounds.width;
			rect.height = bounds.height;
			origin = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
			target = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = origin.createGraphics();

			// Position the image
			g.setColor(background);
			g.fill(rect);
			if (image != null) {
				
				int imageWidth = image.getWidth(null);
				int imageHeight = image.getHeight(null);
				// Fits the image inside the border, e.g. width 40 and image width 100 give scale
				// 33/100, so the image spans x 4 to 37 and the border drawn next paints over its
				// last column.
				AffineTransform tm = AffineTransform.getScaleInstance((float)(bounds.width - 7) / imageWidth, (float)(bounds.height - 7) / imageHeight);
				// preConcatenate applies the shift after the scale, so the 4-pixel offset is in
				// token pixels rather than scaled ones.
				tm.preConcatenate(AffineTransform.getTranslateInstance(4, 4));
	            g.drawImage(image, tm, null);
			}

			// Draw the border
			g.setColor(adjustColor(foreground, 2));
			g.drawLine(1, 1, 1, rect.height - 2);
			g.drawLine(2, 1, rect.width - 2, 1);
			g.setColor(adjustColor(foreground, 1));
			g.drawLine(2, 2, 2, rect.height - 3);
			g.drawLine(3, 2, rect.width - 3, 2);
			g.setColor(adjustColor(foreground, -2));
			g.drawLine(1, rect.height - 1, rect.width - 1, rect.height - 1);
			g.drawLine(rect.width - 1, 1, rect.width - 1, rect.height - 2);
			g.setColor(adjustColor(foreground, -1));
			g.drawLine(2, rect.height - 2, rect.width - 2, rect.height - 2);
			g.drawLine(rect.width - 2, 2, rect.width - 2, rect.height - 3);
			g.setColor(foreground);
			g.drawLine(3, 3, 3, rect.height - 3);
			g.drawLine(rect.width - 3, 3, rect.width - 3, rect.height - 3);
			g.drawLine(3, 3, rect.width - 3, 3);
			g.drawLine(3, rect.height - 3, rect.width - 3, rect.height - 3);

			// Generate the translucent target
			int[] buffer = new int[bounds.width * bounds.height];
			origin.getRGB(0, 0, bounds.width, bounds.height, buffer, 0, bounds.width);
			for (int i = 0; i < bounds.width * bounds.height; i++)
				buffer[i] = (int)((buffer[i] >> 24 & 0xff) * TOKEN_ALPHA_RATIO) << 24 | buffer[i] & 0xffffff;
			target.setRGB(0, 0, bounds.width, bounds.height, buffer, 0, bounds.width);
		}
		catch(RuntimeException e) {
			
		    e.printStackTrace();
		    throw e;
		}
	}

	public BufferedImage getImage() {
		
		return image;
	}
	
	@Override
	public void setForeground(Color c) {
		
		super.setForeground(c);
		// Border and fill are baked into the bitmaps, so a colour change needs a rebuild.
		setImage(image);
	}

	@Override
	public void setBackground(Color c) {
		
		super.setBackground(c);
		setImage(image);
	}
	
	private Color adjustColor(Color c, int dir) {
		
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// Clamped to 0..255, e.g. red 200 with dir 2 gives 328, which becomes 255.
		r = Math.min(Math.max(r + dir * INCREMENT, 0), 255);
		g = Math.min(Math.max(g + dir * INCREMENT, 0), 255);
		b = Math.min(Math.max(b + dir * INCREMENT, 0), 255);
		return new Color(r, g, b);
	}
	
	@Override
    public void setBounds(int x, int y, int width, int height) {
    	
    	super.setBounds(x, y, width, height);
    	setImage(image);
    }

	// Returns the location in the middle of the token
	public Point getCenter() {

		return new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
	}

	// Moves the token so its middle is at the requested location
	public void setCenter(int x, int y) {

		// E.g. x 10 and width 20 with a requested x of 50 give dx 30, so x becomes 40 and the
		// center 50.
		translate(x - bounds.x - bounds.width / 2, y - bounds.y - bounds.height / 2);
	}
	
	@Override
	public synchronized void translate(int dx, int dy) {
		
		super.translate(dx, dy);
		// The goal moves with the token, keeping a pending move at the same offset from it.
		if (goal != null)
		    goal.translate(dx, dy);
	}
	
	@Override
	public boolean contains(int x, int y) {
		
		if (bounds.contains(x, y))
			return true;
		return false;
	}
	
	@Override
	public synchronized void draw(Graphics g, AffineTransform tm) {
		
		Graphics2D g2d = (Graphics2D)g;
		
		// Draw the translucent copy at the goal location
		if (goal != null) {

            // The translation puts the goal at the image center and is undone right after, so tm
            // is back to its old value for the next step and for the caller.
            tm.preConcatenate(AffineTransform.getTranslateInstance(goal.x - bounds.width / 2, goal.y - bounds.height / 2));
            g2d.drawImage(target, tm, null);
            tm.preConcatenate(AffineTransform.getTranslateInstance(-goal.x + bounds.width / 2, -goal.y + bounds.height / 2));
		}

        // Draw the token at the actual bounds
        tm.preConcatenate(AffineTransform.getTranslateInstance(bounds.x, bounds.y));
		g2d.drawImage(origin, tm, null);
		tm.preConcatenate(AffineTransform.getTranslateInstance(-bounds.x, -bounds.y));
	}
	
	public void moveto(int dx, int dy) {

		// The first call starts from the current center; later calls add to the same goal.
		if (goal == null)
			goal = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		goal.translate(dx, dy);
	}
	
	public void commit() {

		if (goal == null)
			return;

		setCenter(goal.x, goal.y);
		// Cleared after setCenter, because the translate inside it has also shifted the goal.
		goal = null;
	}

	public void abort() {

		goal = null;
	}
}
