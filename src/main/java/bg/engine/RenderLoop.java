package bg.engine;

import javax.microedition.lcdui.Canvas;

public class RenderLoop implements Runnable {
    private volatile Thread thread = null;

    private final Canvas canvas;
    /**
     * Static, so the timer state is shared by every loop instance.
     */
    private static long lastTime;
    private boolean paused;
    private static int timeLeft;
    public static int frameDelay;

    public RenderLoop(Canvas canvas, int delay) {
        frameDelay = delay;
        this.canvas = canvas;
        // The thread can run and repaint while paused, but timeLeft does not count down until
        // resume.
        paused = true; // starts paused
    }
    public void setFrameDelay(int delay) { frameDelay = delay; }
    public boolean isRunning() { return !paused; }
    public void resume() {
        paused = false;
        // Resets the reference time so the paused interval is not taken off timeLeft.
        lastTime = System.currentTimeMillis();
    }
    public void pause() { paused = true; }
    public void setTimeLeft(int ms) { synchronized (RenderLoop.class) { timeLeft = ms; } }
    public int getTimeLeft() { return timeLeft; }

    public synchronized void start() {
        thread = new Thread(this);
        thread.start();
        lastTime = System.currentTimeMillis();
    }

    /**
     * The loop ends at its next check, after any wait already in progress.
     */
    public synchronized void stop() { thread = null; }
    public void run() {
        Thread t = Thread.currentThread();

        try {
            // while we're using this thread
            while(t == thread) {
                // run while not paused
                if(!paused) {
                    // deplete time left over loop duration
                    long now = System.currentTimeMillis();
                    // With timeLeft 1000 and 40 ms elapsed, 960 remains.
                    synchronized(RenderLoop.class) {
                        timeLeft -= (now - lastTime);
                        // timeLeft will remain -1 until set again
                        if(timeLeft < 0) timeLeft = -1;
                    }
                    lastTime = System.currentTimeMillis();
                }

                // record the time before repainting
                long before = System.currentTimeMillis();
                // cause canvas to repaint
                SpriteCanvas.repaintCanvas(canvas);
                // check the difference between start and after repaint
                long after = System.currentTimeMillis();

                // if they're less than the length of our frame time
                if((after-before) < frameDelay) {
                    // enter a thread safe synch block
                    synchronized(this) {
                        // Waits only for what is left of the frame: a delay of 50 and a repaint of
                        // 20 gives 30.
                        long timeToSleep = frameDelay - (after-before);
                        wait(timeToSleep);
                    }
                }
            }
        }
        catch(InterruptedException e) {
            // if interrupted, terminate
        }
    }
}
