// Stand-in for the Drive API v3 (not to be had here): one drive of files and folders with their
// content, comments and permissions in memory, as far as the Drive adapter's calls go. Part of
// standin.GoogleCloudStandIn.
package standin;

import static standin.GoogleCloudStandIn.send;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class DriveStandIn {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final GoogleCloudStandIn standIn;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final String rootId;

    private static final class DriveFile {
        final JsonObject resource;
        byte[] content;
        final Map<String, JsonObject> permissions = new LinkedHashMap<>();
        final List<JsonObject> comments = new ArrayList<>();

        DriveFile(JsonObject resource, byte[] content) {
            this.resource = resource;
            this.content = content;
        }

        String name() {
            return resource.get("name").getAsString();
        }

        List<String> parents() {
            List<String> parents = new ArrayList<>();
            if (resource.has("parents")) {
                resource.getAsJsonArray("parents").forEach(parent -> parents.add(parent.getAsString()));
            }
            return parents;
        }
    }

    DriveStandIn(GoogleCloudStandIn standIn) {
        this.standIn = standIn;
        JsonObject root = new JsonObject();
        root.addProperty("name", "My Drive");
        root.addProperty("mimeType", FOLDER);
        rootId = create(root, null, null).resource.get("id").getAsString();
        files.get(rootId).resource.remove("parents");
    }

    // Paths below .../v3/: files, files/ID, files/ID/copy, files/ID/comments, files/ID/permissions[/P]
    void handle(GoogleCloudStandIn.Request request) throws IOException {
        int v3 = Arrays.asList(request.path).indexOf("v3");
        String[] path = Arrays.copyOfRange(request.path, v3 + 1, request.path.length);
        boolean upload = request.path[0].equals("upload");
        String method = request.method;
        // Every match comes back in one answer, and pageSize, pageToken and orderBy are ignored in
        // this stub, unlike Drive v3, which pages its results and returns a nextPageToken.
        if (path.length == 1 && method.equals("GET")) {
            Predicate<DriveFile> query = request.query.containsKey("q") ? new Query(request.query.get("q")).parse() : file -> true;
            JsonArray found = new JsonArray();
            files.values().stream().filter(file -> file.resource.has("parents") && query.test(file)).forEach(file -> found.add(render(file)));
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "drive#fileList");
            answer.add("files", found);
            send(request.exchange, 200, answer);
        } else if (path.length == 1 && method.equals("POST")) {
            if (upload) {
                standIn.upload(request, (metadata, content) -> render(create(metadata, content, request.caller)));
            } else {
                send(request.exchange, 200, render(create(request.json(), null, request.caller)));
            }
        } else if (path.length == 2 && method.equals("GET")) {
            DriveFile file = file(path[1]);
            if ("media".equals(request.query.get("alt"))) {
                if (file.content == null) {
                    throw new GoogleCloudStandIn.ApiError(403, "Only files with binary content can be downloaded.");
                }
                send(request.exchange, 200, file.content, file.resource.get("mimeType").getAsString());
            } else {
                send(request.exchange, 200, render(file));
            }
        } else if (path.length == 2 && method.equals("PATCH")) {
            DriveFile file = file(path[1]);
            if (upload) {
                standIn.upload(request, (metadata, content) -> render(update(file, metadata, content)));
            } else {
                send(request.exchange, 200, render(update(file, request.json(), null)));
            }
        } else if (path.length == 2 && method.equals("DELETE")) {
            delete(file(path[1]));
            GoogleCloudStandIn.noContent(request.exchange);
        } else if (path.length == 3 && path[2].equals("copy") && method.equals("POST")) {
            DriveFile source = file(path[1]);
            JsonObject metadata = source.resource.deepCopy();
            metadata.remove("parents");
            request.json().entrySet().forEach(entry -> metadata.add(entry.getKey(), entry.getValue()));
            if (!metadata.has("parents")) {
                metadata.add("parents", source.resource.get("parents"));
            }
            send(request.exchange, 200, render(create(metadata, source.content, request.caller)));
        } else if (path.length == 3 && path[2].equals("comments")) {
            comments(request, file(path[1]));
        } else if (path.length >= 3 && path[2].equals("permissions")) {
            permissions(request, file(path[1]), path.length == 4 ? path[3] : null);
        } else {
            throw new GoogleCloudStandIn.ApiError(404, "Not found: " + String.join("/", path));
        }
    }

    private DriveFile create(JsonObject metadata, byte[] content, String caller) {
        String id = "f" + standIn.id();
        JsonObject resource = new JsonObject();
        resource.addProperty("kind", "drive#file");
        resource.addProperty("id", id);
        resource.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        resource.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (metadata.has("parents")) {
            metadata.getAsJsonArray("parents").forEach(parent -> parents.add(file(parent.getAsString()).resource.get("id")));
        } else if (rootId != null) {
            parents.add(rootId);
        }
        resource.add("parents", parents);
        resource.addProperty("createdTime", GoogleCloudStandIn.now());
        DriveFile file = new DriveFile(resource, null);
        setContent(file, FOLDER.equals(resource.get("mimeType").getAsString()) || content == null ? new byte[0] : content);
        if (caller != null) {
            addPermission(file, "user", "owner", caller, null);
        }
        files.put(id, file);
        return file;
    }

    /**
     * Only name and mimeType are taken from the metadata in this stub, and addParents and
     * removeParents are ignored, unlike Drive v3, which moves a file between folders with those
     * parameters and also updates other writable fields such as description.
     */
    private DriveFile update(DriveFile file, JsonObject metadata, byte[] content) {
        for (String field : new String[] {"name", "mimeType"}) {
            if (metadata.has(field)) {
                file.resource.add(field, metadata.get(field));
            }
        }
        if (content != null) {
            setContent(file, content);
        }
        return file;
    }

    private static void setContent(DriveFile file, byte[] content) {
        file.resource.addProperty("modifiedTime", GoogleCloudStandIn.now());
        if (!FOLDER.equals(file.resource.get("mimeType").getAsString())) {
            file.content = content;
            file.resource.addProperty("size", Integer.toString(content.length));
        }
    }

    // Deleting a folder deletes what it holds.
    private void delete(DriveFile file) {
        String id = file.resource.get("id").getAsString();
        files.remove(id);
        new ArrayList<>(files.values()).stream().filter(child -> child.parents().contains(id)).forEach(this::delete);
    }

    /**
     * The fields parameter is ignored here, while Drive v3 requires it on its comment methods; a
     * comment list is also never paged in this stub.
     */
    private void comments(GoogleCloudStandIn.Request request, DriveFile file) throws IOException {
        if (request.method.equals("POST")) {
            JsonObject author = new JsonObject();
            author.addProperty("kind", "drive#user");
            author.addProperty("displayName", request.caller);
            author.addProperty("emailAddress", request.caller);
            JsonObject comment = new JsonObject();
            comment.addProperty("kind", "drive#comment");
            comment.addProperty("id", "c" + standIn.id());
            comment.addProperty("content", request.json().get("content").getAsString());
            comment.add("author", author);
            comment.addProperty("createdTime", GoogleCloudStandIn.now());
            file.comments.add(comment);
            send(request.exchange, 200, comment);
        } else {
            JsonArray comments = new JsonArray();
            file.comments.forEach(comments::add);
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "drive#commentList");
            answer.add("comments", comments);
            send(request.exchange, 200, answer);
        }
    }

    // POST adds a permission, PATCH .../P changes its role, DELETE .../P removes it.
    private void permissions(GoogleCloudStandIn.Request request, DriveFile file, String permissionId) throws IOException {
        if (permissionId == null && request.method.equals("POST")) {
            JsonObject permission = request.json();
            send(request.exchange, 200, addPermission(file, string(permission, "type"), string(permission, "role"),
                    string(permission, "emailAddress"), string(permission, "domain")));
            return;
        }
        JsonObject permission = file.permissions.get(permissionId);
        if (permission == null) {
            throw new GoogleCloudStandIn.ApiError(404, "Permission not found: " + permissionId + ".");
        }
        if (request.method.equals("PATCH")) {
            permission.add("role", request.json().get("role"));
            send(request.exchange, 200, permission);
        } else if (request.method.equals("DELETE")) {
            file.permissions.remove(permissionId);
            GoogleCloudStandIn.noContent(request.exchange);
        } else {
            throw new GoogleCloudStandIn.ApiError(404, "Not found: " + request.exchange.getRequestURI().getPath());
        }
    }

    private JsonObject addPermission(DriveFile file, String type, String role, String emailAddress, String domain) {
        JsonObject permission = new JsonObject();
        permission.addProperty("kind", "drive#permission");
        permission.addProperty("id", "p" + standIn.id());
        permission.addProperty("type", type);
        permission.addProperty("role", role);
        permission.addProperty("emailAddress", emailAddress);
        permission.addProperty("domain", domain);
        file.permissions.put(permission.get("id").getAsString(), permission);
        return permission;
    }

    private static String string(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private DriveFile file(String id) {
        DriveFile file = files.get("root".equals(id) ? rootId : id);
        if (file == null) {
            throw new GoogleCloudStandIn.ApiError(404, "File not found: " + id + ".");
        }
        return file;
    }

    /**
     * Every answer here is the full resource with its permissions, whatever the fields parameter
     * asks for, unlike Drive v3, which returns only the requested fields and, without fields, just
     * kind, id, name and mimeType of a file.
     */
    private static JsonObject render(DriveFile file) {
        JsonObject answer = file.resource.deepCopy();
        JsonArray permissions = new JsonArray();
        file.permissions.values().forEach(permissions::add);
        answer.add("permissions", permissions);
        return answer;
    }

    /**
     * A files.list query: terms {@code name = '...'}, {@code trashed = false} and
     * {@code 'ID' in parents}, joined by and and or, with parentheses; and binds tighter than or.
     * Strings escape ' and \ with a backslash.
     */
    private final class Query {
        private final List<String> tokens = new ArrayList<>();
        private int next;

        Query(String q) {
            for (int i = 0; i < q.length(); ) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '\'') {
                    // A string token keeps its opening quote so it can't be taken for a word.
                    StringBuilder value = new StringBuilder("'");
                    for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                        value.append(q.charAt(i) == '\\' && i + 1 < q.length() ? q.charAt(++i) : q.charAt(i));
                    }
                    if (i++ >= q.length()) {
                        throw invalid(q);
                    }
                    tokens.add(value.toString());
                } else {
                    int start = i;
                    while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                        i++;
                    }
                    if (start == i) {
                        throw invalid(q);
                    }
                    tokens.add(q.substring(start, i));
                }
            }
        }

        Predicate<DriveFile> parse() {
            Predicate<DriveFile> query = or();
            if (next != tokens.size()) {
                throw invalid(String.join(" ", tokens));
            }
            return query;
        }

        private Predicate<DriveFile> or() {
            Predicate<DriveFile> left = and();
            while (accept("or")) {
                left = left.or(and());
            }
            return left;
        }

        private Predicate<DriveFile> and() {
            Predicate<DriveFile> left = term();
            while (accept("and")) {
                left = left.and(term());
            }
            return left;
        }

        private Predicate<DriveFile> term() {
            if (accept("(")) {
                Predicate<DriveFile> inner = or();
                expect(")");
                return inner;
            }
            String first = take();
            if (first.startsWith("'")) {
                expect("in");
                expect("parents");
                String parent = "root".equals(first.substring(1)) ? rootId : first.substring(1);
                return file -> file.parents().contains(parent);
            }
            expect("=");
            String value = take();
            if (first.equals("name") && value.startsWith("'")) {
                return file -> file.name().equals(value.substring(1));
            }
            if (first.equals("trashed") && (value.equals("false") || value.equals("true"))) {
                // Nothing is ever in the trash here.
                return file -> value.equals("false");
            }
            // Any other term, such as mimeType = '...' or name contains '...', fails here with
            // 400, though Drive v3 accepts such terms.
            throw invalid(first + " = " + value);
        }

        private boolean accept(String token) {
            if (next < tokens.size() && tokens.get(next).equals(token)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw invalid(String.join(" ", tokens));
            }
        }

        private String take() {
            if (next >= tokens.size()) {
                throw invalid(String.join(" ", tokens));
            }
            return tokens.get(next++);
        }

        private GoogleCloudStandIn.ApiError invalid(String q) {
            return new GoogleCloudStandIn.ApiError(400, "Invalid Value: " + q);
        }
    }
}
