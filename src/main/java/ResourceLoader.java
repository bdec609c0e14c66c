import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

class ResourceLoader
{
	private static String names[];		// names of .cat files
	private static int offsets[][]; 		// name hashes and lengths of each file in CAT file
	
	private static MIDlet midlet;
	private static String lengthTable = "";
	private static byte buffer[];
	
	// init
	public static void init(MIDlet m)
	{
		midlet = m;
		buffer = new byte[6];
		loadLengthTable();
		loadIndex();
	}
	
	// get file length, -1 if missing
	public static int getLength(String filename)
	{
		int i = 0;
		do
		{
			// Each line of flen.txt reads "name length". A name must match case-insensitively from
			// the line's start.
			int e = lengthTable.indexOf(' ', i);
			// The length ends one character before '\n', which expects "\r\n" line endings.
			if (e > 0 && filename.regionMatches(true, 0, lengthTable, i, e - i)) return (Integer.parseInt(lengthTable.substring(e + 1, lengthTable.indexOf('\n', e + 1) - 1)));
			i = lengthTable.indexOf('\n', i) + 1;
		}
		while (i > 0);
		
		int entry = hashLookup(filename);
		// The lookup packs the catalog index in the high 16 bits and the entry index in the low
		// ones, and length sits in the next slot.
		if (entry >= 0) return (offsets[entry >> 16][(entry & 0xffff) + 1]);
		
		return (-1);
	}
	
	// create image from resource
	public static Image loadImage(String filename)
	{
		Image img = null;
		
		try
		{
			// A direct resource is tried first; a catalog entry is read only when that fails.
			img = Image.createImage(filename);
		}
		catch (Exception e)
		{
			int len = getLength(filename);
			if (len > 0)
			{
				byte[] data = readBytes(filename, len);
				if (data != null) img = Image.createImage(data, 0, len);
			}
		}
		
		return (img);
	}
	
	// read bytes from resource
	public static byte[] readBytes(String filename, int len)
	{
		byte[] data = null;
		InputStream in = openStream(filename);
		if (in != null)
		{
			data = new byte[len];
			// A short stream leaves the rest of the array as zeros, because read errors are
			// dropped.
			readFully(in, data, 0, len);
			closeStream(in);
		}

		return (data);
	}
	
	// load file
	public static byte[] loadFile(String filename)
	{
		byte[] data = null;
		int len = getLength(filename);
		if (len > 0) data = readBytes(filename, len);
		return (data);
	}
	
	// load table of shorts from resource
	public static short[] loadShorts(String filename)
	{
		short table[] = null;
		InputStream in = openStream(filename);
		if (in != null)
		{
			int len = getLength(filename);
			// An odd trailing byte is ignored. A missing length gives -1, and -1 >> 1 is -1, so
			// nothing is read and null is returned, as for a missing file.
			if (len >= 0) table = new short[len >> 1];
			for (int i = 0; i < (len >> 1); i++)
			{
				readFully(in, buffer, 0, 2);
				table[i] = (short)(((int)buffer[0] & 0xff) | (((int)buffer[1] & 0xff) << 8));
			}
			closeStream(in);
		}
		return (table);
	}

	// read/written records
	public static byte[] readRecord(String name)
	{
		RecordStore store = null;
		byte data[] = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			// Only the first enumerated record is returned. Any failure, including a missing
			// store, returns null.
			RecordEnumeration records = store.enumerateRecords((RecordFilter)null, (RecordComparator)null, false);
			data = store.getRecord(records.nextRecordId());
			records.destroy();
		}
		catch (Exception e) {}
		if (store != null) try { store.closeRecordStore(); } catch (Exception e) {}
		return (data);
	}

	public static boolean writeRecord(String name, byte data[], int len)
	{
		RecordStore store = null;
		boolean rV = true;

		// Deleting the store first makes every save a single fresh record.
		try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
		try
		{
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, len);
		}
		catch (Exception e) { rV = false; }
		if (store != null) try { store.closeRecordStore(); } catch (Exception e) { rV = false; }

		return (rV);
	}
	
	// load text table file
	private static void loadLengthTable()
	{
		try
		{
			InputStream in = midlet.getClass().getResourceAsStream("/flen.txt");
			
			int size = 0, capacity = 256, chr;
			StringBuffer buffer = new StringBuffer(capacity);
			while ((chr = in.read()) >= 0)
			{
				// read in data from file
				if (size > capacity)
				{
					capacity += 64;
					buffer.ensureCapacity(capacity);
				}
				buffer.append((char)chr);
				size++;
			}
			
			lengthTable = buffer.toString();
			in.close();
		}
		catch (Exception e) {}
	}
	
	// readFully: read internal file with guaranteed number of bytes
	private static void readFully(InputStream in, byte[] buf, int ofs, int len)
	{
		try
		{
			int rlen = 0;
			while (len > 0 && (rlen = in.read(buf, ofs, len)) >= 0)
			{ ofs += rlen; len -= rlen; }
		}
		catch (Exception e) {}
	}
	
	// openStream: open a resource directly, or positioned at its entry in a .cat file
	private static InputStream openStream(String filename)
	{
		InputStream in = null;
		try
		{
			in = midlet.getClass().getResourceAsStream(filename);
		}
		catch (Exception e) {}
		if (in == null) in = skipToEntry(filename);
		return (in);
	}
	
	// closeStream: close a stream, ignoring errors
	private static void closeStream(InputStream in)
	{
		try
		{
			in.close();
		}
		catch (Exception e) {}
	}
	
	// read in catalog index on loadup
	private static void loadIndex()
	{
		String catalogFileSuffix = ".cat";
		
		// read in CAT file names and offsets
		// NOTE that this works because "/flen.txt" is read in before this code runs
		int xi, j;
		// Pass 0 counts the .cat lines to size the arrays, and pass 1 fills them in the same
		// order.
		for (int pass = 0; pass < 2; pass++)
		{
			xi = 0;
			int i = 0;
			do
			{
				j = lengthTable.indexOf(' ', i);
				if (j > 0 && catalogFileSuffix.regionMatches(true, 0, lengthTable, j - 4, 4))
				{
					// setup data arrays on second pass
					if (pass == 1)
					{
						names[xi] = lengthTable.substring(i, j);
						
						// read in catalog offsets
						try
						{
							InputStream in = midlet.getClass().getResourceAsStream(names[xi]);
							
							// read in catalog header, and the read in offsets
							readFully(in, buffer, 0, 4);
							if (buffer[0] == 'D' && buffer[1] == '!')
							{	
								// After the "D!" tag, a little-endian count of 6-byte entries
								// follows: a 4-byte name hash and a 2-byte length.
								offsets[xi] = new int[((int)(buffer[2] & 0xff) | (((int)buffer[3] & 0xff) << 8)) * 2];
								for (int k = 0; k < offsets[xi].length / 2; k++)
								{
									readFully(in, buffer, 0, 6);
									offsets[xi][k * 2 + 0] = ((int)(buffer[0] & 0xff) << 0) | ((int)(buffer[1] & 0xff) << 8) | ((int)(buffer[2] & 0xff) << 16) | ((int)(buffer[3] & 0xff) << 24);
									offsets[xi][k * 2 + 1] = ((int)(buffer[4] & 0xff) << 0) | ((int)(buffer[5] & 0xff) << 8);
								}
							}
							in.close();
						}
						catch (Exception e) {}
					}
					
					xi++;
				}
				
				// stop if no next line is found
				i = lengthTable.indexOf('\n', i) + 1;
			}
			while (i > 0);
			if (pass == 0)
			{
				names = new String[xi];
				offsets = new int[xi][];
			}
		}
	}
	
	// skipToEntry: skip to the beginning of a specified file in the resource stream
	private static InputStream skipToEntry(String filename)
	{
		int x, xi, o;
		InputStream in = null;
		
		xi = hashLookup(filename);
		if (xi >= 0)
		{
			o = xi & 0xffff;
			xi = xi >> 16;
			
			try
			{
				in = midlet.getClass().getResourceAsStream(names[xi]);
				
				// skip catalog header and the lengths of all preceding files
				x = 4 + offsets[xi].length * 3;
				// The step of 2 lands on the length slots of entries before o.
				for (int i = 0; i < o; i += 2) x += offsets[xi][i + 1];
				
				// skip to file start
				while (x > 0 && (o = (int)in.skip(x)) >= 0) x -= o;
			}
			catch (Exception e) {}
		}
		return (in);
	}
	
	// do a hash lookup on the name table
	private static int hashLookup(String name)
	{
		int h = 5381;
		// This is a djb2 hash that starts at index 1, so the leading '/' is left out.
		for (int i = 1; i < name.length(); i++) h = ((h << 5) + h) + (int)name.charAt(i);
		
		for (int i = 0; i < offsets.length; i++)
		{
			for (int j = 0; j < offsets[i].length; j += 2)
			{
				if (offsets[i][j + 0] == h) return ((i << 16) | j);
			}
		}
		return (-1);
	}
}
