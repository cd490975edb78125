/*
 * Runs the game as a MIDlet: the constructor builds one GameLoop, startApp shows it and runs it on
 * its own thread, and destroyApp asks it to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FFCR extends MIDlet  {   
    private GameLoop gameLoop;
    private Thread   thread = null;        
    public  Display  display;    
    
    public FFCR() {
        display = Display.getDisplay(this);
        gameLoop = new GameLoop( this );
    }
        
    public final void startApp()  {    
        display.setCurrent(gameLoop);
        // The null check keeps a resumed MIDlet from starting a second game thread.
        if (thread == null) {
            thread = new Thread(gameLoop);
            thread.start();
        }
    }        
    
    public final void pauseApp() {      
    }
        
    public final void destroyApp( boolean unconditional ) {    
        // This only raises the flag, so the game thread ends once it next reads exitRequested.
        gameLoop.exitRequested = true;          
    }
}
