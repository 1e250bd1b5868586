/*
 * Starts the game as a MIDlet. The constructor reads Send-Frequency, and the first startApp builds
 * PoolCanvas, initializes Comm and starts a thread that calls canvas.waitFrame until running is
 * false, then ends the MIDlet. pauseApp pauses a game in progress, and destroyApp closes any open
 * session before releasing canvas resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//the main gate to the application.
public class Pool extends MIDlet implements Runnable{
	public static PoolCanvas canvas;
	Thread thread;
	public static boolean running = false;	
	public static String  multiplayerServer;
	public static Display display;
	static MIDlet midlet;	
	public static int	nameDialogResult	= 0;	
	
	public final void run(){																										
		while(running)
		{
			canvas.waitFrame();
		}
		notifyDestroyed();
	}	
		
	protected final void startApp(){
		if(canvas == null)
		{
			canvas = new PoolCanvas();
			// Comm needs the MIDlet and jci before any connect.
			Comm.getInstance().initialize(this);
			multiplayerServer    = getAppProperty("Mserver-MultiplayerServer");
			canvas.version  = getAppProperty("MIDlet-Version");																					

			display.setCurrent(canvas);															
			thread=new Thread(this);												
			running=true;															
			thread.start();		
			System.out.println("HERE2...");						
		}
		else
		{
			// Later calls, as after a pause, only show the existing canvas again.
			display.setCurrent(canvas);														 				
		}
		
	}

	/**
	 * Only an active game, screenId 2, is paused.
	 */
	protected final void pauseApp(){
		if ((PoolCanvas.screenId == 2)) {		
			PoolCanvas.screenId=4;															
			canvas.stopSound(0);															
			canvas.stopSound(1);															
			canvas.idleFlag=1;																		
			canvas.inGame=1;
		}
	}
	
	protected final void destroyApp(boolean unconditional){
		System.out.println("Destroy App");
		if(Comm.getInstance().isConnected()) {
			Comm.getInstance().disconnect();
			System.out.println("Disconnect");
		}
		canvas.releaseResources();
	}
	
	
    public Pool(){
        
        try {
            Network.sendFrequency = Integer.parseInt(getAppProperty("Send-Frequency"));
        } catch(Exception e) {
            // A missing or non-numeric property gives 5000 ms.
            Network.sendFrequency = 5000;
        }
        // This is 40 times sendFrequency, so 500 gives 20000 and the fallback 5000 gives 200000.
        PoolCanvas.timeoutTicks = 4000 * Network.sendFrequency / 100;
		midlet=this;
	    display=Display.getDisplay(this);
	}
	
}
