/*
 * Builds a headless MicroEmulator device once per JVM and boots the game without its timer, so
 * tests advance it frame by frame. device() hands a no-UI display, J2SE fonts and input and
 * in-memory record stores to MIDletBridge and DeviceFactory; boot() then fills Midlet's static
 * fields, waits for the pending restart and runs two frames. tick() repeats one timer step plus
 * one paint on a shared 240x320 off-screen Graphics.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Engine.Midlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** 测试用：无窗口的 MicroEmulator 设备（Image、Graphics、Font、RecordStore），以及像 Midlet 那样启动的游戏。 */
public final class TestSupport
{
	/**
	 * Set only at the end of device(), so a setup that throws is tried again on the next call.
	 */
	private static boolean ready;

	/**
	 * synchronized so parallel tests cannot build the emulator twice.
	 */
	public static synchronized void device() throws Exception
	{
		if (ready)
		{
			return;
		}
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return TestSupport.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		// Record stores live in memory, so saved games are gone when the JVM exits.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(emulator);
		DeviceImpl device = DeviceImpl.create(context, TestSupport.class.getClassLoader(),
				"org/microemu/device/default/device.xml", J2SEDevice.class);
		DeviceFactory.setDevice(device);
		ready = true;
	}

	/** 像 Midlet.startApp 那样建立画布并加载资源、显示第一个页面，但不启动定时器：测试用 tick 推进。 */
	public static GameCanvas boot() throws Exception
	{
		device();
		Midlet.midlet = new Midlet();
		GameCanvas c = new GameCanvas(Midlet.midlet);
		Midlet.canvas = c;
		StoryScene.restart();
		// Polls every 10 ms, at most 1000 times; boot continues even if the flag never clears.
		for (int i = 0; i < 1000 && StoryScene.restartRequested; i++)
		{
			Thread.sleep(10L);
		}
		c.restartGame();
		tick(c, 2);
		return c;
	}

	private static Graphics screen;

	/** 推进 n 帧：每帧像 FrameTimerTask 那样推进一次，再像 RenderThread 那样画一次。 */
	public static void tick(GameCanvas c, int n)
	{
		if (screen == null)
		{
			screen = Image.createImage(240, 320).getGraphics();
		}
		FrameTimerTask task = new FrameTimerTask(c);
		for (int i = 0; i < n; i++)
		{
			task.run();
			c.paint(screen);
		}
	}

	/** 排入这些剧本命令，再推进 n 帧。 */
	public static void run(GameCanvas c, Object[] script, int n)
	{
		c.session.queueCommands(script, false);
		tick(c, n);
	}

	/** 按下并松开一个键，各推进一帧。 */
	public static void press(GameCanvas c, int keyCode)
	{
		c.keyPressed(keyCode);
		tick(c, 1);
		c.keyReleased(keyCode);
		tick(c, 1);
	}
}
