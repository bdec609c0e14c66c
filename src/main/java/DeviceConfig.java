/**
 * Returns fixed configuration constants from static getters: five boolean flags with only B and E
 * true, a zero index, and the byte values 6 and 8.
 */
public class DeviceConfig
{
	public static final boolean isFlagA() { return false; }
	public static final int getIndexZero() { return 0; }
	public static final boolean isFlagB() { return true; }
	public static final boolean isFlagC() { return false; }
	public static final boolean isFlagD() { return false; }
	public static final boolean isFlagE() { return true; }
	public static final byte getSixValue() { return 6; }
	public static final byte getEightValue() { return 8; }
}
