import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* The MIDlet: it shows the one CrocGame canvas and runs its frame thread while the MIDlet is active. */
public final class CrocA extends MIDlet {
    private CrocGame game;

    protected void startApp() {
        // A start after a pause keeps the canvas and only starts its thread again.
        if (game == null) {
            game = new CrocGame(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    protected void pauseApp() {
        game.stopThread();
    }

    /* Called by the host and by the Exit menu's yes: saves, stops the thread and ends the MIDlet. */
    public void destroyApp(boolean unconditional) {
        CrocGame.saveGame();
        game.stopThread();
        notifyDestroyed();
    }
}
