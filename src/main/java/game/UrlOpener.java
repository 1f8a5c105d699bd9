/*
 * Runnable that asks the platform to open ExternalLink.url and ignores any exception.
 */
package game;

import unnamed.ExternalLink;

/**后台线程：打开URL*/
final class UrlOpener implements Runnable
{
	UrlOpener(GameScreen2 screen){
        super();
    }
	public final void run()
	{
		try
		{
			MainMIDlet.instance.platformRequest(ExternalLink.url);
		}catch(Exception exception){}
	}
}
