// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

/**
 * Creates X4Documents from XML documents, text, bytes or streams.
 */
public final class X4DocumentFactory {
    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(Document document) {
        return new X4Document(document.asXML().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8.name(), "text/xml");
    }

    public static X4Document createX4Document(String content, String encoding, String contentType) {
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new X4Document(content.getBytes(charset), encoding, contentType);
    }

    public static X4Document createX4Document(byte[] content, String encoding, String contentType) {
        return new X4Document(content, encoding, contentType);
    }

    public static X4Document createX4Document(InputStream content, String encoding, String contentType) throws IOException {
        try (InputStream in = content) {
            return new X4Document(in.readAllBytes(), encoding, contentType);
        }
    }
}
