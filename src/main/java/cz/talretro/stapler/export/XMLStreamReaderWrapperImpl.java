package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Prochazi XML po elementech: najde zacatek elementu, precte ho do DOM nebo ho preskoci.
 */
public class XMLStreamReaderWrapperImpl implements AutoCloseable
{
  private final InputStream in;
  private final XMLStreamReader reader;
  /** findTagStart() stoji na koncovem tagu, ktery jeste neni uzavren. */
  private boolean stopped;

  public XMLStreamReaderWrapperImpl(InputStream in) throws XMLStreamException
  {
    this.in = in;
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    this.reader = factory.createXMLStreamReader(in);
  }

  /**
   * Presune se na korenovy element a vrati jeho jmeno.
   */
  public String getTagStartName() throws XMLStreamException
  {
    while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) reader.next();
    // If the reader already stands on a start element, its name is returned without moving.
    return reader.getLocalName();
  }

  /**
   * Atributy aktualniho zacatku elementu v poradi dokumentu.
   */
  public Map<String, String> getAttributes()
  {
    // StAX does not report namespace declarations as attributes, so xmlns entries never appear
    // here.
    Map<String, String> attrs = new LinkedHashMap<String, String>();
    for (int i = 0; i < reader.getAttributeCount(); i++)
    {
      // Keys are prefix:local as written in the document, not namespace URIs.
      attrs.put(qName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)), reader.getAttributeValue(i));
    }
    return attrs;
  }

  /**
   * Najde dalsi zacatek elementu uvnitr otevreneho elementu a vrati jeho jmeno;
   * na jeho konci (nebo konci dokumentu) vrati null a zustane tam.
   */
  public String findTagStart() throws XMLStreamException
  {
    // Once stopped, every call returns null until finishNode(), so a caller cannot step past the
    // end of its parent.
    if (stopped) return null;
    while (reader.hasNext())
    {
      int event = reader.next();
      // Text, comments and processing instructions between elements are skipped.
      if (event == XMLStreamConstants.START_ELEMENT) return reader.getLocalName();
      if (event == XMLStreamConstants.END_ELEMENT)
      {
        stopped = true;
        return null;
      }
    }
    // End of document: stopped stays false, but hasNext() is false, so later calls also return
    // null.
    return null;
  }

  /**
   * Precte aktualni element s celym podstromem do noveho dokumentu a zastavi se na jeho konci.
   */
  public Document toDOM() throws XMLStreamException
  {
    Document doc;
    try
    {
      // Must be called while the reader stands on a start element, which becomes the document
      // root.
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new XMLStreamException(e);
    }
    Node parent = doc;
    while (true)
    {
      switch (reader.getEventType())
      {
        case XMLStreamConstants.START_ELEMENT:
          // DOM expects no namespace as null, not as an empty string.
          Element element = doc.createElementNS(emptyToNull(reader.getNamespaceURI()), qName(reader.getPrefix(), reader.getLocalName()));
          for (int i = 0; i < reader.getAttributeCount(); i++)
          {
            element.setAttributeNS(emptyToNull(reader.getAttributeNamespace(i)), qName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)), reader.getAttributeValue(i));
          }
          parent.appendChild(element);
          parent = element;
          break;
        case XMLStreamConstants.END_ELEMENT:
          // When the copied root closes, parent becomes doc and the loop ends.
          parent = parent.getParentNode();
          break;
        case XMLStreamConstants.CHARACTERS:
        case XMLStreamConstants.CDATA:
        case XMLStreamConstants.SPACE:
          parent.appendChild(doc.createTextNode(reader.getText()));
          break;
        // Comments and processing instructions are not copied.
        default:
      }
      // Checked before reader.next(), so the reader stays on the root's end element and
      // finishTagStart() then skips nothing.
      if (parent == doc) return doc;
      reader.next();
    }
  }

  /**
   * Dokonci element nalezeny findTagStart(): preskoci jeho podstrom, pokud ho neprecetl toDOM().
   */
  public void finishTagStart() throws XMLStreamException
  {
    if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) return;
    // Counts open elements; for <a><b/></a>: b start 2, b end 1, a end 0.
    int depth = 1;
    while (depth > 0)
    {
      int event = reader.next();
      if (event == XMLStreamConstants.START_ELEMENT) depth++;
      else if (event == XMLStreamConstants.END_ELEMENT) depth--;
    }
  }

  /**
   * Uzavre element, na jehoz konci se zastavil findTagStart(); dalsi hledani jde na jeho sourozence.
   */
  public void finishNode()
  {
    // The end element findTagStart() stopped on is already consumed, so the next search continues
    // after it.
    stopped = false;
  }

  @Override
  public void close() throws XMLStreamException, IOException
  {
    // Closing a StAX reader does not close its source, so the stream is closed separately.
    reader.close();
    in.close();
  }

  private static String emptyToNull(String value)
  {
    return value == null || value.isEmpty() ? null : value;
  }

  private static String qName(String prefix, String name)
  {
    // An empty prefix means the default namespace and gets no colon.
    return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
  }
}
