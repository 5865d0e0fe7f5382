package cz.talretro.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drzi zapsana data v pameti; jakmile prekroci LIMIT, presune je do docasneho souboru a pise dal tam.
 */
public class ByteArrayIfExceedFileOutputStream extends OutputStream
{
  static final int LIMIT = 1024 * 1024;

  private ByteArrayOutputStream memory = new ByteArrayOutputStream();
  private File file;
  private OutputStream out = memory;

  @Override
  public void write(int b) throws IOException
  {
    // A single byte goes through the array write so the LIMIT check also covers it.
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    // The switch happens once, when this write would push the total above LIMIT; exactly LIMIT
    // bytes still stay in memory.
    if (file == null && memory.size() + len > LIMIT)
    {
      file = File.createTempFile("xslt", ".tmp");
      out = new FileOutputStream(file);
      // Bytes already held are copied first so the file keeps the written order.
      memory.writeTo(out);
      memory = null;
    }
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException
  {
    out.flush();
  }

  @Override
  public void close() throws IOException
  {
    out.close();
  }

  /**
   * Ukonci zapis a vrati vsechna zapsana data; docasny soubor se smaze zavrenim vraceneho proudu.
   */
  public InputStream getData() throws IOException
  {
    // After getData() no more writes are possible; the data is read from memory or from the file.
    close();
    if (file == null) return new ByteArrayInputStream(memory.toByteArray());
    final File data = file;
    return new FileInputStream(data)
    {
      @Override
      public void close() throws IOException
      {
        super.close();
        // The temporary file is deleted only when the returned stream is closed.
        data.delete();
      }
    };
  }
}
