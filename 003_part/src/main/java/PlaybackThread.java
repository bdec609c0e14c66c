import javax.microedition.media.Manager;

/**
 * Worker that takes queued sound ids and starts them on the game's players: one-shots on
 * GameCanvas.gameMusic, loops on GameCanvas.music.
 */
public final class PlaybackThread implements Runnable
{
    public boolean running;
    public int pendingPlay;
    public int currentPlay;
    public int pendingLoop;
    public int currentLoop;

    public PlaybackThread()
    {
        running = false;
        pendingPlay = -1;
        pendingLoop = -1;
    }

    /**
     * The volume argument is ignored; only the id is queued, and a newer id replaces an unplayed
     * one.
     */
    public final void queuePlay(int id, int volume)
    {
        pendingPlay = id;
    }

    public final void queueLoop(int id, int volume)
    {
        pendingLoop = id;
    }

    public final void stopPlay()
    {
        try
        {
            if(GameCanvas.gameMusic != null)
            {
                GameCanvas.gameMusic.stop();
                GameCanvas.gameMusic.deallocate();
                GameCanvas.gameMusic = null;
                GameCanvas.cursorIndex4 = -1;
            }
            currentPlay = -1;
        }
        catch(Exception exc)
        {
        }
    }

    public final void stopLoop()
    {
        try
        {
            if(GameCanvas.music != null)
            {
                GameCanvas.music.stop();
                GameCanvas.music.deallocate();
                GameCanvas.music = null;
            }
            currentLoop = -1;
        }
        catch(Exception exc)
        {
        }
    }

    public final void run()
    {
        running = true;
        while(running) 
        {
	        try
	        {
		        if(pendingPlay != -1)
		        {
		            stopPlay();
		            currentPlay = pendingPlay;
		            // Rewinds the shared stream so a sound can be replayed from its start.
		            GameCanvas.soundStreams[pendingPlay].reset();
		            GameCanvas.gameMusic = Manager.createPlayer(GameCanvas.soundStreams[pendingPlay], GameCanvas.labelTexts[pendingPlay]);
		            GameCanvas.gameMusic.prefetch();
		            GameCanvas.gameMusic.start();
		            GameCanvas.cursorIndex4 = currentPlay;
		            pendingPlay = -1;
		        } else
		        {
		            // Sleeps only when nothing was queued, to avoid busy looping.
		            Thread.sleep(20L);
		        }
		        if(pendingLoop != -1)
		        {
		            currentLoop = pendingLoop;
		            stopLoop();
		            GameCanvas.soundStreams[pendingLoop].reset();
		            GameCanvas.music = Manager.createPlayer(GameCanvas.soundStreams[pendingLoop], GameCanvas.labelTexts[pendingLoop]);
		            GameCanvas.music.prefetch();
		            GameCanvas.music.start();
		            pendingLoop = -1;
		        } else
		        {
		            Thread.sleep(20L);
		        }
	        }
	        catch(Exception exc)
	        {
	            // After any failure both queues are cleared so the same bad id is not retried
	            // forever.
	            pendingPlay = -1;
	            pendingLoop = -1;
	        }
        }
    }
}
