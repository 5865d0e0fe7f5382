/*
 * Runs XSLTool on small inline inputs: convert with a given stylesheet or with a format name that
 * selects a bundled one, then convertWithUserXslt, deduplicate and split. Stylesheets are built by
 * putting a body between XSL_HEAD and XSL_TAIL, so each test matches the root r and writes its
 * results inside one out element. The in and text helpers turn strings into UTF-8 streams and
 * back. Most assertions check a suffix or a substring, so any text before the root element is not
 * checked.
 */
package cz.talretro.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSLToolTest
{
  /**
   * Binds the tool and mig prefixes used in the test bodies and excludes them from the output, so
   * out carries no extra namespace declarations.
   */
  private static final String XSL_HEAD = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:tool='xalan://fenvenia.Tool' xmlns:mig='xalan://fenvenia.MigrationTool' exclude-result-prefixes='tool mig'>"
      + "<xsl:template match='/r'><out>";
  private static final String XSL_TAIL = "</out></xsl:template></xsl:stylesheet>";

  private static InputStream in(String text)
  {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the whole stream as UTF-8 and closes it, so every result stream from XSLTool is closed
   * after use.
   */
  private static String text(InputStream in) throws Exception
  {
    try (InputStream is = in)
    {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void convertCallsToolFunctionsAndParams() throws Exception
  {
    // Each element calls one tool function; smartSplit returns nodes that for-each walks, and
    // params reads the args entry for its key.
    String xsl = XSL_HEAD
        + "<d><xsl:value-of select=\"tool:parseDate(string(d), 'd.M.yyyy')\"/></d>"
        + "<m><xsl:value-of select=\"tool:parseMoney2(string(m), true())\"/></m>"
        + "<s><xsl:value-of select=\"tool:removeDiacritics(string(s))\"/></s>"
        + "<xsl:for-each select=\"tool:smartSplit(string(s), 10)\"><p><xsl:value-of select='.'/></p></xsl:for-each>"
        + "<a><xsl:value-of select=\"tool:params('firma')\"/></a>"
        + "<n><xsl:value-of select=\"tool:round2(number(n), '2')\"/></n>"
        + XSL_TAIL;
    Map<String, String> args = new HashMap<String, String>();
    args.put("firma", "ACME");
    // Inputs: the date 5.3.2026 in the pattern d.M.yyyy, money with a no-break space between
    // thousands and a decimal comma, and 12345678.5 for round2.
    String out = text(XSLTool.convert(in("<r><d>5.3.2026</d><m>1\u00a0234,50</m><s>Příliš žluťoučký kůň</s><n>12345678.5</n></r>"), in(xsl), args));
    // Only the start of the date is fixed, so any time part after 2026-03-05 is allowed.
    assertTrue(out.contains("<d>2026-03-05"), out);
    // With true(), parseMoney2 is expected to give -1234.50. Each split part is one word, and each
    // pair of neighbouring words joined by a space is longer than 10 (Příliš žluťoučký has 16
    // characters, žluťoučký kůň has 13). round2 pads to two decimals.
    assertTrue(out.contains("<m>-1234.50</m><s>Prilis zlutoucky kun</s><p>Příliš</p><p>žluťoučký</p><p>kůň</p><a>ACME</a><n>12345678.50</n>"), out);
  }

  @Test
  void migrationToolFollowsArgs() throws Exception
  {
    // The three calls use the same kind and code and are joined by |, so one assertion checks all
    // three answers.
    String xsl = XSL_HEAD
        + "<xsl:value-of select=\"mig:existKodable('adresar', 'ABC')\"/>|"
        + "<xsl:value-of select=\"mig:shouldCreate('adresar', 'ABC')\"/>|"
        + "<xsl:value-of select=\"mig:getValidOrNearestIdent('adresar', 'ABC')\"/>"
        + XSL_TAIL;
    Map<String, String> args = new HashMap<String, String>();
    // With no args entry under the key adresar-ABC, the record counts as existing, is not to be
    // created, and is referenced as code:ABC.
    assertTrue(text(XSLTool.convert(in("<r/>"), in(xsl), args)).contains("<out>true|false|code:ABC</out>"));
    // A create: value reverses both flags, and the reference uses the text after the colon.
    args.put("adresar-ABC", "create:X");
    assertTrue(text(XSLTool.convert(in("<r/>"), in(xsl), args)).contains("<out>false|true|code:X</out>"));
    // A trans: value gives false for both checks, and the reference takes the ws: form.
    args.put("adresar-ABC", "trans:Y");
    assertTrue(text(XSLTool.convert(in("<r/>"), in(xsl), args)).contains("<out>false|false|ws:Y</out>"));
  }

  @Test
  void convertWithUserXslt() throws Exception
  {
    String xsl = XSL_HEAD + "<xsl:value-of select=\"tool:toUpper(string(.))\"/>" + XSL_TAIL;
    // The stylesheet is passed as text, not as a stream; toUpper must also change non-ASCII
    // letters.
    String out = text(XSLTool.convertWithUserXslt(in("<r>kůň</r>"), true, xsl, EvidenceType.BANKA, new HashMap<String, String>()));
    assertTrue(out.endsWith("<out>KŮŇ</out>"), out);
  }

  @Test
  void convertByFormat() throws Exception
  {
    // The format name selects a bundled stylesheet for the BANKA evidence type.
    String out = text(XSLTool.convert(new FileInputStream("examples/statement.xml"), true, "camt_053", EvidenceType.BANKA, new HashMap<String, String>()));
    assertTrue(out.contains("<fenvenia version=\"1.0\">"), out);
    // Splitting on <banka> gives one more piece than there are matches, so one is subtracted.
    assertEquals(3, out.split("<banka>").length - 1);
    // Fixes the exact order and indentation of the first record's fields.
    assertTrue(out.contains("<id>ext:camt:2026111200042</id>\n        <typPohybuK>typPohybu.vydej</typPohybuK>\n"
        + "        <datVyst>2026-11-12</datVyst>\n        <sumOsv>2349.90</sumOsv>\n        <mena>code:CZK</mena>"), out);
    assertTrue(out.contains("<typPohybuK>typPohybu.prijem</typPohybuK>"), out);
    // An unknown format name fails with WSBusinessException.
    assertThrows(WSBusinessException.class, () -> XSLTool.convert(in("<r/>"), true, "nic", EvidenceType.BANKA, new HashMap<String, String>()));
  }

  @Test
  void resolveFormatFileRules() throws Exception
  {
    // A name with a slash and a name with a dash both reach the sub stylesheet; a dash name with
    // no match gives the all output. These calls pass null args.
    assertTrue(text(XSLTool.convert(in("<r/>"), true, "tst/sub", EvidenceType.BANKA, null)).endsWith("<sub/>"));
    assertTrue(text(XSLTool.convert(in("<r/>"), true, "tst-sub", EvidenceType.BANKA, null)).endsWith("<sub/>"));
    assertTrue(text(XSLTool.convert(in("<r/>"), true, "tst-none", EvidenceType.BANKA, null)).endsWith("<all/>"));
  }

  @Test
  void deduplicateDropsRepeatedIdPerKind() throws Exception
  {
    // Records of the same element name that share an id keep only the first one: the second A
    // adresar is dropped, but banka A stays.
    String out = text(XSLTool.deduplicate(in("<fenvenia version='1.0'><adresar><id>A</id><nazev>a</nazev></adresar>"
        + "<adresar><id>B</id></adresar><adresar><id>A</id><nazev>dup</nazev></adresar><banka><id>A</id></banka></fenvenia>")));
    assertTrue(out.endsWith("<fenvenia version=\"1.0\"><adresar><id>A</id><nazev>a</nazev></adresar>"
        + "<adresar><id>B</id></adresar><banka><id>A</id></banka></fenvenia>"), out);
    // A winstrom root is rejected.
    assertThrows(WSBusinessException.class, () -> XSLTool.deduplicate(in("<winstrom/>")));
  }

  /**
   * Sorts the file names and joins them with spaces, so one string can be compared with the whole
   * directory.
   */
  private static String files(Path dir) throws Exception
  {
    try (var list = Files.list(dir))
    {
      return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining(" "));
    }
  }

  @Test
  void splitBySize(@TempDir Path dir) throws Exception
  {
    // Size 2 at depth 1 puts the three records into two files, and true also writes
    // config-part.xml.
    XSLTool.split(in("<fenvenia v='1'><a><id>1</id></a><a><id>2</id></a><a><id>3</id></a></fenvenia>"), dir.toString(), "part", 2, true, 1);
    // Each file is numbered by the zero-based position of its first record, so the second file is
    // 000002.
    assertEquals("config-part.xml part-000000.xml part-000002.xml", files(dir));
    assertTrue(Files.readString(dir.resolve("part-000000.xml")).endsWith("<fenvenia v=\"1\"><a><id>1</id></a><a><id>2</id></a></fenvenia>"));
    assertTrue(Files.readString(dir.resolve("config-part.xml")).contains("<mask>part.*\\.xml</mask>"));
  }

  @Test
  void splitDepthTwoNumbersByRecord(@TempDir Path dir) throws Exception
  {
    // Depth 2 treats the children of g and h as records; false means no config file is written.
    XSLTool.split(in("<talretro><g><a>1</a><a>2</a><a>3</a></g><g><a>4</a><a>5</a></g><h n='3'><a>6</a></h></talretro>"), dir.toString(), "p", 2, false, 2);
    // Record numbers run across all parents (0 to 5), and each new parent starts a new file, so
    // the record inside h is in p-000005.
    assertEquals("p-000000.xml p-000002.xml p-000003.xml p-000004.xml p-000005.xml", files(dir));
    // Each file repeats the root and the record's parent together with its attributes.
    assertTrue(Files.readString(dir.resolve("p-000005.xml")).endsWith("<talretro><h n=\"3\"><a>6</a></h></talretro>"));
  }
}
