import javax.microedition.media.Manager;

/**
 * Worker that takes queued sound ids and starts them on the single shared SoundManager.player.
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
            if(SoundManager.player != null)
            {
                SoundManager.player.stop();
                SoundManager.player.deallocate();
                SoundManager.player = null;
                SoundManager.playingSound = -1;
            }
            currentPlay = -1;
        }
        catch(Exception exc)
        {
        }
    }

    /**
     * The loop and the one-shot share one player, so stopping either stops whatever is playing.
     */
    public final void stopLoop()
    {
        try
        {
            if(SoundManager.player != null)
            {
                SoundManager.player.stop();
                SoundManager.player.deallocate();
                SoundManager.player = null;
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
		            // currentPlay is set before stopPlay, which resets it to -1, so it ends as -1
		            // here.
		            currentPlay = pendingPlay;
		            stopPlay();
		            // Rewinds the shared stream so a sound can be replayed from its start.
		            SoundManager.soundStreams[pendingPlay].reset();
		            SoundManager.player = Manager.createPlayer(SoundManager.soundStreams[pendingPlay], SoundManager.soundTypes[pendingPlay]);
		            SoundManager.player.prefetch();
		            SoundManager.player.start();
		            SoundManager.playingSound = currentPlay;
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
		            SoundManager.soundStreams[pendingLoop].reset();
		            // Starting a loop replaces the player, cutting off any one-shot sound.
		            SoundManager.player = Manager.createPlayer(SoundManager.soundStreams[pendingLoop], SoundManager.soundTypes[pendingLoop]);
		            SoundManager.player.prefetch();
		            SoundManager.player.start();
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
