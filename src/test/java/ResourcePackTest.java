import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// The packs that tools/make-data.py writes, read back through GameCanvas's own private loaders.
public class ResourcePackTest
{
	static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static Object field(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static byte[] chunk(int i) throws Exception
	{
		return (byte[]) call("getChunk", new Class<?>[] {int.class}, i);
	}

	@Test
	public void stringPackGivesEveryLabelBack() throws Exception
	{
		assertEquals(true, call("loadResources", new Class<?>[] {String.class}, "/sp"));
		call("loadStringTable", new Class<?>[] {byte[].class, byte[].class}, chunk(0), chunk(1));
		String[] strings = (String[]) field("stringTable");
		assertEquals(320, strings.length);
		assertEquals("Main menu", strings[8]);
		assertEquals("Yes", strings[64]);
		assertEquals("Lakeside front nine", strings[((int[][][]) field("levelTable"))[0][0][0]]);
	}

	@Test
	public void firstHoleLoadsWithTeePinAndGreenMap() throws Exception
	{
		for (int step : new int[] {0, 1, 2, 3, 4, 5, 13})
		{
			call("loadLevelStep", new Class<?>[] {int.class, int.class}, 0, step);
		}
		assertEquals(30, field("holeTileColumns"));
		assertEquals(57, field("holeTileRows"));
		int[] tee = (int[]) field("loadedTeePos");
		int[] pin = (int[]) field("targetPos");
		// Hole 1 runs 380 yards down the map: 760 world pixels at 2 px a yard.
		assertEquals(760, (pin[1] - tee[1]) >> 16);
		// 16 height samples of the green, plus the repeated last column.
		assertEquals(17, field("mapColumns"));
		assertTrue((Boolean) field("isLevelReady"));
	}

	/** Loads hole 0..35 (course hole / 18) through all of the loader's steps, as the round does. */
	private static void loadHole(int hole) throws Exception
	{
		GameCanvas.courseIndex = hole / 18;
		GameCanvas.aimAngle = hole % 18;
		for (int step = 0; step <= 13; step++)
		{
			call("loadLevelStep", new Class<?>[] {int.class, int.class}, hole, step);
		}
	}

	@Test
	public void everyHoleOfBothCoursesLoadsWithItsPinOnTheGreen() throws Exception
	{
		// The loader draws the terrain into images, which need the phone's display.
		GameHost.start();
		for (int hole = 0; hole < 36; hole++)
		{
			loadHole(hole);
			int[] tee = (int[]) field("loadedTeePos");
			int[] pin = (int[]) field("targetPos");
			assertTrue("hole " + hole, pin[1] - tee[1] > 100 << 16);
			assertEquals("hole " + hole, true, call("isOnPuttingGreen", new Class<?>[] {int[].class}, pin));
			assertEquals("hole " + hole, false, call("isOnPuttingGreen", new Class<?>[] {int[].class}, tee));
		}
	}

	@Test
	public void everyWaterHazardOnTheLineIsCarriedByAFullShotAndEveryPar3GreenByAnIron() throws Exception
	{
		// The carry of each club at full power (/s chunk 14, level 0), which the game picks the club by.
		assertEquals(true, call("loadResources", new Class<?>[] {String.class}, "/s"));
		int[] carry = (int[]) call("readUnsignedShorts", new Class<?>[] {byte[].class, int.class}, chunk(14), 11);
		GameHost.start();
		for (int hole = 0; hole < 36; hole++)
		{
			loadHole(hole);
			int[] tee = (int[]) field("loadedTeePos");
			int[] pin = (int[]) field("targetPos");
			// Yards from the tee (2 world pixels each) of the farthest water and the first green on the line to the pin.
			int yards = (int) (Math.hypot(pin[0] - tee[0], pin[1] - tee[1]) / 2 / 65536), water = 0, green = 0;
			for (int yd = yards; yd > 0; yd--)
			{
				int x = tee[0] + (int) ((long) (pin[0] - tee[0]) * yd / yards), y = tee[1] + (int) ((long) (pin[1] - tee[1]) * yd / yards);
				water = water == 0 && (Integer) call("getTerrain", new Class<?>[] {int.class, int.class}, x >> 16, y >> 16) == 4 ? yd : water;
				green = (Boolean) call("isPuttingGreenAt", new Class<?>[] {int.class, int.class}, x, y) ? yd : green;
			}
			assertTrue("hole " + hole + ": water to " + water + " yd", water < carry[0]);
			if ((Byte) call("readLevelByte", new Class<?>[] {int.class}, hole % 18) == 3)
			{
				// The 3 iron carries over the water onto the green.
				assertTrue("hole " + hole + ": green from " + green + " yd", water < green && green <= carry[3]);
			}
		}
	}
}
