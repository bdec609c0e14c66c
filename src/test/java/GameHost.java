import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game the way the phone does (ProjectMain in MicroEmulator's headless device, records in
 * memory) and plays it through its keys. Every test class runs in a JVM of its own (see the pom),
 * so each one starts from a new install.
 */
public class GameHost
{
	static final String[] ARGS = {"--rms", "memory", "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "--appclassloader", "system", "ProjectMain"};
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

	/** Starts ProjectMain once and waits for the sound question (menu 8). */
	public static void start()
	{
		if (GameCanvas.midlet == null)
		{
			Headless.main(ARGS);
		}
		waitFor("sound question", 60, () -> GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 8);
	}

	/**
	 * Starts ProjectMain again after it ended, in the same emulator and with the same records, as a
	 * phone does when the game is opened again (the game's statics stay, the constructor and loader
	 * run anew).
	 */
	public static void restart()
	{
		waitFor("the MIDlet to end", 10, () -> ProjectMain.gameCanvas == null);
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager records = emulator.getRecordStoreManager();
		emulator.initParams(new ArrayList<String>(Arrays.asList(ARGS)), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.setRecordStoreManager(records);
		emulator.initMIDlet(true);
		waitFor("sound question", 60, () -> GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 8);
	}

	/** Starts the game, turns sound off and goes past the title to the main menu. */
	public static void toMainMenu()
	{
		start();
		press(DOWN);
		press(FIRE);
		waitFor("title", 10, () -> GameCanvas.selectedIndex == 12);
		press(FIRE);
		waitFor("main menu", 10, () -> GameCanvas.selectedIndex == 11 && GameCanvas.menuId == 16);
		frames(10);
	}

	/** One press and release of a key, as the phone sends them, then two frames for the game to see it. */
	public static void press(int keyCode)
	{
		DisplayAccess keypad = keypad();
		GameCanvas canvas = ProjectMain.gameCanvas;
		keypad.keyPressed(keyCode);
		frames(2);
		// A press that ends the MIDlet stops its keypad: the canvas takes the release, so the key is not held at the next start.
		if (GameCanvas.loop == null)
		{
			canvas.keyReleased(keyCode);
		}
		else
		{
			keypad.keyReleased(keyCode);
		}
		frames(2);
	}

	/** The emulator's keypad: its key events are queued with the paints, so the game never sees a key in the middle of a frame. */
	public static DisplayAccess keypad()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Moves the selection of the open menu to the row showing string id, then opens it. */
	public static void choose(int stringId)
	{
		for (int i = 0; i < 20 && slotValue(GameCanvas.selectedItem) != stringId; i++)
		{
			press(DOWN);
		}
		assertTrue("menu row " + stringId, slotValue(GameCanvas.selectedItem) == stringId);
		press(FIRE);
	}

	static int slotValue(int row)
	{
		return GameCanvas.slotEntries[row] & 0x1FFFFFFF;
	}

	public static void frames(int n)
	{
		long end = GameCanvas.clock + n;
		waitFor(n + " frames", 10, () -> GameCanvas.clock >= end || GameCanvas.loop == null);
	}

	public interface Condition
	{
		boolean holds();
	}

	public static void waitFor(String what, int seconds, Condition c)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!c.holds())
		{
			// The game's state at the time out tells a game that stood still (its frames) from a moment that was missed.
			assertTrue("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", meter " + GameCanvas.swingMeterState + " at " + (GameCanvas.swingMeterValue >> 16) + ", frames " + GameCanvas.clock + "/" + GameCanvas.frameCounter + ")", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
