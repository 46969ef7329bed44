// Stand-in for the host's xstore:/ addresses (the host's store is not to be had here): the file
// at the address's path below the folder named by the system property standin.store (default ".").
package standin.xstore;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens xstore:/PATH as the local file standin.store/PATH; found through
 * -Djava.protocol.handler.pkgs=standin.
 */
public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new File(System.getProperty("standin.store", "."), url.getPath()).toURI().toURL().openConnection();
    }
}
