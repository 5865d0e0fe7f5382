/*
 * Runs TransformXslt.main with no arguments and checks that banka-in.xslt in the camt_053 resource
 * directory builds the id from AcctSvcrRef.
 */
package fenvenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class TransformXsltTest
{
  @Test
  void mainWritesBankaInXslt() throws Exception
  {
    Path dir = Paths.get(TransformXslt.class.getResource("/xslt/camt_053").toURI());
    Path output = dir.resolve("banka-in.xslt");
    // Deleting the file first means the assertion reads a freshly written file.
    Files.deleteIfExists(output);
    TransformXslt.main(new String[0]);
    assertTrue(Files.readString(output).contains("<id>ext:camt:<xsl:value-of select=\"camt:AcctSvcrRef\"/></id>"));
  }
}
