/**
 * Plays requested sounds or music on its own thread, apart from the game loop.
 */
public class LoopThread extends Thread {
    
    public void run() {
        while (true) {
            if (GameScreen.transitioning) {
                continue;
            }
            
            if (GameScreen.lastKey >= 0) {
                int request;
                boolean sound;
                // Taken and cleared at once, under the lock that setLastKey and requestSelection
                // post under, so each request plays once and one posted while this one plays
                // waits for the next pass.
                synchronized (LoopThread.class) {
                    request = GameScreen.lastKey;
                    sound = GameScreen.keyPending;
                    GameScreen.lastKey = -1;
                    GameScreen.keyPending = false;
                }
                if (sound) {
                    GameScreen.playSound(request);
                } else {
                    GameScreen.playMusic(request, true, 1);
                }
                continue;
            }
            
            Thread.yield(); // Yield to other threads
        }
    }
}
