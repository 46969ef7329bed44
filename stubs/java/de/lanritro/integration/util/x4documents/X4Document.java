// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * A document passed between the host and an adapter: its bytes, their encoding and content type.
 */
public class X4Document {
    private final byte[] content;
    private final String encoding;
    private final String contentType;

    X4Document(byte[] content, String encoding, String contentType) {
        this.content = content;
        this.encoding = encoding;
        this.contentType = contentType;
    }

    public Document getAsDocument() throws DocumentException {
        SAXReader reader = new SAXReader();
        if (encoding != null) {
            reader.setEncoding(encoding);
        }
        return reader.read(getAsInputStream());
    }

    public byte[] getAsByteArray() {
        return content;
    }

    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content);
    }
}
