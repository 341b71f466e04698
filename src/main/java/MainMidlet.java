/*
 * Entry point whose constructor builds the AppContext; pausing sets AppContext.appPaused, and
 * destroying calls AppContext.stopAll(0) and clears AppContext.running.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    private AppContext state;

    public MainMidlet()
    {
        state = new AppContext(this);
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        if (state == null)
            return;
        else
        {
            AppContext.appPaused = true;
            return;
        }
    }

    public void destroyApp(boolean flag)
    {
        if (GameCanvas.modes != null)
            AppContext.stopAll(0);
        AppContext.running = false;
    }
}
