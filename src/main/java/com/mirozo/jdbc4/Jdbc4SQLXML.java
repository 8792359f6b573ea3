/*
 * Holds one XML value, either read from a column of a result set or given through setString, and
 * exposes it through the JDBC SQLXML interface. When a result set was given, getString,
 * getCharacterStream, getBinaryStream and getSource read the column again on each call; otherwise
 * they use the stored string. setResult, setCharacterStream and setBinaryStream create in-memory
 * sinks kept in fields, and serializeAsCharacterStream and serializeAsBinaryStream later turn the
 * filled sink back into a stream, falling back to the column. setResult clears the earlier sinks
 * and the string first.
 */
package com.mirozo.jdbc4;

import com.mirozo.util.KSQLException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class Jdbc4SQLXML implements SQLXML {

    private ResultSet resultSet;
    /**
     * Sinks created by the setter methods and read back by the serialize methods; each stays null
     * until its setter runs.
     */
    private ByteArrayOutputStream outputStream;
    private StringWriter stringWriter;
    private DOMResult domResult;
    private SAXResult saxResult;

    /**
     * Value from setString; the reading methods use it only while resultSet is null.
     */
    private String string;
    /**
     * Passed unchanged to every ResultSet getter, so it follows JDBC column numbering.
     */
    private int columnIndex;

    /**
     * Leaves resultSet null, so the value must come from setString or a sink.
     */
    public Jdbc4SQLXML() {

    }

    public Jdbc4SQLXML(final ResultSet resultSet, int columnIndex) {
        this.resultSet = resultSet;
        this.columnIndex = columnIndex;
    }

    /**
     * Drops the sinks and string but keeps resultSet and columnIndex, so the reading methods still
     * reach the column after free.
     */
    public void free() throws SQLException {
        this.domResult = null;
        this.saxResult = null;
        this.outputStream = null;
        this.stringWriter = null;
        this.string = null;
    }

    public InputStream getBinaryStream() throws SQLException {
        if (resultSet != null) {
            return resultSet.getBinaryStream(columnIndex);
        } else {
            return null;
        }
    }

    public Reader getCharacterStream() throws SQLException {
        if (resultSet != null)
            return resultSet.getCharacterStream(columnIndex);
        else
            return null;
    }

    /**
     * A null class is treated as a SAXSource request; every branch opens a fresh reader, from the
     * column or from the stored string.
     */
    public synchronized javax.xml.transform.Source getSource(Class clazz)
            throws SQLException {
        if (clazz == null || clazz.equals(SAXSource.class)) {

            InputSource is;
            if (resultSet != null)
                is = new InputSource(resultSet.getCharacterStream(columnIndex));
            else
                is = new InputSource(new StringReader(string));

            XMLReader xmlReader = null;
            try {
                xmlReader = XMLReaderFactory.createXMLReader();
                // External general and parameter entities are switched off, so parsing does not
                // fetch outside content named in the XML.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return new SAXSource(xmlReader, is);
        } else if (clazz.equals(DOMSource.class)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is on so the DOM keeps element namespaces; the features below
            // also stop external entities and external DTD loading.
            dbf.setNamespaceAware(true);

            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is;
                if (resultSet != null)
                    is = new InputSource(resultSet.getCharacterStream(columnIndex));
                else
                    is = new InputSource(new StringReader(string));

                Document document = db.parse(is);
                return new DOMSource(document);
            } catch (Throwable t) {
                throw new KSQLException("kingbase.unusual");
            }
        } else if (clazz.equals(StreamSource.class)) {
            Reader reader = null;
            if (resultSet != null)
                reader = resultSet.getCharacterStream(columnIndex);
            else
                reader = new StringReader(string);

            return new StreamSource(reader);
        } else if (clazz.equals(StAXSource.class)) {
            Reader reader = null;
            if (resultSet != null)
                reader = resultSet.getCharacterStream(columnIndex);
            else
                reader = new StringReader(string);

            try {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // External entities are disabled for the StAX reader as for the SAX and DOM paths.
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                return new StAXSource(inputFactory
                        .createXMLStreamReader(reader));
            } catch (Throwable t) {
                throw new KSQLException("kingbase.unusual");
            }
        } else {
            // Any other Source class is rejected with a KSQLException.
            throw new KSQLException("kingbase.xml.unsupported");
        }
    }

    public String getString() throws SQLException {
        if (resultSet != null)
            return resultSet.getString(columnIndex);
        else
            return string;
    }

    /**
     * Each call replaces the previous buffer; bytes written to it are what serializeAsBinaryStream
     * returns.
     */
    public OutputStream setBinaryStream() throws SQLException {
        outputStream = new ByteArrayOutputStream();
        return outputStream;
    }

    public Writer setCharacterStream() throws SQLException {
        stringWriter = new StringWriter();
        return stringWriter;
    }

    /**
     * Clearing every sink and the string first means the serialize methods see only the sink made
     * here; a null class means a SAXResult.
     */
    public synchronized Result setResult(Class clazz) throws SQLException {
        domResult = null;
        saxResult = null;
        outputStream = null;
        stringWriter = null;
        string = null;

        if (clazz == null || clazz.equals(SAXResult.class)) {
            outputStream = new ByteArrayOutputStream();
            // SAX events sent to the handler are written by an identity transformer as text into
            // outputStream, which serializeAsBinaryStream then reads.
            SAXTransformerFactory transFactory = (SAXTransformerFactory) TransformerFactory
                    .newInstance();
            TransformerHandler transformerHandler = null;
            try {
                transformerHandler = transFactory.newTransformerHandler();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            transformerHandler.setResult(new StreamResult(outputStream));
            saxResult = new SAXResult(transformerHandler);
            return saxResult;
        } else if (clazz.equals(DOMResult.class)) {
            // The caller fills this DOMResult's node; serializeAsCharacterStream turns it into
            // text through domSourceToString.
            domResult = new DOMResult();
            return domResult;
        } else if (clazz.equals(StreamResult.class)) {
            // Text written to this result goes into stringWriter, which serializeAsCharacterStream
            // reads back.
            return new StreamResult(
                    setCharacterStreamInternal());
        } else if (clazz.equals(StAXResult.class)) {
            try {
                return new StAXResult(XMLOutputFactory.newInstance()
                        .createXMLStreamWriter(setCharacterStreamInternal()));
            } catch (Throwable t) {
                throw new KSQLException("kingbase.unusual");
            }
        } else {
            throw new KSQLException("kingbase.xml.unsupported");
        }
    }

    public void setString(String value) throws SQLException {
        this.string = value;
    }

    /**
     * Precedence is string, then DOM result, then string writer, then the column; after
     * setResult(DOMResult.class) followed by setString, the string wins.
     */
    public synchronized Reader serializeAsCharacterStream() throws SQLException {
        if (string != null)
            return new StringReader(string);
        else if (domResult != null) {
            return new StringReader(domSourceToString());
        } else if (stringWriter != null)
            return new StringReader(stringWriter.toString());
        else
            return resultSet.getCharacterStream(columnIndex);
    }

    public synchronized InputStream serializeAsBinaryStream()
            throws SQLException {
        // Only setBinaryStream and a SAX setResult fill outputStream, so other sinks fall through
        // to the column.
        if (getOutputStream() != null) {
            return new ByteArrayInputStream(outputStream.toByteArray());
        } else
            return resultSet.getBinaryStream(columnIndex);
    }

    /**
     * A transformer made without a stylesheet copies the DOM node unchanged into a string; it
     * needs domResult set, which the one caller checks.
     */
    protected String domSourceToString() throws SQLException {
        try {
            DOMSource domSource = new DOMSource(domResult.getNode());
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(domSource, new StreamResult(writer));
            return writer.toString();
        } catch (Throwable t) {
            throw new KSQLException("kingbase.unusual");
        }
    }

    /**
     * <p>
     * 返回一个Writer.
     *
     * @return 返回一个Writer.
     * @throws SQLException 如果在获取Writer对象过程中发生数据库访问错误.
     */
    private synchronized Writer setCharacterStreamInternal()
            throws SQLException {
        stringWriter = new StringWriter();
        return stringWriter;
    }

    /**
     * Returns the live buffer rather than a copy; null until setBinaryStream or a SAX setResult.
     */
    public ByteArrayOutputStream getOutputStream() {
        return this.outputStream;
    }

    public StringWriter getStringWriter() {
        return this.stringWriter;
    }

    public DOMResult getDomResult() {
        return this.domResult;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

}
