/*
 * Plays notification alerts as a vibration, a short tone or a sound file, keeping at most one
 * media Player open at a time. playerLock guards the player and a single pending request. A sound
 * asked for while another plays is stored and the current one stopped; playerListener then closes
 * the player on stop or end of media and starts the pending sound. stopping keeps repeated
 * requests from stopping the same player twice.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundAlert
{
	private static Player player = null;
	private static PlayerListener playerListener = new PlayerListener()
	{
		public final void playerUpdate(Player p, String event, Object eventData)
		{
			SoundAlert.getPlayerLock().lock();
			try
			{
				// Events from any player other than the current one are ignored.
				if ((p == SoundAlert.getPlayer())
						&& ((event.equals("stopped")) || (event
								.equals("endOfMedia"))))
				{
					SoundAlert.stop();
					SoundAlert.setStopping(false);
				}
			} finally
			{
				SoundAlert.getPlayerLock().unlock();
			}
		}
	};
	private static Lock playerLock = new Lock("SoundAlert.m_playerLock");
	private static String pendingFile = null;
	private static String pendingType = null;
	private static boolean pendingLoop = false;
	private static boolean stopping = false;
	
	public static final void playAlert(int alertType, String file, String type)
	{
		if (ServiceLocator.getInstance().isSuppressed())
		{
			return;
		}
		int flags = alertFlags(alertType);
		if (flags != 0)
		{
			// When is24Hour reports true, no sound or tone plays and the alert only vibrates.
			boolean inVibrateMode = ServiceLocator.getInstance().is24Hour();
			boolean vibrateOnly = (inVibrateMode)
					|| (ServiceLocator.getInstance().isSilentMode());
			if ((flags & 0x4) == 4)
			{
				vibrateOnly = true;
			}
			if (!inVibrateMode)
			{
				// A sound file takes precedence over the default tone when both flags are set.
				if ((flags & 0x10) == 16)
				{
					// The player vibrates itself once playback has started
					startPlayback(file, type, vibrateOnly);
					vibrateOnly = false;
				} else if ((flags & 0x8) == 8)
				{
					playDefaultAlert();
				}
			}
			if (vibrateOnly)
			{
				Log.write("Vibration Alert");
				Display display = Display.getDisplay((MIDlet) Config.midlet);
				// vibrate(0) stops any vibration in progress before the 600 ms one starts.
				display.vibrate(0);
				display.vibrate(600);
			}
		}
	}
	
	private static int alertFlags(int action)
	{
		// Values 1 to 3 map to single flags (4 vibrate, 8 tone, 16 sound file); any other value is
		// used as flags itself, so 20 plays a file and vibrates.
		switch (action)
		{
			case 1:
				return 4;
			case 2:
				return 8;
			case 3:
				return 16;
		}
		return action;
	}
	
	private static void startPlayback(String file, String type, boolean loop)
	{
		if (!ServiceLocator.getInstance().isSuppressed())
		{
			playerLock.lock();
			try
			{
				if (player == null)
				{
					// createAndPlay takes playerLock again while this call holds it.
					createAndPlay(file, type, loop);
				} else
				{
					queuePlayback(file, type, loop);
				}
			} finally
			{
				playerLock.unlock();
			}
		}
	}

	private static void createAndPlay(String file, String type, boolean loop)
	{
		playerLock.lock();
		try
		{
			try
			{
				InputStream stream = SoundAlert.class.getResourceAsStream(file);
				player = Manager.createPlayer(stream, type);
				player.addPlayerListener(playerListener);
				player.realize();
				try
				{
					VolumeControl vc = (VolumeControl) ((Controllable) player)
							.getControl("VolumeControl");
					int currLevel = vc.getLevel();
					Log.write(new StringBuffer().append(
							"Volume level currently: ").append(currLevel)
							.toString());
					// Volume comes from the umx-sound-volume app property, or 75 when it is
					// absent; a value that fails to parse lands in the catch below and playback
					// goes on at the current level.
					String soundDefault = ((MIDlet) Config.midlet)
							.getAppProperty("umx-sound-volume");
					if (soundDefault == null)
					{
						vc.setLevel(75);
					} else
					{
						int level = Integer.parseInt(soundDefault);
						vc.setLevel(level);
					}
				} catch (Exception e)
				{
					Log.writeError("Error setting player volume: ", e);
				}
				player.start();
				if (loop)
				{
					Log.write("Vibration Alert");
					Display display = Display
							.getDisplay((MIDlet) Config.midlet);
					display.vibrate(0);
					display.vibrate(600);
				}
			} catch (Exception e)
			{
				Log.writeException(e);
				// A failed start closes and drops the player so the next request builds a fresh
				// one.
				if (player != null)
				{
					player.close();
					player = null;
				}
			}
		} finally
		{
			playerLock.unlock();
		}
	}
	
	private static void stopAndResume()
	{
		playerLock.lock();
		try
		{
			if (player != null)
			{
				player.close();
				player = null;
			}
			// A queued sound starts as soon as the old player is closed.
			if (pendingFile != null)
			{
				createAndPlay(pendingFile, pendingType, pendingLoop);
				pendingFile = null;
				pendingType = null;
				pendingLoop = false;
			}
		} finally
		{
			playerLock.unlock();
		}
	}
	
	private static void queuePlayback(String file, String type, boolean loop)
	{
		playerLock.lock();
		try
		{
			// Stop the current sound; the listener then plays the queued one
			if ((!stopping) && (player != null))
			{
				stopping = true;
				try
				{
					player.stop();
				} catch (Exception e)
				{
					Log.writeException(e);
				}
			}
			// Only one request is kept pending; three requests during playback leave just the last
			// to play.
			pendingFile = file;
			pendingType = type;
			pendingLoop = loop;
		} finally
		{
			playerLock.unlock();
		}
	}
	
	public static final void playDefaultAlert()
	{
		if (!ServiceLocator.getInstance().isSuppressed())
		{
			// Duration is in milliseconds and volume on the 0 to 100 scale of Manager.playTone.
			playTone(72, 250, 80);
		}
	}
	
	public static final void playTone(int note, int duration, int volume)
	{
		try
		{
			Manager.playTone(note, duration, volume);
			Log.write("PLAYED TONE");
		} catch (MediaException e)
		{
			Log.writeException(e);
		}
	}
	
	public static final Lock getPlayerLock()
	{
		return playerLock;
	}
	
	public static final Player getPlayer()
	{
		return player;
	}
	
	public static final void stop()
	{
		stopAndResume();
	}
	
	/**
	 * Called by the listener once the stopped player has been replaced.
	 */
	public static final void setStopping(boolean stopping)
	{
		SoundAlert.stopping = stopping;
	}
}
