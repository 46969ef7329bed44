/*
 * Exercises the Drive adapter's file, folder, comment and permission operations through Host,
 * against the local server that Host.startStandIn starts once. Files and folders are addressed by
 * paths of names joined by slashes, with or without a trailing slash. tree builds a two-level
 * fixture under a separate top folder for each test, so tests don't see each other's files, and
 * content reads a file back through GetFileContent. assertError checks refusals; successes are
 * checked by exit 0 and by reading the data back.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Drive adapter's operations through the host program, on the Drive API stand-in. */
class DriveAdapterTest {
    @BeforeAll
    static void startStandIn() throws Exception {
        Host.startStandIn();
    }

    /**
     * Adds only the service account key, so each test can leave out any operation parameter it
     * likes.
     */
    static Host drive(String operation, String... parameters) throws Exception {
        return Host.run(List.of(AdapterHostTest.DRIVE, operation, "serviceAccountFile=" + Host.KEY), parameters);
    }

    /**
     * Writes the content to a new temporary file and returns its path, for use with --input or
     * sourcePath.
     */
    static Path file(String content) throws Exception {
        return Files.writeString(Files.createTempFile("file", ".txt"), content);
    }

    // Folders top and top/b, with f1.txt and f2.txt in top/b/.
    static void tree(String top) throws Exception {
        // Each step depends on the one before it: b's folderPath names top, and both uploads
        // target top/b/. f1.txt gets "one" from --input and f2.txt gets "second" from sourcePath,
        // so both ways of giving content are covered.
        assertEquals(0, drive("CreateFolder", "folderName=" + top).exit());
        assertEquals(0, drive("CreateFolder", "folderName=b", "folderPath=" + top + "/").exit());
        assertEquals(0, drive("UploadFile", "fileName=f1.txt", "destinationPath=" + top + "/b/", "--input=" + file("one")).exit());
        assertEquals(0, drive("UploadFile", "fileName=f2.txt", "destinationPath=" + top + "/b/", "sourcePath=" + file("second")).exit());
    }

    /**
     * Returns only standard output, so a failed read shows up as a wrong content string, not as an
     * exit code.
     */
    static String content(String folder, String name) throws Exception {
        return drive("GetFileContent", "folderPath=" + folder, "fileName=" + name).out();
    }

    static void assertError(Host host, String message) {
        // Needs both the Error prefix in error output and exit 1; the message text alone is not
        // enough.
        assertTrue(host.err().contains("Error: " + message), host.err());
        assertEquals(1, host.exit());
    }

    @Test
    void createFolderUploadAndList() throws Exception {
        tree("listed");
        String inFolder = drive("ListFilesInFolder", "folderPath=listed/b/").out();
        assertTrue(inFolder.contains("<fullName>f1.txt</fullName>") && inFolder.contains("<fullName>f2.txt</fullName>"), inFolder);
        // ListFiles with no path reaches every level, from the top folder down to the files inside
        // b.
        String all = drive("ListFiles").out();
        assertTrue(all.contains("<fullName>listed</fullName>") && all.contains("<fullName>f2.txt</fullName>"), all);
        // A second folder b under listed clashes by name, and a path that doesn't exist is refused
        // before anything is listed.
        assertError(drive("CreateFolder", "folderName=b", "folderPath=listed/"), "There is a folder with the same name in the indicated path");
        assertError(drive("ListFilesInFolder", "folderPath=nowhere/"), "The reported path does not exist. Please, report an existing path");
        // Folder paths without a slash, the same names one folder up and at the root.
        assertEquals(0, drive("CreateFolder", "folderName=c", "folderPath=listed").exit());
        // f1.txt already exists in listed/b, so uploads of the same name into listed/c and listed
        // only pass if the name check looks at the target folder alone.
        assertEquals(0, drive("UploadFile", "fileName=f1.txt", "destinationPath=listed/c", "--input=" + file("in c")).exit());
        assertEquals(0, drive("UploadFile", "fileName=f1.txt", "destinationPath=listed/", "--input=" + file("in listed")).exit());
        // A folder b at the root doesn't clash with listed/b.
        assertEquals(0, drive("CreateFolder", "folderName=b").exit());
        // This read must return c's copy, not the one in listed or in listed/b, so the lookup
        // follows the whole path.
        assertEquals("in c", content("listed/c/", "f1.txt"));
        inFolder = drive("ListFilesInFolder", "folderPath=listed/b/").out();
        // Neither the new folder c nor the root folder b may appear among listed/b's children.
        assertFalse(inFolder.contains("<fullName>c</fullName>") || inFolder.contains("<fullName>b</fullName>"), inFolder);
    }

    @Test
    void uploadFileOntoExistingName() throws Exception {
        tree("uploaded");
        assertEquals("one", content("uploaded/b/", "f1.txt"));
        // Without the trailing slash, uploaded/b still reaches the same folder.
        assertEquals("second", content("uploaded/b", "f2.txt"));
        Host again = drive("UploadFile", "fileName=f1.txt", "destinationPath=uploaded/b/", "--input=" + file("new"));
        // Uploading onto an existing name is refused unless overwrite=true is given; with it, the
        // new bytes replace the old ones under the same name.
        assertError(again, "There is a file with the same name in the indicated path");
        assertEquals(0, drive("UploadFile", "fileName=f1.txt", "destinationPath=uploaded/b/", "overwrite=true", "--input=" + file("new")).exit());
        assertEquals("new", content("uploaded/b/", "f1.txt"));
        // Quotes and backslashes in a name are escaped in the query the adapter writes.
        assertEquals(0, drive("UploadFile", "fileName=it's a \\ name", "destinationPath=uploaded/", "--input=" + file("quoted")).exit());
        assertEquals("quoted", content("uploaded/", "it's a \\ name"));
    }

    @Test
    void getFileMetadata() throws Exception {
        tree("described");
        // Keeps only the id element that follows described's fullName in the ListFiles XML; the
        // greedy leading .* selects the last such match.
        String folder = drive("ListFiles").out().replaceAll("(?s).*<fullName>described</fullName><id>([^<]*)</id>.*", "$1");
        // GetFileMetadata also finds folders: the parents list of b must hold the id of described.
        String metadata = drive("GetFileMetadata", "folderPath=described/", "fileName=b").out();
        assertTrue(metadata.contains("<parents><Parent><id>" + folder + "</id></Parent></parents>"), metadata);
        metadata = drive("GetFileMetadata", "folderPath=described/b", "fileName=f2.txt").out();
        // The answer starts with createdTime, which is a date, the letter T and a time, followed
        // by fullName.
        assertTrue(metadata.matches("<FileEntry><createdTime>\\d{4}-\\d\\d-\\d\\dT[\\d:.]+</createdTime><fullName>f2.txt</fullName>.*"), metadata);
        // The key's service account is listed as the owner of what it uploads, with role owner and
        // scope user.
        assertTrue(metadata.contains("<PermissionEntry><account>adapter@standin-project.iam.gserviceaccount.com</account>"), metadata);
        assertTrue(metadata.contains("<role>owner</role><scope>user</scope>") && metadata.endsWith("<size>6</size></FileEntry>"), metadata);
        assertError(drive("GetFileMetadata", "folderPath=described/b/", "fileName=none.txt"), "The indicated file does not exist.");
    }

    @Test
    void copyFileKeepsSource() throws Exception {
        tree("copied");
        // CopyFile takes the source as a full path ending in the file name, plus a separate name
        // and folder for the copy.
        assertEquals(0, drive("CopyFile", "sourcePath=copied/b/f1.txt", "fileName=copy.txt", "destinationPath=copied/").exit());
        assertEquals("one", content("copied/", "copy.txt"));
        assertEquals("one", content("copied/b/", "f1.txt"));
        // Repeating the copy clashes with copy.txt, which now exists in copied/, because no
        // overwrite is passed.
        assertError(drive("CopyFile", "sourcePath=copied/b/f1.txt", "fileName=copy.txt", "destinationPath=copied/"),
                "There is a file with the same name in the indicated path");
        assertError(drive("CopyFile", "fileName=copy.txt"), "The 'sourcePath' parameter is required for this operation.");
    }

    @Test
    void updateFileNameAndContent() throws Exception {
        tree("updated");
        // UpdateFile addresses the file by its full path in destinationPath; fileName renames it,
        // and --input, when given, replaces its content.
        assertEquals(0, drive("UpdateFile", "destinationPath=updated/b/f1.txt", "fileName=renamed.txt", "--input=" + file("changed")).exit());
        assertEquals("changed", content("updated/b/", "renamed.txt"));
        // Without --input only the name changes, and the content "changed" stays.
        assertEquals(0, drive("UpdateFile", "destinationPath=updated/b/renamed.txt", "fileName=again.txt").exit());
        assertEquals("changed", content("updated/b/", "again.txt"));
        // Renaming onto f2.txt, which already exists in the same folder, is refused.
        assertError(drive("UpdateFile", "destinationPath=updated/b/again.txt", "fileName=f2.txt"), "There is a file with the same name in the indicated path");
        // The same name together with overwrite=true replaces only the content.
        assertEquals(0, drive("UpdateFile", "destinationPath=updated/b/again.txt", "fileName=again.txt", "overwrite=true", "--input=" + file("kept name")).exit());
        assertEquals("kept name", content("updated/b/", "again.txt"));
        String listed = drive("ListFilesInFolder", "folderPath=updated/b/").out();
        // Neither earlier name may still be listed in updated/b/ after the renames.
        assertFalse(listed.contains("f1.txt") || listed.contains("renamed.txt"), listed);
    }

    @Test
    void updateFolderName() throws Exception {
        tree("renamed");
        // Renaming folder b to c keeps its files, so f1.txt is now read under renamed/c/.
        assertEquals(0, drive("UpdateFolderName", "destinationPath=renamed/b", "folderName=c").exit());
        assertEquals("one", content("renamed/c/", "f1.txt"));
        // A folder named c already exists there (the folder itself), so this rename is refused as
        // a clash.
        assertError(drive("UpdateFolderName", "destinationPath=renamed/c", "folderName=c"), "There is a folder with the same name in the indicated path");
    }

    @Test
    void extractArchiveIntoNewOrExistingFolder() throws Exception {
        // Builds a two-entry zip in memory; each entry holds "content of " followed by its own
        // name, so every read can be matched to its entry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so the bytes are read only after the
        // try block ends.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"z1.txt", "z2.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Path archive = Files.write(Files.createTempFile("archive", ".zip"), zip.toByteArray());
        // The target folder has to exist first; folderName then names a new folder inside it that
        // receives the entries.
        assertEquals(0, drive("CreateFolder", "folderName=extracted").exit());
        assertEquals(0, drive("ExtractArchiveToFolder", "folderName=x", "destinationPath=extracted/", "--input=" + archive).exit());
        assertEquals("content of z1.txt", content("extracted/x/", "z1.txt"));
        assertEquals("content of z2.txt", content("extracted/x/", "z2.txt"));
        // Without folderName the entries land directly in destinationPath, and the archive comes
        // from sourcePath instead of --input.
        assertEquals(0, drive("ExtractArchiveToFolder", "destinationPath=extracted/", "sourcePath=" + archive).exit());
        assertEquals("content of z2.txt", content("extracted/", "z2.txt"));
    }

    @Test
    void deleteFileAndFolder() throws Exception {
        tree("deleted");
        // A folder that still holds files can't be deleted; the files are deleted first, and only
        // then does deleting b succeed.
        assertError(drive("DeleteFolder", "folderPath=deleted/", "folderName=b"), "The folder is not empty");
        assertEquals(0, drive("DeleteFile", "folderPath=deleted/b", "fileName=f1.txt").exit());
        // Deleting the same file a second time finds nothing and is reported as an error.
        assertError(drive("DeleteFile", "folderPath=deleted/b/", "fileName=f1.txt"), "The indicated file does not exist.");
        assertEquals(0, drive("DeleteFile", "folderPath=deleted/b/", "fileName=f2.txt").exit());
        assertEquals(0, drive("DeleteFolder", "folderPath=deleted/", "folderName=b").exit());
        // Once b is gone, the listing of deleted/ holds no fullName at all.
        assertFalse(drive("ListFilesInFolder", "folderPath=deleted/").out().contains("<fullName>"));
        assertError(drive("DeleteFolder", "folderPath=deleted/"), "The 'folderName' parameter is required for this operation");
        assertError(drive("DeleteFile", "folderPath=deleted/"), "The 'fileName' parameter must be set for this operation");
        assertError(drive("ListFilesInFolder"), "The 'folderPath' parameter is required for this operation.");
    }

    @Test
    void createAndReadComments() throws Exception {
        tree("commented");
        // Two comments on the same file, which ReadComments must return in the order they were
        // created.
        assertEquals(0, drive("CreateComment", "folderPath=commented/b", "fileName=f1.txt", "comment=First").exit());
        assertEquals(0, drive("CreateComment", "folderPath=commented/b", "fileName=f1.txt", "comment=Second").exit());
        String comments = drive("ReadComments", "folderPath=commented/b", "fileName=f1.txt").out();
        String author = "<author>adapter@standin-project.iam.gserviceaccount.com</author>";
        // The regex fixes the whole output: two CommentEntry elements, each with the service
        // account as author, its text and a non-empty id.
        assertTrue(comments.matches("<Comments><comments><CommentEntry>" + author + "<comment>First</comment><id>[^<]+</id></CommentEntry>"
                + "<CommentEntry>" + author + "<comment>Second</comment><id>[^<]+</id></CommentEntry></comments></Comments>"), comments);
        assertError(drive("CreateComment", "folderPath=commented/b", "fileName=f1.txt"), "The 'comment' parameter is required for this operation");
    }

    @Test
    void setPermissionAddsOrChangesRole() throws Exception {
        tree("shared");
        // Only the account is given, so scope and role take their defaults; the new grant reads
        // back as reader with scope anyone.
        assertEquals(0, drive("SetPermission", "folderPath=shared/b", "fileName=f1.txt", "account=bob@example.com").exit());
        String metadata = drive("GetFileMetadata", "folderPath=shared/b/", "fileName=f1.txt").out();
        assertTrue(metadata.contains("<account>bob@example.com</account><id>p") && metadata.contains("<role>reader</role><scope>anyone</scope>"), metadata);
        // Setting a grant again for the same account changes its role to writer but keeps its
        // scope: it still reads anyone although USER was passed, and no reader grant remains.
        assertEquals(0, drive("SetPermission", "folderPath=shared/b/", "fileName=f1.txt", "account=bob@example.com", "scope=USER", "role=WRITER").exit());
        metadata = drive("GetFileMetadata", "folderPath=shared/b/", "fileName=f1.txt").out();
        assertTrue(metadata.contains("<role>writer</role><scope>anyone</scope>") && !metadata.contains("reader"), metadata);
        // folderName targets folder b itself, and GetFileMetadata reaches it by fileName=b; GROUP
        // and COMMENTER read back in lowercase.
        assertEquals(0, drive("SetPermission", "folderPath=shared/", "folderName=b", "account=team@example.com", "scope=GROUP", "role=COMMENTER").exit());
        assertTrue(drive("GetFileMetadata", "folderPath=shared/", "fileName=b").out().contains("<role>commenter</role><scope>group</scope>"));
        // Even with no account given, a grant is added; it shows up as a PermissionEntry whose id
        // begins with p.
        assertEquals(0, drive("SetPermission", "folderPath=shared/b/", "fileName=f2.txt").exit());
        assertTrue(drive("GetFileMetadata", "folderPath=shared/b/", "fileName=f2.txt").out().contains("<PermissionEntry><id>p"));
        // An empty role overrides the default and is refused.
        assertError(drive("SetPermission", "folderPath=shared/b/", "fileName=f1.txt", "account=bob@example.com", "role="),
                "The 'role' parameter is required for this operation");
        // fileName and folderName together are refused, even though both name the same b.
        assertError(drive("SetPermission", "folderPath=shared/", "fileName=b", "folderName=b", "account=bob@example.com"), "Only one name can be reported");
    }

    @Test
    void revokePermissionRemovesIt() throws Exception {
        tree("revoked");
        // Creates the grant that the next call revokes; the result of this call is not checked.
        drive("SetPermission", "folderPath=revoked/b/", "fileName=f1.txt", "account=bob@example.com", "scope=USER");
        // RevokePermission finds the grant by account, and afterwards the account no longer
        // appears in the metadata.
        assertEquals(0, drive("RevokePermission", "folderPath=revoked/b", "fileName=f1.txt", "account=bob@example.com").exit());
        assertFalse(drive("GetFileMetadata", "folderPath=revoked/b/", "fileName=f1.txt").out().contains("bob@example.com"));
        assertError(drive("RevokePermission", "folderPath=revoked/b/", "fileName=f1.txt"), "The 'account' parameter is required for this operation");
    }
}
