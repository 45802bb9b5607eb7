/*
 * Builds PNG byte streams in memory for Image.createImage. The constructor copies a whole resource
 * into the static header array. loadImage then reads a length-prefixed block at a byte offset
 * inside a resource. It writes the PNG signature, the block's first 25 bytes, header, and the rest
 * of the block into a fresh buffer. header must therefore be filled by a constructor before
 * loadImage is used.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    ByteArrayOutputStream buffer;
    /**
     * Static, so every instance shares it and the latest successful constructor replaces it.
     */
    static byte[] header;

    public ImageLoader(String name){
        try{
            this.buffer = new ByteArrayOutputStream();
            // With isPng true the resource is copied byte for byte, with no signature and no
            // insertion.
            copyPng(name, true);
            header = this.buffer.toByteArray();
            this.buffer.close();
        }
        catch (Exception e){}
    }

    /**
     * Returns null and prints the exception if reading or decoding fails.
     */
    public final Image loadImage(String name, int offset)
    {                
        this.buffer = new ByteArrayOutputStream();
        try
        {
            copyBinPng(name, offset);         
            final Image img = Image.createImage(this.buffer.toByteArray(), 0, this.buffer.size());
            this.buffer.close();
            return img;
        }
        catch (Exception e)
        {
	        System.out.println("GetRawPNGBing:" + e);
      	    return null;
        }
    }

    private final void copyPng(String name, boolean isPng){
        try
        {
            int bufSize = 25;
            InputStream is = getClass().getResourceAsStream(name);
            // PNG signature
            if (!isPng) this.buffer.write(new byte[] {
                    (byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10});
            int next;
            while((next = is.read()) >= 0)  
            {
        	    this.buffer.write(next);
        	    // bufSize hits 0 after the 25th byte, triggering the insertion once; afterwards it
        	    // drops to -1 and stays there.
        	    if (bufSize >= 0) bufSize -= 1;
        	    // the shared header data goes in after the first 25 bytes
        	    if (bufSize == 0 && !isPng) 
        	    {
        	        this.buffer.write(header, 0, header.length);
        	        isPng = true;
        	    }
            }
            is.close();
        }
        catch (IOException e){System.out.println(e);}
    }

    private final void copyBinPng(String name, int offset){
        try
        {
            // PNG signature
            this.buffer.write(new byte[] {(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10});
            InputStream is = getClass().getResourceAsStream(name);
            // The four bytes after the offset hold the block length, e.g. 00 00 01 00 gives 256.
            is.skip(offset);
            // big-endian length prefix of the stored image data
            byte[] buf = new byte[(((((is.read() & 255) << 24) | ((is.read() & 255) << 16)) | ((is.read() & 255) << 8)) | (is.read() & 255))];
            // readFully keeps reading until the whole block is filled.
            new DataInputStream(is).readFully(buf);
            this.buffer.write(buf, 0, 25);
            this.buffer.write(header, 0, header.length);
            this.buffer.write(buf, 25, buf.length - 25);
            is.close();
        }
        catch (IOException e){System.out.println("BinLoad:" + e);}
    }
}
