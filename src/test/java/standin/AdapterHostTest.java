/*
 * Checks operations that fail on parameter checks before any request is sent, so no server has to
 * run for these tests. Each test calls Host.run with an adapter class name, an operation and
 * key=value parameters. It then inspects the exit code, standard output and error output that Host
 * captured.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Operations that answer before any server is asked, run through the host program. */
class AdapterHostTest {
    /**
     * Fully qualified adapter class names, always passed as the first argument; the other test
     * classes reuse these constants.
     */
    static final String BIGTABLE = "de.lanritro.integration.adapter.google.cloud.bigtable.storage.GoogleCloudBigtableAdapter";
    static final String STORAGE = "de.lanritro.integration.adapter.google.cloud.storage.GoogleCloudStorageObjectAdapter";
    static final String DRIVE = "de.lanritro.integration.adapter.google.cloud.drive.GoogleCloudDriveAdapter";

    @Test
    void missingParameterAnswersWithErrorStatus() throws Exception {
        // Every parameter except columnFamilyName is given, so CreateTable fails on that one
        // check. The message goes to standard output, error output must hold both a license notice
        // and Status: ERROR, and the exit code is 1.
        Host host = Host.run(BIGTABLE, "CreateTable", "serviceAccountFile=key.json", "projectID=p", "instanceID=i", "tableName=t");
        assertEquals("ColumnFamilyName is required for this operation", host.out());
        assertTrue(host.err().contains("License violation"), host.err());
        assertTrue(host.err().contains("Status: ERROR"), host.err());
        assertEquals(1, host.exit());
    }

    @Test
    void emptyInputWithoutFileLocation() throws Exception {
        // An empty temporary file counts as no input, so without fileLocation the Upload call must
        // be refused with exit 1.
        Path empty = Files.createTempFile("input", ".bin");
        Host host = Host.run(STORAGE, "Upload", "serviceAccountFile=key.json", "bucketName=b", "bucketRegion=us",
                "storageClass=nearline", "objectName=o", "--input=" + empty);
        assertEquals("Input is required because the fileLocation param is empty", host.out());
        assertEquals(1, host.exit());
    }

    @Test
    void defaultsFillParametersNotGiven() throws Exception {
        // scope and role take their defaults, so the check that fails next is the resource's.
        Host host = Host.run(DRIVE, "SetPermission", "serviceAccountFile=key.json");
        assertTrue(host.err().contains("A file or folder has to be specified"), host.err());
        assertEquals(1, host.exit());
        // Here scope is passed as an empty value, so its default doesn't apply and the scope check
        // fails first.
        host = Host.run(DRIVE, "SetPermission", "serviceAccountFile=key.json", "scope=");
        assertTrue(host.err().contains("The 'scope' parameter is required"), host.err());
    }
}
