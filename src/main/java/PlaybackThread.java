/*
 * Runs a polling loop that turns queued sound ids into started players: one-shots go through
 * GameCanvas.gameMusic and loops through GameCanvas.music. queuePlay and queueLoop only record the
 * latest id under the object lock, so a newer request overwrites one not yet taken. Each pass of
 * run checks both slots, stopping and releasing the old player before building a new one from the
 * reset stream and content type at that index. Setting running to false ends the loop after the
 * current pass.
 */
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

    public final synchronized void queuePlay(int id, int volume)
    {
        pendingPlay = id;
    }

    public final synchronized void queueLoop(int id, int volume)
    {
        pendingLoop = id;
    }

    /**
     * Exceptions are swallowed; if stop or deallocate throws, the fields assigned after it keep
     * their old values.
     */
    public final void stopPlay()
    {
        try
        {
            if(GameCanvas.gameMusic != null)
            {
                GameCanvas.gameMusic.stop();
                GameCanvas.gameMusic.deallocate();
                GameCanvas.gameMusic = null;
                GameCanvas.playingSoundId = -1;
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
		            // The id is taken off the queue before it starts, so one queued meanwhile waits.
		            synchronized(this)
		            {
		                currentPlay = pendingPlay;
		                pendingPlay = -1;
		            }
		            // The shared stream is rewound so a sound played earlier starts again from its
		            // beginning.
		            GameCanvas.soundStreams[currentPlay].reset();
		            GameCanvas.gameMusic = Manager.createPlayer(GameCanvas.soundStreams[currentPlay], GameCanvas.soundContentTypes[currentPlay]);
		            GameCanvas.gameMusic.prefetch();
		            GameCanvas.gameMusic.start();
		            GameCanvas.playingSoundId = currentPlay;
		        } else
		        {
		            // Each idle slot sleeps 20 ms, so a pass with nothing queued waits about 40
		            // ms.
		            Thread.sleep(20L);
		        }
		        if(pendingLoop != -1)
		        {
		            stopLoop();
		            synchronized(this)
		            {
		                currentLoop = pendingLoop;
		                pendingLoop = -1;
		            }
		            GameCanvas.soundStreams[currentLoop].reset();
		            GameCanvas.music = Manager.createPlayer(GameCanvas.soundStreams[currentLoop], GameCanvas.soundContentTypes[currentLoop]);
		            GameCanvas.music.prefetch();
		            GameCanvas.music.start();
		        } else
		        {
		            Thread.sleep(20L);
		        }
	        }
	        catch(Exception exc)
	        {
	            // Any failure drops both pending requests, so a bad id or player error is not
	            // retried on every pass.
	            pendingPlay = -1;
	            pendingLoop = -1;
	        }
        }
    }
}
