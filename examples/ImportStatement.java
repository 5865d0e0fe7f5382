import cz.talretro.api.EvidenceType;
import cz.talretro.xml.XSLTool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Imports a camt.053 bank statement into bank records (fenvenia XML) and prints them.
 * Run: java -cp "target/classes:target/lib/*" examples/ImportStatement.java FILE
 */
public class ImportStatement
{
  public static void main(String[] args) throws Exception
  {
    // args[0] is the camt.053 file; with no argument this throws ArrayIndexOutOfBoundsException
    // before any conversion starts.
    try (InputStream out = XSLTool.convert(new FileInputStream(args[0]), true, "camt_053", EvidenceType.BANKA, new HashMap<String, String>()))
    {
      // The converted bank records are decoded as UTF-8.
      System.out.println(new String(out.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
