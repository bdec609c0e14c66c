/*
 * Animates one frame sequence from a SpriteFont, advancing a per-step timer in update and drawing
 * the current step in paint. Positions are stored shifted left 16 bits, and paint adds the
 * positions of every ancestor along the parent chain before shifting back to pixels. Playback runs
 * forward or in reverse: startSequence puts step at the first or last index to match, and update
 * either wraps or holds at the end. isFinished reports when the final step in the current
 * direction has used up its time.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    public static final int STEPS[] = new int[] {
        0, 1
    };
    public static final int STEP_COUNT = STEPS.length;
    /**
     * With two entries in STEPS, LAST_STEP is 2 and MAX_LEVEL is 3.
     */
    public static final int LAST_STEP = STEP_COUNT;
    public static final int MAX_LEVEL = LAST_STEP + 1;
    // Positions are kept in 16.16 fixed point.
    public int x;
    public int y;
    public int transform;
    public SpriteFont sequence;
    public int frameIndex;
    public int step;
    public int timer;
    public boolean reverse;
    public Sprite parent;
    public int priority;

    public Sprite()
    {
        reverse = false;
    }

    public Sprite(SpriteFont sourceSheet, int x, int y, Sprite parent)
    {
        reverse = false;
        this.x = x << 16;
        this.y = y << 16;
        transform = 0;
        sequence = sourceSheet;
        this.parent = parent;
    }

    public final void startSequence(int frame)
    {
        frameIndex = frame;
        step = reverse ? sequence.getSequenceLength(frameIndex) - 1 : 0;
        timer = 0;
    }

    public final void setSequence(SpriteFont sourceSheet, int frame)
    {
        sequence = sourceSheet;
        startSequence(frame);
    }

    public final void setStepTimer(int time)
    {
        timer = time;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x << 16;
        this.y = y << 16;
    }

    public final boolean isFinished()
    {
        if(reverse)
        {
            if(step != 0)
                return false;
        } else
        if(step != sequence.getSequenceLength(frameIndex) - 1)
            return false;
        int frameTime = sequence.getStepTicks(frameIndex, step) * 270336;
        // A final step counts as finished once its timer is within one 270336 unit of its
        // duration, or at once if its tick count is below 1.
        if(frameTime < 270336 || timer >= frameTime - 270336)
            return true;
        else
            return false;
    }

    public final void paint(Graphics g)
    {
        if(sequence == null)
            return;
        int screenX = x;
        int screenY = y;
        // Add the offsets of all parent frames
        Sprite f = this;
        while(f.parent != null) 
        {
	        f = f.parent;
	        screenX += f.x;
	        screenY += f.y;
        }
        screenX = screenX >> 16;
        screenY = screenY >> 16;
        // A negative timer skips drawing for one frame and is then cleared, so setStepTimer with a
        // negative value delays the first draw.
        if(timer < 0)
        {
            timer = 0;
            return;
        } else
        {
            sequence.drawSequenceStep(g, frameIndex, step, screenX, screenY, transform, 0, 0);
            return;
        }
    }

    public final void update(long dt)
    {
        if(sequence == null)
            return;
        int frameTime = sequence.getStepTicks(frameIndex, step) * 270336;
        if(frameTime < 270336)
            return;
        // dt is raised to at least one 270336 unit, so every update moves the timer forward.
        if(dt < 270336L)
            dt = 270336L;
        int timerBefore = timer;
        timer += dt;
        if(frameTime > timer)
            return;
        timer = 0;
        if(reverse)
        {
            step--;
            if(step >= 0)
                return;
            if(timerBefore + 270336 < frameTime && dt > 270336L)
            {
                timer = frameTime;
                step = 0;
                return;
            }
            step = sequence.getSequenceLength(frameIndex) - 1;
            return;
        }
        step++;
        if(step < sequence.getSequenceLength(frameIndex))
            return;
        // A large jump past the end holds the last step instead of wrapping: with 3 ticks,
        // frameTime is 811008; from timerBefore 0 with dt 900000, the timer passes 811008, and
        // since 0+270336 < 811008, step returns to the last index and timer is set to 811008.
        if(timerBefore + 270336 < frameTime && dt > 270336L)
        {
            timer = frameTime;
            step = step - 1;
        } else
        {
            step = 0;
        }
    }
}
