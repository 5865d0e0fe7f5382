/*
 * Generates one XSLT file from another: transform.xslt is applied as a stylesheet to source.xslt,
 * and the result is written to banka-in.xslt, all in the classpath directory /xslt/camt_053. main
 * creates an instance, runs transform once and rethrows any checked failure as a RuntimeException.
 */
package fenvenia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformXslt {
    private static final Logger LOG = LoggerFactory.getLogger(TransformXslt.class);

    public static void main(String[] args) {
        TransformXslt xslt = new TransformXslt();
        try {
            xslt.transform();
        }
        catch (TransformerException | IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private void transform() throws TransformerException, IOException, URISyntaxException {
        URL dirUrl = this.getClass().getResource("/xslt/camt_053");
        Objects.requireNonNull(dirUrl);
        // Converting the resource URL to a Path only works when the resources are plain files on
        // disk, not packed inside a jar.
        Path dir = Paths.get(dirUrl.toURI());
        Path output = dir.resolve("banka-in.xslt");
        Path source = dir.resolve("source.xslt");
        Path transform = dir.resolve("transform.xslt");

        LOG.info("Transforming {} to {} using {}", source, output, transform);

        // With default options the output file is created or truncated, so each run replaces the
        // previous banka-in.xslt.
        try (InputStream sourceIs = Files.newInputStream(source); InputStream transformIs = Files.newInputStream(transform); OutputStream os = Files.newOutputStream(output)) {
            Objects.requireNonNull(sourceIs);
            Objects.requireNonNull(transformIs);
            Objects.requireNonNull(os);

            StreamResult result = new StreamResult();
            result.setOutputStream(os);

            TransformerFactory factory = TransformerFactory.newInstance();
            // Only transformIs is compiled as the stylesheet; sourceIs is the input document being
            // transformed.
            Transformer transformer = factory.newTransformer(new StreamSource(transformIs));
            transformer.transform(new StreamSource(sourceIs), result);
        }
    }
}
