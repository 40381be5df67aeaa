/*
 * Creates the GameScreen in the constructor and keeps static references to it and to the MIDlet.
 * The lifecycle callbacks forward resume, pause and stop to the game.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    public static GameScreen game;
    
    public static long buildId = 2306697437463511041L;
    public static long buildSeed = 23932355L;
    
    public cMIDlet() {
        instance = this;
        game = new GameScreen();
    }
    
    public void startApp() {
        game.resumeDisplay();
    }
    
    public void pauseApp() {
        game.pauseDisplay();
    }
    
    public void destroyApp(boolean unconditional) {
        game.stopGame();
        notifyDestroyed();
    }
}
