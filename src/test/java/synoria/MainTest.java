/*
 * Opens the real application window on the Swing event thread before each test and disposes it
 * after. Each test then drives the window through mouse and key events dispatched to the canvas,
 * or through clicks on menu items. Results are read by painting the canvas into an off-screen
 * image and sampling pixels, or by asking the canvas's object layer for the token position and the
 * visible and visited areas. The visited area is filled by a separate fog thread, so it is polled
 * against a deadline. Quitting ends the process, so it is tested in child JVMs.
 */
package synoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import synoria.map.MapCanvas;
import synoria.map.ObjectLayer;

/**
 * Drives the real window the way a user does: mouse events on its canvas, the Visibility menu's
 * items and their Meta shortcuts.
 */
public class MainTest
{
    /**
     * Set afresh by openWindow for every test, so no state carries over between tests.
     */
    private Main main;
    private MapCanvas canvas;

    @Before
    public void openWindow() throws Exception
    {
        main = onEdt(() -> { Main m = new Main(); m.setVisible(true); return m; });
        // The canvas is taken to be the first child of the content pane, and the cast fails if
        // that layout changes.
        canvas = (MapCanvas)main.getContentPane().getComponent(0);
    }

    @After
    public void closeWindow() throws Exception
    {
        // Disposing on the event thread lets the next test start with a new window.
        onEdt(() -> { main.dispose(); return null; });
    }

    @Test
    public void startShowsGridWallsTokenAndFogWithSightCutOut() throws Exception
    {
        assertEquals("Visibility Prototype", main.getTitle());
        BufferedImage shot = paint();
        // Sampled pixels are black fog far from the token, the map background inside the sight, a
        // grid line, the colour expected of a wall, and the token's cyan at its start centre
        // (275,275).
        assertEquals(Color.black.getRGB(), shot.getRGB(710, 560));
        assertEquals(Constants.MAP_BACKGROUND_COLOR.getRGB(), shot.getRGB(375, 225));
        assertEquals(Constants.GRID_LINE_COLOR.getRGB(), shot.getRGB(350, 330));
        assertEquals(new Color(128, 64, 64).getRGB(), shot.getRGB(410, 352));
        assertEquals(Color.cyan.getRGB(), shot.getRGB(275, 275));

        // A first paint with the panel away from its parent's corner still fills it from (0,0)
        BufferedImage placed = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // The canvas is placed at (30,40) yet drawn straight into an image, and the token still
        // appears at (275,275), so painting does not shift by the component's own location.
        onEdt(() -> { MapCanvas moved = new MapCanvas(); moved.setLocation(30, 40);
            moved.paint(placed.createGraphics()); return null; });
        assertEquals(Color.cyan.getRGB(), placed.getRGB(275, 275));
        assertEquals(Constants.MAP_BACKGROUND_COLOR.getRGB(), placed.getRGB(55, 275));
    }

    @Test
    public void dragMovesTokenOnReleaseSnapsItAndKeepsSeenGroundVisited() throws Exception
    {
        // The press lands on the token's start centre. A drag shows only a ghost, and the token
        // does not move until release.
        mouse(MouseEvent.MOUSE_PRESSED, 275, 275);
        mouse(MouseEvent.MOUSE_DRAGGED, 380, 370);
        mouse(MouseEvent.MOUSE_DRAGGED, 480, 470);
        // A half-transparent cyan copy over black fog at the goal, the token still at home
        Color copy = new Color(paint().getRGB(480, 470));
        // Cyan blended at about half strength over black gives red 0 and a green well below 255,
        // so the green must lie between 100 and 160.
        assertEquals(0, copy.getRed());
        assertTrue(copy.getGreen() > 100 && copy.getGreen() < 160);
        assertTrue(onEdt(() -> objects().isPlayer(275, 275)));

        // Releasing commits the move. The token now covers (475,475) and has left (275,275).
        mouse(MouseEvent.MOUSE_RELEASED, 480, 470);
        assertTrue(onEdt(() -> objects().isPlayer(475, 475) && !objects().isPlayer(275, 275)));
        // Snapped to the square holding the goal, (450,450)-(500,500)
        assertTrue(onEdt(() -> objects().isPlayer(451, 451) && objects().isPlayer(499, 499)));
        // From the new square, (475,320) is in sight but (475,280) is not. (275,150) was seen only
        // from the start, so it is out of sight now but must still end up visited.
        Area visible = onEdt(() -> objects().getVisibleArea());
        assertTrue(visible.contains(475, 320));
        assertFalse("behind the diagonal wall", visible.contains(475, 280));
        assertFalse(visible.contains(275, 150));
        awaitVisited(275, 150);
        awaitVisited(475, 320);
    }

    @Test
    public void pressOffTheTokenMovesNothing() throws Exception
    {
        // (100,500) is off the token, so the drag and release must neither move it nor leave a
        // move in progress.
        mouse(MouseEvent.MOUSE_PRESSED, 100, 500);
        mouse(MouseEvent.MOUSE_DRAGGED, 280, 280);
        mouse(MouseEvent.MOUSE_RELEASED, 280, 280);
        assertTrue(onEdt(() -> objects().isPlayer(275, 275) && !objects().isMoving()));
    }

    @Test
    public void incrementGrowsSightByFifty() throws Exception
    {
        // The start sight is 450 tall. The 1.5 tolerance allows for the bounds of a curved area
        // not being exact.
        assertEquals(450, sightHeight(), 1.5);
        // Menu item 0 and Meta-I both grow the sight.
        click(0);
        assertEquals(500, sightHeight(), 1.5);
        key(KeyEvent.VK_I);
        assertEquals(550, sightHeight(), 1.5);
    }

    @Test
    public void decrementShrinksSightByFifty() throws Exception
    {
        // Menu item 1 and Meta-D both shrink the sight.
        click(1);
        assertEquals(400, sightHeight(), 1.5);
        key(KeyEvent.VK_D);
        assertEquals(350, sightHeight(), 1.5);
    }

    @Test
    public void resetForgetsGroundSeenBefore() throws Exception
    {
        // (275,150) is seen only from the start, (600,500) only from the square at (475,475)
        mouse(MouseEvent.MOUSE_PRESSED, 275, 275);
        // A press on the token and a release with no drag in between are enough to move it to the
        // release square.
        mouse(MouseEvent.MOUSE_RELEASED, 480, 470);
        awaitVisited(275, 150);
        // Meta-R resets the memory. The old ground must vanish, while (475,435), in sight from the
        // current square, comes back once merged.
        key(KeyEvent.VK_R);
        assertForgotten(275, 150, 475, 435);

        mouse(MouseEvent.MOUSE_PRESSED, 475, 475);
        mouse(MouseEvent.MOUSE_RELEASED, 275, 275);
        awaitVisited(600, 500);
        // Menu item 2 performs the same reset as Meta-R.
        click(2);
        assertForgotten(600, 500, 275, 235);

        // Reset while the fog thread is still merging one view and two more wait in its queue
        HeldArea held = new HeldArea(new Rectangle(600, 50, 100, 100));
        // The private fog processor and its process(Area) method are reached by reflection, to
        // hand it an area whose merge blocks.
        Field fog = ObjectLayer.class.getDeclaredField("fogProcessor");
        fog.setAccessible(true);
        Method process = fog.getType().getMethod("process", Area.class);
        process.setAccessible(true);
        process.invoke(fog.get(objects()), held);
        // Waits until the fog thread is inside the blocked merge before queuing more work behind
        // it.
        assertTrue(held.entered.await(10, TimeUnit.SECONDS));
        mouse(MouseEvent.MOUSE_PRESSED, 275, 275);
        mouse(MouseEvent.MOUSE_RELEASED, 480, 470);
        mouse(MouseEvent.MOUSE_PRESSED, 475, 475);
        mouse(MouseEvent.MOUSE_RELEASED, 275, 275);
        // The reset lands while the merge is blocked. After release, neither the earlier views nor
        // the held area may survive.
        key(KeyEvent.VK_R);
        held.release.countDown();
        assertForgotten(600, 500, 275, 150);
        assertFalse(visited(650, 100));
    }

    /** A view area whose merge the fog thread cannot finish until the test releases it. */
    private static class HeldArea extends Area
    {
        /**
         * entered opens when the fog thread first asks for bounds. release holds that thread until
         * the test counts it down.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        HeldArea(Rectangle shape)
        {
            super(shape);
        }

        @Override
        public Rectangle2D getBounds2D()
        {
            entered.countDown();
            // An interrupt is swallowed and the bounds are returned anyway. After release, later
            // calls pass straight through.
            try { release.await(); } catch (InterruptedException e) { }
            return super.getBounds2D();
        }
    }

    @Test
    public void quitEndsTheProgramWithStatusOne() throws Exception
    {
        // Each quit path, Meta-Q and menu item 4, runs in its own JVM because quitting would end
        // the test run. It must exit with status 1.
        for (String way : new String[] { "key", "click" })
        {
            Process child = startDriver(way);
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(way, 1, child.exitValue());
        }

        Process child = startDriver("discard");
        // The discard child only builds a canvas and returns from main. If anything the canvas
        // starts holds the JVM open, the wait times out. destroyForcibly cleans up in either case.
        boolean ended = child.waitFor(30, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue("a discarded map keeps the program running", ended);
    }

    private static Process startDriver(String way) throws Exception
    {
        // Uses the same java binary and classpath as the running tests, so the child sees the same
        // classes.
        String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(jvm, "-cp", System.getProperty("java.class.path"),
            QuitDriver.class.getName(), way).inheritIO().start();
    }

    /**
     * Child program: opens the window and quits it by the Meta-Q key or the menu item, or only
     * makes a map and lets it go.
     */
    public static class QuitDriver
    {
        public static void main(String[] args) throws Exception
        {
            // args[0] picks the path: "discard", "key" or any other value, which clicks the menu.
            if (args[0].equals("discard"))
            {
                new MapCanvas();
                return;
            }
            // Reuses the test's own window setup and helpers from a fresh instance outside JUnit.
            MainTest test = new MainTest();
            test.openWindow();
            if (args[0].equals("key"))
                test.key(KeyEvent.VK_Q);
            else
                test.click(4);
            // If the quit did nothing, the child exits with 0 after 20 seconds, which fails the
            // status check.
            Thread.sleep(20000);
            System.exit(0);
        }
    }

    private ObjectLayer objects()
    {
        return canvas.getObjects();
    }

    private double sightHeight() throws Exception
    {
        return onEdt(() -> objects().getVisibleArea().getBounds2D().getHeight());
    }

    private void mouse(int id, int x, int y) throws Exception
    {
        // Press and drag carry the button-1 down mask and release carries none, as real events do.
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        onEdt(() -> { canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
            mods, x, y, 1, false, MouseEvent.BUTTON1)); return null; });
    }

    private void click(int item) throws Exception
    {
        // Indexes the first menu's components. The tests use 0 to grow the sight, 1 to shrink it,
        // 2 to reset and 4 to quit.
        onEdt(() -> { ((JMenuItem)main.getJMenuBar().getMenu(0).getMenuComponent(item)).doClick(0); return null; });
    }

    private void key(int code) throws Exception
    {
        // A key press with the Meta modifier and no character, as the shortcuts are bound.
        onEdt(() -> { canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), InputEvent.META_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED)); return null; });
    }

    private BufferedImage paint() throws Exception
    {
        // The image is sized to the canvas, and painting runs on the event thread like the
        // canvas's other work.
        BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> { canvas.paint(shot.createGraphics()); return null; });
        return shot;
    }

    private boolean visited(int x, int y) throws Exception
    {
        // A null visited area counts as nothing visited.
        return onEdt(() -> { Area a = objects().getVisitedArea(); return a != null && a.contains(x, y); });
    }

    /** The fog thread merges sight into the visited area, so it is polled with a time limit. */
    private void awaitVisited(int x, int y) throws Exception
    {
        // The fog thread runs independently, so the check polls every 20 ms and fails after 10
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!visited(x, y))
        {
            assertTrue("(" + x + "," + y + ") never became visited", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Old ground is gone at once after a reset, and stays gone once the sight now is merged. */
    private void assertForgotten(int oldX, int oldY, int nowX, int nowY) throws Exception
    {
        // Checking again after the current sight merges catches old ground that a late merge
        // brought back.
        assertFalse(visited(oldX, oldY));
        awaitVisited(nowX, nowY);
        assertFalse(visited(oldX, oldY));
    }

    private static <T> T onEdt(Callable<T> task) throws Exception
    {
        // Runs the task with invokeAndWait and rethrows any exception it threw on the caller's
        // thread, so failures keep their own type.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(task.call()); } catch (Exception e) { failure.set(e); }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }
}
