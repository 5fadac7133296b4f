/*
 * Starts the TenApp MIDlet in MicroEmulator's headless host and drives its GameCanvas through key,
 * pointer and command calls, reading and writing private fields of the MIDlet, canvas and engine
 * by reflection. The MIDlet and Display are static and shared, so each job inherits what the
 * previous one left; showGame brings the canvas back with the cursor at (0,0), and field and
 * fixDigits pin the position and new digits where a job needs exact results.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job, through TenApp as MicroEmulator starts it. The jobs run in name order: the
 * first sees the game as it starts, the last exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TenAppTest
{
	/**
	 * Static because JUnit makes a new instance for every job while the host starts only once.
	 */
	private static TenApp midlet;
	private static Display display;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The system class loader gives TenApp the test's own classes, so the casts to TenApp,
		// GameCanvas and GameEngine work.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TenApp"});
		midlet = (TenApp) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor(GameCanvas.class);
	}

	@Before
	public void showGame() throws Exception
	{
		// An earlier job may leave an Alert in front or the cursor elsewhere.
		display.setCurrent(canvas());
		waitFor(GameCanvas.class);
		cursor(0, 0);
	}

	// --- helpers ---

	static Object get(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so each name must be declared
		// there, not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Lays out the field, one string a row, '.' for an empty cell. */
	static void field(GameEngine e, String... rows) throws Exception
	{
		// Indexed [x][y], five columns of six rows; digits counts the non-empty cells so the
		// engine's count matches the grid.
		byte[][] f = new byte[5][6];
		byte digits = 0;
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 5; x++)
				if (rows[y].charAt(x) != '.') {
					f[x][y] = (byte) (rows[y].charAt(x) - '0');
					digits++;
				}
		set(e, "game_field", f);
		set(e, "digits", digits);
	}

	/** New digits become 4, 4 and 6, placed in the first empty cells in row order. */
	static void fixDigits(GameEngine e) throws Exception
	{
		set(e, "digit_generator", new Random() { public int nextInt() { return 3; } });
		set(e, "cell_generator", new Random() { public int nextInt() { return 0; } });
	}

	/**
	 * Read fresh on each call, so jobs see the new canvas the MIDlet builds on resume.
	 */
	static GameCanvas canvas() throws Exception { return (GameCanvas) get(midlet, "gameForm"); }

	static GameEngine engine() throws Exception { return (GameEngine) get(midlet, "game"); }

	static void cursor(int x, int y) throws Exception
	{
		set(canvas(), "pos_x", (byte) x);
		set(canvas(), "pos_y", (byte) y);
	}

	static String cursor() throws Exception
	{
		return get(canvas(), "pos_x") + "," + get(canvas(), "pos_y");
	}

	static void press(int gameAction) throws Exception
	{
		// Uses the canvas's own key code for the game action, so jobs don't depend on device keys.
		canvas().keyPressed(canvas().getKeyCode(gameAction));
	}

	/** FIRE, then FIRE at each given cell (x, y) at once, then waits for the move threads. */
	static void fire(int... cells) throws Exception
	{
		// Copied before any press, so only threads the presses start are joined, each for up to 5
		// s, and asserts see the finished move.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		press(Canvas.FIRE);
		for (int i = 0; i < cells.length; i += 2) {
			cursor(cells[i], cells[i + 1]);
			press(Canvas.FIRE);
		}
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t)) t.join(5000);
	}

	static void command(String name) throws Exception
	{
		// Calls the listener directly with the MIDlet's own command object, as if chosen from the
		// menu.
		midlet.commandAction((Command) get(midlet, name), canvas());
	}

	/** The screen shows its displayables through the host's event thread. */
	static Displayable waitFor(Class<?> type) throws Exception
	{
		// Polls up to 100 times 20 ms, about two seconds, then fails naming the screen shown.
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) Thread.sleep(20);
		assertTrue("screen: " + display.getCurrent(), type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	static int[] snapshot(GameCanvas c)
	{
		// Paints into an off-screen image and reads its pixels row by row, so two renderings can
		// be compared.
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(img.getGraphics());
		int[] rgb = new int[c.getWidth() * c.getHeight()];
		img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return rgb;
	}

	// --- jobs ---

	@Test
	public void job01StartShowsFieldOfThreeDigitsAndCommands() throws Exception
	{
		assertSame(canvas(), display.getCurrent());
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<?> shown = (Vector<?>) commands.invoke(canvas());
		for (String c : new String[] {"cmdTake", "cmdRestart", "cmdRules", "cmdAbout", "cmdExit"})
			assertTrue(c, shown.contains(get(midlet, c)));
		GameEngine e = engine();
		// 27 of 30 cells free means the game starts with three digits.
		assertEquals(27, e.getFreeCellsCount());
		assertEquals(0, e.getPoints());
		int sum = 0, pairs = 0;
		for (byte x = 0; x < 5; x++)
			for (byte y = 0; y < 6; y++)
				if (!e.is_free(x, y)) sum += e.getCell(x, y) - '0';
		// Removing one digit and leaving ten marks a pair among the other two: with 3, 7 and 5, 15
		// - 5 = 10.
		for (byte x = 0; x < 5; x++)
			for (byte y = 0; y < 6; y++)
				if (!e.is_free(x, y) && sum - (e.getCell(x, y) - '0') == 10) pairs++;
		assertTrue("a pair that sums to ten", pairs > 0);
		snapshot(canvas());
	}

	@Test
	public void job02KeysMoveCursorAndStopAtEdges() throws Exception
	{
		// From (0,0) left and up stay put; six rights stop at x 4 and seven repeated downs at y 5.
		press(Canvas.LEFT);
		press(Canvas.UP);
		assertEquals("0,0", cursor());
		for (int i = 0; i < 6; i++) press(Canvas.RIGHT);
		for (int i = 0; i < 7; i++) canvas().keyRepeated(canvas().getKeyCode(Canvas.DOWN));
		assertEquals("4,5", cursor());
		press(Canvas.UP);
		press(Canvas.LEFT);
		assertEquals("3,4", cursor());
	}

	@Test
	public void job03TouchMovesCursorInsideGridOnly() throws Exception
	{
		int w = canvas().getWidth(), h = canvas().getHeight();
		// The grid as drawn: cells leave 4 and 2 pixels of slack and are centred. On a 176 x 208
		// screen cw = 34 and left = 3, so x = 70 is column 1's last pixel.
		int cw = (w - 4) / 5, ch = (h - 2) / 6, left = (w - 5 * cw) / 2, top = (h - 6 * ch) / 2;
		// the last pixel of cell (1,2) as drawn
		canvas().pointerPressed(left + 2 * cw - 1, top + 3 * ch - 1);
		assertEquals("1,2", cursor());
		// Right of the grid only y changes, to row 4; below it only x changes, to column 3.
		canvas().pointerPressed(w - 1, top + 4 * ch + 1);
		assertEquals("1,4", cursor());
		canvas().pointerPressed(left + 3 * cw + 1, h - 1);
		assertEquals("3,4", cursor());
	}

	@Test
	public void job04TakeSelectsOnlyDigitWithEmptyNeighbour() throws Exception
	{
		GameEngine e = engine();
		// The 2 at (4,5) is hemmed in by the 1s at (4,4) and (3,5); clearing is_selected drops any
		// earlier selection.
		field(e, "7....", ".....", ".....", ".....", "....1", "...12");
		set(e, "is_selected", false);
		cursor(4, 5);
		fire();
		assertFalse(e.is_selected());
		cursor(1, 0);
		fire();
		assertFalse(e.is_selected());
		cursor(0, 0);
		fire();
		assertTrue(e.is_selected());
		assertEquals((byte) 0, get(canvas(), "selected_x"));
		assertEquals((byte) 0, get(canvas(), "selected_y"));
	}

	@Test
	public void job05PutBurnsPairAddsDigitsAndBurnsAgain() throws Exception
	{
		GameEngine e = engine();
		// The 7 moves from (4,5) to (4,4), beside the 3 at (4,3); points start at 0 so only this
		// job's burns count.
		field(e, ".....", ".....", ".....", "....3", ".....", "5...7");
		set(e, "points", 0);
		fixDigits(e);
		cursor(4, 5);
		fire();
		cursor(4, 4);
		// taking and putting the 5 while the move still plays does nothing
		fire(0, 5, 1, 5);
		// 3+7 burn, then the new 4 and 6 side by side burn too
		assertEquals(20, e.getPoints());
		// Three digits, minus 3 and 7, plus 4, 4 and 6, minus 4 and 6 leaves two, so 28 free.
		assertEquals(28, e.getFreeCellsCount());
		assertEquals('5', e.getCell((byte) 0, (byte) 5));
		assertEquals('4', e.getCell((byte) 0, (byte) 0));
		assertFalse(e.is_selected());
		assertSame(canvas(), display.getCurrent());
	}

	@Test
	public void job05PutThatFillsFieldEndsGame() throws Exception
	{
		GameEngine e = engine();
		// Only (3,5) and (4,5) are empty; the 1 moved to (3,5) touches only 2s, so nothing burns
		// and the new digits leave no free cell.
		field(e, "12121", "21212", "12121", "21212", "12121", "212..");
		fixDigits(e);
		cursor(4, 4);
		fire();
		cursor(3, 5);
		fire();
		assertEquals('1', e.getCell((byte) 3, (byte) 5));
		assertEquals(0, e.getFreeCellsCount());
		assertEquals("Game over", ((Alert) waitFor(Alert.class)).getTitle());
	}

	@Test
	public void job06UnreachableTargetLeavesFieldAndWarns() throws Exception
	{
		GameEngine e = engine();
		// The 1s at (4,4) and (3,5) wall off (4,5), so the 7 cannot reach it.
		field(e, "7....", ".....", ".....", ".....", "....1", "...1.");
		cursor(0, 0);
		fire();
		cursor(4, 5);
		fire();
		assertEquals("Impossible moving!", ((Alert) waitFor(Alert.class)).getString());
		assertEquals('7', e.getCell((byte) 0, (byte) 0));
		assertTrue(e.is_free((byte) 4, (byte) 5));
	}

	@Test
	public void job07RestartStartsNewGame() throws Exception
	{
		GameEngine e = engine();
		// The engine fetched before the restart is the one checked, so the restart must reset it
		// in place, selection and 50 points included.
		field(e, "73...", ".....", ".....", ".....", ".....", ".....");
		set(e, "points", 50);
		fire();
		command("cmdRestart");
		assertEquals(27, e.getFreeCellsCount());
		assertEquals(0, e.getPoints());
		assertFalse(e.is_selected());
	}

	@Test
	public void job08RulesAndAboutAlerts() throws Exception
	{
		command("cmdRules");
		Alert rules = (Alert) waitFor(Alert.class);
		assertEquals("Game Rules", rules.getTitle());
		assertTrue(rules.getString().contains("give ten in sum"));
		// The Rules alert is in front, so the canvas is shown again before the next command.
		showGame();
		command("cmdAbout");
		assertEquals("TEN Mobile", ((Alert) waitFor(Alert.class)).getTitle());
	}

	@Test
	public void job09PauseAndResumeKeepsGame() throws Exception
	{
		GameCanvas before = canvas();
		set(engine(), "points", 30);
		int[] shown = snapshot(before);
		// Resuming builds a new canvas, which must paint pixel for pixel as the old one did.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertNotSame(before, canvas());
		for (int i = 0; i < 100 && display.getCurrent() != canvas(); i++) Thread.sleep(20);
		assertSame(canvas(), display.getCurrent());
		assertArrayEquals(shown, snapshot(canvas()));
	}

	@Test
	public void job10ExitDestroysMidlet() throws Exception
	{
		command("cmdExit");
		// A null context shows the MIDlet was destroyed.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
