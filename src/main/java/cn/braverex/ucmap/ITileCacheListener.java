/*
 * Callback for cache loading progress, given loaded and total tile counts.
 */
package cn.braverex.ucmap;

/**
 * Progress of a TileCacheLoader: tiles loaded so far out of all.
 */
public interface ITileCacheListener
{
	void notify(int loaded, int total);
}
