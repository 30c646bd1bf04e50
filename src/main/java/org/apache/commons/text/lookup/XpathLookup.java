/*
 * Resolves a key that names a file-system XML document and an XPath expression. It reads that file
 * and returns the expression's string result. A null key yields null. A badly shaped key, an
 * unreadable file or a failing evaluation surfaces as an IllegalArgumentException.
 */
package org.apache.commons.text.lookup;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

/**
 * Looks up values for the pattern: {@literal <document-path>:<xpath>}.
 * <p>
 * The document path is considered to be a system-dependent File system path.
 * </p>
 */
final class XpathLookup extends AbstractStringLookup {

    static final XpathLookup INSTANCE = new XpathLookup();

    private XpathLookup() {
        // empty
    }

    @Override
    public String lookup(final String key) {
        if (key == null) {
            return null;
        }
        final String[] keys = key.split(AbstractStringLookup.SPLIT_STR);
        // Rejects any key that does not split into exactly two parts.
        if (keys.length != 2) {
            throw IllegalArgumentExceptions.format("Bad XML key format [%s]; expected format is DocumentPath:XPath.", key);
        }
        final String documentPath = keys[0];
        // The XPath is everything after the first colon in the whole key, not the second element
        // of the split array.
        final String xPath = StringUtils.substringAfter(key, ':');
        try (InputStream inputStream = Files.newInputStream(Paths.get(documentPath))) {
            final XPathFactory factory = XPathFactory.newInstance();
            // Turns on the JAXP secure-processing feature before the XPath object is created from
            // this factory.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final XPath path = factory.newXPath();
            return path.evaluate(xPath, new InputSource(inputStream));
        } catch (final Exception e) {
            throw IllegalArgumentExceptions.format(e, "Error looking up XML document [%s] and XPath [%s].", documentPath, xPath);
        }
    }

}
