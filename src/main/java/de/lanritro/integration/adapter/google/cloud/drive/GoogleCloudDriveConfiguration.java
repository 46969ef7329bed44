/*
 * Holds the settings of a Google Drive adapter as plain mutable fields, each tagged with
 * annotations that record its data type, display name, description and optional flag, and for
 * scope and role the allowed values and a default. The class itself applies none of this metadata:
 * every field starts as null and keeps exactly what its setter last received, with no validation,
 * trimming or defaulting. Each field has one getter and one setter.
 */
package de.lanritro.integration.adapter.google.cloud.drive;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class GoogleCloudDriveConfiguration {
    /**
     * Of all the parameters, only serviceAccountFile is marked optional = false, yet nothing in
     * this class enforces that, so it stays null until setServiceAccountFile is called.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "serviceAccountFile",
            description = "Path of the JSON file with the needed credentials to authenticate to the Google Cloud account.",
            optional = false)
    private String serviceAccountFile;
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "folderPath",
            description = "Path of folder where the extracted file will be placed. In case of not reporting this field, root path will be used.",
            optional = true)
    private String folderPath;
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "sourcePath",
            description = "Path of the source file which is uploaded or copied. " +
                    "This path has to include the name." ,
            optional = true)
    private String sourcePath;
    /**
     * The description asks for a trailing slash, but the value is stored as given; no slash is
     * added or checked here.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "destinationPath",
            description = "Path of the destination file which is updated or where is uploaded or copied the file." +
                    " This is the path where is saved the copied file and it has to have a slash at the end. " +
                    "In case of not reporting this field, root path will be used.",
            optional = true)
    private String destinationPath;
    @AdapterParameter(displayName = "fileName",
            dataType = AdapterParameterDataType.STRING,
            description = "Name of the file under which is saved.",
            optional = true)
    private String fileName;
    @AdapterParameter(displayName = "folderName",
            dataType = AdapterParameterDataType.STRING,
            description = "Name of the folder. If this parameter is reported, a folder is created in the destination path " +
                    "and the files inside the zip are extracted in this folder." ,
            optional = true)
    private String folderName;
    @AdapterParameter(displayName = "comment",
            dataType = AdapterParameterDataType.STRING,
            description = "Comment." ,
            optional = true)
    private String comment;
    /**
     * overwrite is a boxed Boolean, so three states exist: null when never set, TRUE and FALSE.
     */
    @AdapterParameter(displayName = "overwrite",
            dataType = AdapterParameterDataType.BOOLEAN,
            description = "Flag to overwrite existing files.",
            optional = true)
    private Boolean overwrite;
    /**
     * Each allowed entry pairs an upper-case display name with a lower-case value. defaultValue
     * lives only in the annotation, not in a field initializer, so a newly constructed object
     * holds null here until setScope runs.
     */
    @AllowedPropertiesValue(value = {
            @AllowedPropertyValue(displayName = "ANYONE", value = "anyone"),
            @AllowedPropertyValue(displayName = "DOMAIN", value = "domain"),
            @AllowedPropertyValue(displayName = "GROUP", value = "group"),
            @AllowedPropertyValue(displayName = "USER", value = "user")
    })
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "scope",
             description = "Scope of the permission.",
             optional = true,
            defaultValue = "ANYONE")
    private String scope;
    /**
     * As with scope, the READER default is annotation metadata only; role is null until setRole is
     * called.
     */
    @AllowedPropertiesValue(value = {
            @AllowedPropertyValue(displayName = "COMMENTER", value = "commenter"),
            @AllowedPropertyValue(displayName = "FILE_ORGANIZER", value = "file_organizer"),
            @AllowedPropertyValue(displayName = "READER", value = "reader"),
            @AllowedPropertyValue(displayName = "OWNER", value = "owner"),
            @AllowedPropertyValue(displayName = "WRITER", value = "writer")
    })
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "role",
            description = "Role of the permission.",
            optional = true,
            defaultValue = "READER")
    private String role;
    /**
     * account has no allowed-values list, so any string, including an empty one, is kept
     * unchanged.
     */
    @AdapterParameter(displayName = "account",
        dataType = AdapterParameterDataType.STRING,
        description = "Domain or email of the user or the group.",
            optional = true)
    private String account;

    /**
     * The getters and setters below read and write the fields directly, holding no logic and
     * keeping no copies, so any String reference passed in is the one returned later.
     */
    public String getServiceAccountFile() {
        return serviceAccountFile;
    }

    public void setServiceAccountFile(String serviceAccountFile) {
        this.serviceAccountFile = serviceAccountFile;
    }

    public String getFolderPath() { return folderPath;}

    public void setFolderPath(String folderPath) { this.folderPath = folderPath; }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getDestinationPath() { return destinationPath; }

    public void setDestinationPath(String destinationPath) { this.destinationPath = destinationPath; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFolderName() { return folderName; }

    public void setFolderName(String folderName) { this.folderName = folderName; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    /**
     * isOverwrite returns the wrapper, so using it directly in a condition unboxes null and throws
     * NullPointerException when overwrite was never set; Boolean.TRUE.equals(isOverwrite()) treats
     * that case as false.
     */
    public Boolean isOverwrite() { return overwrite; }

    /**
     * Passing null here returns the flag to its unset state rather than to false.
     */
    public void setOverwrite(Boolean overwrite) { this.overwrite = overwrite;}

    public String getScope() { return scope; }

    public void setScope(String scope) { this.scope = scope; }

    public String getRole() { return role; }

    public void setRole(String role) { this.role = role; }

    public String getAccount() { return account; }

    public void setAccount(String account) { this.account = account; }
}
