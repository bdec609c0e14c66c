import javax.microedition.midlet.MIDlet;

public class GloftPG09 extends MIDlet{

	private SoundManager engine;
	public static GloftPG09 instance;
	
	public static final long _id = -1;
	
	public GloftPG09()
	{
		instance = this;
		engine   = new SoundManager();
	}
	
	public void startApp()
	{
		engine.start();
	}

	public void pauseApp()
	{
		SoundManager.pause();
	}

	public void destroyApp( boolean x )
	{
		SoundManager.destroy();
		notifyDestroyed();
	}
	
	public static GloftPG09 getInstance()
	{
		return instance;
	}
}
