/*
 * MIDlet entry point that builds one shared GameScreen2 canvas and shows it paused. It passes
 * start and pause events to the canvas depending on GameScreen2.screenId, and quit shuts the
 * MIDlet down through the static instance.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ExternalLink;

public class MainMIDlet extends MIDlet
{
	public static GameScreen2 canvas;
	/**状态标志:是否设置了外部链接地址*/
    public static boolean hasLink = false;
    public static MainMIDlet instance;

    public MainMIDlet()
    {
    	// The canvas is static, so a second construction reuses the existing screen instead of
    	// building another.
    	if(MainMIDlet.canvas == null)
        {
    		MainMIDlet.canvas = new GameScreen2();
        }
    	instance = this;
        ExternalLink.init();
        ExternalLink.url = "";
        hasLink = ExternalLink.url.length() != 0;
        canvas.paused = true;
        Display.getDisplay(this).setCurrent(MainMIDlet.canvas);
    }

    public void startApp()
    {
		if(canvas != null && GameScreen2.screenId==102)
		{
			canvas.showNotify();
		}
    }

    public void pauseApp()
    {
		if(canvas != null && GameScreen2.screenId!=102)
		{
			canvas.hideNotify();
		}
    }

    public void destroyApp(boolean unconditional)
    {
		
    }
    
    public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
