package cn.braverex.ucmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Worker thread that handles one request at a time. submit replaces the request and wakes the
 * thread, and the thread sleeps in wait() when idle.
 */
final class HttpTileDownloader extends Thread
{
	private TileRequest request;
	private volatile boolean hasRequest;
	/**
	 * Counts the submits, so that the end of a download keeps a request submitted during it.
	 */
	private int submitted;
	
	private HttpURLConnection connection;
	private InputStream inputStream;
	private int bufferSize;
	private volatile boolean cancelled;
	
	public HttpTileDownloader()
	{
		request = new TileRequest();
		hasRequest = false;
		bufferSize = 1024;
		cancelled = false;
	}
	
	/**
	 * Closing the stream and connection makes a blocked read in download fail and return null. The
	 * flag keeps that result from being delivered.
	 */
	public void cancel()
	{
		cancelled = true;
		
		try
		{
			if(inputStream != null)
				inputStream.close();
			if(connection != null)
				connection.disconnect();
		}
		catch(Exception err)
		{
			
		}
	}
	
	/**
	 * PAUSED only means that no request is pending.
	 */
	public DownloadState getDownloadState()
	{
		if(!hasRequest)
			return DownloadState.PAUSED;
		else
			return DownloadState.RUNNING;
	}
	
	private byte[] download(String url, Tile tile)
	{
		byte buffer[] = null;
		
		try
		{
			URL _url = new URL(url);
			HttpURLConnection.setFollowRedirects(true);
			connection = (HttpURLConnection)_url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.addRequestProperty("Accept", "*/*");
			connection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");
			connection.connect();
			
			int responseCode = connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				inputStream = connection.getInputStream();
			}
			else
				throw new IOException("Response code not ok");
			
			// unknown content length: read at most 500 KB
			int len = connection.getContentLength();
			if(len <= 0)
				len = 500*1024;
			
			if(tile != null)
			{
				// The Last-Modified header is taken only for the first download (tile non-null)
				// and only when the URL carries "&lm=".
				if(url.lastIndexOf("&lm=") != -1)
					tile.lastModified = connection.getLastModified(); 
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, bufferSize));
			byte chunk[] = new byte[bufferSize];
			int nRead = 0;
			
			// Reading stops at the content length or at end of stream. A body of unknown length is
			// cut at 500*1024 = 512000 bytes.
			while(len > 0)
			{
				nRead = inputStream.read(chunk, 0, Math.min(len, chunk.length));
				if(nRead == -1)
					break;
				out.write(chunk, 0, nRead);
				len -= nRead;
			}
			
			buffer = out.toByteArray();
			
			if(inputStream != null)
				inputStream.close();
			if(connection != null)
				connection.disconnect();
			
			return buffer;
		}
		catch(Exception err)
		{
			return null;
		}
	}
	
	@Override
	public void run() 
	{
		do
		{
			try
			{
				// Handles the pending request, then breaks out to wait(). The request is taken
				// under the lock; a submit gives a new request object, so this one stays whole.
				do
				{
					TileRequest request;
					int taken;
					synchronized(this)
					{
						if(!hasRequest)
							break;
						request = this.request;
						taken = submitted;
					}
					
					if(request.tile != null)
					{
						byte[] bytes = null;
						byte[] bytes2 = null;
						
						String url = request.tile.url;
						bytes = download(url, request.tile);
						// Mode 1 also fetches url2, but only when the first download returned
						// bytes and nothing cancelled it.
						if(bytes != null && request.mode == 1 && !cancelled)
						{
							url = request.tile.url2;
							bytes2 = download(url, null);
						}
						
						// A cancelled request is not delivered. loadSuccess is always true, while
						// bytes may be null after a failed download.
						if(!cancelled)
							request.listener.tileLoaded(request.tile, bytes, (bytes!=null?bytes.length:0), bytes2, 
								(bytes2!=null?bytes2.length:0), request.gridId, request.level, true);
					}
					
					synchronized(this)
					{
						if(taken == submitted)
							hasRequest = false;
						cancelled = false;
					}
				}
				while(true);
				
				synchronized(this)
				{
					try
					{
						if(!hasRequest)
							wait();
					}
					catch(Exception err)
					{
						err.printStackTrace();
					}
				}
			}
			catch(Exception err)
			{
				err.printStackTrace();
			}
		}
		while(true);
	}

	/**
	 * Copies the fields into a new request object for the thread to take. Any request in progress
	 * is cancelled first, under the same lock, so that the cancel never reaches the new one.
	 */
	public void submit(TileRequest _request)
	{
		synchronized(this)
		{
			if(hasRequest)
				cancel();
			
			request = new TileRequest();
			request.listener = _request.listener;
			request.mode = _request.mode;
			request.tile = _request.tile;
			request.gridId = _request.gridId;
			request.level = _request.level;
			hasRequest = true;
			submitted++;
			this.notify();
		}
	}
}
