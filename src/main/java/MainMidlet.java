/*
 * Runs the MIDlet lifecycle: reads the site URL and version from application properties, falling
 * back to a default URL. On the first start it shows two screens through ScreenManager,
 * re-notifies the current screen on later starts, and frees ResourceStore when destroyed.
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
  public static String siteUrl;

  public MainMidlet() {
    instance = this;
    try {
      siteUrl = getAppProperty("SiteURL");
      version = getAppProperty("MIDlet-Version");
    } catch (Exception e) {
    }
    // getAppProperty returns null when the property is absent.
    if (siteUrl == null) {
      siteUrl = "http://wap.portal.example ";
    }
  }

  public final void startApp() {
    if (!started) {
      ScreenManager.showScreen(-1);
      ScreenManager.showScreen(-3);
      started = true;
    } else {
      // Later starts, such as resuming after pauseApp, reuse the existing screen instead of
      // rebuilding it.
      ScreenManager.screen.showNotify();
    }
    Display.getDisplay(this).setCurrent(ScreenManager.screen);
  }

  public final void pauseApp() {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    // Any Throwable is swallowed, so if release fails, destroyed stays false and notifyDestroyed
    // is skipped.
    try {
      ResourceStore.release();
      destroyed = true;
      notifyDestroyed();
    } catch (Throwable e) {
    }
  }

}
