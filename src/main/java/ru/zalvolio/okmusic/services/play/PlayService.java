/*
 * Wraps one MediaPlayer in a bound service and reports playback events to registered listeners.
 * Playback commands arrive through the binder and are queued on a single-thread executor, so they
 * run one at a time in call order. MediaPlayer's own callbacks for prepared, completed and error
 * are not queued there, and they can interleave with queued work. Both paths share the volatile
 * state and isPreparingPaused fields. Each notification goes to a copy of the listener list taken
 * under a lock.
 */
package ru.zalvolio.okmusic.services.play;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import ru.zalvolio.okmusic.util.Logger;

public final class PlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	/**
	 * Carries the what and extra codes that MediaPlayer passes to onError. Only PlayService can
	 * build one, and listeners receive it with a null exception.
	 */
	public static class ErrorDescriptor
	{
		public final int what;
		public final int extra;

		private ErrorDescriptor(int what, int extra)
		{
			this.what = what;
			this.extra = extra;
		}

		@Override
		public String toString()
		{
			return "ErrorDescriptor{" +
					"what=" + what +
					", extra=" + extra +
					'}';
		}
	}

	/**
	 * Playback commands are submitted to threadPool and return at once. The two getters and the
	 * callback methods run on the caller's thread.
	 */
	public final class PlayServiceBinder extends Binder
	{
		public void play(@NotNull final File file)
		{
			play(file.getAbsolutePath());
		}

		public void play(@NotNull final String url)
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// The reset comes first so that a player in any state accepts a new data
					// source. The listeners are set on every call because recreatePlayer restores
					// only the completion listener.
					player.reset();
					state = PlayerState.STOPPED;

					try
					{
						player.setDataSource(url);
						player.setOnErrorListener(PlayService.this);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setOnPreparedListener(PlayService.this);
						// The flag is cleared before preparing so that a pause from an earlier
						// track does not hold this one. A pause that arrives during preparation
						// sets it again.
						isPreparingPaused = false;
						// This returns without waiting, and state stays STOPPED until onPrepared
						// starts playback.
						player.prepareAsync();
					}
					catch (Exception e)
					{
						Logger.e(TAG, e.toString());
						state = PlayerState.STOPPED;
						for (PlayServiceListener l : getCallbackListCopy())
						{
							l.onError(e, null);
						}
					}
				}
			});
		}

		public void stop()
		{
			stop(true);
		}

		public void stop(final boolean fireEvent)
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// The position is captured before stop and reset lose it, so onStop reports
					// where playback was.
					int time = player.getCurrentPosition();
					player.stop();
					state = PlayerState.STOPPED;
					player.reset();
					if (fireEvent)
					{
						for (PlayServiceListener l : getCallbackListCopy())
						{
							l.onStop(time);
						}
					}
				}
			});
		}

		public void pause()
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					final int time;
					if (state == PlayerState.PLAYING)
					{
						player.pause();
						state = PlayerState.PAUSED;
						time = player.getCurrentPosition();
					}
					else if (state == PlayerState.STOPPED)
					{
						// STOPPED here covers both idle and preparing. Pausing records the request
						// so that onPrepared will not start playback, and listeners hear position
						// 0. A second pause in this state sends nothing.
						if (isPreparingPaused)
						{
							return;
						}
						else
						{
							isPreparingPaused = true;
							time = 0;
						}
					}
					else
					{
						return;
					}
					for (PlayServiceListener l : getCallbackListCopy())
					{
						l.onPause(time);
					}
				}
			});
		}

		public void resume()
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					final int time;
					if (state == PlayerState.PAUSED)
					{
						time = player.getCurrentPosition();
						player.start();
						state = PlayerState.PLAYING;
					}
					else if (state == PlayerState.STOPPED)
					{
						// Clearing the flag lets onPrepared start playback once preparation
						// finishes. If preparation has already finished, state is PAUSED and the
						// branch above handles the call.
						if (isPreparingPaused)
						{
							isPreparingPaused = false;
							time = 0;
						}
						else
						{
							return;
						}
					}
					else
					{
						return;
					}
					for (PlayServiceListener l : getCallbackListCopy())
					{
						l.onResume(time);
					}
				}
			});
		}

		public void releasePlayer()
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// After release the player cannot be used until recreatePlayer builds a new
					// one.
					player.release();
				}
			});
		}

		public void recreatePlayer()
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					player.release();
					player = new MediaPlayer();
					// Only the completion listener is set here; play adds the error and prepared
					// listeners.
					player.setOnCompletionListener(PlayService.this);
					state = PlayerState.STOPPED;
				}
			});
		}

		public void seek(final int time)
		{
			threadPool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// Listeners hear a seek as onResume with the target time, not as a separate
					// event.
					player.seekTo(time);
					for (PlayServiceListener playServiceListener : getCallbackListCopy())
					{
						playServiceListener.onResume(time);
					}
				}
			});
		}

		public int getCurrentPosition()
		{
			// When STOPPED this answers 0 without asking the player, which may be idle or still
			// preparing.
			return state == PlayerState.STOPPED ? 0 : player.getCurrentPosition();
		}

		public PlayerState getState()
		{
			// A player paused during preparation reports PAUSED, which matches the onPause that
			// listeners already received.
			return (state == PlayerState.STOPPED && isPreparingPaused) ? PlayerState.PAUSED : state;
		}

		public void addCallback(@NotNull PlayServiceListener l)
		{
			synchronized (lock)
			{
				callbacks.add(l);
			}
		}

		public void removeCallback(@NotNull PlayServiceListener l)
		{
			synchronized (lock)
			{
				callbacks.remove(l);
			}
		}
	}

	/**
	 * Guards callbacks. Listeners may add or remove themselves during a notification without
	 * disturbing it, because the loop runs over a copy.
	 */
	private final Object lock = new Object();
	private final PlayServiceBinder binder = new PlayServiceBinder();
	private final List<PlayServiceListener> callbacks = new ArrayList<>();

	/**
	 * Set by pause and resume while preparing, cleared by play, and read by onPrepared to decide
	 * whether to start.
	 */
	private volatile boolean isPreparingPaused;
	private volatile MediaPlayer player = new MediaPlayer();
	private volatile PlayerState state;
	private final ExecutorService threadPool;

	public PlayService()
	{
		player.setOnCompletionListener(this);
		state = PlayerState.STOPPED;
		threadPool = Executors.newSingleThreadExecutor();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		binder.stop();
		binder.releasePlayer();
		// The queued stop and release still run; then the worker thread ends.
		threadPool.shutdown();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The position is read first, because getCurrentPosition answers 0 once STOPPED.
		int time = binder.getCurrentPosition();
		state = PlayerState.STOPPED;

		Logger.d("onCompletion(), time: " + time);

		for (PlayServiceListener l : getCallbackListCopy())
		{
			l.onFileEnded(time);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		state = PlayerState.STOPPED;
		for (PlayServiceListener l : getCallbackListCopy())
		{
			l.onError(null, new ErrorDescriptor(what, extra));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The player stays prepared but not started, and no onStart is sent.
		if (isPreparingPaused)
		{
			state = PlayerState.PAUSED;
		}
		else
		{
			player.start();
			state = PlayerState.PLAYING;

			for (PlayServiceListener l : getCallbackListCopy())
			{
				l.onStart();
			}
		}
	}

	private List<PlayServiceListener> getCallbackListCopy()
	{
		synchronized (lock)
		{
			return new ArrayList<>(callbacks);
		}
	}

	private static final String TAG = PlayService.class.getCanonicalName();
}
