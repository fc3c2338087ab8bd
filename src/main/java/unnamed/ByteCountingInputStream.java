/*
 * Wraps an InputStream in one of three modes: limited mode from the two-argument constructor,
 * pass-through mode when bit 1 of xstat is cleared, and buffered mode that fills bytes in 512-byte
 * chunks. In the last two modes, bytes read are added to stat[0] when stat is set. If bit 2 of
 * xstat is set, close adds that total to SidebarParamStore.statCounters[0] once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ByteCountingInputStream extends InputStream
{
  private byte pass = 0;
  /**
   * In limited mode, the bytes still allowed; in buffered mode, the bytes left in bytes starting
   * at pos.
   */
  public int min = 0;
  private int pos = 0;
  private byte[] bytes = null;
  private InputStream is = null; 
  private static int CHOP_SIZE = 512;
  
  // Flag 1: buffered reading, flag 2: commit the counter on close
  public byte xstat = 1;
  /**
   * Counter array supplied by the caller; only element 0 is used.
   */
  public int[] stat = null;
  
  /**
   * Selects limited mode and allocates no buffer, so the buffered branches are never reached.
   */
  public ByteCountingInputStream( InputStream _is, int length )
  {
    this.min = length;
    this.is = _is;
    pass = 1;
  }
  
  public ByteCountingInputStream( InputStream _is )
  {
    this.min = 0;
    this.bytes = new byte[CHOP_SIZE];
    is = _is;
  }
  
  public final int read() throws IOException
  {
    if( pass == 1 )
    {
      // Once length bytes have been read, single-byte reads report end of stream without reading
      // is.
      if( min <= 0 ) return -1;
      min--;
      return is.read();
    }
    
    if( !StringUtil.hasFlag( xstat, 1 ) )
    {
      if( stat!= null ) stat[0]++;
      return is.read();
    }
    
    // Refill the internal buffer when it is used up
    if( min <= 0 )
    {
      pos = 0;
      // min becomes the byte count now in the buffer, or -1 at end of stream.
      min = is.read( bytes, 0, CHOP_SIZE );
      
      if( min > 0 )
      {
        if( stat!= null ) stat[0]+=min;
      }
      
      if( min < 0 ) return -1;
    }
    
    min--;
    // unsigned value
    return bytes[pos++]&0xFF;
  } // End-read
  
  public final int read( byte[] buffer, int off, int len ) throws IOException
  {
    if( pass == 1 )
    {
      int read = is.read( buffer, off, len );
      min = min - read;
      return read;
    }
    
    if( !StringUtil.hasFlag( xstat, 1 ) )
    {
      int nRead = is.read( buffer, off, len );
      if( nRead > 0 )
      {
        if( stat!= null ) stat[0]+=nRead;
      }
      
      return nRead;
    }
    
    int nread = 0;  
    // Use internal buffer structure
    if( min > 0 )
    {
      // Buffered bytes are served first, then the loop keeps reading until len is met, so one call
      // may block across several reads of is.
      int copy = Math.min( min, len );
      System.arraycopy( bytes, pos, buffer, off, copy );
      min -= copy;
      pos+= copy;
      off+= copy;
      len-= copy;
      nread=copy;
    }
    
    // Fill the rest directly from the underlying stream
    while( len > 0 )
    {
      int read = is.read( buffer, off, len );
      if( read < 0 )
      {
        // Returns -1 only when nothing was copied, otherwise the partial count.
        if( nread == 0 ) return -1;
        return nread;
      }
      
      if( stat!= null ) stat[0]+=read;
      
      nread += read;
      off += read;
      len -= read;
    }
    
    return nread;
  } // End-Method read/3
  
  public final boolean markSupported()
  {
    return false;
  }
  
  public final void close() throws IOException
  {
    super.close();
    
    // Commit changes in counter
    if(  StringUtil.hasFlag( xstat, 2 )
      &&  stat!= null
      &&  stat[0] > 0 )
    {
      // Clearing bit 2 keeps a second close from adding the total again.
      SidebarParamStore.statCounters[0] += (long)stat[0];
      xstat = (byte)StringUtil.clearFlag( xstat, 2 );
    }
      
    if( is != null ) is.close();
    bytes = null;
    is = null;
  }
  
} // End-Class ByteCountingInputStream
