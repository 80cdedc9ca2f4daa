/*
 * Runs the SPDL interpreter from parsed XML through to a counted set of pages. parse wraps a body
 * in an spdl root in the SPDL namespace and returns that root element. newPrinter renders onto one
 * A4-sized image (595 by 842 points at 72) and counts each endPage in the pages field. The test
 * prints a document with conditional blocks and checks the page count. It then expects
 * InvalidSPDLException for an unknown element and for a malformed expression.
 */
package raltavio.report.print.spdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class SPDLTest {

    private int pages;

    private Element parse(String body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the elements would carry no SPDL namespace URI.
        dbf.setNamespaceAware(true);
        String xml = "<spdl xmlns='" + SPDL.XMLNS + "'>" + body + "</spdl>";
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement();
    }

    private GraphicsPrinter newPrinter() {
        // One image serves every page; only the number of pages is checked, not what is drawn.
        final BufferedImage page = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        return new GraphicsPrinter(new GraphicsPrinter.PageProvider() {
            public Graphics beginPage() {
                return page.createGraphics();
            }

            public void endPage() {
                pages++;
            }
        }, new Dimension(595, 842), 72);
    }

    @Test
    public void printsPagesAndRefusesAnInvalidDocument() throws Exception {
        // sum(2, 3) is 5 and 5 is greater than 4, so the second block prints a page; less(2, 1) is
        // false, so the third prints nothing, giving 2 pages.
        new SPDL(parse("<font family='Helvetica' size='10'/><text x='40' y='50' text='one'/><end-page/>"
            + "<if test='greater(sum(2, 3), 4)'><text x='40' y='50' text='two'/><end-page/></if>"
            + "<if test='less(2, 1)'><text x='40' y='50' text='none'/><end-page/></if>")).print(newPrinter());
        assertEquals(2, pages);

        try {
            // The paragraph element is unknown and must make print fail.
            new SPDL(parse("<text x='40' y='50' text='one'/><paragraph/><end-page/>")).print(newPrinter());
            fail("an unknown element was printed");
        } catch (InvalidSPDLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("unexpected element"));
        }
        try {
            // The expression "sum(1" lacks its closing parenthesis.
            new SPDL(parse("<move x='sum(1'/>")).print(newPrinter());
            fail("an unterminated expression was evaluated");
        } catch (InvalidSPDLException ex) {
            // expected
        }
    }
}
