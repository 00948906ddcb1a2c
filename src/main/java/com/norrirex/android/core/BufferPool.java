/*
 * Reuses byte arrays keyed by their exact length. obtain hands out a pooled array of the requested
 * size or allocates a new one, and recycle files an array under its length for later obtain calls.
 * Pooled arrays keep their old contents, and every access locks the shared map.
 */
package com.norrirex.android.core;

import android.util.SparseArray;

import java.util.ArrayList;

public class BufferPool
{
	static final SparseArray<ArrayList<byte[]>> buffers;
	
	
	static
	{
		buffers = new SparseArray<ArrayList<byte[]>>(4);
	}
	
	public static byte[] obtain( int count )
	{
		synchronized ( buffers )
		{
			ArrayList<byte[]> pool = buffers.get( count );

			if ( pool == null || pool.size() == 0 )
			{
				return new byte[ count ];
			}

			return pool.remove( 0 );
		}
	}
    
	public static void recycle( byte[] buffer )
	{
		if ( buffer != null )
		{
			synchronized ( buffers )
			{
				ArrayList<byte[]> pool = buffers.get( buffer.length );

				if ( pool == null )
				{
					pool = new ArrayList<byte[]>();

					buffers.put( buffer.length, pool );
				}

				pool.add( buffer );
			}
		}
	}
}
