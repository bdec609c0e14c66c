public class TrigMath
{
	public static int sinTable[];					// sine over a full circle in 256 steps, as 16.16 fixed point numbers
	public static short atanTable[];				// used to calculate atan2 function
	
	public TrigMath()
	{
		sinTable = null;
		atanTable = null;
	}
	
	// load up and process tables (needs to be called after asset manager init, so that
	// resource access works)
	public static void initTables()
	{
		seedRandom();
		sinTable = buildSinTable(ResourceLoader.loadFile("/sin.bin"));
		atanTable = buildAtanTable(ResourceLoader.loadShorts("/atan.bin"));
	}
	
	// build sin table from file data
	// the file holds the first quarter wave; the 90deg value is fixed at 65536,
	// the second quarter is read back mirrored, and the second half is negated
	public static int[] buildSinTable(byte table[])
	{
		int st[] = new int[256];
		int x = 0, n, incr, pos;
		
		if (table != null)
		{
			// build sine table from data file
			for (int i = 0; i < 2; i++)
			{
				for (n = 0, incr = 2, pos = 0; n < 128; n++, x++, pos += incr)
				{
					int s = 0;
					if (n == 64)
					{
						// the only catch: the 90deg case is not stored, and reading turns back here
						s = 65536;
						// After 90 degrees, reads walk back down the stored quarter, so 64 samples
						// fill the second quarter mirrored.
						incr = -incr;
					}
					else
					{
						// read in table value
						s = ((int)table[pos + 0] & 0xff) | (((int)table[pos + 1] & 0xff) << 8);
					}
					// The second pass negates each value to give 128..255.
					if (i == 1) s = -s;
					st[x] = s;
				}
			}
			
			table = null;
		}
		
		return (st);
	}
	
	// get approximate sine (angle in 512ths of a circle), interpolating odd angles
	public static int sin(int x)
	{
		if ((x & 1) == 0) return (sinTable[(x >> 1) & 255]);
		else
		{
			int a = sinTable[(x >> 1) & 255];
			// An odd angle is the average of its two neighbours.
			return (((sinTable[((x + 1) >> 1) & 255] - a) / 2) + a);
		}
	}
	
	// get approximate cosine (angle in 512ths of a circle)
	public static int cos(int x)
	{
		// A quarter circle is 128 in 512ths.
		return (sin(x + 128));
	}

	// build atan table from file data
	// entries 0-15 hold a start value and a step for each of 8 segments,
	// entries 16-23 hold the step bits, and entries 24-31 hold the values
	// used when both components are equal
	// a 1024-entry value table is generated, followed by those 8 values
	public static short[] buildAtanTable(short table[])
	{
		short st[] = new short[1024 + 8];
		
		// copy base values to the end of table
		System.arraycopy(table, 24, st, 1024, 8);
		
		// count through each 1/8th interval of atan1 function
		int i, j = 0;
		for (i = 0; i < 16; i += 2)
		{
			fillAtanSegment(st, table, table[i], j, table[i + 1]);
			j += 128;
		}
		
		table = null;
		
		return (st);
	}
	
	private static void fillAtanSegment(short st[], short data[], int delta, int offset, int deltaPerStep)
	{
		// count through the 128 points
		int inDelta = delta, i, p, b, j;
		// Each segment uses the same bit words from p=16, most significant bit first. 128 points
		// consume 8 shorts, entries 16..23.
		for (i = 0, p = 16, b = 15, j = offset; i < 128; i++, j++)
		{
			// encoding: a set bit means the step is added after this point
			st[j] = (short)(inDelta & 511);
			if ((data[p] & (1 << b)) != 0) inDelta += deltaPerStep;
			
			b--;
			if (b < 0)
			{
				b = 15;
				p++;
			}
		}
	}
	
	public static int atan2(int v, int u)
	{
		int i = 0;
		
		// find quadrant
		if (v < 0)
		{
			i |= 512;
			v = -v;
		}
		if (u < 0)
		{
			i |= 256;
			u = -u;
		}
		
		if (v == u)
		{
			// v == u case: return basic angle
			return ((int)atanTable[1024 + (i >> 7)]);
		}
		else
		{
			// check to see whether this is a sharp or shallow angle
			if (u < v)
			{
				i |= 128;
				int j = v;
				v = u;
				u = j;
			}
			
			// The table index packs quadrant bits 512 and 256, a swap bit 128, and a 7-bit ratio
			// v*128/u.
			if (u == 0) return ((int)atanTable[i]);
			else return ((int)atanTable[i + ((v << 7) / u)]);
		}
	}
	
	public static long seed;
	
	// seed random number generator
	public static void seedRandom()
	{
		// advance the generator a clock-dependent number of steps
		seed = -739132197L;
		// Up to 65535 steps are taken, so seeding is slow but varies with the clock.
		int rSeed = ((int)System.currentTimeMillis() & 0xffff);
		while (rSeed > 0)
		{
			nextRandom();
			rSeed--;
		}
	}
	
	// get next random number
	public static int nextRandom()
	{
		seed = (1103515245L * (seed) + 12345L);
		
		// The top bits of the LCG state are returned, and the low bits are dropped.
		return ((int)(seed >> 16));
	}
	
	// integer helpers
	public static int max(int a, int b) {
		if (a >= b) return (a);
		else return (b);
	}
	public static int min(int a, int b) {
		if (a <= b) return (a);
		else return (b);
	}
	public static int abs(int v) {
		return (Math.abs(v));
	}
	public static int bitCount(int i) {
		int c = 0;
		
		while (i != 0)
		{
			i &= (i - 1);
			c++;
		}
		
		return (c);
	}
}
