/*
 * Reads packets from a DataInputStream and recycles both packet objects and their byte buffers.
 * read takes a packet from a shared pool via acquire, fills its header fields and a payload buffer
 * drawn from BufferPool, and returns it. release puts the packet back in the pool for the next
 * acquire.
 */
package com.norrirex.android.core;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class StreamPacket
{
	/**
	 * Released packets waiting for reuse; release and acquire both lock on this list.
	 */
	static final ArrayList<StreamPacket> pool;
	
	//===========================================
	// Class Data
	//===========================================

	private int count;
	private byte[] data;
	private int encoding;
	private int channelConfig;
	private long timestamp;
	private long position;
	private int sampleRate;
	private boolean ended;
	private boolean keyFrame;
	
	//===========================================
	// Constructor
	//===========================================

	private StreamPacket()
	{
		this.count = 0;
	}

	static
	{
		pool = new ArrayList<StreamPacket>( 16 );
	}
	
	//===========================================
	// Methods
	//===========================================

	public void release()
	{
		synchronized ( pool )
		{
			ended = true;
			pool.add( this );
		}
	}
	
	//===========================================
	// Properties
	//===========================================

	public byte[] getData()
	{
		return data;
	}

	public void setData( byte[] value )
	{
		data = value;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp( long value )
	{
		timestamp = value;
	}
	
	public long getPosition()
	{
		return position;
	}

	public void setPosition( long value )
	{
		position = value;
	}

	public int getSize()
	{
		return data.length;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public void setKeyFrame( boolean value )
	{
		keyFrame = value;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate( int value )
	{
		sampleRate = value;
	}

	public int getChannelConfig()
	{
		return channelConfig;
	}

	public void setChannelConfig( int value )
	{
		channelConfig = value;
	}

	public int getEncoding()
	{
		return encoding;
	}

	public void setEncoding( int value )
	{
		encoding = value;
	}

	public static StreamPacket read(DataInputStream input) throws IOException, InterruptedException
	{
		StreamPacket packet = acquire();
		
		// Wire order, big-endian as DataInputStream reads it: a boolean key-frame flag, three ints
		// (sample rate, channel config, encoding), two longs (timestamp, position), an int payload
		// size, then that many payload bytes.
		packet.setKeyFrame( input.readBoolean() );
		packet.setSampleRate( input.readInt() );
		packet.setChannelConfig( input.readInt() );
		packet.setEncoding( input.readInt() );
		packet.setTimestamp( input.readLong() );
		packet.setPosition( input.readLong() );

		int size = input.readInt();
		
		// A negative size would make the array allocation in BufferPool.obtain fail, so the packet
		// goes back to the pool and an IOException is thrown instead.
		if ( size < 0 )
		{
			packet.release();
			throw new IOException( "Invalid packet size: " + size );
		}
		
		byte[] buffer = BufferPool.obtain( size );
		int remaining = size;
		
		// A single read may return fewer bytes than asked, so the offset size - remaining resumes
		// where the last call stopped. With size 100 and a first read of 60, the next call fills
		// offsets 60 to 99. A zero return sleeps 3 ms and retries, and -1 means end of stream. A
		// size of 0 skips the loop entirely.
		while ( remaining > 0 )
		{
			int count = input.read( buffer, size - remaining, remaining );
			
			if ( count > 0 )
			{
				remaining -= count;
			}
			else if ( count < 0 )
			{
				packet.release();
				throw new EOFException( "DataInputStream closed" );
			}
			else
			{
				Thread.sleep( 3 );
			}
		}

		packet.setData( buffer );
		
		return packet;
	}

	private static synchronized StreamPacket acquire()
	{
		StreamPacket result = null;
		
		synchronized ( pool )
		{
			if ( pool.isEmpty() == false )
			{
				// Takes the oldest released packet. Its previous payload goes back to BufferPool
				// only at this point, so a caller must stop using getData once it has called
				// release. The other fields are left as they are because read overwrites every one
				// of them.
				result = pool.remove( 0 );

				BufferPool.recycle( result.getData() );
				result.setData( null );
			}
		}
		
		if ( result == null ) 
		{
			result = new StreamPacket();
		}

		return result;
	}
}
