// Stand-in for Google's https endpoints (not to be had here): with
// -Djava.protocol.handler.pkgs=standin every https URL opens as http://localhost:PORT with the
// same path and query, PORT from the system property standin.port (default 8085), so the
// unchanged Google clients reach standin.GoogleCloudStandIn.
package standin.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Unlike the JDK's https handler, every host goes to localhost over plain HTTP.
        return new URL("http", "localhost", Integer.getInteger("standin.port", 8085), url.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
