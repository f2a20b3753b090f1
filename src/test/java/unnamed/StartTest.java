/*
 * Starts the game through the MIDlet's own startApp, polls every 10 ms (at most 300 times, about 3
 * s) for session state 0, and shuts the canvas down even if the check fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Engine.Midlet;

public class StartTest
{
	/** MIDlet 无窗口启动：加载资源后到达第一个页面（标题） */
	@Test
	public void theMidletStartedHeadlessReachesItsFirstScreen() throws Exception
	{
		TestSupport.device();
		Midlet midlet = new Midlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		// startApp is protected in MIDlet, so reflection with setAccessible reaches Midlet's
		// override.
		Method startApp = MIDlet.class.getDeclaredMethod("startApp", new Class[0]);
		startApp.setAccessible(true);
		startApp.invoke(midlet, new Object[0]);
		GameCanvas c = Midlet.canvas;
		try
		{
			for (int i = 0; i < 300 && c.session.currentState != 0; i++)
			{
				Thread.sleep(10L);
			}
			assertEquals(0, c.session.currentState);
		}
		finally
		{
			c.shutdown();
		}
	}
}
