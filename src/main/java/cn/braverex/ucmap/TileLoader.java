/*
 * start makes the downloader pool and a dispatcher thread. addTile queues requests, and the
 * dispatcher takes them one by one and hands each to a free downloader, polling every 5 ms while
 * all are busy. start must run before addTile, because each request copies the listener at the
 * moment it is queued.
 */
package cn.braverex.ucmap;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads queued tiles on a pool of HttpTileDownloaders, each tile on the first one free, and
 * tells the listener of each as it ends.
 */
final class TileLoader
{
	private HttpTileDownloader[] downloaders;
	private LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private TileLoaderListener listener;
	
	void start(int threads, TileLoaderListener listener)
	{
		this.listener = listener;
		downloaders = new HttpTileDownloader[threads];
		for(int i=0; i<threads; i++)
		{
			downloaders[i] = new HttpTileDownloader();
			// Daemon threads, so a pending download does not keep the process alive.
			downloaders[i].setDaemon(true);
			downloaders[i].start();
		}
		Thread dispatcher = new Thread(this::dispatch);
		dispatcher.setDaemon(true);
		dispatcher.start();
	}
	
	void addTile(Tile tile, int mode, int gridId, int level)
	{
		TileRequest request = new TileRequest();
		request.listener = listener;
		request.mode = mode;
		request.tile = tile;
		request.gridId = gridId;
		request.level = level;
		queue.add(request);
	}
	
	private void dispatch()
	{
		// An interrupt ends the dispatcher for good; later requests stay in the queue.
		try
		{
			while(true)
			{
				TileRequest request = (TileRequest)queue.take();
				HttpTileDownloader free;
				// The request already taken waits here, out of the queue, until a downloader is
				// free.
				while((free = freeDownloader()) == null)
					Thread.sleep(5);
				free.submit(request);
			}
		}
		catch(InterruptedException err)
		{
			
		}
	}
	
	/**
	 * A downloader with no request, already waiting for one: one that has not reached its wait
	 * yet would miss the wake-up of a request.
	 */
	private HttpTileDownloader freeDownloader()
	{
		for(HttpTileDownloader d : downloaders)
			if(d.getDownloadState() == DownloadState.PAUSED && d.getState() == Thread.State.WAITING)
				return d;
		return null;
	}
}
