/*
 * Events that PlayService sends to its listeners; the time arguments are playback positions in
 * milliseconds.
 */
package ru.zalvolio.okmusic.services.play;

import org.jetbrains.annotations.Nullable;

public interface PlayServiceListener
{
	/**
	 * PlayService fills exactly one argument: the exception when play fails to set up, the
	 * descriptor when MediaPlayer reports an error.
	 */
	public void onError(@Nullable Exception e, @Nullable PlayService.ErrorDescriptor errorDescriptor);

	public void onFileEnded(int time);

	public void onPause(int time);

	public void onResume(int time);

	public void onStart();

	public void onStop(int time);
}
