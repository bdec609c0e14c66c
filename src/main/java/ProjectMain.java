import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet
{
	public static GameCanvas gameCanvas;
	public static Display display;
	
	public ProjectMain()
	{
		// The canvas is built once here, so startApp after a pause reuses it; destroyApp nulls it,
		// which makes later startApp calls skip the canvas.
		gameCanvas = new GameCanvas(this);
	}
	
	public void startApp()
	{
		display = Display.getDisplay(this);			// record the display object
		
		if (gameCanvas != null)
		{
			display.setCurrent(gameCanvas);			// show game canvas
			gameCanvas.start();
			gameCanvas.resume(1);
		}
	}
	
	// called to pause the game
	public void pauseApp()
	{
		// This has no null check, so it throws if called after destroyApp.
		gameCanvas.pause(1);
	}
	
	// called to quit
	public void quit()
	{
		destroyApp(true);					// get rid of stuff
		notifyDestroyed();
	}
	
	// cleanup resources
	protected void destroyApp(boolean unconditional)
	{
		// destroy game canvas and shut down game state
		if (gameCanvas != null) gameCanvas.destroy();
		GameCanvas.shutdown();
		
		// Clearing the static lets the next startApp see there is no canvas.
		gameCanvas = null;
	}
}
