import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet 
{
    public DefenderCanvas game;
    private Display display;
    
    public Startup()
    {
        try
        {
	    game = new DefenderCanvas();
            DefenderCanvas.midlet = this;                                               
        }
        catch (IOException e){}
    }
    
    public final void startApp()
    {        
        this.display = Display.getDisplay(this);        
        // MicroEmulator shows and then hides a canvas that is set again while current, and the hide
        // would stop the game loop that initGame restarts after a pause.
        if (this.display.getCurrent() != this.game) this.display.setCurrent(this.game);
        game.initGame();
    }
    
    public final void destroyApp(boolean flag)
    {        
        game.shutdown();
    }
    
    protected final void pauseApp()
    {        
        game.stopThread();
    }
    
    public final void exitApp()
    {        
        // notifyDestroyed does not make the platform call destroyApp, so the canvas shutdown has
        // to run here before it.
        destroyApp(true);
        notifyDestroyed();
    }
}
