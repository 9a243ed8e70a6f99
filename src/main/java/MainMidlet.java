/*
 * Runs the MIDlet lifecycle: reads the site URL and version from application properties, falling
 * back to a default URL. On the first start it shows two screens through GameCanvas,
 * re-notifies the current screen on later starts, and frees GameCanvas when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
  /**
   * Set in the constructor so other code can reach the running MIDlet.
   */
  public static MainMidlet instance;
  public static boolean destroyed = false;
  public static boolean started = false;

  public static String version;
  public static String title;

  public MainMidlet() {
    instance = this;
    try {
      title = getAppProperty("SiteURL");
      version = getAppProperty("MIDlet-Version");
    } catch (Exception e) {
    }
    // getAppProperty returns null when the property is absent.
    if (title == null) {
      title = "http://wap.portal.example ";
    }
  }

  public final void startApp() {
    if (!started) {
      GameCanvas.showScreen(-1);
      GameCanvas.showScreen(-3);
      started = true;
    } else {
      // Later starts, such as resuming after pauseApp, reuse the existing screen instead of
      // rebuilding it.
      GameCanvas.screen.showNotify();
    }
    if (Display.getDisplay(this).getCurrent() != GameCanvas.screen) {
      Display.getDisplay(this).setCurrent(GameCanvas.screen);
    }
  }

  public final void pauseApp() {
    // Pausing hides the game as the resume in startApp shows it again.
    GameCanvas.screen.hideNotify();
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    // Any Throwable is swallowed, so if release fails, destroyed stays false and notifyDestroyed
    // is skipped.
    try {
      GameCanvas.release();
      destroyed = true;
      notifyDestroyed();
    } catch (Throwable e) {
    }
  }

}
