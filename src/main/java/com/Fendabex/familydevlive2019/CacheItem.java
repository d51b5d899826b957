/*
 * A new item starts READY with progress 0, an empty path and not persistent. AudioCacheMap treats
 * an empty path as having no file.
 */
package com.Fendabex.familydevlive2019;

/**
 * The record of one cached audio file: its download state and progress, where its file is kept,
 * and whether it is kept when the cache is full.
 */
public class CacheItem
{
	public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public State state = State.READY;
	public int progress;
	public String filePath = "";
	public boolean persistent;

	public static CacheItem empty() { return new CacheItem(); }
}
