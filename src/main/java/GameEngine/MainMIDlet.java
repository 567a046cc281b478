/*
 * Runs the MIDlet lifecycle around a single OrientationCanvas, sending startup through a
 * VservManager until its static startMainApp flag is set. While the flag is false, startApp builds
 * a config Hashtable and calls showAtStart. Once the flag is true, startApp goes to startGame,
 * which creates and shows the canvas on first use and afterwards only calls showNotify to resume
 * it. Pausing does nothing until that flag is set, then calls hideNotify. Destroying releases the
 * canvas and clears the field, so the next startGame builds a new one.
 */
package GameEngine;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Destroyable;
import unnamed.OrientationCanvas;

public class MainMIDlet  extends MIDlet{
	
	    private OrientationCanvas gameScreen;

	    public static Display display;
	        
	    public final void startGame() {
	        
	        // Crear el lienzo del juego
	    	if (gameScreen == null)
    		{
    			gameScreen = new OrientationCanvas(this);
    			display= Display.getDisplay(this);
    			display.setCurrent(gameScreen);
			
    		}
    		else
    		{
    			System.out.println("game resume");
    			gameScreen.showNotify();
    	    	
    		}
	    	
	    }
	    
	    public void destroyMainApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException
	    {
	    	if(gameScreen != null)
	        {
				((Destroyable)gameScreen).release();
				gameScreen = null;
				
	        }
	    }

	    public void pauseMainApp() {
	    	if (gameScreen != null)
	    	{
	    		System.out.println("game pause");
	    		gameScreen.hideNotify();
	    	}
	        
	    }
	    
	    public void startMainApp() throws javax.microedition.midlet.MIDletStateChangeException
	    {
	        startGame();
	        
	    }
	    
		static Hashtable configHashTable;
		/**
		 * Static guard so repeated startApp calls before the flag flips don't create a second
		 * VservManager; nothing shown here sets it back to false.
		 */
		static boolean isStartInstanceRunning =false;
    
	    	    
			public void showEndAd()
			{
				try {
					// The canvas is released before the end screen is requested; if destroyApp
					// throws MIDletStateChangeException, the rest is skipped and no end screen is
					// shown.
					destroyApp(false);				
					configHashTable = new Hashtable();
					configHashTable.put("showAt", "both");
					configHashTable.put("appId", "YOUR_APP_ID");
					configHashTable.put("viewMandatory", "true");
					VservManager vservManager  = new VservManager(this, configHashTable);
					vservManager.showAtEnd();
				}
				catch(MIDletStateChangeException  err)
				{
					
				}


			}
		   
		
		    public void pauseApp() {
			   // Before the flag is set there is no canvas yet, so pausing has nothing to notify.
			   if (VservManager.startMainApp == false) { return; }
			   pauseMainApp();}

		    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
			   destroyMainApp(unconditional);
		    }
		    
		    public void constructorMainApp() { }
		    
		    protected void startApp() throws MIDletStateChangeException
		{
			if( VservManager.startMainApp == true) {startMainApp();return;}		
			if (isStartInstanceRunning) {return; }
			isStartInstanceRunning = true;
			
			configHashTable = new Hashtable();
			configHashTable.put("showAt", "both");
			configHashTable.put("appId", "YOUR_APP_ID");
			configHashTable.put("viewMandatory", "true");
			VservManager vservManager  = new VservManager(this, configHashTable);
			vservManager.showAtStart();
				     
		}

}
