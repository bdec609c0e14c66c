import javax.microedition.lcdui.Graphics;

public class Animation
{
	private static final boolean debugEnabled = false;
	
	public SpriteSheet sprite;							// sprite sheet, image data and frame layout
	private int frames[][][];								// animation sequence data, organized as [sequence][direction][frames]
																// [][0][0]: direction set bit-field
																// [][0][1]: control code
																// [][0][2]: duration
																// [][0][3]: flip code
																// [][0][4]: frame count (number of frames in each direction)
																// [][<direction>][]: frames for given direction
	
	// constructor calls with various contructions options
	public Animation(String sourceFn, int paletteNumber)
	{
		// The default palette path is "/" + name + "pal.bin", next to the sprite and animation
		// files.
		this(sourceFn, "/" + sourceFn + "pal.bin", paletteNumber);
	}
	
	public Animation(String sourceFn, String paletteSource, int paletteNumber)
	{
		sourceFn = "/" + sourceFn;
		
		sprite = SpriteSheet.load(sourceFn + ".spr", paletteSource, paletteNumber);
		frames = loadAnimData(sourceFn + ".anim");
		
		if (debugEnabled)
		{
			if (sprite == null) Logger.log("ERROR: Unable to load sprite data for animation: " + sourceFn);
			if (frames == null) Logger.log("ERROR: Unable to load animation data for animation: " + sourceFn);
		}
	}
	
	public Animation(String sourceFn)
	{
		sourceFn = "/" + sourceFn;
		
		sprite = SpriteSheet.load(sourceFn + ".spr");
		frames = loadAnimData(sourceFn + ".anim");
		
		if (debugEnabled)
		{
			if (sprite == null) Logger.log("ERROR: Unable to load sprite data for animation: " + sourceFn);
			if (frames == null) Logger.log("ERROR: Unable to load animation data for animation: " + sourceFn);
		}
	}
	
	public void draw(Graphics g, int x, int y, int seq, int frame, int dir, int refPixelX, int refPixelY, int flip)
	{
		// getFrameId returns -1 for a sequence index past the end, and nothing is drawn then.
		int frameid = getFrameId(seq, frame, dir);
		if (frameid != -1) sprite.draw(g, x, y, frameid, refPixelX, refPixelY, flip);
	}
	
	public int getSequenceWidth(int seq)
	{
		// Width is the value at [0][4] times the value at [0][2]; with 6 and 4 that gives 24.
		return frames[seq][0][4] * frames[seq][0][2];
	}
	
	public int getSequenceHeight(int seq)
	{
		// This multiplies the values at [0][3] and [0][2].
		return frames[seq][0][3] * frames[seq][0][2];
	}
	
	public int getFrameId(int seq, int frame, int dir)
	{
		if (seq < frames.length)
		{
			// find where the frame list for the given direction is. (If there is no frame list
			// for the given direction, choose a direction as close to the given heading as
			// possible)
			int frameSet[] = null, d = 0;
			// With d as the distance from dir, the search tests dir+d, then dir-d, masked to 0..7;
			// for dir 2 that is 2, then 3 and 1, then 4 and 0. The +1 skips the header row. If a
			// sequence has no direction set at all, this never ends.
			do
			{
				int dClockwise = (((dir + d) & 7) + 1);
				int dAnticlockwise = (((dir - d) & 7) + 1);
				if (frames[seq][dClockwise] != null) frameSet = frames[seq][dClockwise];
				else if (frames[seq][dAnticlockwise] != null) frameSet = frames[seq][dAnticlockwise];
				else d++;
			}
			while (frameSet == null);
			// The incoming frame is a tick count, and this turns it into a frame index; with
			// duration 4, tick 9 gives frame 2. A duration of zero throws.
			frame /= frames[seq][0][2];
			
			switch (frames[seq][0][1])
			{
				case 0:	// stop on last frame
					return (frameSet[TrigMath.min(frame, frames[seq][0][4] - 1)]);
				case 1:	// loop
					return (frameSet[frame % frames[seq][0][4]]);
				case 2:	// bounce
					// With 4 frames, the period is 6 and indices run 0,1,2,3,2,1, then repeat. A
					// one-frame sequence divides by zero here.
					return (frameSet[TrigMath.abs(((frame + frames[seq][0][4] - 1) % ((frames[seq][0][4] - 1) * 2)) - (frames[seq][0][4] - 1))]);
				default:
					if (debugEnabled) Logger.log("Unknown control type: " + frames[seq][0][1]);
					return (0);
			}
		}
		else if (debugEnabled) Logger.log("Warning: invalid animation sequence requested: " + seq + ", seq count: " + frames.length);
		
		return (-1);
	}
	
	private static int[][][] loadAnimData(String fn)
	{
		int animData[][][] = null;
		
		int pos = 0;
		byte data[] = ResourceLoader.loadFile(fn);
		
		if (debugEnabled)
		{
			Logger.log("Load file: " + fn);
			
			if (data == null)
			{
				Logger.log("Error: unable to load file data.");
				return (animData);
			}
			else Logger.log(fn + " data loaded - " + data.length + " bytes");
		}
		
		// read header (5 bytes):
		//  - magic value, 1 byte (0xdd)
		//  - reserved, 2 bytes
		//  - version number, 1 byte
		//  - (only on version 2 and above,) combined flags, 1 byte; the following
		//    flags are defined:
		//     - frame ids stored as single bytes [0x01] (vs. 16-bit values)
		if (debugEnabled) Logger.log("Load header:");
		
		// check magic value
		int i;
		boolean frameBy256 = true;
		// The magic value is read in every build, but a wrong value only makes the method return
		// when debug is on.
		i = (int)data[pos++] & 0xff;
		pos += 2;
		if (debugEnabled)
		{
			if (i == 0xdd) Logger.log("This is a valid AnimationBuilder file, version: " + ((int)data[pos] & 0xff));
			else
			{
				Logger.log("Not an AnimationBuilder file!)");
				return (animData);
			}
		}
		
		// read animation file version (1 byte)
		i = (int)data[pos++] & 0xff;
		// Version 1 files have no flags byte, so frameBy256 keeps its default of true.
		if (i >= 2)
		{
			// flags for versions 2 and above
			i = (int)data[pos++] & 0xff;
			if (debugEnabled) Logger.log("File info " + i);
			frameBy256 = (i & 0x01) != 0;
		}
		
		// read animation count (2 bytes)
		i = ((int)data[pos + 0] & 0xff) | (((int)data[pos + 1]) << 8);
		pos += 2;
		
		// create animation data object
		animData = new int[i][][];
		
		// skip reserved bytes
		pos += 2;
		
		// skip animation offset table
		pos += (i * 2);
		
		// skip reserved bytes
		pos += 2;
		
		int j, k, bitCount = 32, animCount = 0;

		if (debugEnabled)
		{
			Logger.log("Number of animations in file: " + i);
			Logger.log("Load animations (including sequences):");
		}
		
		// read in animation data
		for (animCount = 0; animCount < i; animCount++)
		{
			// read animation header data
			j = (int)data[pos++] & 0xff;
			// The number of set bits is how many direction frame lists follow; 0b00010101 gives 3.
			bitCount = TrigMath.bitCount(j);						// calculate the number of direction frame sets (effectively, the bit count)
			pos++;
			
			k = (int)data[pos++] & 0xff;							// read in control type
			int flipCode = (int)data[pos++] & 0xff;			// read in animation flip code
			pos++;
			int duration = (int)data[pos++] & 0xff;			// read in animation duration
			int frameCount = ((int)data[pos + 0] & 0xff) | (((int)data[pos + 1]) << 8);
			pos += 2;
			
			// Row 0 is the header and rows 1 to 8 are the eight directions, so direction ids must
			// be 0 to 7.
			animData[animCount] = new int[9][];
			animData[animCount][0] = new int[5];
			animData[animCount][0][0] = j;
			animData[animCount][0][1] = k;
			animData[animCount][0][2] = duration;
			animData[animCount][0][3] = flipCode;
			animData[animCount][0][4] = frameCount;
			if (debugEnabled) Logger.log("animation " + animCount + " control type: " + k + ", frame count: " + frameCount);

			// read in all frame data
			for (j = 1; j <= bitCount; j++)
			{
				// Stored ids are zero-based and shifted by one to skip the header row.
				k = ((int)data[pos++]) + 1;														// get direction id (+1, for zero-based)
				animData[animCount][k] = new int[frameCount];						// create frame data
				
				// read in frame data
				for (int f = 0; f < frameCount; f++)
				{
					if (frameBy256)
					{
						// read in single byte frame id
						animData[animCount][k][f] = ((int)data[pos++] & 0xff);	// range: 0 - 255
					}
					else
					{
						// read in 16-bit frame id
						animData[animCount][k][f] = ((int)data[pos + 0] & 0xff) | (((int)data[pos + 1]) << 8);
						pos += 2;
					}
				}
			}
		}
		
		return (animData);
	}
}
