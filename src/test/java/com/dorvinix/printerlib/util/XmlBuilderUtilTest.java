/*
 * Checks that XmlBuilderUtil answers the same queries whether its document was opened from a file
 * or from a string, and that a failed open leaves no document open. check() mixes a plain
 * element-name lookup with XPath lookups for text, counts, node sets and a single attribute node.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlBuilderUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<receipt><title>Shop</title><item price=\"2\">Tea</item><item price=\"5\">Cake</item></receipt>";

    private static void check(XmlBuilderUtil xml) {
        assertEquals("Shop", xml.GetXmlNodeText("title"));
        // XPath with a predicate on the price attribute picks the second item.
        assertEquals("Cake", xml.GetXmlNodeTextEx("/receipt/item[@price='5']"));
        assertEquals(2, xml.GetXmlNodeSetCount("//item"));
        assertEquals("Tea", xml.GetNodeSet("//item").item(0).getTextContent());
        // An attribute step returns the attribute node itself, whose value is "5".
        assertEquals("5", xml.GetNodeNode("//item[2]/@price").getNodeValue());
        // No match gives null rather than an empty node.
        assertNull(xml.GetNodeNode("//total"));
    }

    @Test
    public void readsFromFileAndFromString() throws Exception {
        File file = folder.newFile("receipt.xml");
        Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        XmlBuilderUtil fromFile = new XmlBuilderUtil();
        assertEquals(1, fromFile.OpenXmlFrmFile(file.getPath()));
        check(fromFile);

        XmlBuilderUtil fromString = new XmlBuilderUtil();
        assertEquals(1, fromString.OpenXmlFrmStr(XML));
        check(fromString);
    }

    @Test
    public void missingFileOrBadXmlGivesZeroAndNothingOpen() {
        XmlBuilderUtil xml = new XmlBuilderUtil();
        assertEquals(0, xml.OpenXmlFrmFile(new File(folder.getRoot(), "none.xml").getPath()));
        // Unclosed tags make the string fail to parse, which again returns 0.
        assertEquals(0, xml.OpenXmlFrmStr("<receipt><title>"));
        assertEquals("", xml.GetXmlNodeText("title"));
        // With nothing open, the getters return "", -1 and null instead of throwing.
        assertEquals(-1, xml.GetXmlNodeSetCount("//item"));
        assertNull(xml.GetNodeSet("//item"));
    }
}
