/*
 * Static holder written from the playlist service's worker thread. It is volatile so other threads
 * read the latest playlist, and both setters store the same way.
 */
package com.Fendabex.familydevlive2019;

/**
 * Keeps the playlist that the app plays. The playlist service hands it each playlist it loads or
 * expands.
 */
final class AudioService
{
	static volatile Playlist playlist; // the current playlist

	static void playlistLoaded( Playlist aPlaylist ) { playlist = aPlaylist; }

	static void playlistExpanded( Playlist aPlaylist ) { playlist = aPlaylist; }
}
