package de.lanritro.integration.adapter.google.cloud.storage;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Acl;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * GoogleCloudStorageObjectAdapter - Allows actions against a Google Cloud Objects: 
 * - Upload the content of an input File into Google Storage.
 * - Download the content of a file from Google Storage.
 * - Delete an object.
 * - Search objects.
 * - Copy Object
 * - Move/Rename Bucket or Object.
 * - etc
 *
 * The relation for the object is: Google Cloud Account -> Bucket -> Objects
 * 
 */
@RequiresLicense (violationReaction = Reaction.Log)
@AdapterDescription (displayName = "Google Cloud Storage Objects Connector", category = "Cloud",
                     description = "Unified storage objects for developers and companies",
                     configurationBeanClass = GoogleCloudStorageObjectAdapter.ConfigurationBean.class,
                     version = "1.0.0")
public class GoogleCloudStorageObjectAdapter implements Adapter
{
   // Parameters shared by all operations; each operation reads only the subset it validates.
   // contentType is used only by Upload, overwrite only by the copy and move paths,
   // targetBucketRegion only by MoveOrRenameBucket, and permissionProjectRole only for the Project
   // entity.
   public static class ConfigurationBean
   {
  	// Configuration Parameters
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
                         displayName = "serviceAccountFile",
                         description = "Path of the JSON file with the needed credentials to authenticate to the Google Cloud account",
                         optional = false)
      private String serviceAccountFile;

      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
                         displayName = "bucketName",
                         description = "Name of the bucket where are organized a set of objects",
                         optional = true)
      private String bucketName;
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
              displayName = "bucketRegion",
              description = "Name of the region where the bucket are defined. Select regional or multi-regional locations. If empty, the new bucket region will be multi-region 'us'",
              optional = true)      
      private String bucketRegion;
      
      @AdapterParameter (dataType = AdapterParameterDataType.ARRAY,
              displayName = "storageClass",
              description = "Storage class of the bucket and objects",
              optional = true)
      @AllowedPropertiesValue ({@AllowedPropertyValue (displayName = "multi_regional", value = "multi_regional"),
      					@AllowedPropertyValue (displayName = "regional", value = "regional"),
      					@AllowedPropertyValue (displayName = "nearline", value = "nearline"),
      					@AllowedPropertyValue (displayName = "coldline", value = "coldline")})
      private String storageClass;
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
              displayName = "objectName",
              description = "Name of the object",
              optional = true)      
      private String objectName;
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
              displayName = "fileLocation",
              description = "Path of the file to upload in Google Cloud Account (for Upload operation). If empty, the input to the adapter will be uploaded",
              optional = true)
      private String fileLocation;
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
      	    displayName = "contentType",
      	    description = "The content-type ob the object to upload.",
      	    optional = true,
      	    defaultValue = "application/octet-stream")      
      private String contentType;      
      
      @AdapterParameter (dataType = AdapterParameterDataType.BOOLEAN,
      		 displayName = "overwrite",
      		 description = "Sets flag defining whether or not objects are overwritten",
      		 optional = true,
      		 defaultValue = "false")       
      private boolean overwrite;
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
      		 displayName = "targetObjectName",
      		 description = "Object name in the new destination (if empty, 'objectName' will be used)",
      		 optional = true)
      private String targetObjectName;

      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
     		 displayName = "targetBucketName",
     		 description = "Destination Bucket name where the item will be placed (if empty, 'bucketName' will be used)",
     		 optional = true)
      private String targetBucketName;      
     
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
     		 displayName = "targetBucketRegion",
     		 description = "Geographical region of the bucket (if empty, source bucket region will be used)",
     		 optional = true)
      private String targetBucketRegion;
      
      @AdapterParameter (dataType = AdapterParameterDataType.ARRAY,
              displayName = "permissionEntity",
              description = "ACL Entity to define the type of permission we are going to create",
              optional = true)
      @AllowedPropertiesValue ({@AllowedPropertyValue (displayName = "Project", value = "Project"),
      					@AllowedPropertyValue (displayName = "User", value = "User"),
      					@AllowedPropertyValue (displayName = "Domain", value = "Domain"),
      					@AllowedPropertyValue (displayName = "Group", value = "Group")})      
      private String permissionEntity;  
      
      @AdapterParameter (dataType = AdapterParameterDataType.ARRAY,
              displayName = "permissionRole",
              description = "ACL Role to define the access type",
              optional = true)
      @AllowedPropertiesValue ({@AllowedPropertyValue (displayName = "READER", value = "READER"),
      					@AllowedPropertyValue (displayName = "WRITER", value = "WRITER"),
      					@AllowedPropertyValue (displayName = "OWNER", value = "OWNER")})      
      private String permissionRole;    
      
      @AdapterParameter (dataType = AdapterParameterDataType.STRING,
              displayName = "permissionName",
              description = "Depending of permissionEntity parameter, we need to provide  here: Project -> 'project-number'; User -> An e-mail, 'allUsers' or 'allAuthenticatedUsers'(all Google Account holders); Domain -> A domain name; Group -> A group e-mail address.",
              optional = true)
      private String permissionName;    
      
      @AdapterParameter (dataType = AdapterParameterDataType.ARRAY,
              displayName = "permissionProjectRole",
              description = "ACL ProjectRole to define the access in case of selecting permissionEntity = 'Project'",
              optional = true)
      @AllowedPropertiesValue ({@AllowedPropertyValue (displayName = "EDITORS", value = "EDITORS"),
    	  	  @AllowedPropertyValue (displayName = "OWNERS", value = "OWNERS"),
    	      @AllowedPropertyValue (displayName = "VIEWERS", value = "VIEWERS")})      
      private String permissionProjectRole;         
      
      public void setServiceAccountFile(String serviceAccountFile)
      {
    	  this.serviceAccountFile = serviceAccountFile;
      }
      
      public void setBucketName(String bucketName)
      {
    	  this.bucketName = bucketName;
      }   
      
      public void setBucketRegion(String bucketRegion)
      {
    	  this.bucketRegion = bucketRegion;
      }
      
      public void setStorageClass(String storageClass)
      {
    	  this.storageClass = storageClass;   
      }
      
      public void setObjectName(String objectName)
      {
    	  this.objectName = objectName;
      }
      
      public void setFileLocation(String fileLocation)
      {
    	  this.fileLocation = fileLocation;
      }
      
      public void setContentType(String contentType)
      {
    	  this.contentType = contentType;
      }
      
      public void setOverwrite(boolean overwrite)
      {
    	  this.overwrite = overwrite;
      }
      
      public void setTargetObjectName(String targetObjectName)
      {
    	  this.targetObjectName = targetObjectName;
      }
      
      public void setTargetBucketName(String targetBucketName)
      {
    	  this.targetBucketName = targetBucketName;
      }
      
      public void setTargetBucketRegion(String targetBucketRegion)
      {
    	  this.targetBucketRegion = targetBucketRegion;
      }
      
      public void setPermissionEntity(String permissionEntity)
      {
    	  this.permissionEntity = permissionEntity;
      }  
      
      public void setPermissionRole(String permissionRole)
      {
    	  this.permissionRole = permissionRole;
      }      
      
      public void setPermissionName(String permissionName)
      {
    	  this.permissionName = permissionName;
      } 
      
      public void setPermissionProjectRole(String permissionProjectRole)
      {
	    	  this.permissionProjectRole = permissionProjectRole;
      }         
   }
   
   // Constants for User-ACL
   private static final String ALL_AUTHENTICATED_USERS_USER_ACL_ENTITY_VALUE = "allAuthenticatedUsers";
   private static final String ALL_USERS_USER_ACL_ENTITY_VALUE = "allUsers";
   // Constants for Entity of Acl
   private static final String USER_ACL_ENTITY = "User";
   private static final String DOMAIN_ACL_ENTITY = "Domain";
   private static final String GROUP_ACL_ENTITY = "Group";
   private static final String PROJECT_ACL_ENTITY = "Project";   
   
   // Constants for Permissions operation
   private static final String REVOKE_PERMISSION_OPERATION = "REVOKE";
   private static final String GRANT_PERMISSION_OPERATION = "GRANT";

   // Google Cloud constants   
   private static final String BUCKET_NOT_EXISTS_MSG = "Bucket with name '%s' does not exist";
   private static final String OBJECT_EXISTS_MSG = "%s '%s' already exists";
   private static final String EXISTING_OBJECT_WITH_BUCKET_MSG = "An object with name '%s' already exists in the bucket '%s'";
   private static final String SERVICE_ACCOUNT_FILE_REQUIRED_MSG = "The serviceAccountFile param must be informed";
   private static final String COPY_OPERATION = "COPY_OPERATION";
   private static final String UPDATE_OPERATION = "UPDATE_OPERATION";
   private static final String GOOGLE_CLOUD_STORAGE_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
   private static final String UPDATE_BUCKETS_SUCCESS_MSG  = "Buckets updated successfully.";
   private static final String UPDATE_OBJECTS_SUCCESS_MSG  = "Objects updated successfully.";
   
   // Google Cloud XML elements constants
   private static final String LIST_OBJECT_ELEMENT = "ListObjects";
   private static final String BUCKET_ELEMENT = "Bucket";
   private static final String NAME_ATTRIBUTE_ELEMENT = "name";
   private static final String OBJECT_ELEMENT = "Object";
   private static final String CONTENT_TYPE_ATTRIBUTE = "contentType";   
   
   // x4 paths for URLs
   private static final String XSTORE_PATH = "xstore:/";
   private static final String X4DB_PATH = "x4db:/";
  
   private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudStorageObjectAdapter.class);
   
   // There is one configuration per adapter instance. Values set on it stay in effect for every
   // operation called on the same instance.
   private final ConfigurationBean config = new ConfigurationBean();
   
   // Used for reporting extended error information to the Process Server.
   private Status status;   
   
   /**
    * Allows uploading the content of an input File into Google Storage.
    */
   @AdapterOperation (name = "Upload")
   public X4Document doUpload(X4Document input)
   {
	   
      // Validate mandatory parameters
      if (this.emptyMandatoryParamByUpload())
      {
    	  // bucketRegion and storageClass are required even when the bucket already exists and
    	  // they go unused.
    	  return setErrorStatusAndDocumentError("All the input parameters are required for Upload operation, except fileLocation");
      }
      
      // At least one of the two locations must contain something
      if (Strings.isNullOrEmpty(this.config.fileLocation) && isEmptyInput(input))
      {
    	  return setErrorStatusAndDocumentError("Input is required because the fileLocation param is empty");   	  
      }
      
      try
      {
    	    		  
         Storage storage = getStorageObjectByURLorFile();         

         // Check if the specified bucket exists: Create it if it does not.
         this.createBucketIfNotExists(storage,this.config.bucketName,
        		 					  this.config.bucketRegion,
        		 					  this.config.storageClass,
        		 					  false);
         
         // Create the object from byte array in the specified Bucket
         if (!this.createObject(input,storage))
         {
        	 // Upload never replaces an existing object, whatever the overwrite flag says. Status
        	 // 0 signals that nothing was written, and the input is still returned.
        	 status.setStatus(0);
         }
      }
      catch (IOException | IllegalArgumentException e)
      {
          return setErrorStatusAndDocumentError (e.getMessage());
      }
      catch (StorageException e)
      {
    	  return setErrorStatusAndDocumentError ("Error trying to Upload information: " +e.getMessage());
      }
      
      return input;
   }       
   
   /**
    * Allows downloading the content of a file from google storage.
    */
   @AdapterOperation (name = "Download")
   public X4Document doDownload(X4Document input)
   {
      // Validate mandatory parameters
      if (this.emptyMandatoryParamByDownload())
      {
    	  return setErrorStatusAndDocumentError("The serviceAccountFile, bucketName and objectName are required for Download operation");
      }
      
      try      
      {
          Storage storage = getStorageObjectByURLorFile();          
          Blob object = getObjectFromGoogleCloud(storage,this.config.bucketName,this.config.objectName);
          if (object != null)
          {
       	      // The whole object is loaded into memory. The result replaces the input document and
       	      // carries the object's content type, with UTF-8 as the encoding name.
       	      input = X4DocumentFactory.createX4Document(object.getContent(), StandardCharsets.UTF_8.name(), object.getContentType());
          }
          else
          {
        	  LOGGER.warn("Not object found for bucket: " + this.config.bucketName
        			      + " and object: " + this.config.objectName);
        	  // A missing object is not treated as an error. Status 0 is set and the input is
        	  // returned unchanged.
        	  status.setStatus(0);
          }
      }
      catch (IOException | IllegalArgumentException e)
      {
    	  return setErrorStatusAndDocumentError (e.getMessage());                  
      }
      catch (StorageException e)
      {
    	  return setErrorStatusAndDocumentError ("Error trying to Download information: " +e.getMessage());
      }
      
      return input;
   }      
   
   /**
    * Allows deleting an object from a bucket or only the bucket if
    * the objectName is not informed
    */
   @AdapterOperation (name = "Delete")
   public X4Document doDelete(X4Document input)
   {      
	   
      // Validate mandatory parameters
      if (this.emptyMandatoryParamByDelete())
      {
    	  return setErrorStatusAndDocumentError("The serviceAccountFile and bucketName are required for Delete operation (objectName optional)");                  

      }
      
      try      
      {
    	  Storage storage = getStorageObjectByURLorFile();
    	  // An empty objectName switches Delete from a single object to the whole bucket and all
    	  // of its contents.
    	  if (!Strings.isNullOrEmpty(this.config.objectName))
    	  {
    		  input = this.deleteObject(input,storage);    	      
    	  }
    	  else
    	  {
       		  input = this.deleteBucket(input,storage);   		  	  
    	  }
      }     
      catch (IOException | IllegalArgumentException e)
      {
    	  return setErrorStatusAndDocumentError (e.getMessage());                        	  
      }
      catch (StorageException e)
      {
    	  return setErrorStatusAndDocumentError ("Error trying to Delete information: " +e.getMessage());
      }
      
      return input;
   }     

   /**
    * Allows searching bucket content and the objects inside
    */   
   @AdapterOperation (name = "Search")
   public X4Document doSearch(X4Document input)
   {
      // Validate mandatory parameters
      if (this.emptyMandatoryParamBySearch())
      {
    	  return setErrorStatusAndDocumentError(SERVICE_ACCOUNT_FILE_REQUIRED_MSG);                  
      }
      
      try      
      {
          Storage storage= getStorageObjectByURLorFile();
          input = X4DocumentFactory.createX4Document(createOutputDocument(storage));
      }
      catch (IOException | IllegalArgumentException e)
      {
    	  return setErrorStatusAndDocumentError (e.getMessage());                        	  
      }
      catch (StorageException e)
      {
    	  return setErrorStatusAndDocumentError ("Error trying to Search information: " +e.getMessage());
      }
      
      return input;
   }
 
   /**
    * Allows copy of one object from a bucket to other.
    */  
   @AdapterOperation (name = "CopyObject")
   public X4Document doCopyObject(X4Document input)
   {
	   String validationErrorMessage = getCopyOrUpdateObjectValidationErrorMessage();
	    
	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
	    
	    try
	    {	   
	    	Storage storage = getStorageObjectByURLorFile();	        
	    	String currentObjectName = this.config.objectName;
	    	// An empty target falls back to the source value. Validation guarantees that at least
	    	// one of the two targets is set.
	    	String newObjectName = !StringUtils.isEmpty(this.config.targetObjectName) ? this.config.targetObjectName :currentObjectName;
	    	String currentBucketName = this.config.bucketName;
	    	String newBucketName = !StringUtils.isEmpty(this.config.targetBucketName) ?this.config.targetBucketName : currentBucketName;
	    	this.processObject(storage,currentObjectName,currentBucketName,newObjectName,newBucketName,COPY_OPERATION);

	    	// On success, the original input is returned and the status is left unchanged.
	    	return input;	      
	        
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return setErrorStatusAndDocumentError ("Error trying to copy object: " +e.getMessage());
	    }
	   
   } 
   
   /**
    * Allows to move or rename a Bucket.
    */
   @AdapterOperation (name = "MoveOrRenameBucket")
   public X4Document doMoveOrRenameBucket(X4Document input)
   {
	  String validationErrorMessage = this.getUpdateBucketValidationErrorMessage();
	    
	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
	    
	    try
	    {
	        Storage storage = getStorageObjectByURLorFile();
	        
	        String currentName = this.config.bucketName;
	    	Bucket sourceBucket = storage.get(currentName);
	        if (sourceBucket == null)
	        {
	        	throw new IllegalArgumentException(String.format(BUCKET_NOT_EXISTS_MSG,currentName));
	        }
	        
	        // The name falls back to the source name and the region to the source bucket's
	        // location. The storage class is always taken from the source bucket.
	        String newName = !StringUtils.isEmpty(this.config.targetBucketName) ? this.config.targetBucketName : currentName;
	        String newLocation = !StringUtils.isEmpty(this.config.targetBucketRegion) ? this.config.targetBucketRegion : sourceBucket.getLocation();
	        String storageClass = sourceBucket.getStorageClass().name();       
	        // If the same bucket need to be renamed, we need to create temporal bucket to avoid 
	        // losing the content	        	        
	        if (currentName.equals(newName))
	        {
	        	// Renaming to the same name happens when only targetBucketRegion is given. The
	        	// objects move into a "<name>_temp" bucket, the original bucket is deleted, the
	        	// original name is created again in the new location, and the objects move back.
	        	// Example: bucket "logs" moved to another region goes logs -> logs_temp -> logs.
	        	// If "logs_temp" already exists, updateBucket throws before any object has moved.
	        	String tempBucketName = newName + "_temp";

	        	// First, from original bucket create a temporal one to avoid losing objects
	        	this.updateBucket(storage,currentName,tempBucketName,newLocation,storageClass);
	        	// Second, from temporal bucket create the new one to avoid losing objects
	        	this.updateBucket(storage,tempBucketName,newName,newLocation,storageClass);
	        }
	        else 
	        {
	          // Create bucket in the new destination (target).
	          
	          this.updateBucket(storage,currentName,newName,newLocation,storageClass);
	        }
	        
	        LOGGER.info(UPDATE_BUCKETS_SUCCESS_MSG);
        
	        return input;
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return setErrorStatusAndDocumentError ("Error trying to move or rename  bucket: " +e.getMessage());
	    }
   }     

   /**
    * Allows to move or rename an Object
    */   
   @AdapterOperation (name = "MoveOrRenameObject")
   public X4Document doMoveOrRenameObject(X4Document input)
   {
	   String validationErrorMessage = getCopyOrUpdateObjectValidationErrorMessage();

	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
	    
	    try
	    {	        
	        Storage storage = getStorageObjectByURLorFile();	        
	        String currentObjectName = this.config.objectName;	        
	        String newObjectName = !StringUtils.isEmpty(this.config.targetObjectName) ? this.config.targetObjectName : currentObjectName;
	        String currentBucketName = this.config.bucketName;
	        String newBucketName = !StringUtils.isEmpty(this.config.targetBucketName) ? this.config.targetBucketName : currentBucketName;
	        // The copy->delete operation is internally performed when update operation is selected, so now just set the operation to UPDATE_OPERATION
	        this.processObject(storage,currentObjectName,currentBucketName,newObjectName,newBucketName,UPDATE_OPERATION);
	        
	        LOGGER.info(UPDATE_OBJECTS_SUCCESS_MSG);
        
	        return input;
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return setErrorStatusAndDocumentError ("Error trying to move or rename object: " +e.getMessage());
	    }
   }    

   /**
    * Allows to change the object StorageClass
    */    
   @AdapterOperation (name = "UpdateObjectStorageClass")
   public X4Document doUpdateObjectStorageClass(X4Document input)
   {
      String validationErrorMessage = this.getUpdateObjectStorageClassValidationErrorMessage();
	    
	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
      
	    try
	    {	 
	    	input = this.updateObjectStorageClass(input);
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return this.setErrorStatusAndDocumentError ("Error trying to Update object StorageClass: " +e.getMessage());
	    }
	    
	    return input;
   }    
   

   /**
    * Allows grant permission over a bucket or an object.
    */
   @AdapterOperation (name = "AddGrantsPermission")
   public X4Document doAddGrantsPermission(X4Document input)
   {
      String validationErrorMessage = this.getPermissionsValidationErrorMessage();
	    
	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
	    
	    try
	    {
	    	input = this.updatePermission(input,GRANT_PERMISSION_OPERATION);
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return this.setErrorStatusAndDocumentError ("Error trying to Grant permission: " +e.getMessage());
	    }
	    
	    return input;
   }    

   /**
    * Allows revoke permission over a bucket or an object.
    */   
   @AdapterOperation (name = "RevokeGrantsPermission")
   public X4Document doRevokeGrantsPermission(X4Document input)
   {
      String validationErrorMessage = this.getPermissionsValidationErrorMessage();
	    
	    if (!StringUtils.isEmpty(validationErrorMessage))
	    {
	      return setErrorStatusAndDocumentError (validationErrorMessage);       
	    }
	    
	    try
	    {
	    	input = this.updatePermission(input,REVOKE_PERMISSION_OPERATION);
	    }
	    catch (IOException | IllegalArgumentException e)
	    {
	        return setErrorStatusAndDocumentError (e.getMessage());    
	    }
	    catch (StorageException e)
	    {
	    	return this.setErrorStatusAndDocumentError ("Error trying to Revoke permission: " +e.getMessage());
	    }
	    
	    return input;
   }       
   
   
   /**
    * Allows update (GRANT/REVOKE) permission over a bucket or an object.
    * 
    * @param input Input document
    * @param permissionOperation Action to execute over the permission. Allowed values: GRANT and REVOKE
    * @return Input document
    * @throws IOException
    */
   private X4Document updatePermission(X4Document input, String permissionOperation) throws IOException
   {
	    // When objectName is given, the object's ACL is changed; with only bucketName, the
	    // bucket's ACL is changed. The final return is reached only with an empty bucketName,
	    // which the permission validation already rejects.
	    if (StringUtils.isNotEmpty(this.config.bucketName) && (StringUtils.isNotEmpty(this.config.objectName)))
	    {
	    	return updateObjectPermission(input,permissionOperation);
	    }
	    else if (StringUtils.isNotEmpty(this.config.bucketName))
	    {
	    	return updateBucketPermission(input,permissionOperation);
	    }
	    
	    return input;	    
   }
   
   /**
    * Allows update (GRANT/REVOKE) permission over a bucket.
    * 
    * @param input Input document
    * @param permissionOperation Action to execute over the permission. Allowed values: GRANT and REVOKE
    * @return Input document of the original request
    * @throws IOException
    */
   private X4Document updateBucketPermission(X4Document input, String permissionOperation) throws IOException
   {
	    Storage storage = this.getStorageObjectByURLorFile();
	    Acl acl = this.getAclObject();
	    if (GRANT_PERMISSION_OPERATION.equals(permissionOperation))
	    {
	    	storage.createAcl(this.config.bucketName,acl);
	    }
	    else if (REVOKE_PERMISSION_OPERATION.equals(permissionOperation))
	    {
	    	// Revoking removes the whole ACL entry for the entity. The configured role is built
	    	// but plays no part in the revoke.
	    	storage.deleteAcl(this.config.bucketName,acl.getEntity());
	    }	    
	    return input;	    
   }
   
   private X4Document updateObjectPermission(X4Document input, String permissionOperation) throws IOException
   {
	    Storage storage = this.getStorageObjectByURLorFile();
	    Acl acl = this.getAclObject();
	    if (GRANT_PERMISSION_OPERATION.equals(permissionOperation))
	    {
	    	storage.createAcl(BlobId.of(this.config.bucketName,this.config.objectName),acl);
	    }
	    else if (REVOKE_PERMISSION_OPERATION.equals(permissionOperation))
	    {
	    	storage.deleteAcl(BlobId.of(this.config.bucketName,this.config.objectName),acl.getEntity());
	    }	    
	    return input;	    
   }
   
   /**
    * Allows detecting the Acl object type to take into account.
    * 
    * @return Acl object type to take into account.
    */
   private Acl getAclObject()
   {
	    // permissionEntity is non-empty here because both permission operations validate it first;
	    // a switch on a null String would throw NullPointerException. Unknown values reach the
	    // default branch and are treated as a user entity.
	    switch (this.config.permissionEntity)
	    {
	    	case PROJECT_ACL_ENTITY:
	    				// For Project, permissionName is passed as the project identifier.
	    				// permissionProjectRole picks the project team, with VIEWERS used when it
	    				// is empty.
	    				return Acl.of(new Acl.Project(this.decodePermissionProjectRole(this.config.permissionProjectRole),this.config.permissionName),
	    							  this.decodePermissionRole(this.config.permissionRole));
	    	case GROUP_ACL_ENTITY:
			    		return Acl.of(new Acl.Group(this.config.permissionName),this.decodePermissionRole(this.config.permissionRole));
	    	case DOMAIN_ACL_ENTITY:
			    		return Acl.of(new Acl.Domain(this.config.permissionName),this.decodePermissionRole(this.config.permissionRole));
	    	case USER_ACL_ENTITY:
	    						// The two special names map to the all-users and
	    						// all-authenticated-users entities. Any other name is taken as a
	    						// user e-mail.
	    						if (ALL_USERS_USER_ACL_ENTITY_VALUE.equals(this.config.permissionName))
	    						{
	    							return Acl.of(Acl.User.ofAllUsers(),this.decodePermissionRole(this.config.permissionRole));
	    						}
	    						else if (ALL_AUTHENTICATED_USERS_USER_ACL_ENTITY_VALUE.equals(this.config.permissionName))
	    						{
	    							return Acl.of(Acl.User.ofAllAuthenticatedUsers(),this.decodePermissionRole(this.config.permissionRole));
	    						}
			    		    	return Acl.of(new Acl.User(this.config.permissionName),this.decodePermissionRole(this.config.permissionRole));	    	
	    	default: 
    				return Acl.of(new Acl.User(this.config.permissionName),this.decodePermissionRole(this.config.permissionRole));
	    }	    
   }
   
   /**
    * Allows to change the StorageClass of an object.
    * 
    * @param input X4Document with the input data of the request.
    * @return Input data of the request.
    * @throws IOException
    */   
   private X4Document updateObjectStorageClass(X4Document input) throws IOException
   {
	   Storage storage = getStorageObjectByURLorFile();
	   
	   // First, it is necessary to create a temp object with the new storageClass, secondly delete the previous one
	   // and create it again to set the storageClass.      	        
       String currentObjectName = this.config.objectName;
       // Create a temp object with the same name, but adding "_temp"
       String currentObjectNameTemp = currentObjectName + "_temp"; 	       
       String currentBucketName = this.config.bucketName;
       // This value goes through decodeStorageClass, so any value other than the four allowed ones
       // yields MULTI_REGIONAL.
       String objectStorageClass = this.config.storageClass;
       changeStorageClassToObject(storage,currentObjectName,currentObjectNameTemp,currentBucketName,objectStorageClass);

       return input;	   
   }
   
   /**
    * Allows to change the storageClass of an object.
    * 
    * @param storage
    * @param currentObjectName The name of the object.
    * @param currentObjectNameTemp The name of the temporal object to be created.
    * @param currentBucketName The bucket name where the object is located.
    * @param objectStorageClass The new target storageClass.
    */
   private void changeStorageClassToObject(Storage storage,String currentObjectName, String currentObjectNameTemp,String currentBucketName,String objectStorageClass)
   {         	  
	    // The new class is applied by rewriting the object. The content is copied to "<name>_temp"
	    // with the new class, the original is deleted and recreated under its own name, and then
	    // the temp copy is deleted. The temp copy is written before the delete so the content is
	    // still stored in the bucket if a later step fails. Only the bytes and the content type
	    // are carried over, and the whole object is held in memory as one array.
	    BlobId blobId = BlobId.of(currentBucketName, currentObjectName);
	    Blob blob = storage.get(blobId);
	    if (blob == null)
	    {
	    	throw new IllegalArgumentException("Object '"+currentObjectName+"' not found");
	    }
	    // Get content 
	    byte[] blobContent = blob.getContent();
	    String contentType = blob.getContentType();
	    //Create temporal blob with the new storageClass in the same bucket, never over an existing object
	    BlobInfo blobInfo = BlobInfo.newBuilder(BlobId.of(currentBucketName, currentObjectNameTemp)).setStorageClass(this.decodeStorageClass(objectStorageClass)).setContentType(contentType).build();  
	    storage.create(blobInfo, blobContent, Storage.BlobTargetOption.doesNotExist());
	    // Delete previous object
	    storage.delete(blobId);
	    //Restore temp object to original name but with the new storageClass
        blobInfo = BlobInfo.newBuilder(BlobId.of(currentBucketName, currentObjectName)).setStorageClass(this.decodeStorageClass(objectStorageClass)).setContentType(contentType).build();  
        storage.create(blobInfo, blobContent);	        
        // At the end, delete the temporal blob 
        storage.delete(BlobId.of(currentBucketName, currentObjectNameTemp));
   }
   
   /**
    * Allows validating the parameters for copy/update object operation.
    * 
    * @return Validation error message for the selected operation.
    */
   private String	getCopyOrUpdateObjectValidationErrorMessage()
   {
	   String validationError = "";
	    // Mandatory parameters validation
	    if ((!StringUtils.isEmpty(this.config.objectName)) && (!StringUtils.isEmpty(this.config.bucketName)))
	    {
	       if (StringUtils.isEmpty(this.config.targetBucketName) && StringUtils.isEmpty(this.config.targetObjectName))
	       {
	    	 // The target parameters cannot be empty at same time (In the same bucket cannot exist two objects with the same name)
	    	validationError = "'targetObjectName' or 'targetBucketName' are required for this operation.";
	       }
		}	       
	    else
	    {
	    	validationError = "'objectName' and 'bucketName' are required for this operation";
	    }
	    
	    return validationError;	   
   }
   
   /**
    * Allows validating the parameters for update bucket operation.
    * 
    * @return Validation error message for the selected operation.
    */
   private String	getUpdateBucketValidationErrorMessage()
   {
	   String validationError = "";
	    // Mandatory parameters validation
	    if (StringUtils.isEmpty(this.config.bucketName))
	    {
	    	validationError = "'bucketName' is required for this operation";
	    }
	    else if (StringUtils.isEmpty(this.config.targetBucketName) && StringUtils.isEmpty(this.config.targetBucketRegion))
	    {
	    	// The target name or the target region must be informed
	    	validationError = "'targetBucketRegion' or 'targetBucketName' are required for this operation.";
	    }
	    
	    return validationError;	   
   }
   
   /**
    * Allows validating the parameters for update object StorageClass operation.
    * 
    * @return Validation error message for the selected operation.
    */
   private String	getUpdateObjectStorageClassValidationErrorMessage()
   {
	   String validationError = "";
	    // Mandatory parameters validation
	    if (StringUtils.isEmpty(this.config.objectName) || StringUtils.isEmpty(this.config.bucketName) || StringUtils.isEmpty(this.config.storageClass))
	    {
	    	validationError = "'bucketName', 'objectName' and 'storageClass' are required for this operation";
	    }
	    
	    return validationError;	   
   }   
   
   /**
    * Allows validating the parameters for default permission operations.
    * 
    * @return Validation error message for the selected operation.
    */
   private String	getPermissionsValidationErrorMessage()
   {
	   String validationError = "";
	    // Mandatory parameters validation
	    if (StringUtils.isEmpty(this.config.bucketName) 
	    	|| StringUtils.isEmpty(this.config.permissionEntity) 
	    	|| StringUtils.isEmpty(this.config.permissionName) 	
	    	|| StringUtils.isEmpty(this.config.permissionRole))
	    {
	    	validationError = "'bucketName', 'permissionEntity', 'permissionName' and 'permissionRole' are required for this operation";
	    }
	    
	    return validationError;	   
   }    
   
   /**
    * Allows copy one object from a bucket to other.
    * 
    * @param storage Google Cloud Object
    * @param targetBucketName Name of the bucket where the object will be placed.
    * @param blob Google Cloud BLob located in the source location.
    */
   private void copyObject(Storage storage, String targetBucketName,Blob blob)
   {
 	  	// With overwrite false, an object of the same name already in the target bucket stops the
 	  	// copy with IllegalArgumentException. The operation reports this as an error.
 	  	if (!this.config.overwrite)
 	  	{
 	  	   Blob targetBlob = storage.get(BlobId.of(targetBucketName, blob.getName()));
 	  	   if (targetBlob != null)
 	  	   {
 	  		 throw new IllegalArgumentException(String.format(EXISTING_OBJECT_WITH_BUCKET_MSG, blob.getName(),targetBucketName));
 	  	   }
 	  	}
 	  	CopyWriter copyWriter = blob.copyTo(targetBucketName);
 	  	// getResult blocks until the copy has completed. Without this call, a large copy may be
 	  	// left unfinished.
 	  	copyWriter.getResult();
   }
   
   /**
    * Allows copy one object from a bucket to other with a new name
    * 
    * @param storage Google Cloud Object
    * @param targetBucketName Name of the bucket where the object will be placed.
    * @param targetObjectName Name for the object to be copied.
    * @param blob Google Cloud BLob located in the source location.
    */   
   private void copyObject(Storage storage, String targetBucketName,String targetObjectName, Blob blob)
   {
 	  	if (!this.config.overwrite)
 	  	{
 	  	   Blob targetBlob = storage.get(BlobId.of(targetBucketName, targetObjectName));
 	  	   if (targetBlob != null)
 	  	   {
 	  		 throw new IllegalArgumentException(String.format(EXISTING_OBJECT_WITH_BUCKET_MSG, targetObjectName,targetBucketName));
 	  	   }
 	  	}
 	  	CopyWriter copyWriter = blob.copyTo(targetBucketName,targetObjectName);
 	  	copyWriter.getResult();	   
   }
   
   /**
    * Allows move an Object (The blob object is MUST exists)
    * 
    * @param storage Google Cloud Object
    * @param targetBucketName Name of the new bucket where the object will be placed.
    * @param targetObjectName (Name of the object to be moved if it is renamed location)
    * @param blob Google Cloud Object located in the source location
    * @return Blob Google Cloud object created in the new location.
    */
   private Blob moveObject(Storage storage, String targetBucketName,String targetObjectName, Blob blob)
   {
 	  	if (!this.config.overwrite)
 	  	{
 	  	   Blob targetBlob = storage.get(BlobId.of(targetBucketName, targetObjectName));
 	  	   if (targetBlob != null)
 	  	   {
 	  		 throw new IllegalArgumentException(String.format(EXISTING_OBJECT_WITH_BUCKET_MSG, targetObjectName,targetBucketName));
 	  	   }
 	  	}
 	  	CopyWriter copyWriter = blob.copyTo(targetBucketName,targetObjectName);
 	  	// The source is deleted only after the copy has completed, so a failed copy leaves the
 	  	// source in place. The copy is returned only if the delete succeeded; otherwise the result
 	  	// is null.
 	  	Blob copiedBlob = copyWriter.getResult();
	    // Delete the old Blob (source blob); 
	    boolean deleted = blob.delete();
	    if (deleted)
	    {
	    	return copiedBlob;
	    }
	    else
	    {
	    	return null;
	    }
   }   
   
   /**
    * 
    * @return Storage object; Depending on the URL location (xstore:/ or x4db:/) of the Service Account File or normal File (Local Path)
    * @throws IOException
    */
   private Storage getStorageObjectByURLorFile() throws IOException
   {
	   Storage storage = null;
       // Decide if the connection must be against a URL or File(local path)
       if (this.config.serviceAccountFile.startsWith(XSTORE_PATH) || this.config.serviceAccountFile.startsWith(X4DB_PATH))
       {
    	   storage = this.getStorageObjectByURL();
       } 
       else 
       {
    	   storage = this.getStorageObjectByFile();
       }
       
       return storage;
   }

   /**
    * Allows to create a new bucket in a target location
    * 
    * @param storage Google Cloud object
    * @param currentName Source bucket name
    * @param newName Target bucket name
    * @param newLocation Target location
    * @param storageClass Target storage Class
    */
   private void updateBucket(Storage storage,String currentName,String newName,String newLocation, String storageClass)
   {
 	  // The order matters. The target bucket is created first and must not already exist. Each
 	  // object is then copied and deleted from the source. The source bucket is deleted only once
 	  // it is empty, because a bucket that still holds objects cannot be deleted.
 	  Bucket bucketToBeMoved = storage.get(currentName);
 	  if (bucketToBeMoved == null)
 	  {
 		  throw new IllegalArgumentException(String.format(BUCKET_NOT_EXISTS_MSG,currentName));        	
 	  }
 	  	//Create the Bucket with new location if it does not exists
 	  	this.createBucketIfNotExists(storage, newName, newLocation,storageClass.toLowerCase(), true);
 	  	//Take the content of the previous Bucket and copy it to new Bucket
 	  	Page<Blob> bucketBlobs = bucketToBeMoved.list();
 	  	// Each source object is deleted right after its own copy. If a copy fails partway, the
 	  	// objects already moved stay in the target bucket and the rest stay in the source.
 	  	bucketBlobs.iterateAll().forEach(blobObject -> {
 		  //Copy from sourceBlob to targetBucket
 		  this.copyObject(storage,newName, blobObject);
 		  //Delete from source Bucket
 		  BlobId blobId = BlobId.of(currentName, blobObject.getName());
 		  storage.delete(blobId);
 	  	});
 	  	// After deleting all objects from the source Bucket, delete it 
 	  	storage.delete(currentName);
   }
   
   /**
    * Allows to copy or move an object from a source location to a target location
    * 
    * @param storage Google Cloud Object
    * @param currentObjectName Source object name
    * @param currentBucketName Source bucket name
    * @param newObjectName Target object name
    * @param newBucketName Destination bucket name
    * @param operation Action to execute: COPY (Original object remains) or UPDATE (Original object is deleted)
    */
   private void processObject(Storage storage, String currentObjectName, String currentBucketName, String newObjectName, String newBucketName, String operation)
   {
 	  BlobId objectBlobId = BlobId.of(currentBucketName, currentObjectName);
 	  Blob object = storage.get(objectBlobId);
 	  if (object == null)
 	  {
 		  throw new IllegalArgumentException("Object with name '" + currentObjectName + "' inside the bucket '" + currentBucketName + "' does not exist");        	
 	  }
 	  
 	  // The object is checked before its bucket. The bucket lookup supplies the location and class
 	  // for a target bucket that may need to be created.
 	  Bucket sourceBucket = storage.get(currentBucketName);
 	  if (sourceBucket == null)
 	  {
 		throw new IllegalArgumentException(String.format(BUCKET_NOT_EXISTS_MSG,currentBucketName));        	
 	  }
 			  
 	  String newLocation = sourceBucket.getLocation();
      // name() returns upper case, such as "NEARLINE". toLowerCase makes it match the cases in
      // decodeStorageClass. Any class outside the four listed ones maps to MULTI_REGIONAL through
      // its default.
      String storageClass = sourceBucket.getStorageClass().name();
      // A missing target bucket is created with the source bucket's location and storage class. An
      // existing target bucket is used as it is.
      this.createBucketIfNotExists(storage, newBucketName, newLocation, storageClass.toLowerCase(),false);
      if (COPY_OPERATION.equals(operation))
      {
    	  this.copyObject(storage,newBucketName, newObjectName, object);
      }
      else if (UPDATE_OPERATION.equals(operation))
      {
    	  // A move is a copy followed by a delete of the source; see moveObject.
    	  this.moveObject(storage, newBucketName, newObjectName, object);
      }	  	 
   }
      
   /**
    * 
    * @return Storage object connected to Google Account from a XSTORE or X4DB URL 
    * @throws IOException
    */   
   private Storage getStorageObjectByURL() throws IOException
   {
     // The stream is closed as soon as the credentials have been parsed; the returned client keeps
     // the parsed credentials, not the stream.
     try (InputStream serviceAccountStreamURL = new URL(this.config.serviceAccountFile).openStream())
     {
       return this.connectToGoogleCloudStorage(serviceAccountStreamURL);
     }   
   }
   /**
    * 
    * @return Storage object connected to Google Account from a local File 
    * @throws IOException
    */
   private Storage getStorageObjectByFile() throws IOException
   {
     try (FileInputStream credentialFile = new FileInputStream(this.config.serviceAccountFile))
     {
       return this.connectToGoogleCloudStorage(credentialFile);
     }     
   }

   /**
    * 
    * @param credentialFile Input stream with the content of the Google Cloud Account credentials(JSON)
    * @return Storage object connected to Google Account
    * @throws IOException
    */
   private Storage connectToGoogleCloudStorage(InputStream credentialFile) throws IOException
   {
     // A new client is built on every call, so nothing is cached between operations.
     GoogleCredentials credentials = GoogleCredentials.fromStream(credentialFile).createScoped(Lists.newArrayList(GOOGLE_CLOUD_STORAGE_SCOPE));
     return StorageOptions.newBuilder().setCredentials(credentials).build().getService();
   }   
   
   /**
    * Method to create a bucket if it does not exist.
    * 
    * @param storage Object Storage wuth the system.
    * @param bucketName Bucket name to create.
    * @param bucketRegion Region for the bucket
    * @param storageClass Storage class for the bucket
    * @param throwExceptionIfExists True to thrown an exception if the bucket exists; otherwise false to only log a message
    */
   private void createBucketIfNotExists(Storage storage, String bucketName,String bucketRegion,String storageClass, boolean throwExceptionIfExists)
   {
     Bucket bucket = storage.get(bucketName);
     if (bucket == null)
     {
       storage.create(BucketInfo.newBuilder(bucketName).setStorageClass(this.decodeStorageClass(storageClass)).setLocation(bucketRegion).build());
     }
     else
     {
       // An existing bucket is only logged, unless the caller asks for an exception.
       LOGGER.info(String.format(OBJECT_EXISTS_MSG, "Bucket", bucketName));
       if (throwExceptionIfExists)
       {
         throw new IllegalArgumentException(String.format(OBJECT_EXISTS_MSG, "Bucket", bucketName)); 
       }
     }     
   }
   
   /**
    * General method to create an object from input or File location
    * @param input Input Document.
    * @param storage Storage object with system.
    */
   private boolean createObject(X4Document input, Storage storage) throws IOException
   {
 	  boolean createdObject = true;
       BlobId objectBlobId = BlobId.of(this.config.bucketName, this.config.objectName);
       Blob object = storage.get(objectBlobId);
       // Check if the specified object exists: Create it if it does not.
       if (object == null)
       {
         // The bucket has already been ensured by createBucketIfNotExists in doUpload.
         Bucket currentBucket = storage.get(this.config.bucketName);
         // fileLocation takes precedence over the input document when both are given.
         if (this.isInformedfileLocation())
         {
       	  this.createObjectFromLocationFileParam(currentBucket);
         }
         else
         {
       	  this.createObject(input.getAsInputStream(),currentBucket);
         }
       }
       else
       {
         LOGGER.info(String.format(OBJECT_EXISTS_MSG, "Object", this.config.objectName));
         createdObject = false;
       }
       
       return createdObject;
   }   
  
   /**
    * Allows create the Object in the specified Bucket from the file given in fileLocation
    * 
    * @param bucket Bucket to be used.
    */
   private void createObjectFromLocationFileParam(Bucket bucket) throws IOException
   {
       // Decide if the connection must be against a URL or File(local path)
       if (this.config.fileLocation.startsWith(X4DB_PATH) || this.config.fileLocation.startsWith(XSTORE_PATH))
       {
     	  // The same prefix rule applies as for serviceAccountFile. The stream stays open only
     	  // while the object is being created.
     	  try (InputStream inputStream = new URL(this.config.fileLocation).openStream())
          {
       	    this.createObject(inputStream,bucket);
          }    	   
       } 
       else 
       {
     	  try (InputStream inputStream = new FileInputStream(new File(this.config.fileLocation)))
          {
       	   this.createObject(inputStream,bucket);
          }     	   
       }         
   }  
   
   /**
    * Allows create the Object in the specified Bucket from an InputStream
    * 
    * @param input Input stream with the content the object to be created.
    * @param bucket Bucket to be used.
    */
   private void createObject(InputStream input, Bucket bucket)
   {
 	  // The content type comes from the configuration (default application/octet-stream), not from
 	  // the input document.
 	  bucket.create(this.config.objectName, input, this.config.contentType);
   }
   
   /**
    * Allows create an Output Document with an XML structure of the information of the scanned Buckets or ALL
    * 
    * @param storage Storage object with system.
    * @return The XML Document created with the information of the scanned Buckets.
    */
   private Document createOutputDocument(Storage storage)
   {
      Document doc = DocumentFactory.getInstance().createDocument();
      Element rootElement = DocumentFactory.getInstance().createElement(LIST_OBJECT_ELEMENT);

      if (Strings.isNullOrEmpty(this.config.bucketName))
      {
    	  this.createOutputObjectsDocumentAllBuckets(storage,rootElement);
      }
      else
      {
    	  this.createOutputObjectsDocumentByBucket(storage,this.config.bucketName,rootElement);    	  
      }
      
      doc.add(rootElement);

      return doc;
   } 
   
   /**
    * Allows create an Output Document with an XML structure of all object located in All the Buckets.
    * 
    * @param storage Storage object with system
    * @param rootElement Root element of the XML Document.
    */
   private void createOutputObjectsDocumentAllBuckets(Storage storage, Element rootElement)
   {
	  // iterateAll walks every page of the listing, so all buckets visible to the credentials are
	  // scanned.
	  Page<Bucket> buckets = storage.list();
	  for (Bucket bucket : buckets.iterateAll())
	  {
		  this.createOutputObjectsDocumentByBucket(storage, bucket.getName(), rootElement);
	  }	  
   }
   
   /**
    * Allows create an Output Document with an XML structure of all object located in a specified Bucket.
    * 
    * @param storage Storage object with system.
    * @param bucketName Name of the Bucket to scan.
    * @param rootElement Root element of the XML Document.
    */
   private void createOutputObjectsDocumentByBucket(Storage storage,String bucketName, Element rootElement)
   {
	  // Every scanned bucket gets its own element, even when no object matches. Example output:
	  // <ListObjects><Bucket name="b1"><Object
	  // contentType="text/plain">a.txt</Object></Bucket></ListObjects>
	  Element bucketElement = rootElement.addElement(BUCKET_ELEMENT);
      bucketElement.addAttribute(NAME_ATTRIBUTE_ELEMENT, bucketName);
         
      Page<Blob> listBlobs = storage.list(bucketName);
      for (Blob blob : listBlobs.iterateAll())
      {
    	 // Allows searching by exact name or simple 'contains' search
    	 // An empty or missing objectName matches every object
         if (blob.getName().contains(StringUtils.defaultString(this.config.objectName)))
         {
            this.setObjectElement(bucketElement, blob);
         }
      }	   
   }
   
   /**
    * Allows set the specific Object information into the command XML element.
    * @param bucketElement The bucket element where the information is included.
    * @param blob Object With the information.
    */
   private void setObjectElement(Element bucketElement,Blob blob)
   {
      Element objectElement = bucketElement.addElement(OBJECT_ELEMENT);
      objectElement.addAttribute(CONTENT_TYPE_ATTRIBUTE,blob.getContentType());
      objectElement.setText(blob.getName());
   }
   
   /**
    * Allows to get an object from Google Cloud
    *
    * @param storage The storage object with Google Cloud Server
    * @param bucketName The bucket name where is located the object
    * @param objectName The object name to download
    */   
  private Blob getObjectFromGoogleCloud(Storage storage, String bucketName, String objectName)
 {
      BlobId blobId = BlobId.of(bucketName, objectName);
      return storage.get(blobId);         
 }
  
  /**
   * 
   * Allows to delete an object from a bucket
   * 
   * @param input X4Document input data
   * @param storage The storage object with Google Cloud Server
   * @return X4Document input data
   */
  private X4Document deleteObject(X4Document input, Storage storage) 
  {
      BlobId blobId = BlobId.of(this.config.bucketName, this.config.objectName);
      // If the object does not exists the delete operation returns false
      if (!storage.delete(blobId))
      {
    	  LOGGER.warn("Not object found for bucket: " + this.config.bucketName
			      + " and object: " + this.config.objectName);
    	  // As in Download, a missing object only sets status 0.
    	  status.setStatus(0);        	  
      }     
  	  
  	  return input;
  }
  
  /**
   * 
   * Allows to delete a bucket together with all its objects
   * 
   * @param input X4Document input data
   * @param storage The storage object with Google Cloud Server
   * @return X4Document input data
   */  
  private X4Document deleteBucket(X4Document input, Storage storage) 
  {
      // Only an existing bucket is emptied and deleted
	  if (storage.get(this.config.bucketName) != null)
	  {
		  // Objects are deleted first because a bucket that still holds objects cannot be deleted.
		  this.deleteAllBlobsFromBucket(storage);
          storage.delete(this.config.bucketName);	    	      
	  }
	  else
	  {
    	  LOGGER.warn("Not bucket found: " + this.config.bucketName);
    	  // A missing bucket is not an error. It only sets status 0 and returns the input.
    	  status.setStatus(0);        	  
	  }
  	  
  	  return input;
  }
  
	/**
	 * Allows deleting all objects inside bucket.
	 * 
	 * @param storage The storage object with Google Cloud Server
	 */
	private void deleteAllBlobsFromBucket(Storage storage)
	{
		// The listing is paged. iterateAll fetches the following pages, so a bucket with many
		// objects is emptied completely.
		Page<Blob> listBlobs = storage.list(this.config.bucketName);
		for (Blob blob : listBlobs.iterateAll())
        {
			storage.delete(BlobId.of(this.config.bucketName, blob.getName()));
        }
	}
  
   /**
    * General validation to avoid null values when searching.
    */
   private boolean emptyMandatoryParamBySearch()
   {
  	   return Strings.isNullOrEmpty(this.config.serviceAccountFile);
   }
   
   /**
    * General validation to avoid null values or empty array.
    */
   private boolean isEmptyInput(X4Document input)
   {
       // A null input or zero bytes counts as empty. The whole document is read into an array just
       // to check its length.
       return (input == null || input.getAsByteArray().length == 0);
   }   

   
   /**
    * Validation to check if mandatory parameters for upload operation are empty
    * 
    * @return True if any mandatory parameter for upload (all except fileLocation) is empty
    */
   private boolean emptyMandatoryParamByUpload()
   {
       return this.emptyServiceAccountOrBucketName() || Strings.isNullOrEmpty(this.config.objectName) 
    		  											 || Strings.isNullOrEmpty(this.config.bucketRegion)
    		  											 ||	Strings.isNullOrEmpty(this.config.storageClass);
   }   
   
   /**
    * Validation to check if mandatory parameters for file download operation are empty
    * 
    * @return True if any mandatory parameter for download is empty
    */   
   private boolean emptyMandatoryParamByDownload()
   {
       return this.emptyServiceAccountOrBucketName() 
    		  || Strings.isNullOrEmpty(this.config.objectName);
   }

   /**
    * Validation to check if mandatory parameters for file delete operation are empty
    * 
    * @return True if any mandatory parameter for delete is empty
    */    
   private boolean emptyMandatoryParamByDelete()
   {
       return this.emptyServiceAccountOrBucketName();
   }
  
   /**
    * Validation to check if mandatory parameters for file operations
    * 
    * @return True if serviceAccountFile or bucketName is empty
    */   
   private boolean emptyServiceAccountOrBucketName()
   {
       return Strings.isNullOrEmpty(this.config.serviceAccountFile) || Strings.isNullOrEmpty(this.config.bucketName);
   }
   
   /**
    * Validation to check if fileLocation was informed
    * 
    * @return True if fileLocation was informed
    */
   private boolean isInformedfileLocation()
   {
	   return !Strings.isNullOrEmpty(this.config.fileLocation);
   }   
  
  // The error text becomes the body of the output document, with no content type. It replaces
  // whatever the operation would otherwise have returned.
  private X4Document setErrorStatusAndDocumentError(String aMessageError)
  {
      setErrorStatus (aMessageError);
      return X4DocumentFactory.createX4Document(aMessageError, StandardCharsets.UTF_8.name(), null);
  } 
  
  private void setErrorStatus(String message)
  {
      LOGGER.error (message);
      // status is the object passed to init. init must run before any operation, otherwise status
      // is null here and in every setStatus call.
      status.setError();
  }   
  
  private StorageClass decodeStorageClass(String storageClass)
  {
	// Values must match the lowercase allowed values exactly. For example, "Nearline" falls to the
	// default and yields MULTI_REGIONAL.
	if (Strings.isNullOrEmpty(storageClass))
	{
		return StorageClass.MULTI_REGIONAL;
	}
	
	switch (storageClass)
	{
		case "multi_regional" : return StorageClass.MULTI_REGIONAL;
		case "regional" : return StorageClass.REGIONAL;		
		case "nearline" : return StorageClass.NEARLINE;	
		case "coldline" : return StorageClass.COLDLINE;	
		default : return StorageClass.MULTI_REGIONAL;	
	}
  }  
  
  private Acl.Role decodePermissionRole(String permissionRoleString)
  {
	// An empty or unknown role becomes READER. For example, a lowercase "writer" yields READER.
	if (StringUtils.isEmpty(permissionRoleString))
	{
		return Acl.Role.READER;
	}	
	
	switch (permissionRoleString)
	{
		case "READER" : return Acl.Role.READER;
		case "WRITER" : return Acl.Role.WRITER;		
		case "OWNER" : return Acl.Role.OWNER;
		default : return Acl.Role.READER;
	}
  } 
  
  private Acl.Project.ProjectRole decodePermissionProjectRole(String permissionProjectRoleString)
  {
	// An empty or unknown project role becomes VIEWERS.
	if (StringUtils.isEmpty(permissionProjectRoleString))
	{
		return Acl.Project.ProjectRole.VIEWERS;
	}	
  
	switch (permissionProjectRoleString)
	{
		case "VIEWERS" : return Acl.Project.ProjectRole.VIEWERS;
		case "EDITORS" : return Acl.Project.ProjectRole.EDITORS;		
		case "OWNERS" : return Acl.Project.ProjectRole.OWNERS;
		default : return Acl.Project.ProjectRole.VIEWERS;
	}	
  }   
  
  @Override
  public void init(Status status, long actionId) throws AdapterException
  {
	 // This status object is used by every later operation on this instance.
	 this.status = status;
  }

  @Override
  public void cleanup() throws AdapterException{}

  @Override
  public Object getConfigurationBean()
  {
	 return this.config;
  }    
}
