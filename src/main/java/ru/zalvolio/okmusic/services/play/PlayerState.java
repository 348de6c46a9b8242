/*
 * Playback states shared by PlayService and its clients; STOPPED also covers a track that is still
 * preparing.
 */
package ru.zalvolio.okmusic.services.play;

public enum PlayerState
{
	PLAYING, PAUSED, STOPPED;
}
