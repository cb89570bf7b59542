/*
 * Limits read throughput for the whole process through one shared instance. A rate in bytes per
 * second is split into fixed time chunks. Readers ask how many bytes they may read, then record
 * what they actually consumed, and block once the current chunk is used up. URL connections and
 * input streams are wrapped only while a positive rate is set.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.throttle.ThrottlingInputStream;
import com.privavik.pulse2.common.http.throttle.ThrottlingURLConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class ThrottlingManager {
	
	/**
	 * Guards initialize so the property values are read only once.
	 */
	private static boolean isInitialized = false;
	
	private int chunksPerSecond;
	private int minReadsPerChunk;
	private int socketBufferSizeRatio;
	
	/**
	 * Starts disabled; isEnabled treats any rate of zero or below as disabled.
	 */
	private int rate = THROTTLING_DISABLED;
	private int bytesPerChunk;
	private int maxBytesAtOnce;
	private int socketBufferSize;
	
	/**
	 * End time of the current chunk in milliseconds; the value -1 forces a fresh chunk on the
	 * first call.
	 */
	private long endChunkAt = -1;
	private int bytesThisChunk = 0;
	
	private static final ThrottlingManager instance = new ThrottlingManager(6,3,4);
	public static final int THROTTLING_DISABLED = -1;
	
	public static ThrottlingManager getDefault()
	{
		return instance;
	}
	
	private ThrottlingManager(int chunksPerSecond, int minReadsPerChunk, int socketBufferSizeRatio)
	{
		this.chunksPerSecond = chunksPerSecond;
		this.minReadsPerChunk = minReadsPerChunk;
		this.socketBufferSizeRatio = socketBufferSizeRatio;
		
		// These derive from the initial disabled rate and are replaced once
		// setMaximumBytesPerSecond is called.
		socketBufferSize = rate/socketBufferSizeRatio;
		bytesPerChunk = rate/chunksPerSecond;
		maxBytesAtOnce = bytesPerChunk/minReadsPerChunk;
	}
	
	public boolean isEnabled()
	{
		if (rate > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	public int getMaximumBytesPerSecond()
	{
		return rate;
	}
	
	public int maximumBytesToRead() //totally safe, but inefficient, version of reduceBytesToRead.
	{
		return maxBytesAtOnce;
	}
	
	public synchronized int reduceBytesToRead(int count)
	{
		// Only limits the request; nothing is counted against the chunk until
		// throttleBytesToReturn is called.
		int availableBytesForThisChunk = this.prepareChunk();
		return Math.min(maxBytesAtOnce, Math.min(availableBytesForThisChunk, count));
	}
	
	public synchronized int throttleBytesToReturn(int count)
	{
		int availableBytesForThisChunk = prepareChunk();
		int bytesToReturn = Math.min(count, availableBytesForThisChunk);
		// Consumed bytes are recorded here, which is what eventually exhausts the chunk and makes
		// later calls wait.
		bytesThisChunk += bytesToReturn;
		return bytesToReturn;
	}

	private synchronized int prepareChunk()
	{
		while( true ) //remain in this loop until bytes are available in the current chunk
		{
			long now = System.currentTimeMillis();
			// A new chunk starts whenever the previous one has ended. With 6 chunks per second,
			// each chunk lasts 1000/6 = 166 ms.
			if (now > endChunkAt)
			{
				bytesThisChunk = 0;
				endChunkAt = now + 1000/chunksPerSecond;
			}
			
			int bytesAvailableThisChunk = bytesPerChunk - bytesThisChunk;
			if (bytesAvailableThisChunk > 0)
			{
				return bytesAvailableThisChunk;
			}
			
			try {
				// Sleeps until the current chunk ends, then loops to open a new one; an interrupt
				// only restarts the loop.
				Thread.sleep(endChunkAt - now);
			} catch (InterruptedException ex) {}
		}
	}
	
	public int getSocketReadBufferSize()
	{
		return socketBufferSize;
	}
	
	public void setMaximumBytesPerSecond(int rate)
	{
		this.rate = rate;
		// Worked example: a rate of 6000 with ratio 4, 6 chunks per second and 3 reads per chunk
		// gives a 1500-byte socket buffer, 1000 bytes per chunk, and at most 333 bytes per read.
		socketBufferSize = this.rate/socketBufferSizeRatio;
		bytesPerChunk = this.rate/chunksPerSecond;
		maxBytesAtOnce = bytesPerChunk/minReadsPerChunk;
	}
	
	public URLConnection wrapIfNecessary(URLConnection connection)
	{
		if (isEnabled()){
			return new ThrottlingURLConnection(connection);
		} else { //not necessary - no throttling
			return connection;
		}
	}
	
	public OutputStream wrapIfNecessary(OutputStream os)
	{
		// Writes are never throttled; the stream is returned as is.
		return os;
	}
	
	public InputStream wrapIfNecessary(InputStream is)
	{
		if (isEnabled()){
			return new ThrottlingInputStream(is);
		} else { //not necessary - no throttling
			return is;
		}
	}
	
	public static boolean isInitialized()
	{
		return isInitialized;
	}
	
	public static void initialize()
	{
		// Updates only the tuning fields, and the derived sizes pick them up at the next
		// setMaximumBytesPerSecond. Call this before setting a rate.
		if (isInitialized == false)
		{		
			DelegatingPropertyService propertyService = DelegatingPropertyService.getInstance();
			instance.chunksPerSecond = propertyService.getIntegerProperty("com.privavik.pulse.client.throttle.chunks.per.second", 6);
			instance.minReadsPerChunk = propertyService.getIntegerProperty("com.privavik.pulse.client.throttle.min.reads.per.chunk", 3);
			instance.socketBufferSizeRatio = propertyService.getIntegerProperty("com.privavik.pulse.client.throttle.socket.buffer.size.ratio", 4);
			isInitialized = true;
		}
	}
	
	public void clearThrottling()
	{
		// Later wrapIfNecessary calls return connections and streams unwrapped.
		setMaximumBytesPerSecond(ThrottlingManager.THROTTLING_DISABLED);
	}
}
