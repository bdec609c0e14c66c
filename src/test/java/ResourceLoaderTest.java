/*
 * Drives ResourceLoader against the test resources, with a bare MIDlet given first because lookups
 * go through it. Unknown names answer -1 and null rather than throwing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest
{
	@BeforeClass
	public static void init()
	{
		// Empty lifecycle methods are enough: only the instance is needed, never a running
		// application.
		ResourceLoader.init(new MIDlet()
		{
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		});
	}

	@Test
	public void lengthTableGivesTheLengthOfAListedFile()
	{
		assertEquals(5, ResourceLoader.getLength("/plain.txt"));
		assertArrayEquals("plain".getBytes(), ResourceLoader.loadFile("/plain.txt"));
		assertEquals(-1, ResourceLoader.getLength("/nothing.bin"));
		assertNull(ResourceLoader.loadFile("/nothing.bin"));
	}

	@Test
	public void catalogEntriesAreFoundByNameAndReadAtTheirOffset()
	{
		// test.cat holds "first.txt" (3 bytes) then "second.bin" (4 bytes); neither is a file of its own.
		assertEquals(4, ResourceLoader.getLength("/second.bin"));
		assertArrayEquals("abc".getBytes(), ResourceLoader.loadFile("/first.txt"));
		// The four bytes of the entry come back as two 16-bit values, so the offset into the
		// catalog is honoured.
		assertArrayEquals(new short[] {0x0201, 0x0403}, ResourceLoader.loadShorts("/second.bin"));
	}
}
