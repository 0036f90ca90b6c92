/*
 * Checks the map's building blocks without a window: grid snapping and line lookup, wall
 * hit-testing and shadows, pending token moves, token art and the floor on the sight radius.
 * Helpers build tokens from a size and centre and walls from two endpoints.
 */
package synoria.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The rules the jobs rest on: snapping, wall hits and shadows, pending token moves and the sight
 * radius floor.
 */
public class MapRulesTest
{
    private static Token token(int width, int height, int cx, int cy)
    {
        Token token = new Token();
        token.setSize(width, height);
        token.setCenter(cx, cy);
        return token;
    }

    private static Wall wall(int x0, int y0, int x1, int y1)
    {
        Wall wall = new Wall();
        wall.setOrigin(new Point(x0, y0));
        wall.setTarget(new Point(x1, y1));
        return wall;
    }

    @Test
    public void gridSnapsTokensByCellSpanAndWallsOntoCrossings()
    {
        // A 50-wide token spans one cell, so (480,470) snaps to the cell centre (475,475). A
        // 100-wide token spans two cells, so its centre goes to the nearest lines (500,450). Each
        // axis is snapped on its own. Wall ends go to the nearest crossings: (70,30) becomes
        // (50,50) and (180,124) becomes (200,100).
        Grid grid = new Grid();
        Token odd = token(50, 50, 480, 470);
        grid.snap(odd);
        assertEquals(new Point(475, 475), odd.getCenter());

        Token even = token(100, 100, 480, 470);
        grid.snap(even);
        assertEquals(new Point(500, 450), even.getCenter());

        Token mixed = token(100, 50, 480, 470);
        grid.snap(mixed);
        assertEquals(new Point(500, 475), mixed.getCenter());

        Wall wall = wall(70, 30, 180, 124);
        grid.snap(wall);
        assertEquals(new Point(50, 50), wall.getOrigin());
        assertEquals(new Point(200, 100), wall.getTarget());
    }

    @Test
    public void nextXIsTheFirstLineStrictlyAfterX()
    {
        Grid grid = new Grid();
        assertEquals(0, grid.nextX(-1));
        assertEquals(50, grid.nextX(49));
        assertEquals(100, grid.nextX(50));
        // A grid built with (10, 0, 50) has a line at 10, so the next line strictly after 10 is
        // 60.
        assertEquals(60, new Grid(10, 0, 50).nextX(10));
    }

    @Test
    public void wallContainsPointsWithinTwoAndAHalfOfTheSegment()
    {
        // The hit band is 2.5 either side, so x=52 is in and x=53 is out. The ends extend the same
        // distance. (51,47) lies about 3.16 from the end at (50,50), so it is out.
        Wall wall = wall(50, 50, 50, 250);
        assertTrue(wall.contains(52, 150));
        assertFalse(wall.contains(53, 150));
        assertTrue("near the far end", wall.contains(50, 252));
        assertFalse("beyond the far end", wall.contains(50, 253));
        assertFalse("beyond the near end", wall.contains(51, 47));

        // A zero-length wall still hits within 2.5 of its point: (101,101) is about 1.41 away,
        // while (103,100) is 3 away.
        Wall point = wall(100, 100, 100, 100);
        assertTrue(point.contains(101, 101));
        assertFalse(point.contains(103, 100));
    }

    @Test
    public void wallMovedByItsBoundsKeepsItsLengthAndDirection()
    {
        Wall wall = wall(50, 50, 50, 250);
        wall.setBounds(wall.getBounds());
        assertEquals(new Point(50, 50), wall.getOrigin());
        assertEquals(new Point(50, 250), wall.getTarget());
        // moveTo(99, 199) leaves the origin at (100, 200), not at the point given, while the 200
        // length and vertical direction are kept.
        wall.moveTo(99, 199);
        assertEquals(new Point(100, 200), wall.getOrigin());
        assertEquals(new Point(100, 400), wall.getTarget());
    }

    @Test
    public void obstructionShadesOnlyWhatLiesBehindTheWall()
    {
        // The viewer is at (0,50). The ray through (100,0) reaches y=-150 at x=400 and the ray
        // through (100,100) reaches y=250, so (400,-100) and (400,200) fall inside. (200,250) lies
        // below the lower ray's y=150 there.
        Area shadow = wall(100, 0, 100, 100).getObstruction(0, 50);
        assertTrue(shadow.contains(200, 50));
        assertTrue("near the upper ray", shadow.contains(400, -100));
        assertTrue("near the lower ray", shadow.contains(400, 200));
        assertFalse("in front", shadow.contains(50, 50));
        assertFalse("beside", shadow.contains(200, 250));
    }

    @Test
    public void tokenMovesOnlyOnCommitOfAPendingGoal()
    {
        Token token = token(50, 50, 275, 275);
        // Two moveto calls of (10,5) add up to one goal of (20,10), and nothing moves before
        // commit.
        token.moveto(10, 5);
        token.moveto(10, 5);
        assertEquals(new Point(275, 275), token.getCenter());
        token.commit();
        assertEquals(new Point(295, 285), token.getCenter());
        token.commit();
        assertEquals("no goal left", new Point(295, 285), token.getCenter());

        token.moveto(100, 100);
        // abort drops the pending goal, so the next commit has nothing to apply.
        token.abort();
        token.commit();
        assertEquals(new Point(295, 285), token.getCenter());
    }

    @Test
    public void tokenGivenArtBeforeItHasASizeShowsItOnceSized()
    {
        // The art is all white. The token has no size when given it, and must still draw it after
        // setBounds sizes it.
        BufferedImage art = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        art.createGraphics().fillRect(0, 0, 10, 10);
        Token token = token(0, 0, 25, 25);
        token.setImage(art);
        token.setBounds(0, 0, 50, 50);
        BufferedImage shot = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        token.draw(shot.createGraphics());
        assertEquals(Color.white.getRGB(), shot.getRGB(25, 25));
    }

    @Test
    public void decrementStopsAtRadiusZero()
    {
        ObjectLayer objects = new MapCanvas().getObjects();
        // The start sight of 450 shrinks by 50 per step, so nine steps reach zero. The extra steps
        // must not go below zero, which is why one increment then gives exactly RADIUS_STEP.
        for (int i = 0; i < 12; i++)
            objects.decrementRadius();
        assertTrue(objects.getVisibleArea().isEmpty());
        objects.incrementRadius();
        assertEquals(ObjectLayer.RADIUS_STEP, objects.getVisibleArea().getBounds2D().getHeight(), 1.5);
    }
}
