package sprite;

import java.util.Objects;

class RenderThread extends Thread {
	private GameCanvas canvas;
	private volatile boolean m_bStopped;
	final GameCanvas owner;

	void halt() {
		m_bStopped = true;
	}
	
	RenderThread(GameCanvas owner, GameCanvas canvas){
		this.owner = owner;
		// Throws NullPointerException early if owner is null.
		Objects.requireNonNull(owner);
		this.canvas = canvas;
		m_bStopped = false;
		// The thread starts here, so every field must be assigned before this line.
		start();
	}

	public void run()
	{
		long frameCount = 0;
        long nTimeBase = System.currentTimeMillis();

    	System.out.println("started render thread");

        while(!m_bStopped)
		{
			try
			{
				canvas.nextFrame();

				frameCount++;
				// checks time we would be at if we could paint that fast
				long nBonusTime = (nTimeBase + (frameCount * owner.m_nFrameRate)) - System.currentTimeMillis();

				// Painting is skipped when 40 ms or more behind. Past 100 ms behind, the base is
				// reset instead of catching up.
				if(nBonusTime <= -40 && owner.m_bDropFrames) 
				{
					// check if we've fallen behind
					// if we're really far behind then skip time ahead
					if(nBonusTime < -100) 
					{
						nTimeBase = System.currentTimeMillis() - (frameCount * owner.m_nFrameRate);
					}
				}	else
				{
					canvas.doUpdate();
				}
		
				if (nBonusTime > 20)
				{
					// Garbage collection runs every 1024 frames, only when there is spare time,
					// and then the remaining time is measured again.
					if ((frameCount & 0x3ff) == 0)
					{
						System.gc();
						System.runFinalization();
						nBonusTime = (nTimeBase + (frameCount * owner.m_nFrameRate)) - System.currentTimeMillis();
					}
				}
		        
				if(nBonusTime > 0)
				{
					Thread.sleep(nBonusTime);
				}

			// Trap exceptions so the render loop keeps running
			}  catch (InterruptedException ie)
			{
				// An interrupt ends the render loop. Any other exception is logged and the loop
				// waits one frame period.
				break;
			}  catch (Exception e)
			{
				try
				{
					e.printStackTrace();
					System.out.println(e.toString());
					Thread.sleep(owner.m_nFrameRate);	
				}
				catch (InterruptedException ie2)
				{
					break;
				}
			}
		}

	}

}
