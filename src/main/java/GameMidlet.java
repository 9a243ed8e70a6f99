/*
 * Application entry point: the constructor stores the running instance in a static field and reads
 * the site and version properties, and falls back to a built-in site address when none is set. The
 * first startApp builds the initial screen through GameCanvas.showScreen(-1). Later calls, after a
 * pause, only re-notify the existing screen before making it current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static boolean destroyed = false;
    public static String siteUrl;
    public static String appVersion;
    public static boolean started = false;

    public GameMidlet() {
        instance = this;
        try {
            siteUrl = getAppProperty("SiteURL");
            appVersion = getAppProperty("MIDlet-Version");
        } catch (Exception ignore) {
        }
        if (siteUrl == null) {
            siteUrl = "http://wap.gamesite.example ";
        }
    }

    public final void startApp() {
        if (!started) {
            GameCanvas.showScreen(-1);
            started = true;
        } else {
            GameCanvas.screen.showNotify();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.screen);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    /**
     * Sound is stopped before destroyed is set and the platform is notified, and any Throwable is
     * swallowed so that shutdown never throws out of destroyApp.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            SoundManager.clearQueue();
            destroyed = true;
            notifyDestroyed();
        } catch (Throwable ignore) {
        }
    }

}
