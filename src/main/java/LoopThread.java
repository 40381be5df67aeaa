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
                if (GameScreen.keyPending) {
                    GameScreen.playSound(GameScreen.lastKey);
                    GameScreen.keyPending = false;
                } else {
                    GameScreen.playMusic(GameScreen.lastKey, true, 1);
                }
                // Cleared after handling, so each request plays once.
                GameScreen.lastKey = -1;
                continue;
            }
            
            Thread.yield(); // Yield to other threads
        }
    }
}
