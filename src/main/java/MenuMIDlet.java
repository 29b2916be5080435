/*
 * Sets static display sizes, key codes and resource prefix on GameCanvas, then on the first
 * startApp builds the game canvas by reflection, shows it and starts it. Later startApp calls
 * either pause or resume that same instance, based on its paused flag and a 5000 ms window kept in
 * GameCanvas.lastPauseCheck. pauseApp and destroyApp forward to pause and stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
  private GameCanvas game;

  public void startApp() {
    GameCanvas.resourcePrefix = "/";
    GameCanvas.debug = false;
    GameCanvas.defaultHeight = 240;
    GameCanvas.defaultWidth = 320;
    GameCanvas.extraKey15 = -6;
    GameCanvas.extraKey17 = -7;
    GameCanvas.extraKey16 = -8;
    int[] tint = new int[] {111, 99, 70};
    if(game == null) {
      // The MIDlet is registered before the reflective construction because the constructor of
      // class a reads it back through GameCanvas.getMIDlet.
      GameCanvas.setMIDlet(this);
      // The game class is looked up by its name
      try {
        game = (GameCanvas)Class.forName("a").newInstance();
      } catch(Exception exception) {
        exception.printStackTrace();
      }
      Display.getDisplay(this).setCurrent(game);
      game.start();
    } else {
      game.text = game.text + "startApp() ";
      long currentTime = System.currentTimeMillis();
      // A startApp that arrives while the game is not paused, and more than 5000 ms after the last
      // recorded check, pauses instead of resuming; e.g. last check 1000 and now 7000 gives 6000 >
      // 5000, so 7000 is stored and pause runs. The paused flag is not set on this path.
      if(!game.paused && currentTime - GameCanvas.lastPauseCheck > 5000) {
        GameCanvas.lastPauseCheck = currentTime;
        game.pause();
      } else {
        game.clearKeyState();
        game.paused = false;
        game.resume();
      }

    }
  }

  public void pauseApp() {
    game.text = game.text + "pauseApp() ";
    if(game != null && !game.paused) {
      game.clearKeyState();
      // Setting paused before pause sends the next startApp down the resume branch.
      game.paused = true;
      game.pause();
    }
  }

  public void destroyApp(boolean unconditional) {
    if(game != null) {
      game.stop();
    }
  }
}
