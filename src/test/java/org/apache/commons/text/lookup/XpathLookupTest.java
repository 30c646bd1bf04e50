/*
 * Tests XpathLookup's keys, which are a file path, a colon and an XPath. The text at that path in
 * a temporary XML file comes back as a string, and a key with no colon throws
 * IllegalArgumentException.
 */
package org.apache.commons.text.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XpathLookupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void looksUpXPathInDocument() throws Exception {
        // TemporaryFolder deletes the file after each test.
        File xml = folder.newFile("reader.xml");
        Files.write(xml.toPath(), "<reader><name>DM-1</name><port>23</port></reader>".getBytes(StandardCharsets.UTF_8));
        assertEquals("23", XpathLookup.INSTANCE.lookup(xml.getPath() + ":/reader/port"));
    }

    @Test
    public void rejectsKeyWithoutColon() {
        assertThrows(IllegalArgumentException.class, () -> XpathLookup.INSTANCE.lookup("no-colon-here"));
    }
}
