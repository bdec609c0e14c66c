/*
 * Forwards MIDlet lifecycle calls to the one GameCanvas built in the constructor, and exposes the
 * MIDlet through a static instance set there.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPG09 extends MIDlet{

	private GameCanvas engine;
	public static GloftPG09 instance;
	
	public static final long _id = -1;
	
	public GloftPG09()
	{
		instance = this;
		engine   = new GameCanvas(this);
	}
	
	public void startApp()
	{
		engine.start();
	}

	public void pauseApp()
	{
		GameCanvas.pause(1);
	}

	public void destroyApp( boolean unconditional )
	{
		// Canvas cleanup runs before notifyDestroyed reports the MIDlet destroyed.
		GameCanvas.destroy();
		notifyDestroyed();
	}
	
	public static GloftPG09 getInstance()
	{
		return instance;
	}
}
