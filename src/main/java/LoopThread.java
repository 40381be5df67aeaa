/**
 * Plays requested sounds or music on its own thread, apart from the game loop.
 */
public class LoopThread extends Thread {
    
    public void run() {
        while (true) {
            if (GameScreen.appPaused) {
                continue;
            }
            
            if (GameScreen.soundRequest >= 0) {
                int request;
                boolean sound;
                // Taken and cleared at once, under the lock that requestSound and requestMusic
                // post under, so each request plays once and one posted while this one plays
                // waits for the next pass.
                synchronized (LoopThread.class) {
                    request = GameScreen.soundRequest;
                    sound = GameScreen.requestIsSound;
                    GameScreen.soundRequest = -1;
                    GameScreen.requestIsSound = false;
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
