package com.norrirex.android.core;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class StreamPacket
{
	static final ArrayList pool;
	
	//===========================================
	// Class Data
	//===========================================

	private int count;
	private byte[] data;
	private int format;
	private int height;
	private long timestamp;
	private long duration;
	private int width;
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
		pool = new ArrayList( 16 );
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
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration( long value )
	{
		duration = value;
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

	public int getWidth()
	{
		return width;
	}

	public void setWidth( int value )
	{
		width = value;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight( int value )
	{
		height = value;
	}

	public int getFormat()
	{
		return format;
	}

	public void setFormat( int value )
	{
		format = value;
	}

	public static StreamPacket read(DataInputStream input) throws IOException, InterruptedException
	{
		StreamPacket packet = acquire();
		
		packet.setKeyFrame( input.readBoolean() );
		packet.setWidth( input.readInt() );
		packet.setHeight( input.readInt() );
		packet.setFormat( input.readInt() );
		packet.setTimestamp( input.readLong() );
		packet.setDuration( input.readLong() );

		int size = input.readInt();
		
		if ( size < 0 )
		{
			packet.release();
			throw new IOException( "Invalid packet size: " + size );
		}
		
		byte[] buffer = BufferPool.obtain( size );
		int remaining = size;
		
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
				result = (StreamPacket)pool.remove( 0 );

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
