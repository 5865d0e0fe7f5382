/*
 * Writes more than LIMIT bytes through all three write paths and checks that the data reads back
 * whole after it has moved from memory to the temporary file.
 */
package cz.talretro.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ByteArrayIfExceedFileOutputStreamTest
{
  @Test
  void moreThanLimitReadsBackWhole() throws Exception
  {
    byte[] data = new byte[ByteArrayIfExceedFileOutputStream.LIMIT + 1000];
    new Random(1).nextBytes(data);
    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
    // The first 1000 bytes and the single byte stay in memory; the third write (LIMIT - 1 bytes)
    // raises the total to LIMIT + 1000, which is over LIMIT, so everything moves to the file.
    out.write(data, 0, 1000);
    out.write(data[1000]);
    out.write(data, 1001, data.length - 1001);
    try (InputStream in = out.getData())
    {
      assertArrayEquals(data, in.readAllBytes());
    }
  }
}
