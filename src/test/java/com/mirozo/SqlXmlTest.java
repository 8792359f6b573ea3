/*
 * Stores SQLXML values in an xml column through the driver and reads them back. One test builds a
 * value with setString and also checks that a SQL null comes back as a null object. One fills a
 * value through setCharacterStream and through each Result kind in turn, then checks every stored
 * row. One reads a single parsed document through strings, streams and each Source kind. Each test
 * opens its own connection through TestSupport and drops and recreates any table it uses, so the
 * tests do not depend on each other's rows.
 */
package com.mirozo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.*;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.sax.*;
import javax.xml.transform.stax.*;
import javax.xml.transform.stream.*;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** SQLXML values written every supported way, stored in an xml column and read back. */
public class SqlXmlTest
{
    /**
     * The nested b element with no whitespace between tags lets the DOM read check the root's
     * first child by name.
     */
    static final String DOC = "<a><b>t</b></a>";

    static String read(SQLXML x) throws SQLException
    {
        String s = x.getString();
        // Drops everything before the first "<a>", so a prolog such as an XML declaration written
        // on some write paths does not fail the equality check. If "<a>" were absent, indexOf
        // gives -1 and substring throws.
        return s.substring(s.indexOf("<a>"));
    }

    static String transform(Source src) throws Exception
    {
        StringWriter w = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without this setting the identity transformer writes an XML declaration ahead of the
        // root, and the output could no longer equal DOC.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(src, new StreamResult(w));
        return w.toString();
    }

    @Test
    public void sqlxmlStoresAndReadsBack() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            st.execute("drop table if exists lobs_x");
            st.execute("create table lobs_x (id int, x xml)");
            PreparedStatement ps = c.prepareStatement("insert into lobs_x values (?, ?)");
            SQLXML x = c.createSQLXML();
            x.setString(DOC);
            ps.setInt(1, 1);
            ps.setSQLXML(2, x);
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("select x from lobs_x");
            assertTrue(rs.next());
            // This is compared without read(): a value filled with setString is expected back
            // exactly as given.
            assertEquals(DOC, rs.getSQLXML(1).getString());
            // The cast gives the column the xml type while its value is SQL null, so getSQLXML
            // must return null, not an empty object, and wasNull must then report it.
            rs = st.executeQuery("select 1 as n, null::xml as x");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("n"));
            assertNull(rs.getSQLXML("x"));
            assertTrue(rs.wasNull());
        }
    }

    /** setCharacterStream and each Result class setResult supports, filled by a transformer. */
    @Test
    public void everyWriteKindStores() throws Exception
    {
        // Index 0 is null, which asks setResult for the driver's default Result kind. Writer.class
        // marks the setCharacterStream path instead of a Result class. Each index also becomes the
        // row id, so ordering by id later lines the rows up with this array.
        Class[] kinds = {null, Writer.class, DOMResult.class, SAXResult.class, StAXResult.class, StreamResult.class};
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            st.execute("drop table if exists lobs_x2");
            st.execute("create table lobs_x2 (id int, x xml)");
            PreparedStatement ps = c.prepareStatement("insert into lobs_x2 values (?, ?)");
            for (int i = 0; i < kinds.length; i++)
            {
                SQLXML x = c.createSQLXML();
                if (kinds[i] == Writer.class)
                {
                    try (Writer w = x.setCharacterStream())
                    {
                        w.write(DOC);
                    }
                }
                else
                {
                    Result r = x.setResult(kinds[i]);
                    // The identity transformer copies DOC from a StreamSource into whatever Result
                    // the driver handed out.
                    TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(DOC)), r);
                    // A StAXResult writer can hold buffered events, so it is flushed before the
                    // value is bound.
                    if (r instanceof StAXResult)
                        ((StAXResult) r).getXMLStreamWriter().flush();
                }
                ps.setInt(1, i);
                ps.setSQLXML(2, x);
                ps.executeUpdate();
            }
            ResultSet rs = st.executeQuery("select x from lobs_x2 order by id");
            for (int i = 0; i < kinds.length; i++)
            {
                assertTrue(rs.next());
                // The message names the kind, so a failure shows which write path broke.
                assertEquals(DOC, read(rs.getSQLXML(1)), "kind " + kinds[i]);
            }
            // The bare Result interface is not a supported kind, so setResult throws SQLException.
            assertThrows(SQLException.class, () -> c.createSQLXML().setResult(Result.class));
        }
    }

    /** Reading: string, streams, and getSource of each kind; an unsupported Source class is refused. */
    @Test
    public void everyReadKind() throws Exception
    {
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement())
        {
            ResultSet rs = st.executeQuery("select xmlparse(document '" + DOC + "')");
            assertTrue(rs.next());
            SQLXML x = rs.getSQLXML(1);
            StringWriter w = new StringWriter();
            // The same SQLXML object is read again and again below, and each way must still yield
            // DOC. This shows that one read does not use up the value.
            x.getCharacterStream().transferTo(w);
            assertEquals(DOC, w.toString());
            // new String decodes with the platform charset. DOC is plain ASCII, so the result does
            // not depend on that default.
            assertEquals(DOC, new String(x.getBinaryStream().readAllBytes()));
            Document d = (Document) ((DOMSource) x.getSource(DOMSource.class)).getNode();
            assertEquals("b", d.getDocumentElement().getFirstChild().getNodeName());
            assertEquals(DOC, transform(x.getSource(SAXSource.class)));
            // A null class asks for the driver's default Source, which transform() must still turn
            // back into DOC.
            assertEquals(DOC, transform(x.getSource(null)));
            assertEquals(DOC, transform(x.getSource(StreamSource.class)));
            XMLStreamReader r = ((StAXSource) x.getSource(StAXSource.class)).getXMLStreamReader();
            // nextTag skips the start-document event and stops on the first start element, the
            // root a.
            r.nextTag();
            assertEquals("a", r.getLocalName());
            SQLException e = assertThrows(SQLException.class, () -> x.getSource(Source.class));
            // The expected text is built from the same message key, so the test does not hard-code
            // the wording.
            assertEquals(new com.mirozo.util.KSQLException("kingbase.xml.unsupported").getMessage(), e.getMessage());
        }
    }
}
