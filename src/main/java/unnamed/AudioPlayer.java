/*
 * Holds at most one MMAPI Player for background music. play closes the current player and records
 * the track and loop count. It only creates a new player when sound is unmuted, Draw.musicFlag is
 * set and the track indexes Draw.songNames, and any failure closes the player again. pause and
 * resume stop and restart the same player, and the stored volume is applied to each new player
 * before it starts.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐（MMAPI）：曲号对应 /set.prm 的 Draw.songNames，文件为 /music/&lt;名&gt;.mid。
 * 找不到文件或设备不支持时静默不放。
 */
public final class AudioPlayer
{
	/** 当前曲号（-1 = 无） */
	public int trackId = -1;
	/** 当前曲的循环次数（-1 = 一直循环） */
	public int loopCount;
	private Player player;
	private int volume = 50;
	private boolean muted;
	private boolean paused;

	//播放第 track 首，loop 次（-1 一直循环）；同一首在放时不重来
	public final void play(int track, int loop)
	{
		// Repeating the same track and loop while it plays unpaused does nothing; a paused player
		// is replaced rather than resumed.
		if (track == trackId && loop == loopCount && player != null && !paused)
		{
			return;
		}
		close();
		trackId = track;
		loopCount = loop;
		if (muted || !Draw.musicFlag || track < 0 || track >= Draw.songNames.length)
		{
			return;
		}
		try
		{
			String name = Draw.songNames[track];
			InputStream in = getClass().getResourceAsStream("/music/" + name);
			if (in == null)
			{
				return;
			}
			// The file name picks the content type: names ending in .wav are played as WAV, all
			// others as MIDI.
			player = Manager.createPlayer(in, name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			player.realize();
			player.prefetch();
			// A loop of 0 plays once; -1 loops forever under MMAPI.
			player.setLoopCount(loop == 0 ? 1 : loop);
			applyVolume();
			player.start();
			paused = false;
		}
		catch (Throwable e)
		{
			close();
		}
	}

	//停止并释放（记住曲号，恢复时可再放）
	public final void stopAll()
	{
		close();
	}

	public final void close()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Throwable e)
			{
			}
			player = null;
		}
	}

	public final void pause()
	{
		if (player != null)
		{
			try
			{
				player.stop();
				paused = true;
			}
			catch (Throwable e)
			{
			}
		}
	}

	public final void resume()
	{
		if (player != null && paused && !muted)
		{
			try
			{
				player.start();
				paused = false;
			}
			catch (Throwable e)
			{
			}
		}
	}

	//音量 0..100
	public final void setVolume(int v)
	{
		// Clamped to 0..100, e.g. 150 becomes 100; it takes effect at once only if a player
		// exists.
		volume = v < 0 ? 0 : v > 100 ? 100 : v;
		applyVolume();
	}

	public final boolean isMuted()
	{
		return muted;
	}

	public final void setMuted(boolean m)
	{
		muted = m;
		// Muting closes the player but keeps trackId, and resume does nothing while muted.
		if (m)
		{
			close();
		}
	}

	private void applyVolume()
	{
		if (player != null)
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volume);
			}
		}
	}
}
