/*
 * Runs XSL transformations, filters duplicate records out of an XML export, and splits a large XML
 * document into numbered chunk files. Both public convert overloads that pick a stylesheet end in
 * convert(InputStream, InputStream, Map), which places the caller's arguments in a thread-local
 * map that getParams reads while the transformation is running. deduplicate and split read records
 * one at a time through the wrapper reader, turn each into a DOM, and write it back out through
 * writeDomToXmlStreamWriter. resolveFormatFile maps a format string and evidence type to a
 * classpath stylesheet, with a shared fallback directory.
 */
package cz.talretro.xml;

import cz.talretro.api.EvidenceType;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XSLTool
{ 
  /**
   * Holds the argument map only for the current thread and only between set and remove, so
   * getParams sees values only on the thread doing the transformation.
   */
  private static final ThreadLocal<Map<String, String>> PARAMS = new ThreadLocal<Map<String, String>>();

  private XSLTool()
  {
  }

  /**
   * Returns an empty string both when no map is set and when the key is missing, so callers never
   * receive null.
   */
  public static String getParams(String name)
  {
    Map<String, String> pars = PARAMS.get();
    if (pars != null)
    {
      String res = pars.get(name);
      if (res == null) res = "";
      return res;
    }
    return "";
  }

  public static InputStream convert(InputStream xml, InputStream xslin, Map<String, String> args) throws IOException, TransformerException
  {
    // The context class loader is swapped to this class's loader for the transformation, which
    // affects how TransformerFactory.newInstance finds an implementation, and is restored in
    // finally.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try
    {
      Thread.currentThread().setContextClassLoader(XSLTool.class.getClassLoader());
      PARAMS.set(args);
      StreamSource sin = new StreamSource(xml);
      StreamSource xslt = new StreamSource(xslin);
      StreamResult result = new StreamResult();
      // The result is collected here and getData hands it back as a readable stream once transform
      // has written everything.
      ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
      result.setOutputStream(out);

      TransformerFactory factory = TransformerFactory.newInstance();
      // External DTD and stylesheet access is restricted through the standard JAXP attributes
      // before the stylesheet is compiled.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

      Transformer transformer = factory.newTransformer(xslt);
      transformer.transform(sin, result);
      return out.getData();
    }
    finally
    {
      // Both input streams are closed whatever the outcome, so callers must not reuse them;
      // removing PARAMS keeps a pooled thread from holding on to the map.
      if (xml != null) xml.close();
      if (xslin != null) xslin.close();
      PARAMS.remove();
      Thread.currentThread().setContextClassLoader(classLoader);
    }
  }
  
  /**
   * Copies a DOM subtree recursively; only element and text nodes are written, so comments, CDATA
   * sections and processing instructions are silently dropped by the default branch.
   */
  public static void writeDomToXmlStreamWriter(Node node, XMLStreamWriter xmlw) throws XMLStreamException {
    if (node != null) {
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          Element element = (Element) node;
          // Picks the most specific overload the node supports: prefix, namespace and local name;
          // then namespace only; then local name; and finally the node name, which covers DOMs
          // built without namespace awareness, where getLocalName returns null.
          if (element.getPrefix() != null)
            xmlw.writeStartElement(element.getPrefix(), element.getLocalName(), element.getNamespaceURI());
          else if (element.getNamespaceURI() != null)
            xmlw.writeStartElement(element.getNamespaceURI(), element.getLocalName());
          else if (element.getLocalName() != null)
            xmlw.writeStartElement(element.getLocalName());
          else xmlw.writeStartElement(element.getNodeName());
          writeDomAttributesToXmlStreamWriter(element, xmlw);
          for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            writeDomToXmlStreamWriter(child, xmlw);
          }
          xmlw.writeEndElement();
          break;
        case Node.TEXT_NODE:
          xmlw.writeCharacters(node.getTextContent());
          break;
        default:
      }
    }
  }

  /**
   * Writes attributes with the same precedence as elements, so a prefixed attribute keeps its
   * prefix and namespace.
   */
  private static void writeDomAttributesToXmlStreamWriter(Element element, XMLStreamWriter xmlw) throws XMLStreamException {
    NamedNodeMap map = element.getAttributes();
    int length = map.getLength();
    for (int i = 0; i < length; i++) {
      Node attr = map.item(i);      
      if (attr.getPrefix() != null) {
        xmlw.writeAttribute(attr.getPrefix(), attr.getLocalName(), attr.getNamespaceURI(), attr.getNodeValue());
      } else if (attr.getNamespaceURI() != null) {
        xmlw.writeAttribute(attr.getNamespaceURI(), attr.getLocalName(), attr.getNodeValue());
      } else if (attr.getLocalName() != null) {
        xmlw.writeAttribute(attr.getLocalName(), attr.getNodeValue());
      } else {
        xmlw.writeAttribute(attr.getNodeName(), attr.getNodeValue());
      }
    }
  }

  public static InputStream deduplicate(InputStream xml) throws IOException, WSBusinessException,XMLStreamException
  {
    // Buffers the whole deduplicated document and returns it as a stream.
    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
    deduplicate(xml, out);
    return out.getData();
  }

  public static void deduplicate(InputStream xml, OutputStream out) throws IOException, WSBusinessException,XMLStreamException
  {
    XMLStreamReaderWrapperImpl reader = new XMLStreamReaderWrapperImpl(xml);
    String tagName=reader.getTagStartName();
    // Only the two accepted root names pass; any other root ends processing with a business
    // exception before anything is written.
    if(!("talretro".equals(tagName) || "fenvenia".equals(tagName) )) throw new WSBusinessException("Ko\u0159enov\u00fd element mus\u00ed b\u00fdt 'talretro' nebo 'fenvenia'");


    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    XMLStreamWriter writer = factory.createXMLStreamWriter(out, "utf-8");
    writer.writeStartDocument();
    // The root is re-emitted by its plain name with its attributes copied as unqualified name and
    // value pairs.
    writer.writeStartElement(tagName);
    Map<String, String> attrs=reader.getAttributes();
    for(Map.Entry<String, String> entry:attrs.entrySet())
    {
      writer.writeAttribute(entry.getKey(), entry.getValue());
    }

    // Maps each record tag name to the ids already seen, so ids are compared only within one tag
    // name: a second invoice with id 5 is dropped, but a contact with id 5 is still kept.
    Map<String, Set<String>>  ids2check=new HashMap<String, Set<String>>();
    while((tagName=reader.findTagStart())!=null)
    {
      Document dom=reader.toDOM();

      if(!ids2check.containsKey(tagName)) ids2check.put(tagName, new HashSet<String>());
      Set<String> tagIds=ids2check.get(tagName);
      boolean export=true;

      // getElementsByTagName finds every descendant element named id, not only direct children. A
      // record is dropped when any of its ids was already seen. Ids listed before the duplicate
      // are still recorded: with ids A then B where B was seen, A is added and the record is
      // skipped.
      NodeList list=dom.getElementsByTagName("id");
      for(int i=0;i<list.getLength();i++)
      {
        Node node=list.item(i);
        String id=node.getTextContent();
        if(tagIds.contains(id)) { export=false; break;}
        tagIds.add(id);
      }

      if(export)
      {
        writeDomToXmlStreamWriter(dom.getDocumentElement(), writer);

      }
      reader.finishTagStart();
    }
    writer.writeEndElement();
    writer.writeEndDocument();
    // The writer is finished and closed before the reader; the caller's output stream is left for
    // the caller to close.
    writer.close();
    reader.close();
  }  

  public static void split(InputStream xml, String fileName, int splitSize) throws IOException, WSBusinessException,XMLStreamException
  {
    // Writes into the working directory, generates the config file, and splits at the first level
    // below the root.
    split(xml, null, fileName, splitSize, true, 1);
  }

  public static void split(InputStream xml, String path,String fileName, int splitSize, boolean makeConfig, int splitDepth) throws IOException, WSBusinessException,XMLStreamException
  {
    try (XMLStreamReaderWrapperImpl reader=new XMLStreamReaderWrapperImpl(xml)) {

    if(makeConfig)
    {
       // A null path writes the config and every chunk relative to the working directory.
       String filePath= path!=null?path+File.separator:"";
       filePath+=String.format("config-%s.xml", fileName);
       try (Writer w=new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
         w.write(
"<config>\n" +
"    <username>{{USER}}</username>\n" +
"    <password>{{PASSWORD}}</password>\n" +
"    <company>{{COMPANY}}</company>\n" +
"\n" +
"    <host>{{SERVER}</host>\n" +
"    <port>5434</port>\n" +
"    <renameSuffix>-loaded</renameSuffix>\n" +
"\n" +
"        <action>\n" +
"            <url>/{{URL}}.xml</url>\n" +
"            <contentType>text/xml</contentType>\n" +
"            <mask>" + fileName+".*\\.xml" + "</mask>\n" +
"        </action>\n" +
"</config>");
       }
    }


    String actName;
    // Keeps the open ancestor elements in document order so each chunk file can reopen them
    // outermost first, together with their attributes.
    Map<String, Map<String, String>> tagNames=new LinkedHashMap<String, Map<String, String>>();
    
    actName=reader.getTagStartName();
    tagNames.put(actName, reader.getAttributes());    
    int i;
    // With splitDepth 2 this descends once more, so the records are the grandchildren of the root
    // and each child of the root is a container.
    for(i=0;i<splitDepth-1;i++)
    {
      actName=reader.findTagStart();
      tagNames.put(actName, reader.getAttributes());
    }
    
    // The record count runs across all containers, so file numbers and chunk boundaries continue
    // from one sibling container to the next.
    i=0;
    do
    {
      i=splitElement(path, fileName, reader, splitSize, i, tagNames);
      reader.finishNode();
      // After a container is finished, its name is dropped and the next sibling container, if any,
      // takes its place; the loop stops when findTagStart returns null.
      tagNames.remove(actName);
      actName=reader.findTagStart();
      if(actName!=null)
      {
        tagNames.put(actName, reader.getAttributes());
      }
    } while(actName!=null);
    }

  }

  /**
   * Writes the records of one container into chunk files. A new file starts at the first record of
   * the container and at every count that is a multiple of splitSize, so splitSize must be
   * positive; zero fails with an ArithmeticException at the second record. Starting at count 250
   * with splitSize 100, records 250 to 299 go to one file and 300 opens the next.
   */
  private static int splitElement(String path, String fileName, XMLStreamReaderWrapperImpl reader, int splitSize, int count, Map<String, Map<String, String>>  tagNames) throws WSBusinessException,XMLStreamException, IOException
  {
    XMLStreamWriter writer=null;
    OutputStream out=null;
    boolean createNewFile=true;
    while(reader.findTagStart()!=null)
    {
      Document dom=reader.toDOM();

      if(createNewFile || count%splitSize==0)
      {
          createNewFile=false;
          if(writer!=null)
          {
            // Closes one end element for each reopened ancestor before the document is ended.
            int max=tagNames.size();
	    for(int i=0;i<max;i++) writer.writeEndElement();            
            writer.writeEndDocument();
            writer.close();
            out.close();
            writer=null;
            out=null;
          }

          String filePath= path!=null?path+File.separator:"";
          // Names each file after the zero-padded count of its first record, e.g. data-000300.xml.
          filePath+=String.format("%s-%06d.xml",fileName,count);
          
          out=new FileOutputStream(filePath);

          XMLOutputFactory factory = XMLOutputFactory.newInstance();
          writer = factory.createXMLStreamWriter(out, "utf-8");
          writer.writeStartDocument();
          for(String tag:tagNames.keySet())
	  {            	
	    writer.writeStartElement(tag);
            for(Map.Entry<String, String> entry:  tagNames.get(tag).entrySet())
            {
              writer.writeAttribute(entry.getKey(), entry.getValue());
            }
	  }            
      }

      writeDomToXmlStreamWriter(dom.getDocumentElement(), writer);
      count++;
    }

    // A container with no records never opens a writer, so no file is created for it.
    if(writer!=null)
    {
      int max=tagNames.size();
      for(int i=0;i<max;i++)writer.writeEndElement();            
      writer.writeEndDocument();
      writer.close();
      out.close();
      writer=null;
      out=null;
    }
    return count;
  }


  /**
   * Finds the stylesheet for a format. A slash takes precedence over a dash, and only the first
   * separator splits, so "csv/my" and "csv-my" both give format csv and subformat -my, and "a-b-c"
   * gives subformat -b-c. For an input with evidence path p the first try is
   * /xslt/csv/p-my-in.xslt; the fallback /xslt/_all/ uses the unsplit string, for example
   * /xslt/_all/csv/my-in.xslt. Returns null when neither resource exists.
   */
  public static InputStream resolveFormatFile(boolean isInput, String origFormat, EvidenceType evidenceType)
  {    
    //jezeli je ve formatu vlastni transformace za lomeno, pak se vezme jako tvar
    //pricemz se pouzije jen vlastni jmeno transformace
    String format=origFormat;
    String subformat="";
    
    int pos=format.indexOf("/");
    if(pos!=-1)
    {
      subformat="-"+format.substring(pos+1);
      format=format.substring(0, pos);
    }
    else
    {
      //jinak se tvar oddeluje pomlckou
      pos=format.indexOf("-");
      if(pos!=-1)
      {
        subformat="-"+format.substring(pos+1);
        format=format.substring(0, pos);
      }
    }
    
    String fileName="/xslt/"+format+"/"+evidenceType.getPath()+subformat+"-"+(isInput?"in":"out")+".xslt";
    InputStream xslin = XSLTool.class.getResourceAsStream(fileName);
    if (xslin == null)
    {
      fileName="/xslt/_all/"+origFormat+"-"+(isInput?"in":"out")+".xslt";
      xslin = XSLTool.class.getResourceAsStream(fileName);
    }

    return xslin;
  }

  public static InputStream convert(InputStream xml, boolean isInput, String format, EvidenceType evidenceType, Map<String, String> args) throws IOException, WSBusinessException
  {
    try 
    {
      PARAMS.set(args);
      
      // Resolve transformation file
      InputStream xslin = resolveFormatFile(isInput, format, evidenceType);

      // An unresolved format is reported as a business error rather than an I/O error.
      if (xslin == null) { throw new WSBusinessException("Neznámý formát '" + format + "' pro XSL transformaci."); }

      return convert(xml, xslin, args);
    }
    catch (TransformerException ex)
    {
      // Transformer errors are rewrapped as IOException carrying the format name.
      throw new IOException("XSL '" + format + "': " + ex.getLocalizedMessage(), ex);
    }
    finally
    {
      PARAMS.remove();
    }    
  }         

  public static InputStream convertWithUserXslt(InputStream xml, boolean isInput, String transformace, EvidenceType evidenceType, Map<String, String> args) throws IOException, WSBusinessException
  {
    ByteArrayInputStream bais = null;
    try
    {
      PARAMS.set(args);

      // The caller's stylesheet text is compiled directly from its UTF-8 bytes, with no resource
      // lookup or fallback.
      bais = new ByteArrayInputStream(transformace.getBytes("UTF-8"));

      return convert(xml, bais, args);
    }
    catch (TransformerException ex)
    {
      throw new IOException("XSL : " + ex.getLocalizedMessage(), ex);
    }
    finally
    {
      PARAMS.remove();
      if (bais != null)
      {
        bais.close();
      }
    }
  }       
}
