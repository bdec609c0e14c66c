/*
 * Builds the sine and arctangent tables in memory the way the data files hold them, installs them
 * in TrigMath, then checks sin, cos and atan2 against java.lang.Math with angles in 512ths of a
 * turn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigMathTest
{
	// Quarter-wave sine as /sin.bin stores it: 64 little-endian u16 of 65536 * sin(2 pi k / 256).
	static byte[] sinFile()
	{
		byte[] b = new byte[128];
		for (int k = 0; k < 64; k++)
		{
			// k stops at 63, so the largest value (65516) still fits the unsigned pair.
			int s = (int) Math.round(65536 * Math.sin(2 * Math.PI * k / 256));
			// Low byte first; the casts keep just eight bits each.
			b[2 * k] = (byte) s;
			b[2 * k + 1] = (byte) (s >> 8);
		}
		return b;
	}

	// /atan.bin: start and step per segment, the 128 step bits of atan(k/128) in 512ths, then the v == u angles.
	static short[] atanFile()
	{
		short[] t = {0, 1, 128, -1, 256, -1, 128, 1, 0, -1, 384, 1, 256, 1, 384, -1,
			0, 0, 0, 0, 0, 0, 0, 0, 64, 64, 192, 192, 448, 448, 320, 320};
		for (int k = 0; k < 128; k++)
		{
			// d is 1 where the rounded angle steps up: k = 0 gives round(0.637) - 0 = 1.
			long d = Math.round(Math.atan((k + 1) / 128.0) * 256 / Math.PI) - Math.round(Math.atan(k / 128.0) * 256 / Math.PI);
			// Sixteen flags per short, most significant bit first, filling t[16] to t[23].
			if (d != 0) t[16 + k / 16] |= (short) (1 << (15 - k % 16));
		}
		return t;
	}

	@BeforeClass
	public static void tables()
	{
		TrigMath.sinTable = TrigMath.buildSinTable(sinFile());
		TrigMath.atanTable = TrigMath.buildAtanTable(atanFile());
	}

	@Test
	public void sineAndCosineFollowTheCircleIn512ths()
	{
		for (int a = 0; a < 512; a++)
		{
			assertEquals("sin " + a, 65536 * Math.sin(2 * Math.PI * a / 512), TrigMath.sin(a), 40);
			assertEquals("cos " + a, 65536 * Math.cos(2 * Math.PI * a / 512), TrigMath.cos(a), 40);
		}
		assertEquals(65536, TrigMath.sin(128));
		assertEquals(-65536, TrigMath.sin(384));
	}

	@Test
	public void atan2GivesTheAngleInEachQuadrant()
	{
		int[][] uv = {{100, 30}, {30, 100}, {-30, 100}, {-100, 30}, {-100, -30}, {-30, -100}, {30, -100}, {100, -30}, {50, 50}, {-50, -50}, {70, 0}, {0, -70}};
		for (int[] p : uv)
		{
			double want = Math.atan2(p[1], p[0]) * 256 / Math.PI;
			// Math.atan2 is negative below the axis; adding 512 brings it into 0..511.
			if (want < 0) want += 512;
			assertEquals(p[0] + "," + p[1], want, TrigMath.atan2(p[1], p[0]), 1.5);
		}
	}
}
