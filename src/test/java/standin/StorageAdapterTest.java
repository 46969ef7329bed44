/*
 * Exercises the Storage adapter's object and bucket operations through Host, against the local
 * server that Host.startStandIn starts once. The upload helper always supplies bucket, region,
 * storage class, object name and an input file, so each test adds only what differs. Results are
 * checked through the adapter's own output, through Download and Search, and through Host.get.
 * Host.get reads the server's JSON directly for properties the adapter doesn't print, such as
 * storage class, location and access grants.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Storage adapter's operations through the host program, on the Storage JSON API stand-in. */
class StorageAdapterTest {
    @BeforeAll
    static void startStandIn() throws Exception {
        Host.startStandIn();
    }

    static Host storage(String operation, String... parameters) throws Exception {
        return Host.run(List.of(AdapterHostTest.STORAGE, operation, "serviceAccountFile=" + Host.KEY), parameters);
    }

    /**
     * Writes the content to a temporary file passed as --input; the extra parameters follow the
     * fixed ones.
     */
    static Host upload(String bucket, String object, String content, String... parameters) throws Exception {
        List<String> args = new ArrayList<>(List.of("bucketName=" + bucket, "bucketRegion=europe-west1", "storageClass=nearline",
                "objectName=" + object, "--input=" + Files.writeString(Files.createTempFile("object", ".txt"), content)));
        args.addAll(Arrays.asList(parameters));
        return storage("Upload", args.toArray(new String[0]));
    }

    static String search(String bucket) throws Exception {
        return storage("Search", "bucketName=" + bucket).out();
    }

    @Test
    void uploadThenSearchAndDownload() throws Exception {
        // On success, Upload echoes the uploaded content on standard output.
        assertEquals("one", upload("up", "notes/one.txt", "one", "contentType=text/plain").out());
        // fileLocation as an xstore:/ address: a file below standin.store, here the project folder.
        Files.writeString(Path.of("target", "two.xml"), "<two/>");
        // The --input file here is empty, so the bytes must come from fileLocation.
        Host fromFile = upload("up", "two.xml", "", "fileLocation=xstore:/target/two.xml");
        assertEquals(0, fromFile.exit(), fromFile.out());
        String found = storage("Search", "objectName=o").out();
        assertTrue(found.contains("<Bucket name=\"up\"><Object contentType=\"text/plain\">notes/one.txt</Object>"
                + "<Object contentType=\"application/octet-stream\">two.xml</Object></Bucket>"), found);
        assertFalse(storage("Search", "bucketName=up", "objectName=one").out().contains("two.xml"));
        assertEquals("<two/>", storage("Download", "bucketName=up", "objectName=two.xml").out());
    }

    @Test
    void uploadRefusesWhatItCannotDo() throws Exception {
        upload("kept", "a.txt", "first");
        // A second upload to an existing object is not applied: error output says Status: 0, and
        // Download still returns "first".
        Host again = upload("kept", "a.txt", "second");
        assertTrue(again.err().contains("Status: 0"), again.err());
        assertEquals("first", storage("Download", "bucketName=kept", "objectName=a.txt").out());
        // Only bucket and object are given, and everything except fileLocation is required, so the
        // call is refused with exit 1.
        Host missing = storage("Upload", "bucketName=kept", "objectName=b.txt");
        assertEquals("All the input parameters are required for Upload operation, except fileLocation", missing.out());
        assertEquals(1, missing.exit());
    }

    @Test
    void copyObjectKeepsSourceAndRefusesExistingTarget() throws Exception {
        upload("copied", "a.txt", "content");
        // Either a target bucket, which keeps the object name, or a target name within the same
        // bucket is enough.
        assertEquals(0, storage("CopyObject", "bucketName=copied", "objectName=a.txt", "targetBucketName=copies").exit());
        assertEquals(0, storage("CopyObject", "bucketName=copied", "objectName=a.txt", "targetObjectName=b.txt").exit());
        assertTrue(search("copied").contains("a.txt") && search("copied").contains("b.txt"));
        assertEquals("content", storage("Download", "bucketName=copies", "objectName=a.txt").out());
        // Copying onto an existing object is refused with a message naming the object and the
        // bucket; overwrite=true lets the same copy through.
        Host exists = storage("CopyObject", "bucketName=copied", "objectName=a.txt", "targetBucketName=copies");
        assertEquals("An object with name 'a.txt' already exists in the bucket 'copies'", exists.out());
        assertEquals(0, storage("CopyObject", "bucketName=copied", "objectName=a.txt", "targetBucketName=copies", "overwrite=true").exit());
        Host none = storage("CopyObject", "bucketName=copied", "objectName=a.txt");
        assertEquals("'targetObjectName' or 'targetBucketName' are required for this operation.", none.out());
    }

    @Test
    void moveOrRenameObjectRemovesSource() throws Exception {
        upload("moved", "a.txt", "content");
        // The new name holds the content and the old name is gone; matching >b.txt< with the
        // brackets checks whole names, not parts of longer ones.
        assertEquals(0, storage("MoveOrRenameObject", "bucketName=moved", "objectName=a.txt", "targetObjectName=b.txt").exit());
        String found = search("moved");
        assertTrue(found.contains(">b.txt<") && !found.contains(">a.txt<"), found);
        assertEquals("content", storage("Download", "bucketName=moved", "objectName=b.txt").out());
    }

    @Test
    void moveOrRenameBucketMovesEveryObject() throws Exception {
        upload("old", "a.txt", "a");
        upload("old", "b.txt", "b");
        // Renaming the bucket moves both objects into new, and a search across all buckets no
        // longer shows old.
        assertEquals(0, storage("MoveOrRenameBucket", "bucketName=old", "targetBucketName=new").exit());
        String found = storage("Search", "objectName=").out();
        assertFalse(found.contains("name=\"old\""), found);
        assertTrue(search("new").contains(">a.txt<") && search("new").contains(">b.txt<"));
        // With only targetBucketRegion given, the bucket keeps its name; the server's JSON then
        // shows the location in uppercase as ASIA, and the objects stay readable.
        assertEquals(0, storage("MoveOrRenameBucket", "bucketName=new", "targetBucketRegion=asia").exit());
        assertTrue(Host.get("/storage/v1/b/new").contains("\"location\":\"ASIA\""));
        assertEquals("b", storage("Download", "bucketName=new", "objectName=b.txt").out());
        Host missing = storage("MoveOrRenameBucket", "bucketName=nowhere", "targetBucketName=else");
        assertEquals("Bucket with name 'nowhere' does not exist", missing.out());
    }

    @Test
    void updateObjectStorageClassKeepsBytes() throws Exception {
        upload("classes", "a.txt", "kept", "contentType=text/plain");
        // Changing the storage class keeps the content type and the bytes; the server's JSON must
        // show COLDLINE and text/plain.
        assertEquals(0, storage("UpdateObjectStorageClass", "bucketName=classes", "objectName=a.txt", "storageClass=coldline").exit());
        String object = Host.get("/storage/v1/b/classes/o/a.txt");
        assertTrue(object.contains("\"storageClass\":\"COLDLINE\"") && object.contains("\"contentType\":\"text/plain\""), object);
        assertEquals("kept", storage("Download", "bucketName=classes", "objectName=a.txt").out());
        // No object with the _temp suffix may be left in the bucket after the change.
        assertFalse(search("classes").contains("_temp"));
        // An object that happens to have the temporary name is neither replaced nor removed.
        upload("classes", "b.txt", "b");
        upload("classes", "b.txt_temp", "other");
        // With b.txt_temp already taken, the change fails with exit 1, and both objects keep their
        // bytes.
        assertEquals(1, storage("UpdateObjectStorageClass", "bucketName=classes", "objectName=b.txt", "storageClass=coldline").exit());
        assertEquals("other", storage("Download", "bucketName=classes", "objectName=b.txt_temp").out());
        assertEquals("b", storage("Download", "bucketName=classes", "objectName=b.txt").out());
    }

    @Test
    void grantsAreAddedAndRevoked() throws Exception {
        upload("granted", "a.txt", "a");
        // Three grant specs are reused for both add and revoke: allUsers on the bucket, a domain
        // on object a.txt, and a project role on the bucket.
        String[] allUsers = {"bucketName=granted", "permissionEntity=User", "permissionName=allUsers", "permissionRole=READER"};
        String[] domain = {"bucketName=granted", "objectName=a.txt", "permissionEntity=Domain", "permissionName=example.com", "permissionRole=OWNER"};
        String[] project = {"bucketName=granted", "permissionEntity=Project", "permissionName=standin-project", "permissionRole=WRITER", "permissionProjectRole=EDITORS"};
        assertEquals(0, storage("AddGrantsPermission", allUsers).exit());
        assertEquals(0, storage("AddGrantsPermission", domain).exit());
        assertEquals(0, storage("AddGrantsPermission", project).exit());
        // projection=full makes the JSON include the access entries.
        String bucket = Host.get("/storage/v1/b/granted?projection=full");
        assertTrue(bucket.contains("\"entity\":\"allUsers\",\"role\":\"READER\""), bucket);
        // The project grant reads back as an entity built from the lowercased EDITORS role and the
        // project name.
        assertTrue(bucket.contains("\"entity\":\"project-editors-standin-project\",\"role\":\"WRITER\""), bucket);
        // The domain grant reads back as domain- followed by its name, on the object rather than
        // on the bucket.
        assertTrue(Host.get("/storage/v1/b/granted/o/a.txt?projection=full").contains("\"entity\":\"domain-example.com\",\"role\":\"OWNER\""));
        assertEquals(0, storage("RevokeGrantsPermission", allUsers).exit());
        assertEquals(0, storage("RevokeGrantsPermission", domain).exit());
        // The project grant is not revoked, so only the allUsers and domain grants are checked as
        // gone.
        assertFalse(Host.get("/storage/v1/b/granted?projection=full").contains("allUsers"));
        assertFalse(Host.get("/storage/v1/b/granted/o/a.txt?projection=full").contains("domain-example.com"));
        Host missing = storage("AddGrantsPermission", "bucketName=granted", "permissionEntity=User");
        // Leaving out the name and the role is refused with one message listing all four required
        // parameters.
        assertEquals("'bucketName', 'permissionEntity', 'permissionName' and 'permissionRole' are required for this operation", missing.out());
    }

    @Test
    void deleteRemovesObjectOrWholeBucket() throws Exception {
        upload("deleted", "a.txt", "a");
        upload("deleted", "b.txt", "b");
        // With objectName, Delete removes a single object; deleting it again is not an error and
        // reports Status: 0.
        assertEquals(0, storage("Delete", "bucketName=deleted", "objectName=a.txt").exit());
        assertFalse(search("deleted").contains("a.txt"));
        assertTrue(storage("Delete", "bucketName=deleted", "objectName=a.txt").err().contains("Status: 0"));
        // Without objectName the whole bucket is removed, b.txt included, and a second delete also
        // reports Status: 0.
        assertEquals(0, storage("Delete", "bucketName=deleted").exit());
        assertFalse(storage("Search", "objectName=").out().contains("name=\"deleted\""));
        assertTrue(storage("Delete", "bucketName=deleted").err().contains("Status: 0"));
    }
}
