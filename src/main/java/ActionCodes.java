/**
 * Supplies fixed values through static getters: eight negative codes running from -1 down to -8,
 * the line-feed character as a byte (10), and a flag that is always false.
 */
public class ActionCodes
{
	public static final int getCodeOne() { return -1; }
	public static final int getCodeTwo() { return -2; }
	public static final int getCodeThree() { return -3; }
	public static final int getCodeFour() { return -4; }
	public static final int getCodeFive() { return -5; }
	public static final int getCodeSix() { return -6; }
	public static final int getCodeSeven() { return -7; }
	public static final int getCodeEight() { return -8; }
	
	public static final byte getLineFeed() { return '\n'; }
	
	public static final boolean isFlagSet() { return false; }
}
