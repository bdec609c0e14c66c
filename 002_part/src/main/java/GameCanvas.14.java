import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable 
{
	public static final int itemCount = items.length;
	public static final int gridCellH = gridBase + 1;
	public static final int lastRow = gridCellH - 1;
	/**
	 * Evaluates to 9.
	 */
	public static final int cellSize = abs(-27) / 3;
	public static int timeLimit = 1500;
	public static int timerMsgTickCount;
	public static int savedSlot;
	public static SpriteFont buttonSprite2;
	public static SpriteFont fontSprite;
	public static SpriteFont menuSprite;
	public static SpriteFont countLabel;
	public static int frameCounter4;
	public static int score = -1;
	public static int itemCount2;
	public static int cursorIndex;
	public static long clock;
	public static int handlePause;
	public static int itemIndex2;
	public static int bonusCount2;
	public static int animationIndex;
	public static short[] charWidths;
	public static int flashId = -1;
	public static int prevFlashId = -2;
	public static int soundId = -1;
	public static ByteArrayInputStream[] soundStreams;
	public static final int[] ORIGIN_OFFSET = {0, 0, 73728};
	public static int _cmp = 0;
	public static byte[] itemFlags3 = new byte[10];
	public static int mode;
	public static int[] playerPos = new int[3];
	public static int[] trajectoryStart = new int[3];
	public static int cameraYaw;
	public static int[] startPoint;
	public static int[] referencePoint;
	public static int[][] objects;
	public static int objIndex;
	public static Sprite[] actors;
	public static int[][] actorPositions;
	public static int gameVariant;
	public static int cursorIndex2 = -1;
	public static int boardWidth;
	public static int boardHeight;
	public static int elapsed;
	public static byte[] levelData = null;
	public static short[] mask = null;
	public static byte[] ival = null;
	public static short[] tval = null;
	public static int[] dval2;
	public static int gameState;
	public static int[] probePoint = new int[3];
	public static int[] aimDelta = new int[3];
	public static int[] counters = new int[10];
	public static short[] xOffset = 
	{
	    232, 256,
	    234, 256,
	    236, 256,
	    240, 256,
	    244, 256,
	    250, 256,
	    256, 256,
	};
	public static int[] yawTable;
	public static int itemIndex3;
	public static int launchPower;
	public static int launchAngle;
	public static int centreX;
	public static int centreY;
	public static int drawCX;
	public static int drawCY;
	public static int quitMsg;
	public static int cursorIndex3;
	public static int lastCellObjIndex;
	public static Image bufferImageA;
	public static int stateFlags;
	public static int animPhase;
	public static int dragAngle;
	public static int targetAngle;
	public static int angleFrom;
	public static int dragVelocityX;
	public static int dragVelocityY;
	public static Image bufferImageB;
	public static SpriteFont backSprite;
	public static int[] buf1;
	public static int[] viewOrigin;
	public static int gridOriginX;
	public static int gridOriginY;
	public static int[] gridScreenX;
	public static int[] gridScreenY;
	public static int[] gridColors;
	public static short[] gridHeights;
	public static int spriteBaseFrame;
	public static int scaledFrame;
	public static int[] gridTiles;
	public static Image bufferImageC;
	public static int[] valueTable;
	public static int launchTimer;
	public static boolean allowBounce;
	public static boolean landed;
	public static int gyroValceX;
	public static int gyroValceY;
	public static boolean removeVerticalSpeed;
	public static byte[][] frameData;
	public static byte[] frameSizes;
	public static byte[] pixelData;
	public static short[] spriteSheetH;
	public static short[] spriteSheetI;
	public static short[] spriteSheetJ;
	public static byte[] vertexFlags;
	public static int pointCount;
	public static int highlightIndex;
	public static boolean actionPending;
	public static int[] eventData;
	public static boolean canPickup;
	
	
	private static void drawEvents(Graphics im, int lCX, int lCY)
	{
		for (int ei = 0; ei < 32; ei++)
		{
			if (eventData[toIndex2(ei, 1)] == 1 && eventData[toIndex2(ei, 2)] == 1)
			{
				int xpos = scaleUp(highWord(eventData[toIndex2(ei, 4)])); 
				int ypos = scaleUpBy(highWord(eventData[toIndex2(ei, 5)])); 

				drawSlot(eventData[toIndex2(ei, 3)], im, xpos - lCX, ypos - lCY);
				
				if (isSlotDone(eventData[toIndex2(ei, 3)]))
				{
					// Once the slot's animation finishes, the event stops being drawn until field
					// 2 is set again.
					eventData[toIndex2(ei, 2)] = 0;					
				}	
			}			
		}
		
	}
	
	private static void drawObjectSprites(Graphics im, int cX, int cY, int VX, int VY, int width, int height) 
	{
		int group = 120;
		
		int start = findEntry((VY - group) << 16);
		int end   = findEntry((VY + height + group) << 16);
		
		int VX1 = VX - group;
		int VX2 = VX + width + group; 
		
		
		int offX = cX - scaleUp(VX); 
		int offY = cY - scaleUpBy(VY); 

		for(int it = start; it < end; it++)
		{
			// Only entries with bit 0 of field 4 set are drawn, and type 31 never is.
			if ((objects[it][4] & 1) == 0) continue;				
			if (objects[it][3] == 31) continue;
			int itemX = objects[it][0] >> 16; 
			int itemY = objects[it][1] >> 16;
			
			
			if (VX1 > itemX) continue;
			if (itemX > VX2) continue;				
			
			int typ = objects[it][3];
			
			SpriteFont spr = getSprite(typ); 
			// Type 1 always uses frame 29; its overlay is frame 30 at 70% alpha (178 of 255).
			int rot = typ == 1 ? 29 : objects[it][9];
			
			if (rot >= 0 && spr != null)
			{
				spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, objects[it][10], 0, 0);
				
				// types 0 and 1 get a second overlay frame
				if (typ == 0 || typ == 1)
				{
					int a = 100;
					if (typ == 1)
					{
						rot  +=  1;
						a = 70;		
					}
					else
					{
						rot  += 13;
					}
					if (typ == 0)
					{
						spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, 0, 0, objects[it][10]);
					}
					else
					{
						spr.enableAlphaOverride();					
						spr.setAlpha(255 * a / 100);
				
						spr.drawFrame(im, rot, scaleUp(itemX) + offX, scaleUpBy(itemY) + offY, 0, 0, objects[it][10]);
						
						spr.disableAlphaOverride();
					}
				}				
				
			}
		}	
	}

	private static void drawSpriteLayer(Graphics im, int cX, int cY, int VX, int VY, int width, int height) 
	{
		int group = 120;
		
		int offX = cX - scaleUp(VX); 
		int offY = cY - scaleUpBy(VY); 
		
		
		for(int i=0; i < objIndex; i++)
		{
			// A null actor ends the whole method, so the highlight below is skipped too.
			if (actors[i] == null) return;
			
			int x = (scaleUp(actorPositions[i][0]) >> 16) + offX;
			int y = (scaleUpBy(actorPositions[i][1]) >> 16) + offY;

		
			if (x < -group) continue;
			if (y < -group) continue;
			
			if (x > width + group) continue;
			if (y > height + group) continue;
			
			actors[i].setPosition(x, y);
			actors[i].paint(im);
			
			// Actors advance their animation on about half of the frames.
			if (randomBelow(2) == 0) actors[i].animate(clock);
		}
		
		if (highlightIndex >= 0)
		{
			int x = objects[highlightIndex][0] >> 16;
			int y = objects[highlightIndex][1] >> 16;		

			int ity = objects[highlightIndex][3];
		
			if (getSprite(ity) != null)
			{
				getSprite(ity).setPaletteIndex(1);
				getSprite(ity).drawFrame(im, objects[highlightIndex][9], scaleUp(x) + offX, scaleUpBy(y) + offY, objects[highlightIndex][10], 0, 0);
				// Palette 1 marks the highlight; resetting to 0 keeps the shared sprite normal for
				// other objects.
				getSprite(ity).setPaletteIndex(0);
			}
		}
		
	}
		
	private static void drawTrajectory(Graphics im)
	{
		// Colours change every two segments; offsetting by the frame counter makes the dashes
		// march, and canPickup freezes them.
		int cl0 = 3 - (frameCounter4 & 3);
		
		if (canPickup) cl0 = 0;
		
		int ox = -scaleUpHigh(viewOrigin[0]);
		int oy = -scaleUpHighBy(viewOrigin[1]);   
	
		int prX = ox + scaleUpHigh(trajectoryStart[0]);
		int prY = oy + scaleUpHighBy(trajectoryStart[1]);

		int dx1 = buf1[0] - trajectoryStart[0];
		int dy1 = buf1[1] - trajectoryStart[1];
	
		// The squared length is shifted down to keep the root in the 16.16 scale of the
		// coordinates.
		int d = (int)approxSqrt(((long)dx1 * dx1 + (long)dy1 * dy1) >> 16);

		// Maps a 0..3600 angle onto the 4096-step circle used by sinFixed and cosFixed, so 450
		// becomes 512.
		int divAng0 = yawTable[cameraYaw] * 4096 / 3600;

		// height of the arc at its middle
		int dv0 = (d * sinFixed(divAng0) / (2 * cosFixed(divAng0))) >> 8;

		for(int i=0; i < 32; i++) 
		{
			int nvx = ox + scaleUpHigh(trajectoryStart[0] + (dx1 * i >> 5));
			// sinFixed over half a turn lifts the line from zero to a peak of dv0 at i = 16 and
			// back down.
			int nvy = oy + scaleUpHighBy(trajectoryStart[1] + (dy1 * i >> 5)) - (dv0 * sinFixed(2048 * i >> 5) >> 12);
			
			int clx = 0x77AA00;
			
			if ((cl0 & 2) != 0) clx = 0xFFFF22;
	
			setPaintColor(im, clx);
			cl0++;
			im.drawLine(prX, prY, nvx, nvy);
			
			
			prX = nvx;
			prY = nvy;
		}

	}
	
	private static void drawHeader(Graphics im)
	{		
		if (isIdle(mode) || hasFlag(mode)) return;
		
		setClipRect(im, 0, 0, 240, 320);
		setPaintColor(im, 0x000000);
		im.fillRect(0, 0, 240, 34);
		setPaintColor(im, 0x00ffff);
		im.fillRect(0, 32, 240, 2);
		String msg = !actionPending?
		(getString(19 + getValueMask(mode)) + " " + getString(174)):
		getString(175); 

		fontSprite.setPaletteIndex(7);
		fontSprite.drawText(im, msg, 120, 17, 3);		
		
	}
	
	
	private static void drawScaledSprite(Graphics im, int start, int sx, int sy)
	{
		// Only the upper end is clamped: 190 (cellSize is 9) gives frame 0, 100 gives 27, and
		// values under 100 give frames above 27.
		if (start > 100 + cellSize * 10) start = 100 + cellSize * 10;
	
		scaledFrame = 27 - (start - 100) / 10 * 3;
		drawSpriteCentered(im, scaledFrame + spriteBaseFrame, sx, sy);
	}
	
	private static void drawSpriteCentered(Graphics im, int rot, int px, int py)
	{
		int w = backSprite.getGlyphAdvance(rot);
		int h = backSprite.getGlyphOffset(rot);
		
		// frames below 38 are drawn centred on the point
		if(rot < 38)	
		{
			backSprite.drawFrame(im, rot, px-(w>>1), py-(h>>1),0,0,0);
		}
		else
		{
			backSprite.drawFrame(im, rot,px, py,0,0,0);
		}
		
	}
	
	
	private static int scaleValue(int start, int win)
	{
		// Shift binds looser than +, so this is (100 + 100*start/(50 - start)) << (win - 1): start
		// = 25, win = 2 gives 400. start must not be 50 (division by zero) and win must be at
		// least 1.
		return 100 + 100 * start / (50 - start) << (win - 1); 		
	}
   
    
	private static void ensureLookupArrays()
	{
		// Each 6x6 array is allocated only once, so later calls keep its contents.
		if (gridColors == null)	gridColors = new int[36];
		if (gridScreenX == null)	gridScreenX = new int[36];
		if (gridScreenY == null)	gridScreenY = new int[36];
		if (gridHeights == null)	gridHeights = new short[36];	
	}

   
  
	private static int divideShift(int a, int b)
	{
		return (a / b) >> 16; 
	}
	


	/**
	 * Cells are 8 units, so buf1[0] = 100 << 16 gives gridOriginX = 12. Screen cell 0 sits two
	 * cells up and left, which makes index 14 (2 + 2*6) the cell holding buf1.
	 */
	private static void buildGrid(int CX, int CY)
	{
		
		gridOriginX = divideShift(buf1[0], 8);
		gridOriginY = divideShift(buf1[1], 8);
	
		gridScreenX[0] = scaleUpHigh(gridOriginX * 8 << 16) - CX - scaleSize(22) * 2;
		gridScreenY[0] = scaleUpHighBy(gridOriginY * 8 << 16) - CY - scaleSizeBy(22) * 2;

		int iv0 = 0;

		int cy = gridScreenY[0];
	
		for(int i=0; i < 6; i++)
		{
			int cx = gridScreenX[0];
			for (int j=0; j < 6; j++)
			{
				gridTiles[i+(j*6)] = tileKind(i-2, j-2);
				gridHeights[i+(j*6)] = 1000;	
				gridScreenX[iv0] = cx;
				cx += scaleSize(22);
				gridScreenY[iv0] = cy;
				iv0++;				
			}
			cy += scaleSizeBy(22);
		}
		
		// the centre cell is the reference height
		gridHeights[14]=0;
		
		for(int x = 0; x < 6; x++)	   
		{
			for(int y = 0; y < 6; y++)
			{
				int DX = x + y*6;		
				if (x != 2 || y != 2)
				{
					gridHeights[x + y*6] = computeGridHeight(x, y);	
				}				

				gridColors[DX] = colorFor(gridHeights[x + y*6]);				
			}
		}
	}

	private static int colorFor(short value)
	{
				if (value == 0)	return 0x9EFF99;
				else if (value > 0)	return 0xFF9B59;
				else return 0x5BB5FF;					
	}
	
	/**
	 * Height relative to the centre cell (2, 2): walks along the row toward column 2, then along
	 * column 2 toward row 2, adding or taking 5 per wall bit on each tile passed. The cell's own
	 * tile is not counted; the centre tile is.
	 */
	private static short computeGridHeight(int _i, int _bim) 
	{		
		int delta = 5;
		int mu = signum(_i - 2);
		int nu = signum(_bim - 2);
		short z = 0;
		
		

		while(mu * (_i - 2) > 0 && mu != 0)
		{
			if ((gridTiles[_i-mu + _bim * 6]&4)>0) 
			{
				if (mu > 0) z-= delta;
				else if (mu < 0) z+= delta;
			}
			if ((gridTiles[_i-mu + _bim * 6]&8)>0) 
			{
				if (mu > 0) z+= delta;
				else if (mu < 0) z-= delta;
			}			
			
			_i-=mu;
		}
		
		while(nu * (_bim - 2) > 0 && nu != 0)
		{
			if ((gridTiles[_i + (_bim-nu) * 6]&1)>0) 
			{
				if (nu > 0) z-= delta;
				else if (nu < 0) z+= delta;
			}			
			
			if ((gridTiles[_i + (_bim-nu) * 6]&2)>0) 
			{
				if (nu > 0) z+= delta;
				else if (nu < 0) z-= delta;
			}
			
			_bim-=nu;
		}		
		return z;
	}	

	/**
	 * Returns a bit set from two signs: bit 4 when wallValA is positive, 8 when negative, 1 when
	 * wallValB is positive, 2 when negative, so 10 is 8|2. Off-board cells, empty blocks (mask
	 * 65535) and points whose tval bit is set all give 0.
	 */
	private static int tileKind(int _cmp2, int _im)
	{
		// A grid cell is 8 units and a board block is 16, so x = 40, y = 24 is block (2, 1), bit
		// 32768 >> 8 of row 8 in that block's tval entries.
		int x = (gridOriginX + _cmp2)*8;
		int y = (gridOriginY + _im)*8;
		int xcb = x >> 4;
		int ycb = y >> 4;
		int bInd = xcb + ycb * boardWidth; 

		if (x < 0 || y < 0) return 0;
		if (xcb >= boardWidth || ycb >= boardHeight) return 0;		
		
		bInd = mask[bInd] & 0xffff;
		if (bInd == 65535) return 0;		
		if ((tval[(bInd << 4) + (y & 0xf)] & (32768 >> (x & 0xf))) != 0) return 0;
		
		int	p = ival[bInd] * 3;
		if (p < 0 || p + 1 >= dval2.length) return 0;
		
		int wallValA = dval2[p];
		int wallValB = dval2[p + 1];

		if (wallValA < 0) {
		
			if(wallValB < 0)		return 10;
			else if(wallValB == 0)  return 8;
			else	return 9;
		}
		else if (wallValA == 0)
		{
			if(wallValB < 0)		return 2;
			else if(wallValB == 0)	return 0;
			else	return 1;
		}
		else
		{
			if(wallValB < 0)		return 6;
			else if(wallValB == 0)  return 4;
			else	return 5;
		}	

	}	

	private static void drawGridLines(Graphics im, int cols, int rows)
	{
		if (gameState != 0) return;
		
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols - 1; c++)
			{
				int from = r * cols + c;
				int to = from + 1;
				setPaintColor(im, gridColors[from]);
				im.drawLine(gridScreenX[from], gridScreenY[from], gridScreenX[to], gridScreenY[to]);
			}
		}
		
		for(int c = 0; c < cols; c++)
		{
			for(int r = 0; r < rows - 1; r++)
			{
				int from = c + r * cols;
				int to = from + cols;
				setPaintColor(im, gridColors[from]);
				im.drawLine(gridScreenX[from], gridScreenY[from], gridScreenX[to], gridScreenY[to]);
			}
		}
	}
	
	// moving dots along the grid lines, speed depends on the height difference
	private static void drawGridDots(Graphics im, int cols, int rows)
	{
		if (gameState != 0) return;
		
		int from = 0;
		setPaintColor(im, -1);
		
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols - 1; c++)
			{
				int to = from + 1;
				// Weights always sum to 65536 and the weight that grows with animPhase belongs to
				// the lower end, so dots run downhill, faster on steeper edges. Equal heights
				// leave the dot fixed on the 'to' end.
				int diff = gridHeights[to] - gridHeights[from];
				int wTo;
				int wFrom;
				if (diff < 0)
				{
					// With diff = -5 and animPhase = 10, wTo is 10000, so the dot sits about 15%
					// of the way from 'from'.
					wTo = -diff * 200 * animPhase % 65536;
					wFrom = 65536 - wTo;
				}
				else
				{
					wFrom = diff * 200 * animPhase % 65536;
					wTo = 65536 - wFrom;
				}
				int px = wFrom * gridScreenX[from] + wTo * gridScreenX[to] >> 16;
				int py = wFrom * gridScreenY[from] + wTo * gridScreenY[to] >> 16;
				im.drawLine(px - 1, py, px, py);
				// Together with the extra increment after the row, this skips the last column,
				// which has no right-hand neighbour.
				from++;
			}
			from++;
		}
		
		for(int c = 0; c < cols; c++)
		{
			for(int r = 0; r < rows - 1; r++)
			{
				int top = c + r * cols;
				int bottom = top + cols;
				int diff = gridHeights[bottom] - gridHeights[top];
				int wBottom;
				int wTop;
				if (diff < 0)
				{
					wBottom = -diff * 200 * animPhase % 65536;
					wTop = 65536 - wBottom;
				}
				else
				{
					wTop = diff * 200 * animPhase % 65536;
					wBottom = 65536 - wTop;
				}
				int px = wTop * gridScreenX[top] + wBottom * gridScreenX[bottom] >> 16;
				int py = wTop * gridScreenY[top] + wBottom * gridScreenY[bottom] >> 16;
				im.drawLine(px, py - 1, px, py);
			}
		}
	}
	
	private static int valueAt(int index)
	{
		return valueTable[index];
	}
	
	private static void beginFlight()
	{
		if (isBlocked(playerPos))
		{
			cancelLaunch();
			return;
		}

		setRefresh(true);
		dragVelocityX = 0;
		dragVelocityY = 0;
	
		launchTimer = 0;
		// Only variant 0 keeps its bounce setting.
		if (gameVariant != 0) allowBounce = false;		
		
		landed = false;

		dragAngle = angleOfFixed(buf1[0]-playerPos[0], buf1[1]-playerPos[1]);
		targetAngle = angleOfFixed(referencePoint[0]-playerPos[0], referencePoint[1]-playerPos[1]);
	
		gyroValceX = cosFixed(dragAngle);
		gyroValceY = sinFixed(dragAngle);
		angleFrom = dragAngle;		
		
		updateHeading();
		
		if (gameState == 0) updateStance();
		
		setScreen(0);
		
		stateFlags |= 2;
		
		int tst = (int)(65536L * cosFixed(launchAngle*4096/360) * launchPower / 77824L);
		
		int dShow = tst >= 0 ? -1 : 1;
		
		// For |tst| = 32768 vlc is 2 and chg is half a turn of opposite sign; a vlc of 0 keeps the
		// full 65536.
		int vlc = 4-(abs(tst) >> 14);	
		int chg = 65536 * dShow;
		if (vlc != 0) chg/=vlc;
		
		applySpin(chg);
		
		// probe point a fixed distance ahead in the aim direction
		copyVector(aimDelta, buf1);
		subtractVector(aimDelta, playerPos);
		aimDelta[2] = 0;
		copyVector(probePoint, aimDelta);
		normalizeVector(probePoint);
		scaleVector(probePoint, 655360);
		offsetVector(probePoint, 0, -4096);
		addVector(probePoint, playerPos);
		
		int terrain = terrainAt(probePoint);
		removeVerticalSpeed = !isFlagSet(terrain) && terrain != 4 ? false : false;
		
		updateCar();

		startFinish();
	}
	
	private static void resetFrames()
	{
		for (int i=0; i < 83; i++)	frameData[i] = new byte[200];
		for (int i=0; i < 83; i++)	frameSizes[i] = 0;	
	}
	
	private static void setPixel(int x, int y, int val)
	{
		// 65 values per x, so y must stay within 0..64.
		int t = x *65 + y;
		pixelData[t] = (byte)val;
	}
	
	
	
	private static byte getPixel(int x, int y)
	{
		int r = x *65 + y;
		return pixelData[r];
	}
	
	private static void resetPoints()
	{
		pointCount = 0;
	}

	
	private static void addPoint(int x, int y, int _dir)
	{
		// pointCount must stay below the length of these arrays; nothing here checks it.
		spriteSheetH[pointCount] = (short)x;
		spriteSheetI[pointCount] = (short)y;
		spriteSheetJ[pointCount] = (short)_dir;
		vertexFlags[pointCount] = 0;
		pointCount++;
	}
	
	// sorts the points by row, then column, and marks the first and last point of each row
	private static void sortPoints()
	{
		boolean sw;

	
		do
		{
			sw = false;
			for(int i=0; i < pointCount-1; i++)
			{
				// Bubble sort by row, then column; vertexFlags are not swapped, as all are still 0
				// here.
				if (spriteSheetI[i]  >  spriteSheetI[i + 1] || (spriteSheetI[i]  ==  spriteSheetI[i + 1] && spriteSheetH[i] > spriteSheetH[i + 1]))
				{
			
					short y = spriteSheetI[i];
					short x = spriteSheetH[i];
					short _dir = spriteSheetJ[i];

					spriteSheetI[i] = spriteSheetI[i+1];
					spriteSheetI[i+1] = y;
					
					spriteSheetH[i] = spriteSheetH[i+1];
					spriteSheetH[i+1] = x;
					
					spriteSheetJ[i] = spriteSheetJ[i+1];
					spriteSheetJ[i+1] = _dir;
					
					sw = true;
				}
			}
		} while(sw);
		
		short oy = -1;
		int i0  = -1;
				
		for(int i=0; i < pointCount; i++)
		{
			if (spriteSheetI[i] != oy)
			{	
				int i1 = i-1;
				if  (i0 != -1 && i1 != -1)
				{
					int cx = i1  - i0 + 1;
					if (cx > 1)
					{
						vertexFlags[i0] =  2;			
						vertexFlags[i1] =  3;		
					}
				}				
				i0 = i;
				oy = spriteSheetI[i];
			}
			else
			{
				// Inner points alternate by their overall index, not their position in the row.
				// Rows of more than one point then get 2 on the first point and 3 on the last.
				vertexFlags[i] = (byte)(i&1);
			}
		}			
		
		
		// Closes the final row, which the loop never reaches a row change for.
		int i1 = pointCount-1;
		if  (i0 != -1 && i1 != -1)
		{
			int cx = i1  - i0 + 1;
			if (cx > 1)
			{
					vertexFlags[i0] =  2;			
					vertexFlags[i1] =  3;		
			}
		}		
			
		
	}
			
	
	
	private static void buildPoints()
	{
		resetPoints();

		int sc = 491520;
		
		for(int i=0; i <= 64; i++)
		{	
			int ix = i;
			byte prev = pixelData[ix];			
			ix += 65;
			
			for(int i0=1; i0 < 83; i0++)
			{
				byte v2 = pixelData[ix];
				
				if (v2 != 4 && v2 != 5 && prev == 4)
				{
					// The point marks where a run of 4s ends on a value other than 4 or 5.
					int is = ix;
					int top;
					// walk back up over the run of 4s, at most 14 rows
					for (top = i0 - 1; top > 0 && top > i0 - 15; top--)
					{
						is -= 65;
						if (pixelData[is] != 4)
						{
							break;
						}
					}
					
					// x runs from 480 at column 0 to 0 at column 64 (491520 is 7.5 in 16.16). If
					// rows 5..7 hold 4 and row 8 ends them, top stops at 4 and the third value is
					// (8-4)*2 = 8.
					addPoint(480 - (i * sc >> 16), 166 - 2 * (i0 + 1), (i0 - top) * 2);
				}
				prev = v2;
				ix += 65;
			}					
		}

		sortPoints();
	}     
	
}
