/*
 * Stores workspace documents on the local file system by mapping each client URI onto a path under
 * a local workspace directory. Every operation goes through resolveUri, which needs exactly one
 * user workspace folder in the session and rejects paths that would leave the local root. Content
 * is written and read as UTF-8, and save removes carriage returns first. getDocumentChanges
 * packages a stored file for the client as a create-file step followed by a full-text edit.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.model.CreateFile;
import com.telbetix.jardis.core.lsp.model.CreateFileOptions;
import com.telbetix.jardis.core.lsp.model.OptionalVersionedTextDocumentIdentifier;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.TextDocumentEdit;
import com.telbetix.jardis.core.lsp.model.TextEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileSystemWorkspaceMgr implements WorkspaceMgr {

    private final Path localWorkspace;
    private final JardisSession jardisSession;

    public FileSystemWorkspaceMgr(Path localWorkspace, JardisSession jardisSession) {
        this.localWorkspace = localWorkspace;
        this.jardisSession = jardisSession;
    }

    @Override
    public void save(URI uri, String content) throws IOException {
        File localFile = getLocalFile(uri);
        // Missing parent directories are created first; an existing file is overwritten.
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }
        Files.write(Paths.get(localFile.getPath()), LspHandlersUtils.removeCarriageReturn(content).getBytes("utf-8"));
    }

    @Override
    public String load(URI uri) throws Exception {
        File localFile = getLocalFile(uri);
        return new String(Files.readAllBytes(Paths.get(localFile.getPath())), Charset.forName("UTF-8"));
    }

    @Override
    public List<Object> getDocumentChanges(URI uri) throws IOException {
        List<Object> documentChanges = new ArrayList<>();
        CreateFile createFile = new CreateFile();
        documentChanges.add(createFile);
        createFile.setUri(uri.toString());
        createFile.setOptions(new CreateFileOptions());
        createFile.getOptions().setIgnoreIfExists(true);
        createFile.getOptions().setOverwrite(true);
        TextDocumentEdit textDocumentEdit = new TextDocumentEdit();
        documentChanges.add(textDocumentEdit);
        textDocumentEdit.setTextDocument(new OptionalVersionedTextDocumentIdentifier());
        textDocumentEdit.getTextDocument().setVersion(0);
        textDocumentEdit.getTextDocument().setUri(uri.toString());
        textDocumentEdit.setEdits(new ArrayList<>());
        textDocumentEdit.getEdits().add(new TextEdit());
        File localFile = getLocalFile(uri);
        String fileContent = LspHandlersUtils.removeCarriageReturn(new String(Files.readAllBytes(Paths.get(localFile.getPath())), "utf-8"));
        textDocumentEdit.getEdits().get(0).setNewText(fileContent);
        Range range = new Range();
        textDocumentEdit.getEdits().get(0).setRange(range);
        range.setStart(new Position(0, 0));
        range.setEnd(new Position(fileContent.split("\r\n|\r|\n").length, 0));
        return documentChanges;
    }

    @Override
    public void deleteFile(URI uri) throws Exception {
        File file = getLocalFile(uri);
        if (file.exists()) {
            // Reverse order visits children before their directories, so a directory tree is
            // removed bottom up; a plain file is simply deleted.
            Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Override
    public void renameFile(URI from, URI to) throws Exception {
        File sourceFile = getLocalFile(from);
        File targetFile = getLocalFile(to);
        // A missing source does nothing; an existing target is replaced by an atomic move.
        if (sourceFile.exists()) {
            Files.move(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public URI resolveUri(URI uri) {
        // Any folder count other than one, zero included, ends in UnsupportedOperationException.
        if (jardisSession.getUserWorkspaceFolders().size() == 1) {
            URI userWorkspace = URI.create(jardisSession.getUserWorkspaceFolders().get(0).getUri());
            String relativePath = uri.toString().replace(userWorkspace.toString(), "");
            if(relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            Path workspaceRoot = localWorkspace.toAbsolutePath().normalize();
            // Normalizing before the prefix check means a relative path such as ../x resolves
            // outside the root and is rejected.
            Path resolved = localWorkspace.resolve(relativePath).toAbsolutePath().normalize();
            if (!resolved.startsWith(workspaceRoot)) {
                throw new IllegalArgumentException("URI " + uri + " is outside of local workspace");
            }
            return resolved.toUri();
        }
        throw new UnsupportedOperationException("If userWorkspaceFolders: " + jardisSession.getUserWorkspaceFolders() + " size greater than 1, I can't resolve URI");
    }

    /**
     * Throws the same exceptions as resolveUri.
     */
    private File getLocalFile(URI uri) {
        return Paths.get(resolveUri(uri)).toFile();
    }

}
