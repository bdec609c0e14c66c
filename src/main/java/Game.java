/**
 * The ball SceneRenderer samples, in 16.16 fixed point centimetres: x across, y forward, z up.
 * Each flight step is GameCanvas.integrateBody, which works in feet (same axes), so the state is
 * kept in feet and converted on the way in and out.
 */
class Game {
	/** Set by the caller: show one path at a time rather than all paths so far. */
	public static boolean singlePathMode;
	/** Milliseconds of flight per SceneRenderer step. */
	public static int timeStep = 33;
	private static int[] position = new int[3];
	private static int[] lastPosition = new int[3];
	private static int[] velocity = new int[3];
	private static int[] spin = new int[3];
	private static int[] wind = new int[3];
	private static int[] acceleration = new int[3];

	/** Puts the ball at (x, y, z) cm moving at (velX, velY, velZ) cm/s, without spin or wind. */
	public static void launch(int x, int y, int z, int velX, int velY, int velZ) {
		position[0] = toFeet(x);
		position[1] = toFeet(y);
		position[2] = toFeet(z);
		velocity[0] = toFeet(velX);
		velocity[1] = toFeet(velY);
		velocity[2] = toFeet(velZ);
		System.arraycopy(position, 0, lastPosition, 0, 3);
	}

	public static void advance(int ms) {
		System.arraycopy(position, 0, lastPosition, 0, 3);
		GameCanvas.integrateBody(spin, wind, velocity, position, acceleration, (ms << 16) / 1000);
		// Bounce: the ball goes back up from the ground with half its vertical speed.
		if (position[2] < 0) {
			position[2] = -position[2] / 2;
			velocity[2] = -velocity[2] / 2;
		}
	}

	public static void getBallPosition(int[] out) {
		out[0] = toCentimetres(position[0]);
		out[1] = toCentimetres(position[1]);
		out[2] = toCentimetres(position[2]);
	}

	/** {x, z} where the last step's line crosses forward distance y (all cm). */
	public static int[] positionAtY(int y) {
		final int x0 = toCentimetres(lastPosition[0]);
		final int y0 = toCentimetres(lastPosition[1]);
		final int z0 = toCentimetres(lastPosition[2]);
		final int y1 = toCentimetres(position[1]);
		final long t = y1 == y0 ? 65536 : ((long) (y - y0) << 16) / (y1 - y0);
		return new int[] { x0 + (int) ((toCentimetres(position[0]) - x0) * t >> 16), z0 + (int) ((toCentimetres(position[2]) - z0) * t >> 16) };
	}

	private static int toFeet(int cm) {
		return (int) ((long) cm * 100 / 3048);
	}

	private static int toCentimetres(int feet) {
		return (int) ((long) feet * 3048 / 100);
	}
}
