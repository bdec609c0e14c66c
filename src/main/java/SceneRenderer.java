/*
 * Records positions that Game reports during a simulated flight as up to six colored paths, and
 * draws them with flat-shaded models, line segments and marker dots through a fixed-point 3D
 * projection onto an MIDP Graphics. startPath stores a start state and sets phase 0. Each call to
 * step then runs one frame of a phase machine that copies that state, samples Game positions into
 * pathPoints, pads the path once it ends and, in later phases, swings and pulls back the camera.
 * render reads the same static fields and sends every shape through drawModel, drawWireframe or
 * drawDot, which share the sine table, the projected buffer and the color cache. The constructor
 * must run before any drawing, since it builds the models and buffers and stores the sine table,
 * and screenWidth and screenHeight must hold real sizes by then.
 */
import javax.microedition.lcdui.Graphics;

class SceneRenderer {
	/**
	 * A value of 0 makes render draw the marker dots; any other value makes it draw the recorded
	 * paths instead.
	 */
	private static byte mode;
	/**
	 * These stay -1 until set from outside. Projection centers on half of each size and scales
	 * both axes by the width, and fillScanlines stops at the height.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	/**
	 * The color fillScanlines last passed to setColor, so that faces sharing a color skip the
	 * call.
	 */
	private static int lastColor;
	/**
	 * Screen x and y of each projected point, at a stride of 3 with the third slot unused. An x of
	 * Integer.MIN_VALUE marks a point behind the near plane, and its y is then left stale.
	 */
	private static int[] projected;
	/**
	 * View-space coordinates of each model vertex, shifted down 7 bits, read only when a face
	 * crosses the near plane.
	 */
	private static int[] viewCoords;
	/**
	 * Holds the three view-space vertices of a face being clipped; only the first nine slots are
	 * read.
	 */
	private static int[] triScratch = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Holds the x,y pairs of the triangle being filled; only the first six slots are used.
	 */
	private static int[] edgeScratch = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] mainModel;
	private static int[] targetModel;
	private static int[] altModel;
	private static int[] stumpModel;
	private static int posX;
	private static int posY;
	private static int posZ;
	private static int velX;
	private static int velY;
	private static int velZ;
	private static int startX;
	private static int startY;
	private static int startZ;
	private static int startVelX;
	private static int startVelY;
	private static int startVelZ;
	/**
	 * Counts steps from phase 0 onward; startPath and resetCamera park it at 10000 until phase 0
	 * zeroes it.
	 */
	private static int timer;
	/**
	 * Current step of the machine in step(): 0 start, 1 sample, 2 pad after the flight ends, and 3
	 * to 6 wait, turn, pull back and hold.
	 */
	public static int phase;
	/**
	 * Six paths of 151 points, each stored as x,y,z in Game units shifted down 18 bits. Slots past
	 * a path's count hold copies of its last position.
	 */
	private static int[][] pathPoints;
	/**
	 * Number of recorded points per path, saved when the path crosses the y threshold or after
	 * sampling ends.
	 */
	private static int[] pathCounts;
	/**
	 * Points recorded for the current path. It never exceeds 150, so the moving tip slot at index
	 * pointCount is at most 150 and fits in 453 ints.
	 */
	private static int pointCount;
	private static int lastCount;
	/**
	 * tilt and angle are angles of 256 steps per turn: every sine lookup masks them with 0xFF and
	 * adds 64, a quarter turn, to get the cosine.
	 */
	public static int tilt;
	public static int angle;
	/**
	 * Added to each point's view depth, so a larger value moves the camera back.
	 */
	private static int cameraDistance;
	/**
	 * True from startPath until the next step, so render draws no path from a slot that has not
	 * been reset yet.
	 */
	private static boolean pathPending;
	private static int lastPath;
	private static int[] sinTable;
	private static GameCanvas gameCanvas;
	public static int currentPath;
	/**
	 * Per path, the position Game.positionAtY returned when the path crossed the y threshold.
	 */
	private static int[][] pathStarts;
	/**
	 * Marker positions in Game units; render shifts them down 18 bits, as paths are.
	 */
	public static int[][] markers;
	private static boolean pathLooped;
	/**
	 * Highest marker index render draws; markers 0 through this index are all drawn.
	 */
	private static int markerCount = 0;

	public SceneRenderer(int[] table, GameCanvas canvas) {
		// These are static fields, so building another renderer replaces the shared arrays.
		this.pathPoints = new int[6][453];
		this.pathCounts = new int[6];
		// Must run first, since it also allocates projected and viewCoords used by every draw
		// method.
		buildModels();
		sinTable = table;
		gameCanvas = canvas;
		lastPath = 0;
		pathStarts = new int[6][2];
		markers = new int[6][2];
		mode = 0;
	}

	public static byte getMode() {
		return mode;
	}

	public static void setMode(byte newMode) {
		mode = newMode;
	}

	/**
	 * Setting index i also makes render draw every marker below i, so lower markers should already
	 * hold positions. The index must be below 6 for markers and the color table.
	 */
	public static void setMarker(int index, int x, int y) {
		markers[index][0] = x;
		markers[index][1] = y;
		markerCount = index;
	}

	/**
	 * These values only last until the next step, whose phase 0 overwrites tilt, angle and
	 * cameraDistance.
	 */
	public static void resetCamera() {
		timer = 10000;
		phase = 0;
		tilt = -46;
		angle = 0;
		cameraDistance = 1638400;
	}

	/**
	 * Samples nothing itself; the next step copies these values into the live position and
	 * velocity in phase 0.
	 */
	public static void startPath(int newStartX, int newStartY, int newStartZ, int newStartVelX, int newStartVelY, int newStartVelZ,
			int newPath) {
		startX = newStartX;
		startY = newStartY;
		startZ = newStartZ;
		startVelX = newStartVelX;
		startVelY = newStartVelY;
		startVelZ = newStartVelZ;
		timer = 10000;
		phase = 0;
		if (Game.singlePathMode) {
			angle = 0;
			tilt = -58;
		} else {
			angle = 132;
			tilt = -53;
		}
		cameraDistance = 2048000;
		currentPath = newPath;
		// Hides paths in render until step runs phase 0 and resets the point count.
		pathPending = true;
		lastPath = newPath;
		pathLooped = false;
	}

	/**
	 * Runs one frame of the machine. Phase 2 and phase 6 keep padding the path and advancing Game
	 * while currentPath is below 6, so phases 3 to 5 are reached only with a currentPath of 6 or
	 * more.
	 */
	public static void step() {
		// One buffer serves both samples taken in phase 1.
		int[] buf = new int[3];
		// Any exception, such as a path index of 6 or more, ends this
		// step silently. The phase is not advanced, and fields already assigned keep their new
		// values.
		try {
			switch (phase) {
			case 0: {
				// Repeats the camera setup of startPath, so a step after resetCamera, which also
				// sets phase 0, replaces its tilt and distance with these.
				timer = 0;
				posX = startX;
				posY = startY;
				posZ = startZ;
				velX = startVelX;
				velY = startVelY;
				velZ = startVelZ;
				pointCount = 0;
				cameraDistance = 2048000;
				if (Game.singlePathMode) {
					angle = 0;
					tilt = -58;
				} else {
					angle = 132;
					tilt = -53;
				}
				phase = 1;
				pathPending = false;
				break;
			}
			// Samples the ball twice per step, before and after one advance, and saves positions
			// shifted down 18 bits. Samples with negative y are not recorded.
			// Nor are first samples once slot 150 is reached: the moving tip stays there.
			case 1: {
				Game.getBallPosition(buf);
				if (buf[1] >= 0 && pointCount < 150) {
					posX = buf[0];
					posY = buf[1];
					posZ = buf[2];
					pathPoints[currentPath][pointCount * 3 + 0] = posX >> 18;
					pathPoints[currentPath][pointCount * 3 + 1] = posY >> 18;
					pathPoints[currentPath][pointCount * 3 + 2] = posZ >> 18;
					pointCount++;
				}
				// Taken from the first sample even when that sample had a negative y and was not
				// recorded.
				int prevY = buf[1];
				Game.advance(Game.timeStep);
				Game.getBallPosition(buf);
				if (buf[1] >= 0) {
					posX = buf[0];
					posY = buf[1];
					posZ = buf[2];
					// The second sample goes into slot pointCount without advancing it, so it
					// forms the moving tip that the next step's first sample overwrites.
					pathPoints[currentPath][pointCount * 3 + 0] = posX >> 18;
					pathPoints[currentPath][pointCount * 3 + 1] = posY >> 18;
					pathPoints[currentPath][pointCount * 3 + 2] = posZ >> 18;
					if (posZ < 0) {
						posZ = 0;
						velZ = -velZ;
					}
					pathPending = false;
					// Compares whole units after the 16-bit shift, so it fires only on the step
					// where y goes from below 1006 to 1006 or more: for example, 1005.9 and then
					// 1006.2 give 1005 < 1006 and 1006 >= 1006.
					if (prevY >> 16 < 1006 && buf[1] >> 16 >= 1006) {
						// 65798144 is 1004 shifted left 16 bits, in the same units as the y values
						// tested above.
						pathStarts[currentPath] = Game.positionAtY(65798144);
						pathLooped = true;
						// Padding every slot up to 150 with the tip lets render draw count+1
						// points without reading points left from an earlier run in this slot.
						for (int pt = pointCount; pt < 151; ++pt) {
							pathPoints[currentPath][pt * 3 + 0] = posX >> 18;
							pathPoints[currentPath][pt * 3 + 1] = posY >> 18;
							pathPoints[currentPath][pt * 3 + 2] = posZ >> 18;
						}
						pathCounts[currentPath] = pointCount;
						lastCount = pointCount;
					}
				}
				++timer;
				// 71041024 is 1084 shifted left 16. posY only changes on samples with y >= 0, so a
				// negative sample cannot end this phase.
				if (posY >= 71041024) {
					phase = 2;
					break;
				}
				break;
			}
			case 2: {
				++timer;
				// Positions are no longer sampled here, so posX, posY and posZ stay at the last
				// sample while Game keeps advancing.
				if (currentPath < 6) {
					for (int pt = pointCount; pt < 151; ++pt) {
						pathPoints[currentPath][pt * 3 + 0] = posX >> 18;
						pathPoints[currentPath][pt * 3 + 1] = posY >> 18;
						pathPoints[currentPath][pt * 3 + 2] = posZ >> 18;
					}
					pathCounts[currentPath] = pointCount;
					lastCount = pointCount;
					Game.advance(Game.timeStep);
					break;
				}
				phase = 3;
				break;
			}
			case 3: {
				++timer;
				// timer kept counting through phase 1, so after a long enough flight this phase
				// ends on its first step.
				if (timer > 20) {
					phase = 4;
					break;
				}
				break;
			}
			case 4: {
				// Wraps at 256. Starting from 132, eight steps give 140, 148 and so on up to 196
				// >= 191; starting from 0 it takes 24 steps to reach 192.
				angle += 8;
				angle &= 0xFF;
				if (angle >= 191) {
					timer = 0;
					phase = 5;
					break;
				}
				break;
			}
			case 5: {
				// Starting from 2048000, thirteen steps reach 4177920 >= 4096000.
				cameraDistance += 163840;
				if (cameraDistance >= 4096000) {
					phase = 6;
					break;
				}
				break;
			}
			case 6: {
				++timer;
				// Same work as phase 2, but the machine never leaves this phase; onKey moves the
				// camera only here.
				if (currentPath < 6) {
					for (int pt = pointCount; pt < 151; ++pt) {
						pathPoints[currentPath][pt * 3 + 0] = posX >> 18;
						pathPoints[currentPath][pt * 3 + 1] = posY >> 18;
						pathPoints[currentPath][pt * 3 + 2] = posZ >> 18;
					}
					pathCounts[currentPath] = pointCount;
					lastCount = pointCount;
					Game.advance(Game.timeStep);
					break;
				}
				break;
			}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shapes are painted in call order with no depth sorting, so later calls cover earlier ones;
	 * the three stump models come last and appear on top.
	 */
	public static void render(Graphics graphics) {
		final int[] colors = { 16777215, 16711680, 16776960, 255, 65280, 16750848 };
		final int[] darkColors = { 10066329, 10027008, 10066176, 153, 39168, 10044416 };
		final int[] lineA = { -89, 221, 0, 89, 221, 0 };
		final int[] lineB = { -39, 221, 0, -39, 282, 0 };
		final int[] lineC = { 39, 221, 0, 39, 282, 0 };
		final int[] lineD = { -39, 251, 0, 39, 251, 0 };
		// Every call uses the same camera: a pivot at model x 0, y 202, with cameraDistance added
		// to depth.
		drawModel(graphics, mainModel, 0, 0, tilt, angle, 0, 202, cameraDistance);
		if (Game.singlePathMode) {
			drawModel(graphics, altModel, 0, 0, tilt, angle, 0, 202, cameraDistance);
		}
		// Each line array holds two points, so a count of 1 draws one segment.
		drawWireframe(graphics, lineA, 1, 16777215, tilt, angle, 0, 202, cameraDistance);
		drawWireframe(graphics, lineD, 1, 16777215, tilt, angle, 0, 202, cameraDistance);
		drawWireframe(graphics, lineB, 1, 16777215, tilt, angle, 0, 202, cameraDistance);
		drawWireframe(graphics, lineC, 1, 16777215, tilt, angle, 0, 202, cameraDistance);
		if (mode == 0) {
			for (int mi = 0; mi <= markerCount; ++mi) {
				// Marker mi uses color mi, so markerCount must stay below 6.
				drawDot(graphics, markers[mi][0] >> 18, markers[mi][1] >> 18, 0, 6, colors[mi], tilt, angle, 0, 202, cameraDistance);
			}
		} else if (!pathPending) {
			if (currentPath < 6) {
				if (currentPath > 0) {
					// In singlePathMode only the current path is shown; otherwise the finished
					// paths before it are drawn with their saved counts.
					if (Game.singlePathMode) {
						drawWireframe(graphics, pathPoints[currentPath], pointCount, colors[currentPath], tilt, angle, 0, 202, cameraDistance);
					} else {
						for (int pi = 0; pi < currentPath; ++pi) {
							drawWireframe(graphics, pathPoints[pi], pathCounts[pi], colors[pi], tilt, angle, 0, 202, cameraDistance);
						}
					}
				}
				// Uses the live pointCount, so the tip at slot pointCount is included while
				// sampling goes on.
				drawWireframe(graphics, pathPoints[currentPath], pointCount, colors[currentPath], tilt, angle, 0, 202, cameraDistance);
				if (pathLooped) {
				}
			} else if (Game.singlePathMode) {
				// Reached only when currentPath is 6 or more, so the path shown is the one at
				// index lastPath.
				drawWireframe(graphics, pathPoints[lastPath], pointCount, colors[lastPath], tilt, angle, 0, 202, cameraDistance);
			} else {
				for (int pi = 0; pi <= lastPath; ++pi) {
					drawWireframe(graphics, pathPoints[pi], pathCounts[pi], colors[pi], tilt, angle, 0, 202, cameraDistance);
				}
			}
		}
		// The same model is drawn at x offsets -3, 0 and 3, all at y 251.
		drawModel(graphics, stumpModel, -3, 251, tilt, angle, 0, 202, cameraDistance);
		drawModel(graphics, stumpModel, 0, 251, tilt, angle, 0, 202, cameraDistance);
		drawModel(graphics, stumpModel, 3, 251, tilt, angle, 0, 202, cameraDistance);
	}

	// Model layout: [0] offset of the counts, [1] vertex offset, [2] face offset, [3] color offset
	private static void buildModels() {
		// viewCoords holds 150 vertices of three ints. drawWireframe writes count+1 points into
		// projected, so it holds 151, for a path's count of up to 150.
		projected = new int[453];
		viewCoords = new int[450];
		// Each array's size is 6 (four offsets and two counts) plus 3 ints per vertex, 4 per face
		// and 1 color per face: for this model, 6 + 12 + 8 + 2 = 28.
		final int eVerts = 4;
		final int eFaces = 2;
		mainModel = new int[6 + eVerts * 3 + eFaces * 4 + eFaces * 1];
		mainModel[0] = 4;
		mainModel[1] = 6;
		mainModel[2] = 6 + eVerts * 3;
		mainModel[3] = 6 + eVerts * 3 + eFaces * 4;
		mainModel[mainModel[0] + 0] = eVerts;
		mainModel[mainModel[0] + 1] = eFaces;
		mainModel[mainModel[1] + 0 + 0] = -39;
		mainModel[mainModel[1] + 0 + 1] = 282;
		mainModel[mainModel[1] + 0 + 2] = 0;
		mainModel[mainModel[1] + 3 + 0] = 39;
		mainModel[mainModel[1] + 3 + 1] = 282;
		mainModel[mainModel[1] + 3 + 2] = 0;
		mainModel[mainModel[1] + 6 + 0] = 39;
		mainModel[mainModel[1] + 6 + 1] = -282;
		mainModel[mainModel[1] + 6 + 2] = 0;
		mainModel[mainModel[1] + 9 + 0] = -39;
		mainModel[mainModel[1] + 9 + 1] = -282;
		mainModel[mainModel[1] + 9 + 2] = 0;
		// A face is four ints: drawModel skips the first, then reads three vertex offsets equal to
		// vertex index times 3, so 6 is vertex 2. These two faces split the quad into triangles of
		// the same winding.
		mainModel[mainModel[2] + 0 + 0] = 0;
		mainModel[mainModel[2] + 0 + 1] = 6;
		mainModel[mainModel[2] + 0 + 2] = 3;
		mainModel[mainModel[2] + 0 + 3] = 0;
		mainModel[mainModel[2] + 4 + 0] = 0;
		mainModel[mainModel[2] + 4 + 1] = 9;
		mainModel[mainModel[2] + 4 + 2] = 6;
		mainModel[mainModel[2] + 4 + 3] = 0;
		// Colors go straight to Graphics.setColor, which ignores the top byte.
		mainModel[mainModel[3] + 0] = -4411260;
		mainModel[mainModel[3] + 1] = -4411260;
		final int fVerts = 10;
		final int fFaces = 6;
		// Ten vertices and six faces, in the same layout as mainModel.
		targetModel = new int[6 + fVerts * 3 + fFaces * 4 + fFaces * 1];
		targetModel[0] = 4;
		targetModel[1] = 6;
		targetModel[2] = 6 + fVerts * 3;
		targetModel[3] = 6 + fVerts * 3 + fFaces * 4;
		targetModel[targetModel[0] + 0] = fVerts;
		targetModel[targetModel[0] + 1] = fFaces;
		targetModel[targetModel[1] + 0 + 0] = -39;
		targetModel[targetModel[1] + 0 + 1] = 251;
		targetModel[targetModel[1] + 0 + 2] = 0;
		targetModel[targetModel[1] + 3 + 0] = 39;
		targetModel[targetModel[1] + 3 + 1] = 251;
		targetModel[targetModel[1] + 3 + 2] = 0;
		targetModel[targetModel[1] + 6 + 0] = 39;
		targetModel[targetModel[1] + 6 + 1] = -282;
		targetModel[targetModel[1] + 6 + 2] = 0;
		targetModel[targetModel[1] + 9 + 0] = -39;
		targetModel[targetModel[1] + 9 + 1] = -282;
		targetModel[targetModel[1] + 9 + 2] = 0;
		targetModel[targetModel[1] + 12 + 0] = 312;
		targetModel[targetModel[1] + 12 + 1] = 251;
		targetModel[targetModel[1] + 12 + 2] = 0;
		targetModel[targetModel[1] + 15 + 0] = 312;
		targetModel[targetModel[1] + 15 + 1] = -282;
		targetModel[targetModel[1] + 15 + 2] = 0;
		targetModel[targetModel[1] + 18 + 0] = -312;
		targetModel[targetModel[1] + 18 + 1] = 251;
		targetModel[targetModel[1] + 18 + 2] = 0;
		targetModel[targetModel[1] + 21 + 0] = -312;
		targetModel[targetModel[1] + 21 + 1] = -282;
		targetModel[targetModel[1] + 21 + 2] = 0;
		targetModel[targetModel[1] + 24 + 0] = -312;
		targetModel[targetModel[1] + 24 + 1] = 564;
		targetModel[targetModel[1] + 24 + 2] = 0;
		targetModel[targetModel[1] + 27 + 0] = 312;
		targetModel[targetModel[1] + 27 + 1] = 564;
		targetModel[targetModel[1] + 27 + 2] = 0;
		targetModel[targetModel[2] + 0 + 0] = 0;
		targetModel[targetModel[2] + 0 + 1] = 15;
		targetModel[targetModel[2] + 0 + 2] = 12;
		targetModel[targetModel[2] + 0 + 3] = 3;
		targetModel[targetModel[2] + 4 + 0] = 0;
		targetModel[targetModel[2] + 4 + 1] = 6;
		targetModel[targetModel[2] + 4 + 2] = 15;
		targetModel[targetModel[2] + 4 + 3] = 3;
		targetModel[targetModel[2] + 8 + 0] = 0;
		targetModel[targetModel[2] + 8 + 1] = 9;
		targetModel[targetModel[2] + 8 + 2] = 0;
		targetModel[targetModel[2] + 8 + 3] = 18;
		targetModel[targetModel[2] + 12 + 0] = 0;
		targetModel[targetModel[2] + 12 + 1] = 21;
		targetModel[targetModel[2] + 12 + 2] = 9;
		targetModel[targetModel[2] + 12 + 3] = 18;
		targetModel[targetModel[2] + 16 + 0] = 0;
		targetModel[targetModel[2] + 16 + 1] = 27;
		targetModel[targetModel[2] + 16 + 2] = 24;
		targetModel[targetModel[2] + 16 + 3] = 18;
		targetModel[targetModel[2] + 20 + 0] = 0;
		targetModel[targetModel[2] + 20 + 1] = 18;
		targetModel[targetModel[2] + 20 + 2] = 12;
		targetModel[targetModel[2] + 20 + 3] = 27;
		targetModel[targetModel[3] + 0] = -8087744;
		targetModel[targetModel[3] + 1] = -8087744;
		targetModel[targetModel[3] + 2] = -8087744;
		targetModel[targetModel[3] + 3] = -8087744;
		targetModel[targetModel[3] + 4] = -9932482;
		targetModel[targetModel[3] + 5] = -9932482;
		final int gVerts = 4;
		final int gFaces = 2;
		// Same quad shape as mainModel but 6 units wide; render draws it only in singlePathMode.
		altModel = new int[6 + gVerts * 3 + gFaces * 4 + gFaces * 1];
		altModel[0] = 4;
		altModel[1] = 6;
		altModel[2] = 6 + gVerts * 3;
		altModel[3] = 6 + gVerts * 3 + gFaces * 4;
		altModel[altModel[0] + 0] = gVerts;
		altModel[altModel[0] + 1] = gFaces;
		altModel[altModel[1] + 0 + 0] = -3;
		altModel[altModel[1] + 0 + 1] = 282;
		altModel[altModel[1] + 0 + 2] = 0;
		altModel[altModel[1] + 3 + 0] = 3;
		altModel[altModel[1] + 3 + 1] = 282;
		altModel[altModel[1] + 3 + 2] = 0;
		altModel[altModel[1] + 6 + 0] = 3;
		altModel[altModel[1] + 6 + 1] = -282;
		altModel[altModel[1] + 6 + 2] = 0;
		altModel[altModel[1] + 9 + 0] = -3;
		altModel[altModel[1] + 9 + 1] = -282;
		altModel[altModel[1] + 9 + 2] = 0;
		altModel[altModel[2] + 0 + 0] = 0;
		altModel[altModel[2] + 0 + 1] = 6;
		altModel[altModel[2] + 0 + 2] = 3;
		altModel[altModel[2] + 0 + 3] = 0;
		altModel[altModel[2] + 4 + 0] = 0;
		altModel[altModel[2] + 4 + 1] = 9;
		altModel[altModel[2] + 4 + 2] = 6;
		altModel[altModel[2] + 4 + 3] = 0;
		altModel[altModel[3] + 0] = 1727987712;
		altModel[altModel[3] + 1] = 1727987712;
		final int hVerts = 8;
		final int hFaces = 10;
		// A box 1 by 1 across and 19 tall; its ten faces cover the top at z 19 and the four sides,
		// and no face lies at z 0.
		stumpModel = new int[6 + hVerts * 3 + hFaces * 4 + hFaces * 1];
		stumpModel[0] = 4;
		stumpModel[1] = 6;
		stumpModel[2] = 6 + hVerts * 3;
		stumpModel[3] = 6 + hVerts * 3 + hFaces * 4;
		stumpModel[stumpModel[0] + 0] = hVerts;
		stumpModel[stumpModel[0] + 1] = hFaces;
		stumpModel[stumpModel[1] + 0 + 0] = -1;
		stumpModel[stumpModel[1] + 0 + 1] = 0;
		stumpModel[stumpModel[1] + 0 + 2] = 19;
		stumpModel[stumpModel[1] + 3 + 0] = 0;
		stumpModel[stumpModel[1] + 3 + 1] = 0;
		stumpModel[stumpModel[1] + 3 + 2] = 19;
		stumpModel[stumpModel[1] + 6 + 0] = 0;
		stumpModel[stumpModel[1] + 6 + 1] = -1;
		stumpModel[stumpModel[1] + 6 + 2] = 19;
		stumpModel[stumpModel[1] + 9 + 0] = -1;
		stumpModel[stumpModel[1] + 9 + 1] = -1;
		stumpModel[stumpModel[1] + 9 + 2] = 19;
		stumpModel[stumpModel[1] + 12 + 0] = -1;
		stumpModel[stumpModel[1] + 12 + 1] = 0;
		stumpModel[stumpModel[1] + 12 + 2] = 0;
		stumpModel[stumpModel[1] + 15 + 0] = 0;
		stumpModel[stumpModel[1] + 15 + 1] = 0;
		stumpModel[stumpModel[1] + 15 + 2] = 0;
		stumpModel[stumpModel[1] + 18 + 0] = 0;
		stumpModel[stumpModel[1] + 18 + 1] = -1;
		stumpModel[stumpModel[1] + 18 + 2] = 0;
		stumpModel[stumpModel[1] + 21 + 0] = -1;
		stumpModel[stumpModel[1] + 21 + 1] = -1;
		stumpModel[stumpModel[1] + 21 + 2] = 0;
		stumpModel[stumpModel[2] + 0 + 0] = 0;
		stumpModel[stumpModel[2] + 0 + 1] = 6;
		stumpModel[stumpModel[2] + 0 + 2] = 3;
		stumpModel[stumpModel[2] + 0 + 3] = 0;
		stumpModel[stumpModel[2] + 4 + 0] = 0;
		stumpModel[stumpModel[2] + 4 + 1] = 9;
		stumpModel[stumpModel[2] + 4 + 2] = 6;
		stumpModel[stumpModel[2] + 4 + 3] = 0;
		stumpModel[stumpModel[2] + 8 + 0] = 0;
		stumpModel[stumpModel[2] + 8 + 1] = 0;
		stumpModel[stumpModel[2] + 8 + 2] = 3;
		stumpModel[stumpModel[2] + 8 + 3] = 15;
		stumpModel[stumpModel[2] + 12 + 0] = 0;
		stumpModel[stumpModel[2] + 12 + 1] = 0;
		stumpModel[stumpModel[2] + 12 + 2] = 15;
		stumpModel[stumpModel[2] + 12 + 3] = 12;
		stumpModel[stumpModel[2] + 16 + 0] = 0;
		stumpModel[stumpModel[2] + 16 + 1] = 3;
		stumpModel[stumpModel[2] + 16 + 2] = 6;
		stumpModel[stumpModel[2] + 16 + 3] = 18;
		stumpModel[stumpModel[2] + 20 + 0] = 0;
		stumpModel[stumpModel[2] + 20 + 1] = 3;
		stumpModel[stumpModel[2] + 20 + 2] = 18;
		stumpModel[stumpModel[2] + 20 + 3] = 15;
		stumpModel[stumpModel[2] + 24 + 0] = 0;
		stumpModel[stumpModel[2] + 24 + 1] = 6;
		stumpModel[stumpModel[2] + 24 + 2] = 9;
		stumpModel[stumpModel[2] + 24 + 3] = 21;
		stumpModel[stumpModel[2] + 28 + 0] = 0;
		stumpModel[stumpModel[2] + 28 + 1] = 6;
		stumpModel[stumpModel[2] + 28 + 2] = 21;
		stumpModel[stumpModel[2] + 28 + 3] = 18;
		stumpModel[stumpModel[2] + 32 + 0] = 0;
		stumpModel[stumpModel[2] + 32 + 1] = 9;
		stumpModel[stumpModel[2] + 32 + 2] = 0;
		stumpModel[stumpModel[2] + 32 + 3] = 12;
		stumpModel[stumpModel[2] + 36 + 0] = 0;
		stumpModel[stumpModel[2] + 36 + 1] = 9;
		stumpModel[stumpModel[2] + 36 + 2] = 12;
		stumpModel[stumpModel[2] + 36 + 3] = 21;
		stumpModel[stumpModel[3] + 0] = -16777216;
		stumpModel[stumpModel[3] + 1] = -16777216;
		stumpModel[stumpModel[3] + 2] = -16777216;
		stumpModel[stumpModel[3] + 3] = -16777216;
		stumpModel[stumpModel[3] + 4] = -16777216;
		stumpModel[stumpModel[3] + 5] = -16777216;
		stumpModel[stumpModel[3] + 6] = -16777216;
		stumpModel[stumpModel[3] + 7] = -16777216;
		stumpModel[stumpModel[3] + 8] = -16777216;
		stumpModel[stumpModel[3] + 9] = -16777216;
	}

	/**
	 * Fills a triangle row by row in 16.16 fixed point. It starts both chains at the topmost
	 * vertex, then walks the left chain forward and the right chain backward through the vertex
	 * list, drawing one-pixel rows between them until either chain ends.
	 */
	private static void fillScanlines(Graphics graphics, int x0, int y0, int x1, int y1, int x2, int y2, int color) {
		final int[] edges = edgeScratch;
		edges[0] = x0;
		edges[1] = y0;
		edges[2] = x1;
		edges[3] = y1;
		edges[4] = x2;
		edges[5] = y2;
		int minY = Integer.MAX_VALUE;
		int maxY = 0;
		// Points at the y slot of the topmost vertex; on a tie the earlier vertex is kept.
		int leftIdx = 1;
		for (int idx = 1; idx < 6; idx += 2) {
			if (edges[idx] < minY) {
				minY = edges[idx];
				leftIdx = idx;
			}
			if (edges[idx] > maxY) {
				maxY = edges[idx];
			}
		}
		int rightIdx = leftIdx;
		int leftCount = 0;
		int rightCount = 0;
		int leftX = 0;
		int rightX = 0;
		int leftStep = 0;
		int rightStep = 0;
		int scanY = minY;
		int yEnd = maxY;
		// Rows are cut at the bottom of the screen only; nothing here limits rows above the top.
		if (yEnd > screenHeight) {
			yEnd = screenHeight;
		}
		// Skipped when no row would be drawn, so the cached color always matches what the Graphics
		// last drew with.
		if (color != lastColor && yEnd > scanY) {
			graphics.setColor(color);
			lastColor = color;
		}
		while (scanY < yEnd) {
			// leftIdx moves +2 and wraps 5 to 1, and rightIdx moves -2 and wraps -1 to 5, so the
			// chains leave the top vertex in opposite directions.
			if (leftCount == 0) {
				final int prevX = edges[leftIdx - 1];
				leftIdx += 2;
				if (leftIdx >= 6) {
					leftIdx = 1;
				}
				// The count is rows left to the next vertex, and the step is x change per row in
				// 16.16: an edge from (10,0) to (30,10) gives (20 << 16) / 10 = 131072, two pixels
				// per row. A flat edge gets a count of 0 and is passed over on the next loop pass.
				leftCount = edges[leftIdx] - scanY;
				if (leftCount > 0) {
					leftStep = (edges[leftIdx - 1] - prevX << 16) / leftCount;
				} else {
					leftStep = 0;
				}
				// An edge that runs past the screen bottom is cut at screenHeight.
				if (edges[leftIdx] > screenHeight) {
					leftCount = screenHeight - scanY;
				}
				leftX = prevX << 16;
			}
			if (rightCount == 0) {
				final int prevX = edges[rightIdx - 1];
				rightIdx -= 2;
				if (rightIdx < 0) {
					rightIdx = 5;
				}
				rightCount = edges[rightIdx] - scanY;
				if (rightCount > 0) {
					rightStep = (edges[rightIdx - 1] - prevX << 16) / rightCount;
				} else {
					rightStep = 0;
				}
				if (edges[rightIdx] > screenHeight) {
					rightCount = screenHeight - scanY;
				}
				rightX = prevX << 16;
			}
			while (leftCount > 0 && rightCount > 0) {
				// The width counts both end pixels, so a row where both ends round to the same x
				// is one pixel wide.
				graphics.fillRect(leftX >> 16, scanY, (rightX >> 16) - (leftX >> 16) + 1, 1);
				leftX += leftStep;
				rightX += rightStep;
				++scanY;
				--leftCount;
				--rightCount;
			}
		}
	}

	/**
	 * Turns each vertex by yaw around the pivot, then by pitch, adds offsetZ to depth and divides
	 * by depth to get screen points. It then draws each face that passes the back-face and
	 * off-screen tests, clipping any face that crosses the near plane into one or two triangles.
	 */
	private static void drawModel(Graphics graphics, final int[] model, int baseX, int baseY, int pitch, int yaw, int centerX, int centerY, int offsetZ) {
		final int[] proj = projected;
		final int[] view = viewCoords;
		// Sine lookups mask the angle to 256 entries; adding 64, a quarter turn, gives the cosine.
		final int sinT = sinTable[pitch & 0xFF] >> 8;
		final int cosT = sinTable[pitch + 64 & 0xFF] >> 8;
		final int sinY = sinTable[yaw & 0xFF] >> 2;
		final int cosY = sinTable[yaw + 64 & 0xFF] >> 2;
		final int vtxHeader = model[0];
		final int vtxCount = model[vtxHeader + 0];
		final int faceCount = model[vtxHeader + 1];
		// The other draw methods change the Graphics color without updating lastColor, so it is
		// reset here. No model color is -1, so the first face always sets its color.
		lastColor = -1;
		for (int vtxPos = model[1], vtxLeft = vtxCount, outPos = 0; vtxLeft > 0; --vtxLeft, outPos += 3, vtxPos += 3) {
			final int dx = model[vtxPos + 0] + baseX - centerX;
			final int dy = model[vtxPos + 1] + baseY - centerY;
			final int rx = dx * sinY - dy * cosY >> 8;
			final int ry = dx * cosY + dy * sinY;
			final int zs = model[vtxPos + 2] << 6;
			final int viewY = rx * cosT + zs * sinT;
			final int viewZ = rx * sinT - zs * cosT + offsetZ;
			view[outPos + 0] = ry >> 7;
			view[outPos + 1] = viewY >> 7;
			view[outPos + 2] = viewZ >> 7;
			// 524288 shifted down 7 bits is 4096, the depth the clip code below uses for the near
			// plane.
			if (viewZ < 524288) {
				proj[outPos + 0] = Integer.MIN_VALUE;
			} else {
				// Both axes are scaled by screenWidth, which keeps pixels square, and are then
				// centered on the screen.
				proj[outPos + 0] = ry * screenWidth / viewZ + screenWidth / 2;
				proj[outPos + 1] = viewY * screenWidth / viewZ + screenHeight / 2;
			}
		}
		int faceOff = model[2];
		int colorOff = model[3];
		int faceIdx = 0;
		while (faceIdx < faceCount) {
			// Skips the first int of the face record.
			++faceOff;
			final int va = model[faceOff + 0];
			final int vb = model[faceOff + 1];
			final int vc = model[faceOff + 2];
			faceOff += 3;
			final int ax = proj[va + 0];
			final int ay = proj[va + 1];
			final int bx = proj[vb + 0];
			final int by = proj[vb + 1];
			final int cx = proj[vc + 0];
			final int cy = proj[vc + 1];
			if (ax != Integer.MIN_VALUE && bx != Integer.MIN_VALUE && cx != Integer.MIN_VALUE) {
				// Cross product of the screen edges AB and BC; faces where it is positive are not
				// drawn, and zero-area faces are kept.
				if ((bx - ax) * (cy - by) - (by - ay) * (cx - bx) > 0) {
					++faceIdx;
					++colorOff;
				} else if ((ax < 0) && (bx < 0) && (cx < 0)) {
					++faceIdx;
					++colorOff;
				} else if ((ay < 0) && (by < 0) && (cy < 0)) {
					++faceIdx;
					++colorOff;
				} else if ((ax > screenWidth) && (bx > screenWidth) && (cx > screenWidth)) {
					++faceIdx;
					++colorOff;
				} else if ((ay > screenHeight) && (by > screenHeight) && (cy > screenHeight)) {
					++faceIdx;
					++colorOff;
				} else {
					fillScanlines(graphics, ax, ay, bx, by, cx, cy, model[colorOff]);
					++faceIdx;
					++colorOff;
				}
			} else {
				// Bits mark the vertices behind the near plane
				int mask = 0;
				if (ax == Integer.MIN_VALUE) {
					mask |= 1;
				}
				if (bx == Integer.MIN_VALUE) {
					mask |= 2;
				}
				if (cx == Integer.MIN_VALUE) {
					mask |= 4;
				}
				// All three vertices are behind the near plane, so nothing of the face is visible.
				if (mask == 7) {
					++faceIdx;
					++colorOff;
				} else {
					triScratch[0] = view[va + 0];
					triScratch[1] = view[va + 1];
					triScratch[2] = view[va + 2];
					triScratch[3] = view[vb + 0];
					triScratch[4] = view[vb + 1];
					triScratch[5] = view[vb + 2];
					triScratch[6] = view[vc + 0];
					triScratch[7] = view[vc + 1];
					triScratch[8] = view[vc + 2];
					// Labeled so each case can break straight to the shared face and color advance
					// below.
					nearClip: {
						switch (mask) {
						// A is behind: N lies on AB and N2 on AC at depth 4096. The visible quad
						// N, B, C, N2 is drawn as triangles N,B,C and N2,N,C. den is never zero,
						// because A's depth is below 4096 and B's is at least 4096.
						case 1: {
							final int den = triScratch[2] - triScratch[5];
							// Worked example: A at x 100, depth 2048, and B at x 300, depth 6144,
							// give den -4096 and 100 + 2048 * (-200) / (-4096) = 200, halfway
							// between them, matching depth 4096. It is then projected at that
							// depth as x * screenWidth / 4096 plus half the width.
							final int nx = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / den) * screenWidth
									/ 4096
									+ screenWidth
									/ 2;
							final int ny = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / den)
									* screenWidth
									/ 4096
									+ screenHeight
									/ 2;
							// The back-face test uses N in place of the hidden A.
							if ((bx - nx) * (cy - by) - (by - ny) * (cx - bx) > 0) {
								break nearClip;
							}
							final int den2 = triScratch[2] - triScratch[8];
							final int nx2 = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / den2) * screenWidth
									/ 4096
									+ screenWidth
									/ 2;
							final int ny2 = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / den2)
									* screenWidth
									/ 4096
									+ screenHeight
									/ 2;
							// The first triangle is filled unless all of its points lie past one
							// screen edge.
							if ((nx >= 0 || bx >= 0 || cx >= 0) && (ny >= 0 || by >= 0 || cy >= 0)
									&& (nx <= screenWidth || bx <= screenWidth || cx <= screenWidth)
									&& (ny <= screenHeight || by <= screenHeight || cy <= screenHeight)) {
								fillScanlines(graphics, nx, ny, bx, by, cx, cy, model[colorOff]);
							}
							if (nx < 0 && nx2 < 0 && cx < 0) {
								break nearClip;
							}
							if (ny < 0 && ny2 < 0 && cy < 0) {
								break nearClip;
							}
							if (nx > screenWidth && nx2 > screenWidth && cx > screenWidth) {
								break nearClip;
							}
							if (ny > screenHeight && ny2 > screenHeight && cy > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, nx2, ny2, nx, ny, cx, cy, model[colorOff]);
							break nearClip;
						}
						// B is behind: N lies on BA and N2 on BC. The quad A, N, N2, C is drawn as
						// triangles A,N,N2 and A,N2,C.
						case 2: {
							final int den = triScratch[5] - triScratch[2];
							final int nx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / den) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / den) * screenWidth / 4096
									+ screenHeight / 2;
							if ((nx - ax) * (cy - ny) - (ny - ay) * (cx - nx) > 0) {
								break nearClip;
							}
							final int den2 = triScratch[5] - triScratch[8];
							final int nx2 = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / den2) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny2 = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / den2) * screenWidth / 4096
									+ screenHeight / 2;
							if ((ax >= 0 || nx >= 0 || nx2 >= 0) && (ay >= 0 || ny >= 0 || ny2 >= 0)
									&& (ax <= screenWidth || nx <= screenWidth || nx2 <= screenWidth)
									&& (ay <= screenHeight || ny <= screenHeight || ny2 <= screenHeight)) {
								fillScanlines(graphics, ax, ay, nx, ny, nx2, ny2, model[colorOff]);
							}
							if (ax < 0 && nx2 < 0 && cx < 0) {
								break nearClip;
							}
							if (ay < 0 && ny2 < 0 && cy < 0) {
								break nearClip;
							}
							if (ax > screenWidth && nx2 > screenWidth && cx > screenWidth) {
								break nearClip;
							}
							if (ay > screenHeight && ny2 > screenHeight && cy > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, ax, ay, nx2, ny2, cx, cy, model[colorOff]);
							break nearClip;
						}
						// A and B are behind: N lies on AC and N2 on BC, leaving the single
						// triangle N,N2,C.
						case 3: {
							final int den = triScratch[2] - triScratch[8];
							final int nx = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[6]) / den) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[7]) / den) * screenWidth / 4096
									+ screenHeight / 2;
							final int den2 = triScratch[5] - triScratch[8];
							final int nx2 = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[6]) / den2) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny2 = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[7]) / den2) * screenWidth / 4096
									+ screenHeight / 2;
							if ((nx2 - nx) * (cy - ny2) - (ny2 - ny) * (cx - nx2) > 0) {
								break nearClip;
							}
							if (nx < 0 && nx2 < 0 && cx < 0) {
								break nearClip;
							}
							if (ny < 0 && ny2 < 0 && cy < 0) {
								break nearClip;
							}
							if (nx > screenWidth && nx2 > screenWidth && cx > screenWidth) {
								break nearClip;
							}
							if (ny > screenHeight && ny2 > screenHeight && cy > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, nx, ny, nx2, ny2, cx, cy, model[colorOff]);
							break nearClip;
						}
						// C is behind: N lies on CB and N2 on CA. The quad A, B, N, N2 is drawn as
						// triangles A,B,N and N2,A,N.
						case 4: {
							final int den = triScratch[8] - triScratch[5];
							final int nx = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / den) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / den) * screenWidth / 4096
									+ screenHeight / 2;
							if ((bx - ax) * (ny - by) - (by - ay) * (nx - bx) > 0) {
								break nearClip;
							}
							final int den2 = triScratch[8] - triScratch[2];
							final int nx2 = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / den2) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny2 = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / den2) * screenWidth / 4096
									+ screenHeight / 2;
							if ((ax >= 0 || bx >= 0 || nx >= 0) && (ay >= 0 || by >= 0 || ny >= 0)
									&& (ax <= screenWidth || bx <= screenWidth || nx <= screenWidth)
									&& (ay <= screenHeight || by <= screenHeight || ny <= screenHeight)) {
								fillScanlines(graphics, ax, ay, bx, by, nx, ny, model[colorOff]);
							}
							if (ax < 0 && nx2 < 0 && nx < 0) {
								break nearClip;
							}
							if (ay < 0 && ny2 < 0 && ny < 0) {
								break nearClip;
							}
							if (ax > screenWidth && nx2 > screenWidth && nx > screenWidth) {
								break nearClip;
							}
							if (ay > screenHeight && ny2 > screenHeight && ny > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, nx2, ny2, ax, ay, nx, ny, model[colorOff]);
							break nearClip;
						}
						// A and C are behind: N lies on AB and N2 on CB, leaving the single
						// triangle N,B,N2.
						case 5: {
							final int den = triScratch[2] - triScratch[5];
							final int nx = (triScratch[0] + (4096 - triScratch[2]) * (triScratch[0] - triScratch[3]) / den) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny = (triScratch[1] + (4096 - triScratch[2]) * (triScratch[1] - triScratch[4]) / den) * screenWidth / 4096
									+ screenHeight / 2;
							final int den2 = triScratch[8] - triScratch[5];
							final int nx2 = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[3]) / den2) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny2 = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[4]) / den2) * screenWidth / 4096
									+ screenHeight / 2;
							if ((bx - nx) * (ny2 - by) - (by - ny) * (nx2 - bx) > 0) {
								break nearClip;
							}
							if (nx < 0 && nx2 < 0 && bx < 0) {
								break nearClip;
							}
							if (ny < 0 && ny2 < 0 && by < 0) {
								break nearClip;
							}
							if (nx > screenWidth && nx2 > screenWidth && bx > screenWidth) {
								break nearClip;
							}
							if (ny > screenHeight && ny2 > screenHeight && by > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, nx, ny, bx, by, nx2, ny2, model[colorOff]);
							break nearClip;
						}
						// B and C are behind: N lies on BA and N2 on CA, leaving the single
						// triangle A,N,N2.
						case 6: {
							final int den = triScratch[5] - triScratch[2];
							final int nx = (triScratch[3] + (4096 - triScratch[5]) * (triScratch[3] - triScratch[0]) / den) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny = (triScratch[4] + (4096 - triScratch[5]) * (triScratch[4] - triScratch[1]) / den) * screenWidth / 4096
									+ screenHeight / 2;
							final int den2 = triScratch[8] - triScratch[2];
							final int nx2 = (triScratch[6] + (4096 - triScratch[8]) * (triScratch[6] - triScratch[0]) / den2) * screenWidth / 4096
									+ screenWidth / 2;
							final int ny2 = (triScratch[7] + (4096 - triScratch[8]) * (triScratch[7] - triScratch[1]) / den2) * screenWidth / 4096
									+ screenHeight / 2;
							if ((nx - ax) * (ny2 - ny) - (ny - ay) * (nx2 - nx) > 0) {
								break nearClip;
							}
							if (ax < 0 && nx < 0 && nx2 < 0) {
								break nearClip;
							}
							if (ay < 0 && ny < 0 && ny2 < 0) {
								break nearClip;
							}
							if (ax > screenWidth && nx > screenWidth && nx2 > screenWidth) {
								break nearClip;
							}
							if (ay > screenHeight && ny > screenHeight && ny2 > screenHeight) {
								break nearClip;
							}
							fillScanlines(graphics, ax, ay, nx, ny, nx2, ny2, model[colorOff]);
							break nearClip;
						}
						}
					}
					// Shared by every clip case, including those that break out early.
					++faceIdx;
					++colorOff;
				}
			}
		}
	}

	/**
	 * Projects one point with the same transform as drawModel and draws a filled circle there; a
	 * point behind the near plane is not drawn.
	 */
	private static void drawDot(Graphics graphics, int x, int y, int z, int radius, int color, int pitch, int yaw, int centerX, int centerY,
			int offsetZ) {
		final int sinT = sinTable[pitch & 0xFF] >> 8;
		final int cosT = sinTable[pitch + 64 & 0xFF] >> 8;
		final int sinY = sinTable[yaw & 0xFF] >> 2;
		final int cosY = sinTable[yaw + 64 & 0xFF] >> 2;
		final int dx = x - centerX;
		final int dy = y - centerY;
		final int rx = dx * sinY - dy * cosY >> 8;
		final int ry = dx * cosY + dy * sinY;
		final int zs = z << 6;
		final int viewY = rx * cosT + zs * sinT;
		final int viewZ = rx * sinT - zs * cosT + offsetZ;
		if (viewZ >= 524288) {
			final int sx = ry * screenWidth / viewZ + screenWidth / 2;
			final int sy = viewY * screenWidth / viewZ + screenHeight / 2;
			// The size shrinks with depth: radius 6, a width of 240 and depth 2048000 give 98304 *
			// 240 / 2048000 = 11 pixels. Sizes below 2 are raised to 2.
			int size = (radius << 14) * screenWidth / viewZ;
			if (size < 2) {
				size = 2;
			}
			graphics.setColor(color);
			graphics.fillArc(sx - size / 2, sy - size / 2, size, size, 0, 360);
		}
	}

	/**
	 * Here model is a flat x,y,z point list rather than a model array. count is the number of
	 * segments, so count+1 points are projected.
	 */
	private static void drawWireframe(Graphics graphics, final int[] model, int count, int color, int pitch, int yaw, int centerX, int centerY,
			int offsetZ) {
		final int sinT = sinTable[pitch & 0xFF] >> 8;
		final int cosT = sinTable[pitch + 64 & 0xFF] >> 8;
		final int sinY = sinTable[yaw & 0xFF] >> 2;
		final int cosY = sinTable[yaw + 64 & 0xFF] >> 2;
		final int[] proj = projected;
		int idx = 0;
		int projIdx = 0;
		while (idx < count + 1) {
			final int dx = model[idx * 3 + 0] - centerX;
			final int dy = model[idx * 3 + 1] - centerY;
			final int rx = dx * sinY - dy * cosY >> 8;
			final int ry = dx * cosY + dy * sinY;
			final int zs = model[idx * 3 + 2] << 6;
			final int viewY = rx * cosT + zs * sinT;
			final int viewZ = rx * sinT - zs * cosT + offsetZ;
			// Any point except the first is also hidden when its model y is 0 or less.
			if (viewZ < 524288 || (idx != 0 && model[idx * 3 + 1] <= 0)) {
				proj[projIdx + 0] = Integer.MIN_VALUE;
			} else {
				proj[projIdx + 0] = ry * screenWidth / viewZ + screenWidth / 2;
				proj[projIdx + 1] = viewY * screenWidth / viewZ + screenHeight / 2;
			}
			++idx;
			projIdx += 3;
		}
		graphics.setColor(color);
		for (int seg = 0; seg < count; ++seg) {
			// A segment is drawn only when both of its ends are visible, so a hidden point breaks
			// the line into separate pieces.
			if (proj[seg * 3 + 0] != Integer.MIN_VALUE && proj[(seg + 1) * 3 + 0] != Integer.MIN_VALUE) {
				graphics.drawLine(proj[seg * 3 + 0], proj[seg * 3 + 1], proj[(seg + 1) * 3 + 0], proj[(seg + 1) * 3 + 1]);
			}
		}
	}

	/**
	 * Acts only in phase 6, and only on the exact values 1, 2, 4 and 8, so a value with two bits
	 * set matches no case. Angle changes are left unmasked because every lookup masks them, while
	 * tilt is kept within -65 to 0.
	 */
	public static void onKey(int key) {
		switch (key) {
		case 1: {
			if (phase == 6) {
				--angle;
			}
			break;
		}
		case 2: {
			if (phase == 6) {
				++angle;
			}
			break;
		}
		case 4: {
			if (phase == 6) {
				--tilt;
				if (tilt < -65) {
					tilt = -65;
				}
			}
			break;
		}
		case 8: {
			if (phase == 6) {
				++tilt;
				if (tilt > 0) {
					tilt = 0;
				}
			}
			break;
		}
		}
	}
}
