// Stand-in for the Cloud Storage JSON API v1 (not to be had here): buckets, objects and their
// ACLs in memory, as far as the Storage adapter's calls go. Part of standin.GoogleCloudStandIn.
package standin;

import static standin.GoogleCloudStandIn.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32C;

final class StorageStandIn {
    private final GoogleCloudStandIn standIn;
    private final Map<String, Bucket> buckets = new TreeMap<>();

    private static final class Bucket {
        final JsonObject resource;
        final Map<String, JsonObject> acl = new LinkedHashMap<>();
        final Map<String, StoredObject> objects = new TreeMap<>();

        Bucket(JsonObject resource) {
            this.resource = resource;
        }
    }

    private static final class StoredObject {
        final JsonObject resource;
        final byte[] content;
        final Map<String, JsonObject> acl = new LinkedHashMap<>();

        StoredObject(JsonObject resource, byte[] content) {
            this.resource = resource;
            this.content = content;
        }
    }

    StorageStandIn(GoogleCloudStandIn standIn) {
        this.standIn = standIn;
    }

    // Paths below .../v1/: b, b/B, b/B/acl[/E], b/B/o, b/B/o/O, b/B/o/O/acl[/E], b/B/o/O/rewriteTo/b/B2/o/O2
    void handle(GoogleCloudStandIn.Request request) throws IOException {
        int v1 = Arrays.asList(request.path).indexOf("v1");
        String[] path = Arrays.copyOfRange(request.path, v1 + 1, request.path.length);
        boolean full = "full".equals(request.query.get("projection"));
        String method = request.method;
        if (path.length == 1 && method.equals("GET")) {
            // Every bucket comes in one page whatever the project; maxResults, prefix and
            // pageToken are ignored, unlike the real list.
            JsonArray items = new JsonArray();
            buckets.values().forEach(bucket -> items.add(render(bucket.resource, bucket.acl, full)));
            send(request.exchange, 200, list("storage#buckets", items));
        } else if (path.length == 1 && method.equals("POST")) {
            send(request.exchange, 200, insertBucket(request.json(), request.query.get("project")));
        } else if (path.length == 2 && method.equals("GET")) {
            Bucket bucket = bucket(path[1]);
            send(request.exchange, 200, render(bucket.resource, bucket.acl, full));
        } else if (path.length == 2 && method.equals("DELETE")) {
            if (!bucket(path[1]).objects.isEmpty()) {
                throw new GoogleCloudStandIn.ApiError(409, "The bucket you tried to delete is not empty.");
            }
            buckets.remove(path[1]);
            GoogleCloudStandIn.noContent(request.exchange);
        } else if (path.length >= 3 && path[2].equals("acl")) {
            acl(request, bucket(path[1]).acl, path.length == 4 ? path[3] : null, "storage#bucketAccessControl", path[1], null);
        } else if (path.length == 3 && method.equals("GET")) {
            // Objects come in one page in name order; prefix, delimiter and paging parameters are
            // ignored, whereas the real list filters and pages them.
            JsonArray items = new JsonArray();
            bucket(path[1]).objects.values().forEach(object -> items.add(render(object.resource, object.acl, full)));
            send(request.exchange, 200, list("storage#objects", items));
        } else if (path.length == 3 && method.equals("POST")) {
            Bucket bucket = bucket(path[1]);
            // Of the preconditions only ifGenerationMatch=0 is checked; other values and
            // ifMetagenerationMatch are ignored, while Cloud Storage applies them all.
            standIn.upload(request, (metadata, content) -> {
                // ifGenerationMatch=0: only when no object of that name exists
                if ("0".equals(request.query.get("ifGenerationMatch")) && bucket.objects.containsKey(metadata.get("name").getAsString())) {
                    throw new GoogleCloudStandIn.ApiError(412, "At least one of the pre-conditions you specified did not hold.");
                }
                return render(insertObject(bucket, metadata, content, request.caller), null, false);
            });
        } else if (path.length == 4 && method.equals("GET")) {
            StoredObject object = object(path[1], path[3]);
            if ("media".equals(request.query.get("alt"))) {
                // Range headers are ignored: the whole object is always sent with 200, where Cloud
                // Storage answers a range with 206.
                send(request.exchange, 200, object.content, object.resource.get("contentType").getAsString());
            } else {
                send(request.exchange, 200, render(object.resource, object.acl, full));
            }
        } else if (path.length == 4 && method.equals("DELETE")) {
            object(path[1], path[3]);
            buckets.get(path[1]).objects.remove(path[3]);
            GoogleCloudStandIn.noContent(request.exchange);
        } else if (path.length >= 5 && path[4].equals("acl")) {
            acl(request, object(path[1], path[3]).acl, path.length == 6 ? path[5] : null, "storage#objectAccessControl", path[1], path[3]);
        } else if (path.length == 9 && path[4].equals("rewriteTo") && method.equals("POST")) {
            StoredObject source = object(path[1], path[3]);
            JsonObject metadata = source.resource.deepCopy();
            request.json().entrySet().forEach(entry -> metadata.add(entry.getKey(), entry.getValue()));
            metadata.addProperty("name", path[8]);
            JsonObject copy = render(insertObject(bucket(path[6]), metadata, source.content, request.caller), null, false);
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "storage#rewriteResponse");
            answer.addProperty("totalBytesRewritten", Integer.toString(source.content.length));
            answer.addProperty("objectSize", Integer.toString(source.content.length));
            // The copy is made in one call, so done is always true and no rewriteToken is given,
            // while Cloud Storage may need several calls for large objects.
            answer.addProperty("done", true);
            answer.add("resource", copy);
            send(request.exchange, 200, answer);
        } else {
            throw new GoogleCloudStandIn.ApiError(404, "Not found: " + String.join("/", path));
        }
    }

    private JsonObject insertBucket(JsonObject metadata, String project) {
        String name = metadata.get("name").getAsString();
        if (buckets.containsKey(name)) {
            throw new GoogleCloudStandIn.ApiError(409, "Your previous request to create the named bucket succeeded and you already own it.");
        }
        JsonObject resource = new JsonObject();
        resource.addProperty("kind", "storage#bucket");
        resource.addProperty("id", name);
        resource.addProperty("name", name);
        resource.addProperty("location", metadata.has("location") ? metadata.get("location").getAsString().toUpperCase(Locale.ROOT) : "US");
        resource.addProperty("storageClass", metadata.has("storageClass") ? metadata.get("storageClass").getAsString() : "STANDARD");
        resource.addProperty("timeCreated", GoogleCloudStandIn.now());
        resource.addProperty("metageneration", "1");
        Bucket bucket = new Bucket(resource);
        // Only a project-owners entry is made; Cloud Storage's default bucket ACL also gives
        // project-editors OWNER and project-viewers READER.
        putAcl(bucket.acl, "project-owners-" + project, "OWNER", "storage#bucketAccessControl", name, null);
        buckets.put(name, bucket);
        return render(resource, bucket.acl, false);
    }

    private JsonObject insertObject(Bucket bucket, JsonObject metadata, byte[] content, String caller) {
        String bucketName = bucket.resource.get("name").getAsString();
        String name = metadata.get("name").getAsString();
        String generation = standIn.id();
        JsonObject resource = new JsonObject();
        resource.addProperty("kind", "storage#object");
        resource.addProperty("id", bucketName + "/" + name + "/" + generation);
        resource.addProperty("name", name);
        resource.addProperty("bucket", bucketName);
        resource.addProperty("generation", generation);
        resource.addProperty("metageneration", "1");
        // Of the metadata sent only name, contentType and storageClass are kept; custom metadata,
        // cacheControl and the like are dropped, unlike Cloud Storage.
        resource.addProperty("contentType", metadata.has("contentType") ? metadata.get("contentType").getAsString() : "application/octet-stream");
        resource.addProperty("storageClass", metadata.has("storageClass") ? metadata.get("storageClass").getAsString() : bucket.resource.get("storageClass").getAsString());
        resource.addProperty("size", Integer.toString(content.length));
        resource.addProperty("timeCreated", GoogleCloudStandIn.now());
        resource.addProperty("updated", resource.get("timeCreated").getAsString());
        resource.addProperty("md5Hash", Base64.getEncoder().encodeToString(md5(content)));
        CRC32C crc = new CRC32C();
        crc.update(content);
        int value = (int) crc.getValue();
        resource.addProperty("crc32c", Base64.getEncoder().encodeToString(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value}));
        StoredObject object = new StoredObject(resource, content);
        // Without a caller the object's ACL stays empty; Cloud Storage's default object ACL also
        // holds project-owners, project-editors and project-viewers entries.
        if (caller != null) {
            putAcl(object.acl, "user-" + caller, "OWNER", "storage#objectAccessControl", bucketName, name);
        }
        bucket.objects.put(name, object);
        return resource;
    }

    // POST .../acl inserts or replaces the entity's entry, DELETE .../acl/ENTITY removes it.
    private void acl(GoogleCloudStandIn.Request request, Map<String, JsonObject> acl, String entity, String kind, String bucket, String object) throws IOException {
        // GET and PATCH of ACL entries fall through to 404 here, though the real API lists, reads
        // and patches them.
        if (entity == null && request.method.equals("POST")) {
            JsonObject entry = request.json();
            send(request.exchange, 200, putAcl(acl, entry.get("entity").getAsString(), entry.get("role").getAsString(), kind, bucket, object));
        } else if (entity != null && request.method.equals("DELETE")) {
            if (acl.remove(entity) == null) {
                throw new GoogleCloudStandIn.ApiError(404, "No ACL entry for " + entity);
            }
            GoogleCloudStandIn.noContent(request.exchange);
        } else {
            throw new GoogleCloudStandIn.ApiError(404, "Not found: " + request.exchange.getRequestURI().getPath());
        }
    }

    private static JsonObject putAcl(Map<String, JsonObject> acl, String entity, String role, String kind, String bucket, String object) {
        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        entry.addProperty("id", bucket + (object == null ? "" : "/" + object) + "/" + entity);
        entry.addProperty("bucket", bucket);
        if (object != null) {
            entry.addProperty("object", object);
        }
        entry.addProperty("entity", entity);
        entry.addProperty("role", role);
        acl.put(entity, entry);
        return entry;
    }

    private Bucket bucket(String name) {
        Bucket bucket = buckets.get(name);
        if (bucket == null) {
            throw new GoogleCloudStandIn.ApiError(404, "The specified bucket does not exist.");
        }
        return bucket;
    }

    private StoredObject object(String bucketName, String name) {
        StoredObject object = bucket(bucketName).objects.get(name);
        if (object == null) {
            throw new GoogleCloudStandIn.ApiError(404, "No such object: " + bucketName + "/" + name);
        }
        return object;
    }

    // The resource as answered: with its ACL when projection=full.
    private static JsonObject render(JsonObject resource, Map<String, JsonObject> acl, boolean full) {
        JsonObject answer = resource.deepCopy();
        if (full) {
            JsonArray entries = new JsonArray();
            acl.values().forEach(entries::add);
            answer.add("acl", entries);
        }
        return answer;
    }

    private static JsonObject list(String kind, JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", kind);
        answer.add("items", items);
        return answer;
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
