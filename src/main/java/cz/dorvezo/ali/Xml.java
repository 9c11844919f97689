package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element tree: an element has a name, ordered attributes, a text value and child elements.
 * <p>
 * {@link #toString()} gives XML text that {@link #parse(String)} reads back into an equal tree.
 * The text value of an element is the concatenation of its own text and CDATA nodes, trimmed.
 * Comments and processing instructions are dropped when parsing.
 */
public class Xml implements AutoCloseable {
    private static final Log LOG = new Log(Xml.class);

    private static final Xml[] NO_CHILDREN = new Xml[0];

    private final String mName;
    private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<>();
    private final ArrayList<Xml> mChildren = new ArrayList<>();
    private String mValue;

    /**
     * Creates an empty element with the given name.
     */
    public Xml(@NonNull String elementName) {
        mName = Objects.requireNonNull(elementName, "elementName is null");
    }

    /**
     * Creates an element with the given name and text value.
     */
    public Xml(@NonNull String elementName, @Nullable String value) {
        this(elementName);
        mValue = value;
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing

    /**
     * Parses XML text. Returns the root element, or null when the text is null, empty or not
     * well-formed.
     */
    @Nullable
    public static Xml parse(@Nullable String xmlText) {
        if (xmlText == null || xmlText.trim().isEmpty()) {
            return null;
        }
        try {
            return fromDocument(newBuilder().parse(new InputSource(new StringReader(xmlText))));
        } catch (Exception e) {
            LOG.warning("Failed to parse XML: %s", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Parses XML from a stream, which is read to its end and left open. Returns the root element,
     * or null when the stream is null or the content can't be read or is not well-formed.
     */
    @Nullable
    public static Xml parse(@Nullable InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            return fromDocument(newBuilder().parse(new InputSource(new NonClosingInputStream(is))));
        } catch (Exception e) {
            LOG.warning("Failed to parse XML: %s", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Parses an XML file. Returns null when the file is missing, unreadable or not well-formed.
     */
    @Nullable
    public static Xml parse(@Nullable File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            return parse(is);
        } catch (IOException e) {
            LOG.warning("Failed to read XML file %s: %s", file, e);
            return null;
        }
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        factory.setExpandEntityReferences(false);
        // No external entities or DTDs are ever fetched. Not every platform parser knows every
        // feature, so each is set on its own.
        setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        builder.setErrorHandler(new org.xml.sax.ErrorHandler() {
            @Override
            public void warning(org.xml.sax.SAXParseException e) {
            }

            @Override
            public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                throw e;
            }

            @Override
            public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                throw e;
            }
        });
        return builder;
    }

    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception | AbstractMethodError e) {
            // Not supported by this parser.
        }
    }

    private static Xml fromDocument(Document document) {
        Element root = document.getDocumentElement();
        return root == null ? null : fromElement(root);
    }

    private static Xml fromElement(Element element) {
        Xml result = new Xml(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                result.mAttributes.put(attr.getNodeName(), attr.getNodeValue());
            }
        }
        StringBuilder text = null;
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    result.mChildren.add(fromElement((Element) node));
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(node.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        if (text != null) {
            String value = text.toString().trim();
            result.mValue = value.isEmpty() ? null : value;
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Element

    /**
     * The element name.
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * The text value of this element, or null when it has none.
     */
    @Nullable
    public String getValue() {
        return mValue;
    }

    // ---------------------------------------------------------------------------------------------
    // Attributes

    /**
     * The value of the named attribute, or null when it is absent.
     */
    @Nullable
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public boolean hasAttribute(String name) {
        return mAttributes.containsKey(name);
    }

    // ---------------------------------------------------------------------------------------------
    // Children

    /**
     * The first child element with the given name, or null.
     */
    @Nullable
    public Xml getChild(String name) {
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * All child elements in document order; an empty array when there are none, never null.
     */
    @NonNull
    public Xml[] getChildren() {
        return mChildren.isEmpty() ? NO_CHILDREN : mChildren.toArray(NO_CHILDREN);
    }

    /**
     * The child elements with the given name in document order; never null.
     */
    @NonNull
    public Xml[] getChildren(String name) {
        List<Xml> result = new ArrayList<>();
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) {
                result.add(child);
            }
        }
        return result.toArray(NO_CHILDREN);
    }

    /**
     * The text value of the first child with the given name, or null when there is no such child
     * or it has no text.
     */
    @Nullable
    public String getChildValue(String childName) {
        Xml child = getChild(childName);
        return child == null ? null : child.mValue;
    }

    /**
     * A deep copy of this element.
     */
    public Xml copy() {
        Xml result = new Xml(mName, mValue);
        result.mAttributes.putAll(mAttributes);
        for (Xml child : mChildren) {
            result.mChildren.add(child.copy());
        }
        return result;
    }

    /**
     * Nothing to release: the tree lives on the Java heap.
     */
    @Override
    public void close() {
    }

    // ---------------------------------------------------------------------------------------------
    // Serialization

    /**
     * The element as XML text (no declaration), readable by {@link #parse(String)}.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(mName);
        for (Map.Entry<String, String> attr : mAttributes.entrySet()) {
            sb.append(' ').append(attr.getKey()).append("=\"");
            escape(sb, attr.getValue(), true);
            sb.append('"');
        }
        if (mChildren.isEmpty() && (mValue == null || mValue.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (mValue != null) {
            escape(sb, mValue, false);
        }
        for (Xml child : mChildren) {
            child.write(sb);
        }
        sb.append("</").append(mName).append('>');
    }

    private static void escape(StringBuilder sb, String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    sb.append(c);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Xml)) {
            return false;
        }
        Xml other = (Xml) o;
        return mName.equals(other.mName) && Objects.equals(mValue, other.mValue)
                && mAttributes.equals(other.mAttributes) && mChildren.equals(other.mChildren);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue, mAttributes, mChildren);
    }

    /**
     * Keeps the parser from closing the caller's stream.
     */
    private static final class NonClosingInputStream extends java.io.FilterInputStream {
        NonClosingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }
}
