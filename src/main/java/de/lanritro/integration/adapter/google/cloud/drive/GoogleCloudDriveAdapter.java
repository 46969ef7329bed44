package de.lanritro.integration.adapter.google.cloud.drive;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Comment;
import com.google.api.services.drive.model.CommentList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.googlecloud.drive.beans.CommentEntry;
import de.lanritro.x4.adapter.googlecloud.drive.beans.Comments;
import de.lanritro.x4.adapter.googlecloud.drive.beans.FileEntry;
import de.lanritro.x4.adapter.googlecloud.drive.beans.Files;
import de.lanritro.x4.adapter.googlecloud.drive.beans.Parent;
import de.lanritro.x4.adapter.googlecloud.drive.beans.PermissionEntry;
import de.lanritro.x4.adapter.googlecloud.drive.beans.Permissions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
* Adapter connector for the Google Drive service. This adapter uses the Google Drive REST API to manage files
* and folders in Google Drive
*/
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName="Google Drive Connector", category="Cloud", description="Connects to the Google Drive cloud service and provides cloud storage management functions", configurationBeanClass=GoogleCloudDriveConfiguration.class, version="1.0.0")
@AdapterIcon(icon16="/googleCloudIcons/googleCloud-16.png", icon24="/googleCloudIcons/googleCloud-24.png", icon32="/googleCloudIcons/googleCloud-32.png", icon48="/googleCloudIcons/googleCloud-48.png")
public class GoogleCloudDriveAdapter extends BaseAdapter {
	
	private static final String EXISTING_FOLDER = "There is a folder with the same name in the indicated path";
	private static final String EXISTING_FILE = "There is a file with the same name in the indicated path";
	private static final String REQUIRED_SOURCE_PATH = "The 'sourcePath' parameter is required for this operation.";
	private static final String REQUIRED_FOLDER_PATH = "The 'folderPath' parameter is required for this operation.";
	private static final String REPORTED_PATH_NOT_EXISTS = "The reported path does not exist. Please, report an existing path";
	private static final String REQUIRED_FOLDER_NAME = "The 'folderName' parameter is required for this operation";
	private static final String REQUIRED_COMMENT = "The 'comment' parameter is required for this operation";
	private static final String REQUIRED_SCOPE = "The 'scope' parameter is required for this operation";
	private static final String REQUIRED_ROLE = "The 'role' parameter is required for this operation";
	private static final String REQUIRED_ACCOUNT = "The 'account' parameter is required for this operation";
	private static final String REQUIRED_FILE_OR_FOLDER = "A file or folder has to be specified";
	private static final String FILE_NOT_EXISTS = "The indicated file does not exist.";
	private static final String FILE_WITH_SAME_NAME = "There is more than one file with that name";
	private static final String FILE_NAME_REQUIRED = "The 'fileName' parameter must be set for this operation";
	private static final String FOLDER_NOT_EMPTY = "The folder is not empty";
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	
	private static final String XSTORE_PATH = "xstore:/";
	private static final String X4DB_PATH = "x4db:/";

	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive");

	private GoogleCloudDriveConfiguration config;

	/**
	* Default Constructor
	*/
	public GoogleCloudDriveAdapter() {
		this.config = new GoogleCloudDriveConfiguration();
	}

	/**
	* Return the adapter configuration
	* @return The adapter configuration
	*/
	@Override
	public GoogleCloudDriveConfiguration getConfigurationBean() {
		return this.config;
	}

	/**
	 * Allows copying of a single file indicated by path and file name. If there is a file with same name on the
	 * target path, the file will be overwritten if "overwrite" is set; otherwise an error is raised.
	 * @param sourcePath Path of the file currently existing in the Google Drive cloud service
	 * @param fileName Name of the file currently existing in the Google Drive cloud service
	 * @param destinationPath Destination path where the file will be stored in the Google Drive cloud service
	 */
	@AdapterOperation(name = "CopyFile")
	public void copyFile() {
		checkRequiredParameterSourcePath();
		checkRequiredParameterFileName();
		Drive service = getService();
		try {
			String name = "";
			if (StringUtils.isBlank(config.getFileName())) {
				String[] splitted = config.getSourcePath().split("/");
				name = splitted[splitted.length - 1];
			} else {
				name = config.getFileName();
			}
			// Joining all segments back and adding a slash makes the whole destination a folder
			// for the existence check. For example, "a/b" and "a/b/" both become "a/b/".
			String[] pathSplitted = config.getDestinationPath().split("/");
			String path = putSlashAtEnd(StringUtils.join(pathSplitted, "/", 0, pathSplitted.length));
			overwriteIfNecessary(service, path, name);
			service.files().copy(getFileID(service, config.getSourcePath(), config.getFileName()), createCopiedFile(service, name)).setFields("id,parents").execute();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Create a comment of an existing file in the indicated path
	 * @param folderPath Path of the folder where the file is located
	 * @param fileName Name of the file currently existing in the Google Drive cloud service
	 * @param comment Comment to be added to the file
	 */
	@AdapterOperation(name = "CreateComment")
	public void createComment() {
		checkRequiredParameterComment();
		checkRequiredParameterFileName();
        Drive service = getService();
		try {
			// The slash forces the folder path to be read as a folder, so fileName is the name
			// searched.
			String fileID = getFileID(service, putSlashAtEnd(config.getFolderPath()), config.getFileName());
			Comment comment = new Comment();
			comment.setContent(config.getComment());
			service.comments().create(fileID, comment).setFields("id").execute();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows creating a folder in the indicated path. If there is a file with same name on the target path,
	 * an error is raised
	 * @param folderPath Path of the folder where the folder will be created in the Google Drive cloud service
	 * @param folderName Name of the folder where the folder will be created in the Google Drive cloud service
	 */
	@AdapterOperation(name = "CreateFolder")
	public void createFolder() {
		checkRequiredParameterFolderName();
		Drive service = getService();
		try {
			if (existFile(service, putSlashAtEnd(config.getFolderPath()), config.getFolderName())) {
				throw new AdapterExecutionException(EXISTING_FOLDER);
			}
			service.files().create(createFileFolder(service)).setFields("id").execute().getId();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows deleting a folder in the indicated path.
	 * @param folderPath Path where is the folder to be deleted in Google Drive cloud service
	 * @param folderName Name of the folder to be deleted in Google Drive cloud service
	 */
	@AdapterOperation(name = "DeleteFolder")
	public void deleteFolder() {
		checkRequiredParameterFolderName();
		Drive service = getService();
		try {
			String idFolder = getFileID(service, putSlashAtEnd(config.getFolderPath()), config.getFolderName());
			if (!isEmptyFolder(service, idFolder)) {
				throw new AdapterExecutionException(FOLDER_NOT_EMPTY);
			}
			service.files().delete(idFolder).execute();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows deleting a single file indicated by path and file name
	 * @param folderPath Path of the file to be deleted in Google Drive cloud service
	 * @param fileName Name of the file to be deleted in Google Drive cloud service
	 */
	@AdapterOperation(name = "DeleteFile")
	public void deleteFile() {
		checkRequiredParameterFileName();
        Drive service = getService();
		try {
			deleteFile(service, putSlashAtEnd(config.getFolderPath()), config.getFileName());
			
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Extract files of a zip into a folder indicated by parent path and folder name. If folder name was not specified,
	 * zip files will be extracted into the parent path
	 * @param input X4 document containing the contents of the zip file
	 */
	@AdapterOperation(name = "ExtractArchiveToFolder")
	public void extractArchiveToFolder(X4Document input) {
		Drive service = getService();
		try (ZipInputStream zis = new ZipInputStream(getInputContent(input).getInputStream())) {
			String idParentFolder = getIdParentFolder(service);
			performExtractionZipToFolder(service, zis, idParentFolder);
			
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Get the contents of a file indicated by path and file name
	 * @param folderPath Path of the file to be read in the Google Drive cloud service
	 * @param fileName Name of the file to be read in the Google Drive cloud service
	 * @return X4 document containing the contents of the file
	 */
	@AdapterOperation(name = "GetFileContent")
	public X4Document getFileContent() {
		checkRequiredParameterFileName();
        Drive service = getService();
		try {
			return X4DocumentFactory.createX4Document(service.files().get(getFileID(service, putSlashAtEnd(config.getFolderPath()), config.getFileName())).executeMediaAsInputStream(), null, null);
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Get the metadata of a file indicated in the path and file name
	 * @param folderPath Path of the file to get metadata in the Google Drive cloud service
	 * @param fileName Name of the file to get metadata in the Google Drive cloud service
	 * @return Object containing the metadata of the file
	 */
	@AdapterOperation(name = "GetFileMetadata")
	public FileEntry getFileMetadata() {
		checkRequiredParameterFileName();
        Drive service = getService();
		try {
			// getMetadataFile reads createdTime, parents and permissions without a null check, so
			// those fields must stay in this list.
			File file = service.files().get(getFileID(service, putSlashAtEnd(config.getFolderPath()), config.getFileName())).setFields("kind, id, name, parents, permissions, createdTime, size").execute();
			return getMetadataFile(file);
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Get a list of all files and folders that are not in trash
	 * @return Object containing a list of files metadata
	 */
	@AdapterOperation(name = "ListFiles")
	public Files listFiles() {
		Drive service = getService();
		try {
			Drive.Files.List request = service.files().list().setQ("trashed = false").setFields("files(id, name, parents)");
			return getFiles(doListRequest(request));
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Get a list of all files in the indicated path
	 * @param folderPath Path of the file to get in the Google Drive cloud service
	 * @return Object containing a list of files metadata in the specified path
	 */
	@AdapterOperation(name = "ListFilesInFolder")
	public Files listFilesFolder() {
		checkRequiredParameterFolderPath();
		Drive service = getService();
		try {
			String[] pathIDs = getPathIDs(service, config.getFolderPath());
			Drive.Files.List request = service.files().list().setQ(addPathIDsToQuery(pathIDs)).setFields("files(id, name)");
			return getFiles(doListRequest(request));
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Read comments from an existing file in the indicated path
	 * @param folderPath Path location of the file
	 * @param fileName Name of the file from which the comments will be read
	 * @return object containing the list of comments and their content
	 */
	@AdapterOperation(name = "ReadComments")
	public Comments readComments() {
		checkRequiredParameterFileName();		
		Drive service = getService();
		try {
			String fileID = getFileID(service, putSlashAtEnd(config.getFolderPath()), config.getFileName());
			List<Comment> comments = service.comments().list(fileID).setFields("comments(id, author, content)").execute().getComments();
			return getComments(comments);
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows removing access permissions for a file or folder. It revokes the permission of the indicated account
	 * @param folderPath Path of the resource
	 * @param fileName Name of the file for which to remove permissions in the Google Drive cloud service
	 * @param folderName Name of the folder to remove permissions in the Google Drive cloud service
	 * @param account Account for which permissions are to be removed
	 */
	@AdapterOperation(name = "RevokePermission")
	public void revokePermission() {
		checkRequiredParameterResourceName();
		checkRequiredParameterAccount();
		Drive service = getService();
		try {
			String name = "";
			if (StringUtils.isNotBlank(config.getFileName())) {
				name = config.getFileName();
			} else if (StringUtils.isNotBlank(config.getFolderName())) {
				name = config.getFolderName();
			}
			String fileId = getFileID(service, putSlashAtEnd(config.getFolderPath()), name);
			String permissionId = getPermissionId(service, fileId);
			service.permissions().delete(fileId, permissionId).execute();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allow establishing access permissions for a file or folder. It grant permissions for a user or group
	 * to an existing resource in Google Drive cloud service
	 * @param folderPath Path of the resource
	 * @param fileName Name of the file on which permissions are to be granted to an account in the Google Drive cloud service
	 * @param folderName Name of the folder on which permissions are to be granted to an account in the Google Drive cloud service
	 * @param scope Scope for the grantee
	 * @param role Role for the grantee
	 * @param account Account for which permissions are to be granted
	 */
	@AdapterOperation(name = "SetPermission")
	public void setPermission() {
		checkRequiredParameterScope();
		checkRequiredParameterRole();
		checkRequiredParameterResourceName();
		Drive service = getService();
		try {
			String name = "";
			if (StringUtils.isNotBlank(config.getFileName())) {
				name = config.getFileName();
			} else if (StringUtils.isNotBlank(config.getFolderName())) {
				name = config.getFolderName();
			}
			String fileId = getFileID(service, putSlashAtEnd(config.getFolderPath()), name);
			String permissionId = getPermissionId(service, fileId);
			Permission permission = new Permission();
			permission.setRole(config.getRole());
			// No existing permission: scope becomes the grantee type and account its address. An
			// existing one only gets its role changed.
			if (permissionId == null) {
				permission.setType(config.getScope());
				permission.setEmailAddress(config.getAccount());
				service.permissions()
						.create(fileId, permission)
						.setFields("id")
						.execute();
			} else {
				service.permissions()
						.update(fileId, permissionId, permission)
						.execute();
			}
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows updating the name and / or the contents of the indicated file. If there is a file with same name
	 * on the target path, the file will be overwritten if "overwrite" is set; otherwise an error is raised
	 * @param input X4 document containing the file to upload
	 * @param destinationPath Path of the existing file in the Google Drive cloud service
	 * @param fileName Name assigned to the file
	 * @param sourcePath Location of the file in the host computer where this adapter is running
	 */
	@AdapterOperation(name = "UpdateFile")
	public void updateFile(X4Document input) {
        Drive service = getService();
		try {
			// The last segment of destinationPath is the file itself, so it is dropped to get its
			// folder. For example, "a/b/f.txt" gives "a/b/". A one-segment destination leaves the
			// path blank.
			String[] pathSplitted = config.getDestinationPath().split("/");
			String path = "";
			if (pathSplitted.length > 1) {
				path = putSlashAtEnd(StringUtils.join(pathSplitted, "/", 0, pathSplitted.length - 1));
			}
			// A file that keeps its name is no clash with itself.
			if (!pathSplitted[pathSplitted.length - 1].equals(config.getFileName())) {
				overwriteIfNecessary(service, path, config.getFileName());
			}
			updateFile(service, config.getFileName(), getInputContent(input));
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	/**
	 * Allows updating the name of the indicated folder. If there is a folder with same name
	 * on the target path, an error is raised
	 * @param destinationPath Path of the folder to be updated in the Google Drive cloud service
	 * @param folderName Name assigned to the folder
	 */
	@AdapterOperation(name = "UpdateFolderName")
	public void updateNameFolder() {
		checkRequiredParameterFolderName();
		Drive service = getService();
		try {
			String[] pathSplitted  = config.getDestinationPath().split("/");
			String path = putSlashAtEnd(StringUtils.join(pathSplitted , "/", 0, pathSplitted.length - 1));
			if (existFile(service, path, config.getFolderName())) {
				throw new AdapterExecutionException(EXISTING_FOLDER);
			}
			// A null stream makes this a rename only.
			updateFile(service, config.getFolderName(), null);
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}
	
	
	/**
	 * Allows uploading a file to the indicated path. If there is a file with same name on the target path,
	 * the file will be overwritten if "overwrite" is set; otherwise an error is raised
	 * @param input X4 document containing the file to be uploaded to Google Drive cloud service
	 * @param sourcePath Location of the file from where it will get the contents. If blank, it will
	 * get the contents from input X4 document
	 * @param fileName Name assigned to the file
	 * @param destinationPath Destination path for the file in the Google Drive cloud service
	 */
	@AdapterOperation(name = "UploadFile")
	public void uploadFile(X4Document input) {
		checkRequiredParameterFileName();
		Drive service = getService();
		try {
			overwriteIfNecessary(service, putSlashAtEnd(config.getDestinationPath()), config.getFileName());
			service.files().create(createFileMetadata(service), getInputContent(input)).setFields("id").execute();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	// Auxiliary functions for copyFile
	private File createCopiedFile(Drive service, String name) throws IOException {
		// The copy is named explicitly; its parent comes from destinationPath, or root when that
		// is blank.
		File copiedFile = new File();
		copiedFile.setName(name);
		setParentsToFile(service, copiedFile);
		return copiedFile;
	}

	// If there is a file with the same name on the target path:
	// if "overwrite" was marked, overwrite the file; otherwise, show error message
	private void overwriteIfNecessary(Drive service, String path, String name) throws IOException {
		// The clash is removed before the new item is written. Otherwise two items would share the
		// name and later lookups would throw FILE_WITH_SAME_NAME.
		if (existFile(service, path, name)) {
			if (Boolean.TRUE.equals(config.isOverwrite())) {
				deleteFile(service, path, name);
			} else {
				throw new AdapterExecutionException(EXISTING_FILE);
			}
		}
	}

	// Auxiliary functions for createFolder
	// Builds an instance of File with the folder that will be created
	private File createFileFolder(Drive service) throws IOException {
		File folderMetadata = new File();
		folderMetadata.setName(config.getFolderName());
		folderMetadata.setMimeType(FOLDER_MIME_TYPE);
		// A blank folder path sets no parent, so the folder is created at the drive root.
		if (StringUtils.isNotBlank(config.getFolderPath())) {
			String[] paths = getPathIDs(service, putSlashAtEnd(config.getFolderPath()));
			String idParentFolder = paths[paths.length - 1];
			folderMetadata.setParents(Arrays.asList(idParentFolder));
		}
		return folderMetadata;		
	}

	// Auxiliary functions for readComments
	// Build an object of type Comments from a list of response comments
	private Comments getComments(List<Comment> returnedComments) {
		Comments comments = new Comments();
		List<CommentEntry> commentEntries = new ArrayList<>();
		for (Comment returnedComment : returnedComments) {
			CommentEntry comment = new CommentEntry();
			comment.setId(returnedComment.getId());
			comment.setAuthor(returnedComment.getAuthor().getDisplayName());
			comment.setComment(returnedComment.getContent());
			commentEntries.add(comment);
		}
		comments.setComments(commentEntries);
		return comments;
	}

	// Auxiliary functions for deleteFile and deleteFolder
	// Get the file ID and then delete in the Google Drive cloud service
	private void deleteFile(Drive service, String path, String name) throws IOException {
		service.files().delete(getFileID(service, path, name)).execute();
	}

	// Check if a folder is empty
	private boolean isEmptyFolder(Drive service, String idFolder) throws IOException {
        // Any child at all counts, so the folder is only deleted when the list comes back empty.
        FileList files = service.files().list().setQ("'" + idFolder + "' in parents").execute();
        return files.getFiles().isEmpty();
	}

	// Auxiliary functions for getFileID
	// Get the file ID from its path and file name
	private String getFileID(Drive service, String path, String name) throws IOException {
		// The name must match exactly one item in scope: none throws FILE_NOT_EXISTS, and several
		// throw FILE_WITH_SAME_NAME.
		String query = prepareGetFileIDQuery(service, path, name);
		List<File> searchResult = service.files().list().setQ(query).execute().getFiles();
		if (searchResult.size() > 1) {
			throw new AdapterExecutionException(FILE_WITH_SAME_NAME);
		}
		if (searchResult.isEmpty()) {
			throw new AdapterExecutionException(FILE_NOT_EXISTS);
		}
		return service.files().get(searchResult.get(0).getId()).execute().getId();
	}

	// Get the permission ID from a file ID
	private String getPermissionId(Drive service, String fileId) throws IOException {
		String permissionId = null;
		File file = service.files().get(fileId).setFields("permissions").execute();
		for (Permission permission : file.getPermissions()) {
			// The account may match either a domain permission or an address. The first matching
			// permission wins, and null means the account has none.
			if (config.getAccount() != null && (config.getAccount().equals(permission.getDomain()) || config.getAccount().equals(permission.getEmailAddress()))) {
				permissionId = permission.getId();
				break;
			}
		}
		return permissionId;
	}

	// Auxiliary function for getFileID
	// Prepare query from path and file name
	private String prepareGetFileIDQuery(Drive service, String path, String name) throws IOException {
		// The path decides how the name is read. With a trailing slash the whole path is the
		// folder and name is searched inside it. Without one, the last segment is the name and the
		// name argument is ignored. For example, "docs/" with "a.txt" searches "a.txt" in docs,
		// while "docs/a.txt" searches the same file whatever name is passed. That is why callers
		// pass their folder through putSlashAtEnd first. Without a folder part the name is searched
		// in the root folder.
		String query = "";
		String searchedName = name;
		if (!StringUtils.isBlank(path)) {
			String folderPath = path;
			if (!path.endsWith("/")) {
				String[] pathSplitted = path.split("/");
				searchedName = pathSplitted[pathSplitted.length - 1];
				folderPath = StringUtils.join(pathSplitted, "/", 0,  pathSplitted.length - 1);
			}
			// A single-segment path such as "a.txt" leaves no folder part, so the name is matched
			// in the root folder.
			if (!StringUtils.isBlank(folderPath)) {
				String[] pathIDs = getPathIDs(service, folderPath);
				query = addPathIDsToQuery(pathIDs);
				query += " and ";
			}
		}
		if (query.isEmpty()) {
			query = "'" + getIDRoot(service) + "' in parents and ";
		}
		query += "name = '" + escapeQueryValue(searchedName) + "'";
		return query;
	}

	/**
	 * Builds the "in parents" condition for the last ID given, the folder the path ends in, so it
	 * matches that folder's children only.
	 */
	private String addPathIDsToQuery(String[] pathIDs) {
		return "'" + pathIDs[pathIDs.length - 1] + "' in parents ";
	}

	/**
	 * Turns a slash-separated path into one folder ID per segment, starting below the drive root.
	 * For example, "a/b" gives [id of a, id of b]. A trailing slash adds no segment because split
	 * drops trailing empty strings. Any slot left null means some segment had no matching child,
	 * so the whole path is rejected.
	 */
	private String[] getPathIDs(Drive service, String path) throws IOException {
		String[] pathSplitted = path.split("/");
		String[] pathIDs = new String[pathSplitted.length];
		List<File> filesMatchingPath = getFilesMatchingPath(service, pathSplitted);
		// Drive IDs are unique, so toMap sees no duplicate keys.
		Map<String, File> filesMatchingPathMap = filesMatchingPath.stream().collect(Collectors.toMap(File::getId, file -> file));
		// Slot 0 comes from the return value; slots 1..n-1 are filled inside buildPath.
		pathIDs[0] = buildPath(pathIDs, pathSplitted, 0, getIDRoot(service), filesMatchingPathMap);
		if (Arrays.asList(pathIDs).contains(null)) {
			throw new AdapterExecutionException(REPORTED_PATH_NOT_EXISTS);
		}
		return pathIDs;
	}

	/**
	 * Resolves one path segment per call, going depth-first from the given parent. It returns the
	 * ID of the child at depthInPath whose subtree reaches the last segment, or null if no branch
	 * does. Each deeper ID is written into pathIds by the caller one level up. At the last
	 * segment, two same-named children throw FILE_WITH_SAME_NAME. At an inner segment every
	 * same-named candidate is tried, and a later branch that succeeds overwrites the slots filled
	 * by an earlier one.
	 */
	private String buildPath(String[] pathIds, String[] path, int depthInPath, String parentID, Map<String, File> filesMatchingPathMap) {
		List<String> idsChildren = getIdsChildren(path, depthInPath, parentID, filesMatchingPathMap);
		String idPath = null;
		if (!idsChildren.isEmpty()) {
			if (depthInPath == path.length - 1) {
				if (idsChildren.size() == 1) {
					idPath = idsChildren.get(0);
				} else if (idsChildren.size() > 1) {
					throw new AdapterExecutionException(FILE_WITH_SAME_NAME);
				}
			} else {
				for (String id : idsChildren) {
					String idResult = buildPath(pathIds, path, depthInPath + 1, id, filesMatchingPathMap);
					if (idResult != null) {
						pathIds[depthInPath + 1] = idResult;
						idPath = id;
					}
				}
			}
		}
        return idPath;
	}

	private List<File> getFilesMatchingPath(Drive service, String[] path) throws IOException {
		// One request fetches every item named like any segment, for example "name = 'a' or name =
		// 'b'" for "a/b". Same-named items elsewhere in the drive are included too and are sorted
		// out by parent in buildPath.
		String query = "name = '" + escapeQueryValue(path[0]) + "'";
		for (int i = 1; i < path.length; i++) {
			query += " or name = '" + escapeQueryValue(path[i]) + "'";
		}
		// parents and name must be in the field list because getIdsChildren filters on both.
		Drive.Files.List request = service.files().list().setQ(query).setFields("files(id, name, parents, mimeType)");
		return doListRequest(request);
	}

	// Escape backslashes and single quotes for use inside a quoted Drive query value
	private static String escapeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		// Drive query values sit in single quotes, so backslashes are doubled first and then
		// quotes are escaped. For example, O'Neil becomes O\'Neil. Doing it the other way round
		// would double the backslash added for the quote.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Returns the IDs of items at this depth whose name equals the segment exactly and whose
	 * parents include parentID.
	 */
	private static List<String> getIdsChildren(String[] path, int depth, String parentID, Map<String, File> filesMatchingPathMap) {
		return filesMatchingPathMap.entrySet().stream()
			.filter(e -> e.getValue().getName().equals(path[depth]))
			.filter(e -> e.getValue().getParents().contains(parentID)).map(Map.Entry::getKey)
			.collect(Collectors.toList());
		}
	
	// Auxiliary function for uploadFile
	// Create an instance of File from the configuration parameters
	private File createFileMetadata(Drive service) throws IOException {
		File fileMetadata = new File();
		fileMetadata.setName(config.getFileName());
		setParentsToFile(service, fileMetadata);
		return fileMetadata;
	}

	// Auxiliary functions for Update*
	// Update the name or content of a file in the Google Drive service
	private void updateFile(Drive service, String name, InputStreamContent input) throws IOException {
		File fileMetadata = new File();
		if (!StringUtils.isBlank(name)) {
			fileMetadata.setName(name);
		}
		// destinationPath has no trailing slash here, so its last segment is the current name used
		// for the lookup, while name is only the new name. For example, "a/old.txt" with name
		// "new.txt" finds old.txt in a and renames it.
		String idFile = getFileID(service, config.getDestinationPath(), name);
		// Content is sent when a stream is given and its length is not zero: an empty input
		// document updates only the metadata, that is the name, while a sourcePath stream, whose
		// length is unknown (-1), is sent.
		if (input != null && input.getLength() != 0) { // has content to replace
			service.files().update(idFile, fileMetadata, input).execute();
		} else {
			service.files().update(idFile, fileMetadata).execute();
		}
	}

	// Get the contents of the file to be uploaded
	private InputStreamContent getInputContent(X4Document input) throws IOException {
		if (!StringUtils.isBlank(config.getSourcePath())) {
			return new InputStreamContent(null, getResource(config.getSourcePath()));
		}
		return new InputStreamContent(null, input.getAsInputStream()).setLength(input.getAsByteArray().length);
	}

	// Map the contents obtained by querying the metadata of a file from
	// the data model used by the Google SDK for Java
	// to the data model of an X4 adapter
	private FileEntry getMetadataFile(File file) {
		FileEntry metadata = new FileEntry();
		metadata.setId(file.getId());
		metadata.setKind(file.getKind());
		metadata.setFullName(file.getName());
		metadata.setSize(file.getSize());
		// The Drive timestamp is converted to the host's default zone and printed without an
		// offset. A time of 12:00 UTC shows as 14:00 on a host at UTC+2, and the text does not say
		// which zone it is in.
		String createdTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(new Date(file.getCreatedTime().getValue()).toInstant().atZone(ZoneId.systemDefault()));
		metadata.setCreatedTime(createdTime);
		List<Parent> parents = new ArrayList<>();
		for(String parentOfFile: file.getParents()) {
			Parent parent = new Parent();
			parent.setId(parentOfFile);
			parents.add(parent);
		}
		metadata.setParents(parents);
		Permissions permissions = new Permissions();
		List<PermissionEntry> permissionsList = new ArrayList<>();
		for (Permission permissionOfFile: file.getPermissions()) {
			PermissionEntry permissionEntry = new PermissionEntry();
			permissionEntry.setId(permissionOfFile.getId());
			permissionEntry.setRole(permissionOfFile.getRole());
			permissionEntry.setScope(permissionOfFile.getType());
			permissionEntry.setAccount(permissionOfFile.getEmailAddress());
			permissionsList.add(permissionEntry);
		}
		permissions.setPermissions(permissionsList);
		metadata.setPermissions(permissions);
		return metadata;
	}
	
	// Auxiliary function for functions that return file metadata
	// Execute a list request and return the found files
	private List<File> doListRequest(Drive.Files.List request) {
		try {
			FileList result = request.execute();
			return result.getFiles();
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	private Files getFiles(List<File> returnedFiles) {
		List<FileEntry> fileEntries = new ArrayList<>();
		// A null result list yields an empty Files object instead of an error.
		if (returnedFiles != null) {
			for (File file : returnedFiles) {
				FileEntry fileEntry = new FileEntry();
				fileEntry.setId(file.getId());
				fileEntry.setFullName(file.getName());
				fileEntries.add(fileEntry);
			}
		}
		Files files = new Files();
		files.setFiles(fileEntries);
		return files;
	}
	
	private void setParentsToFile(Drive service, File file) throws IOException {
		// The last resolved segment of destinationPath becomes the only parent. A blank
		// destination uses the drive root.
		if (!StringUtils.isBlank(config.getDestinationPath())) {
			String[] paths = getPathIDs(service, config.getDestinationPath());
			String idParent = paths[paths.length - 1];
			file.setParents(Arrays.asList(idParent));
		} else {
			file.setParents(Arrays.asList(getIDRoot(service)));
		}
	}
	
	// Auxiliary functions for extractArchiveToFolder
	// Get the ID of an existing folder where the zip files will be extracted
	private String getIdParentFolder(Drive service) throws IOException {
		String idParentFolder = null;
		// With a folder name a new folder is always created here. Otherwise the existing
		// destination folder is used. When both are blank the result is null.
		if (!StringUtils.isBlank(config.getFolderName())) {
			File parentFolder = createFileFolder(service);
			// This replaces the parents set from folderPath in createFileFolder. The new folder
			// therefore lands under the last segment of destinationPath, or under root when that
			// is blank.
			setParentsToFile(service, parentFolder);
			idParentFolder = service.files().create(parentFolder).setFields("id").execute().getId();
		} else if (!StringUtils.isBlank(config.getDestinationPath())) {
			String[] paths = getPathIDs(service, config.getDestinationPath());
			idParentFolder = paths[paths.length - 1];
		}
		return idParentFolder;
	}
	
	private void performExtractionZipToFolder(Drive service, ZipInputStream zis, String idParentFolder) throws IOException {
		ZipEntry entry;
		// Every entry goes straight into the one parent, named exactly as stored in the archive.
		while ((entry = zis.getNextEntry()) != null) {
			File fileMetadata = new File();
			fileMetadata.setName(entry.getName());
			fileMetadata.setParents(Arrays.asList(idParentFolder));
			InputStreamContent content = new InputStreamContent(null, zis);
			// The zip stream is shared by all entries. The upload must not close it, or
			// getNextEntry would fail on the next pass. Each upload reads only the current entry,
			// because the stream reports end of data at the entry boundary.
			service.files().create(fileMetadata, content.setCloseInputStream(false)).setFields("id").execute();
		}
	}

	private String getIDRoot(Drive service) throws IOException {
		// "root" is the Drive alias for the top folder; asking for only id keeps the response
		// small.
		return service.files().get("root").setFields("id").execute().getId();
	}

	private boolean existFile(Drive service, String path, String name) throws IOException {
		String query = prepareGetFileIDQuery(service, path, name);
		List<File> searchResult = service.files().list().setQ(query).execute().getFiles();
		return !searchResult.isEmpty();
	}

	private void checkRequiredParameterFolderPath() {
		if (StringUtils.isBlank(config.getFolderPath())) {
			throw new RequiredAdapterParameterException(REQUIRED_FOLDER_PATH);
		}
	}

	private void checkRequiredParameterFileName() {
		if (StringUtils.isBlank(config.getFileName())) {
			throw new RequiredAdapterParameterException(FILE_NAME_REQUIRED);
		}
	}

	private void checkRequiredParameterSourcePath() {
		if (StringUtils.isBlank(config.getSourcePath())) {
			throw new RequiredAdapterParameterException(REQUIRED_SOURCE_PATH);
		}
	}

	private void checkRequiredParameterFolderName() {
		if (StringUtils.isBlank(config.getFolderName())) {
			throw new RequiredAdapterParameterException(REQUIRED_FOLDER_NAME);
		}
	}

	private void checkRequiredParameterComment() {
		if (StringUtils.isBlank(config.getComment())) {
			throw new RequiredAdapterParameterException(REQUIRED_COMMENT);
		}
	}

	private void checkRequiredParameterScope() {
		if (StringUtils.isBlank(config.getScope())) {
			throw new RequiredAdapterParameterException(REQUIRED_SCOPE);
		}
	}

	private void checkRequiredParameterRole() {
		if (StringUtils.isBlank(config.getRole())) {
			throw new RequiredAdapterParameterException(REQUIRED_ROLE);
		}
	}

	private void checkRequiredParameterAccount() {
		if (StringUtils.isBlank(config.getAccount())) {
			throw new RequiredAdapterParameterException(REQUIRED_ACCOUNT);
		}
	}

	private void checkRequiredParameterResourceName() {
		// Exactly one of fileName and folderName must be set, because both select the same
		// resource.
		if (StringUtils.isBlank(config.getFileName()) && StringUtils.isBlank(config.getFolderName())) {
			throw new AdapterExecutionException(REQUIRED_FILE_OR_FOLDER);
		}
		if (StringUtils.isNotBlank(config.getFileName()) && StringUtils.isNotBlank(config.getFolderName())) {
			throw new AdapterExecutionException("Only one name can be reported");
		}
	}

	// Auxiliary functions for service connection:
	private Drive getService() {
		// A new transport and client, with credentials read again from the service account file,
		// are built on every operation call.
		try {
			final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
	        return new Drive.Builder(httpTransport, JSON_FACTORY, getCredentials()).build();
		} catch (GeneralSecurityException | IOException exception) {
			throw new AdapterExecutionException(exception);
		}
	}
	
	private HttpRequestInitializer getCredentials() {
		// The stream is only needed while the key is parsed, and try-with-resources closes it
		// afterwards. The scope grants full Drive access.
		try (InputStream serviceAccountStream = getResource(config.getServiceAccountFile())) {
			GoogleCredentials credentials = GoogleCredentials.fromStream(serviceAccountStream).createScoped(SCOPES);
			return new HttpCredentialsAdapter(credentials);
		} catch (IOException ioException) {
			throw new AdapterExecutionException(ioException);
		}
	}

	private InputStream getResource(String configParam) throws IOException {
		// These prefixes are opened through java.net.URL, so a handler for each scheme must be
		// registered in the runtime. Any other value is read as a local file path.
		if (configParam.startsWith(XSTORE_PATH) || configParam.startsWith(X4DB_PATH)) {
			return new URL(configParam).openStream();
		} else {
			return new FileInputStream(configParam);
		}
	}

	private String putSlashAtEnd(String path) {
		// Blank or null input is returned unchanged, so callers still see "no folder" rather than
		// "/".
		if (!StringUtils.isBlank(path)) {
			path = StringUtils.appendIfMissing(path, "/");
		}
		return path;
	}
}
