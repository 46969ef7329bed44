/*
 * Runs adapter operations inside the test JVM. run calls AdapterHost.run with print streams over
 * byte buffers, then returns the exit code and both captured texts as a record. startStandIn
 * starts one GoogleCloudStandIn for the whole JVM, and get reads that server's HTTP API directly,
 * using the port named by the standin.port system property.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs an operation through AdapterHost.run, as main does, and keeps what it printed. */
record Host(int exit, String out, String err) {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final String KEY = "stubs/service-account.json";
    private static GoogleCloudStandIn standIn;

    static Host run(String... args) throws Exception {
        // Both streams encode UTF-8 and the buffers are decoded as UTF-8, so non-ASCII text
        // survives; autoflush leaves nothing pending when run returns.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int exit = AdapterHost.run(args, new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Host(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** Runs with the arguments given first, then the parameters. */
    static Host run(List<String> args, String... parameters) throws Exception {
        // Copied into an ArrayList because a list from List.of can't be extended.
        List<String> all = new ArrayList<>(args);
        all.addAll(Arrays.asList(parameters));
        return run(all.toArray(new String[0]));
    }

    /** Starts the stand-ins once for all tests, on the ports the build gives the tests. */
    static synchronized void startStandIn() throws Exception {
        // Being synchronized with this null check, the server starts only once even if test
        // classes call this concurrently; the shutdown hook closes it when the JVM exits.
        if (standIn == null) {
            standIn = new GoogleCloudStandIn(Integer.getInteger("standin.port"), Integer.getInteger("standin.bigtable.port"));
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        }
    }

    /** What the stand-in's API answers to a GET, to look at data the adapters don't show. */
    static String get(String path) throws Exception {
        // The stream is closed by try-with-resources after all bytes are read.
        try (InputStream in = new URL("http://localhost:" + Integer.getInteger("standin.port") + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
