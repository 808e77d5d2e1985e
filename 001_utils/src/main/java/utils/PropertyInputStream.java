package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the wrapped stream through a Reader and hands text back as bytes re-encoded in the same
 * encoding. When an array read fills the whole request, only whole lines are returned and the rest
 * is held for the next call; a full request that holds no line break is returned whole.
 */
public class PropertyInputStream extends InputStream
{
   /**
    * property identifier for file encoding.
    */
   private static final String FILE_ENCODING = "file.encoding"; //NOTRANS

   /**
    * input stream wrapped around the file to read
    */
   private InputStream fis_ = null;

   /**
    * reader used to wrap around the input stream
    */
   private Reader reader_ = null;

   /**
    * the encoding used in the file.
    */
   private String fileEncoding_ = null;

   /**
    * internal character array for read results.
    */
   private char []charArray_ = null;

   /**
    * number of characters left over from last read.
    */
   private int leftOverCharCount_ = 0;


   /**
    * Closes the input stream
    */
   public void  close() throws IOException{
      //You shouldn't close fis_ here, because reader uses it internally
      reader_.close();
   }

   /**
    * Resets the stream to the most recent mark.
    */
   public synchronized void reset() throws IOException{
      reader_.reset();
   }


   /**
    * default constructor Can't be used. Only here to disable Java default.
    */
   private PropertyInputStream()
   {
   }


   /**
    * constructor that uses the file named by the parameter, and
    * assumes default encoding.
    *
    * @param String filename contains the file name.
    * @throw IOException if there were errors.
    */
   public PropertyInputStream(String fileName_)
   throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException{
      this(new FileInputStream(fileName_));
   }

   /**
    * constructor that uses the fileName and encoding provided as parameter.
    *
    * @param String filename_ contains the file name.
    * @param String encoding specifies the encoding
    *
    * @throw IOException if there were errors.
    * @throw java.io.FileNotFoundException if there file isn't found.
    * @throw java.io.UnsupportedEncodingException
    */
   public PropertyInputStream(String fileName_, String encoding_)
   throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException
   {
      this(new FileInputStream(fileName_), encoding_);
   }


   /**
    * constructor that uses the file provided as parameter, reading its content
    *
    * @param File projectFile_ specifies the source file.
    *
    * @throw IOException if there were errors.
    * @throw java.io.FileNotFoundException if there file isn't found.
    * @throw java.io.UnsupportedEncodingException
    *
    */
   public PropertyInputStream(File projectFile_)
   throws java.io.FileNotFoundException, java.io.IOException
   {
      // The canonical path is resolved first, so this constructor can also throw IOException.
      this(projectFile_.getCanonicalPath());
   }

   /**
    * constructor that uses the file provided as parameter, reading its content
    *
    * @param FileDescriptor fd_ specifies the source.
    *
    * @throw java.io.FileNotFoundException if there file isn't found.
    * @throw java.io.UnsupportedEncodingException
    *
    */
   public PropertyInputStream(FileDescriptor fd_)
   throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException
   {
      this(new FileInputStream (fd_));
   }


   /**
    * constructor that uses the input stream provided as parameter and uses
    * default encoding.
    *
    * @param InputStream
    *
    * @throw java.io.UnsupportedEncodingException
    *
    */
   public PropertyInputStream(InputStream fis_)
   throws java.io.UnsupportedEncodingException
   {
      this (fis_, System.getProperty(FILE_ENCODING));
   }


   /**
    * constructor that uses the input stream provided as parameter, and the
    * encoding specified.
    *
    * @param InputStream
    * @param String encoding to be used
    *
    * @throw java.io.UnsupportedEncodingException
    *
    */
   public PropertyInputStream(InputStream fis_, String fileEncoding_)
   throws java.io.UnsupportedEncodingException, IllegalArgumentException
   {
      this.fis_ = fis_;
      this.fileEncoding_ = fileEncoding_;
      // The BufferedReader is what gives mark and reset their support. close only closes this
      // reader, which in turn closes fis_.
      this.reader_ = new BufferedReader(new InputStreamReader(this.fis_, this.fileEncoding_));
   }



   /**
    * read a character from the stream.
    * @see java.io.InputStream#read()
    * @return the character.
    * @throws IOException if there were errors.
    */
   public int read ()
   throws IOException
   {
      // Returns one decoded character, not a byte. Characters held back by the array read are not
      // returned here.
      return reader_.read();
   }

   //@see java.io.InputStream#read(byte[])
   public int read(byte [] b) throws IOException
   {
      return read(b, 0, b.length);
   }


   //@see java.io.InputStream#read(byte[], int, int)
   public int read (byte [] b, int offset, int len)
   throws IOException
   {
      // if the requested length is zero, we don't read anything.
      if (len == 0)
         return 0;


      // allocate the character array for the internal reading if it hasn't been allocated
      // or is insufficient for the requested data size.
      if ( this.charArray_ == null )
      {
         // The buffer is sized to the first request and reused by later calls. It only ever grows.
         this.charArray_ = new char [len];
      }
      else if ( this.charArray_.length < len )
      {
         // On growth, leftover characters stay at the front so the next reader call can append
         // after them.
         char []tmpArray_ = new char [len];
         if ( this.leftOverCharCount_ > 0)
         {
            System.arraycopy(this.charArray_, 0, tmpArray_, 0, this.leftOverCharCount_);
         }
         this.charArray_ = tmpArray_;
      }


      // get info on the array management.
      int initialCharPos_ = this.leftOverCharCount_;
      // Leftover characters fill charArray_[0..leftOver), so only len minus leftOver new
      // characters are read. For example, len 10 with 7 leftovers reads at most 3, and a request
      // shorter than the leftovers reads none.
      int charArrayAvailable_ = Math.max(len - initialCharPos_, 0);

      // read the requested data. return -1 if no data available and none is left over.
      int requestedCharsRead = -1;
      if ( (requestedCharsRead = reader_.read(this.charArray_, initialCharPos_, charArrayAvailable_)) == -1 && initialCharPos_ == 0)
         return -1;
      // the leftover characters are passed on with the new ones
      requestedCharsRead = Math.max(requestedCharsRead, 0) + initialCharPos_;

      // Look for last Cr/Lf of retrieved data
      int startTrimPosition_ = 0; // position where data should start from in the byte array
      // A short read keeps nothing back, and everything read is passed on.
      this.leftOverCharCount_ = 0; // remove all possible leftovers
      // Only a request filled completely is cut back to its last line break.
      if ( requestedCharsRead == len )
      {
         // get information on lastCrLfPosition_ and number of leftover characters:
         // search backwards from the end of the retrieved data for the last \r or \n.
         int lastCrLfPosition_ = requestedCharsRead - 1;
         char lastChar_ = this.charArray_[lastCrLfPosition_];
         while (lastCrLfPosition_ > 0 && lastChar_ != '\n' && lastChar_ != '\r') lastChar_ = this.charArray_[--lastCrLfPosition_];
         // without any line break the whole request is passed on
         if (lastChar_ != '\n' && lastChar_ != '\r') lastCrLfPosition_ = requestedCharsRead - 1;


         // For example, "ab\ncdefghi" with len 10 has its break at index 2, so the leftover starts
         // at 3, 7 characters are kept and 3 are returned.
         startTrimPosition_ = lastCrLfPosition_ + 1; // leftover data starts right after the Cr/Lf position
         this.leftOverCharCount_ = requestedCharsRead - ++lastCrLfPosition_;
         // This counts characters through and including the line break.
         requestedCharsRead = lastCrLfPosition_; // whatever was retrieved by the reader, will be actually
         //considered up to the Cr/Lf.
      }

      // Characters whose encoded bytes go past the request are held back with the leftovers.
      CharBuffer fitting_ = CharBuffer.wrap(this.charArray_, 0, requestedCharsRead);
      Charset.forName(this.fileEncoding_).newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
         .onUnmappableCharacter(CodingErrorAction.REPLACE).encode(fitting_, ByteBuffer.allocate(len), true);
      this.leftOverCharCount_ += fitting_.remaining();
      if (fitting_.hasRemaining()) startTrimPosition_ = requestedCharsRead = fitting_.position();

      // copy the information that must be processed into the output byte[] buffer.
      int actualBytesRead = copyCharArrToByteArr(requestedCharsRead, b, offset, len);

      // trim the internal array of the data that was actually read and kept from previous read.
      if ( this.leftOverCharCount_ > 0 ) System.arraycopy(this.charArray_, startTrimPosition_, this.charArray_, 0, this.leftOverCharCount_);


      // return the actual number of bytes read
      return actualBytesRead;
   }




   /**
    * @see java.io.InputStream#available()
    */
   public int available() throws IOException {
      // This counts bytes still in the underlying stream. Characters buffered in the reader or
      // held as leftovers are not included.
      return this.fis_.available();
   }

   /**
    * @see java.io.InputStream#mark(int)
    */
   public synchronized void mark(int readAheadLim) {
      // failures to set the mark are ignored
      try {
         reader_.mark(readAheadLim);
      } catch(IOException e) {
      }
      catch (Exception e)
      {
      }
   }

   /**
    * @see java.io.InputStream#markSupported()
    */
   public boolean markSupported() { return reader_.markSupported(); }

   private int copyCharArrToByteArr(int actualCharsRead, byte [] outData, int offset, int length)
   throws IOException
   {
      byte []encodedBytes = null;
      int actualBytesRead = 0;
      int i = 0;

      // The characters are re-encoded with the encoding used to decode them, so the bytes follow
      // the file's encoding.
      encodedBytes = (new String(this.charArray_, 0, actualCharsRead)).getBytes(this.fileEncoding_);

      // read has held back the characters whose bytes would go past length, so all of them fit.
      for ( i = 0; (i < encodedBytes.length) && i < length ; i++)
         outData[offset + i] = encodedBytes[i];

      actualBytesRead = i;

      // The rest of the requested range is zero-filled.
      for (;i < length ; i++)
         outData[offset + i] = 0;

      // The result is a byte count, which can differ from the character count for multi-byte
      // encodings.
      return actualBytesRead;
   }



   /**
    * @see java.io.InputStream#skip(long)
    */
   public long skip(long n) throws IOException {
      // Skips characters, not bytes.
      return this.reader_.skip(n);
   }

}
