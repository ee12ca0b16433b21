/*
 * Static helpers that connect a Jardis session and its workspace folders to the RPG interpreter's
 * configuration. They turn URIs and paths into upper-cased program names or copy file and member
 * pairs, read source text, and flatten a compilation unit into per-statement source references.
 * For debugging they edit a program-finder list in place, with user folder finders at its head and
 * a ResourceProgramFinder kept present. They also install a reload config whose metadata producer
 * reads JSON files from reload-metadata or RELOAD_METADATA folders, and resolve a program name or
 * "FILE,MEMBER" copy name to a path or URI. createDebuggingSrcMgr runs these steps in a fixed
 * order before building the sources manager.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.dbnative.DBNativeAccessConfig;
import com.telbetix.jardis.core.Context;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.dap.handler.DebuggingSourcesMgr;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.lsp.handler.FileSystemWorkspaceMgr;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;
import com.telbetix.jardis.jariko.test.DOPED;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.ReloadConfig;
import com.telbetix.rpgparser.interpreter.FeaturesFactory;
import com.telbetix.rpgparser.interpreter.FileMetadata;
import com.telbetix.rpgparser.interpreter.JarikoVersion;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.CompositeStatement;
import com.telbetix.rpgparser.parsing.ast.Statement;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.Rpg_systemKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoUtils {

    private static final String AT_POSITION_REGEXP =
            "at:?\\s+Position\\(start=Line\\s+\\d+,\\s+"
                    + "Column\\s+\\d+,\\s+"
                    + "end=Line\\s+\\d+,\\s+"
                    + "Column\\s+\\d+\\)";

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoUtils.class);

    /**
     * Goes through uriToPath first, so jar URIs and Windows file URIs give the same kind of name
     * as a plain path string.
     */
    public static String extractProgramName(URI uri) {
        return extractProgramName(uriToPath(uri).toString());
    }

    public static String extractProgramName(final String pathOrName) {
        // Backslashes become slashes so a Windows-style path splits into components on any
        // platform; only the last component is used.
        Path p = FileSystems.getDefault().getPath(pathOrName.replaceAll("\\\\", "/"));
        String fileName = p.getFileName().toString();
        // Only the .rpgle and .sqlrpgle extensions are stripped, so "src/qrpglesrc/myPgm.rpgle"
        // gives "MYPGM", while any other name keeps its extension and is only upper-cased, so
        // "abc.txt" gives "ABC.TXT".
        if (fileName.endsWith(".rpgle")) {
            return fileName.substring(0, fileName.indexOf(".rpgle")).toUpperCase();
        } else if (fileName.endsWith(".sqlrpgle")) {
            return fileName.substring(0, fileName.indexOf(".sqlrpgle")).toUpperCase();
        }
        return fileName.toUpperCase();
    }

    public static boolean isCopy(URI uri) {
        return isCopy(uriToPath(uri).toString());
    }

    /**
     * Expects an absolute URI, since the scheme is dereferenced at once. For a jar URI containing
     * "!", the text after the first "!" (the entry path) becomes the path; without "!", the
     * four-character "jar:" prefix is cut off, so "jar:/qrpglesrc/X.rpgle" gives
     * "/qrpglesrc/X.rpgle".
     */
    public static Path uriToPath(URI uri) {
        if (uri.getScheme().equals("jar")) {
            if (uri.toString().contains("!")) {
                String[] split = uri.toString().split("!");
                return Paths.get(split[1]);
            } else {
                return Paths.get(uri.toString().substring(4));
            }
        } else {
            // On Windows the URI overload of Paths.get keeps drive letters valid; elsewhere only
            // the URI's path component is used.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                return Paths.get(uri);
            } else {
                return Paths.get(uri.getPath());
            }
        }
    }

    /**
     * A jar URI without "!" is read as a class-path resource from the class loader built by
     * ResourceProgramFinderClassloaderFactory. Every other URI, including a jar URI with an entry
     * after "!", is opened through its URL handler. Both branches decode the bytes as UTF-8 and
     * close the stream.
     */
    public static String readUri(URI uri) throws IOException {
        if (uri.getScheme().equals("jar") && !uri.toString().contains("!")) {
            ClassLoader classLoader = ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader();
            // Removing "jar:" turns "jar:/qrpglesrc/X.rpgle" into "/qrpglesrc/X.rpgle"; the
            // leading slash is then removed because class-loader resource names are given without
            // one.
            String resourcePath = uri.toString().replace("jar:", "");
            try (InputStream in = classLoader.getResourceAsStream(resourcePath.replaceAll("^/", ""))) {
                // A null stream means the class loader has no such resource, and it is reported as
                // an IOException naming the path.
                if (in == null) {
                    throw new IOException("Resource not found: " + resourcePath);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            try (InputStream in = uri.toURL().openStream()) {
                if (in == null) {
                    throw new IOException("Resource not found: " + uri);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Structure check only: no callbacks are passed, so nothing is extracted.
     */
    public static boolean isCopy(String name) {
        return isCopy(name, null, null);
    }

    public static String extractCopyName(URI uri) {
        return extractCopyName(uriToPath(uri).toString());
    }

    /**
     * Throws IllegalArgumentException, via extractCopyId, when the name does not have the copy
     * structure.
     */
    public static String extractCopyName(final String name) {
        return extractCopyId(name).toString();
    }

    /**
     * The atomic references act as mutable holders that the method references can write into; they
     * are filled only when the name is a copy. The first CopyId argument is left null.
     */
    public static CopyId extractCopyId(final String nameOrPath) {
        AtomicReference<String> member = new AtomicReference<>();
        AtomicReference<String> file = new AtomicReference<>();
        if (isCopy(nameOrPath, file::set, member::set)) {
            return new CopyId(null, file.get(), member.get());
        }
        throw new IllegalArgumentException(nameOrPath + " is not a copy");
    }

    /**
     * If it is a copy then it is able to provide file and member. Examples of
     * accepted copies:
     *
     * <ul>
     * <li>/home/user/repo/qcpysrc/KEYS/member.rpgle</li>
     * <li>qcpysrc\KEYS\member.rpgle</li>
     * </ul>
     *
     * @param pathOrName program name or file path
     * @return true if it has the right structure
     */
    private static boolean isCopy(final String pathOrName, Consumer<String> fileFound, Consumer<String> memberFound) {
        // Commas are treated like path separators, so a "QCPYSRC,KEYS" name splits into two
        // components just as "qcpysrc/KEYS" does.
        Path p = FileSystems.getDefault().getPath(pathOrName.replaceAll("[\\\\,]", "/"));
        // A single-component name such as "MYPGM.rpgle" can never be a copy.
        if (p.getNameCount() >= 2) {
            // The second-to-last component is the file and the last is the member, both
            // upper-cased. For "qcpysrc\KEYS\member.rpgle" the file is "KEYS" and the member is
            // "MEMBER.RPGLE".
            String file = p.getName(p.getNameCount() - 2).toString().toUpperCase();
            String member = p.getName(p.getNameCount() - 1).toString().toUpperCase();
            // Only the file component decides the result, through
            // JarikoLanguageConfig.CopyFileName.isCopy; the member is not checked.
            boolean isCopy = JarikoLanguageConfig.CopyFileName.isCopy(file);
            if (isCopy) {
                if (fileFound != null) {
                    fileFound.accept(file);
                }
                if (memberFound != null) {
                    // Strips only the last extension made of word characters: "MEMBER.RPGLE"
                    // becomes "MEMBER", and "A.B.C" becomes "A.B".
                    memberFound.accept(member.replaceFirst("\\.\\w+$", ""));
                }
            }
            return isCopy;
        }
        return false;
    }

    /**
     * Returns null when the setting is not registered under this key. The callers below call
     * methods on the result directly, so the configuration must contain it.
     */
    public static JarikoLanguageConfig getJarikoLanguageConfig(Context context) {
        return (JarikoLanguageConfig) context.getJardisConfiguration().getSettings()
                .get("com.telbetix.jardis.jariko.commons.jarikoConfig");
    }

    /**
     * With no local workspace, an anonymous WorkspaceMgr that relies only on the interface's
     * default methods is returned; otherwise a file-system manager is rooted at the local
     * workspace path.
     */
    public static WorkspaceMgr createWorkspaceMgr(Context context, JardisSession jardisSession) {
        JarikoLanguageConfig languageConfig = JarikoUtils.getJarikoLanguageConfig(context);
        if (languageConfig.getLocalWorkspace() == null) {
            return new WorkspaceMgr() {
            };
        } else {
            return new FileSystemWorkspaceMgr(Paths.get(languageConfig.getLocalWorkspace()), jardisSession);
        }
    }

    /**
     * Pre-order walk: a composite statement is added before its body, so the list follows source
     * nesting order. The recursion depth equals the nesting depth.
     */
    private static void addStatement(List<Statement> out, Statement s) {
        out.add(s);
        if (s instanceof CompositeStatement) {
            ((CompositeStatement) s).getBody().forEach(r -> addStatement(out, r));
        }
    }

    /**
     * Retrieves the source references of all statements of a compilation unit,
     * including nested statements, subroutines and procedures.
     *
     * @param compilationUnit The compilation unit
     * @param pgmName The program name used for statements outside copies
     * @return A list of source references
     */
    public static List<SourceReference> getStatements(CompilationUnit compilationUnit, String pgmName) {
        // Collection order is main statements, then subroutine statements, then each procedure's
        // main statements. For procedures only getMain is walked.
        List<Statement> explodeStatements = new ArrayList<>();

        compilationUnit.getMain().getStmts().forEach(stmt -> {
            addStatement(explodeStatements, stmt);
        });
        compilationUnit.getSubroutines().forEach(s -> s.getStmts().forEach(stmt -> {
            addStatement(explodeStatements, stmt);
        }));

        // A compilation unit may report no procedures at all (null), and that case is skipped.
        List<CompilationUnit> procedures = compilationUnit.getProcedures();
        if (procedures != null) {
            compilationUnit.getProcedures().forEach(c -> {
                c.getMain().getStmts().forEach(stmt -> {
                    addStatement(explodeStatements, stmt);
                });
            });
        }

        return explodeStatements.stream()
                                .map((s) -> {
                                    // Every statement must carry a position, or requireNonNull
                                    // throws. The start line is a compilation-unit line, which
                                    // relativeLine maps to a pair: a line number and the CopyBlock
                                    // that contains it.
                                    int cu_line = Objects.requireNonNull(s.getPosition()).getStart().getLine();
                                    Pair<Integer, CopyBlock> relativeLine = Objects.requireNonNull(compilationUnit.getCopyBlocks())
                                                                                   .relativeLine(cu_line);

                                    // A null CopyBlock means the line is outside any copy and
                                    // belongs to pgmName; otherwise the reference names the copy
                                    // by its CopyId text.
                                    if (relativeLine.getSecond() == null) {
                                        return new SourceReference(SourceReferenceType.Program, pgmName, relativeLine.getFirst());
                                    } else {
                                        return new SourceReference(SourceReferenceType.Copy, relativeLine.getSecond()
                                                                                     .getCopyId()
                                                                                     .toString(),
                                                                   relativeLine.getFirst());
                                    }
                                })
                                .collect(Collectors.toList());
    }

    /**
     * Returns a factory; nothing is built until it is applied to a session, and each application
     * creates a new Configuration, interop interface and finder list.
     */
    public static Function<JardisSession, JarikoDebugeeContext> createDefaultContextSupplier(Path localWorkspace,
            Function<JardisConsts.LanguageId, String> pathForLanguageConfig) {
        return jardisSession -> {
            // The session's language-path mapping must be set before getRpgPaths runs, because
            // getRpgPaths reads the RPG folder name from that mapping.
            Configuration configuration = new Configuration();
            Options options = new Options();
            // Parameters injection into Jardis
            jardisSession.setPathByLanguageId(pathForLanguageConfig);
            configuration.setOptions(options);

            JavaSystemInterface javaSystemInterface = new JavaSystemInterface();
            // Registers the package of DOPED as a Java interop package of the interpreter.
            javaSystemInterface.addJavaInteropPackage(DOPED.class.getPackage().getName());
            List<RpgProgramFinder> finders = new ArrayList<>();
            // Adds one UserProgramFinder per RPG folder found under the workspace. The folders
            // come in getPaths' sorted order, which is also finder priority.
            getRpgPaths(localWorkspace, jardisSession).forEach(rpgPath -> finders.add(new UserProgramFinder(rpgPath)));
            return new JarikoDebugeeContext(configuration, javaSystemInterface, finders);
        };
    }

    /**
     * Evaluates the supplier on each call, so it always uses the current finder list. Only
     * DirRpgProgramFinder entries are searched, and the first that resolves the name wins. A name
     * without a comma is a program: "mypgm" is looked up as DIR/MYPGM.rpgle, then
     * DIR/MYPGM.sqlrpgle. A "FILE,MEMBER" name is a copy located through Rpg_systemKt.toFile.
     */
    private static Function<String, Path> sourcePathSupplier(Supplier<List<RpgProgramFinder>> searchPaths) {
        return s -> {
            AtomicReference<Path> path = new AtomicReference<>();
            searchPaths.get()
                       .stream()
                       .filter(rpgProgramFinder -> rpgProgramFinder instanceof DirRpgProgramFinder)
                       .collect(Collectors.toList())
                       .forEach(rpgProgramFinder -> {
                           DirRpgProgramFinder dirRpgProgramFinder = ((DirRpgProgramFinder) rpgProgramFinder);
                           Path p = Objects.requireNonNull(dirRpgProgramFinder.getDirectory())
                                           .toPath();
                           // Once a path is set, later finders are skipped, so the list order is
                           // the search priority.
                           if (path.get() == null) {
                               if (!s.contains(",")) {
                                   for (String ext : Arrays.asList("rpgle", "sqlrpgle")) {
                                       String fileName = s.toUpperCase() + "." + ext;
                                       if (p.resolve(fileName)
                                            .toFile()
                                            .exists()) {
                                           path.set(p.resolve(fileName));
                                           break;
                                       }
                                   }
                               } else { // handling copy
                                   // Splits at the first comma: "QCPYSRC,KEYS" gives file
                                   // "QCPYSRC" and member "KEYS".
                                   String file = s.substring(0, s.indexOf(","));
                                   String member = s.substring(s.indexOf(",") + 1);
                                   CopyId copyId = new CopyId(null, file, member);

                                   // The finder must first report the copy; only then is a file
                                   // location computed for it.
                                   if (rpgProgramFinder.findCopy(copyId) != null) {
                                       // try to get copy close to program
                                       File copyFile = Rpg_systemKt.toFile(copyId, p.toFile()
                                                                                    .getParentFile());
                                       // The first attempt resolved the copy against the parent of
                                       // the finder's directory. If that fails, the finder
                                       // directory itself is tried.
                                       if (copyFile == null) {

                                           LOGGER.warn("Copy {} not found at: {}, I try to search at: {}", copyId,
                                                       p.toFile()
                                                        .getParent(),
                                                       p.toFile());
                                           // try to get copy inside the finder directory
                                           copyFile = Rpg_systemKt.toFile(copyId, p.toFile());
                                       }
                                       if (copyFile != null) {
                                           path.set(copyFile.toPath());
                                       } else {
                                           // The path stays null here, so the next directory
                                           // finder still gets a chance to resolve the name.
                                           LOGGER.error("Copy {} not found, I am not able to get path", copyId);
                                       }
                                   }
                               }
                           }
                       });

            // Null when no directory finder resolves the name; sourceUriSupplier then falls back
            // to resource finders.
            return path.get();
        };
    }

    /**
     * Directory lookup comes first; only when it yields no path are the ResourceProgramFinder
     * entries asked for a URL, in list order, and the first non-null URL wins. Any failure in the
     * URL lookup or in URL-to-URI conversion is rethrown as a RuntimeException.
     */
    public static Function<String, URI> sourceUriSupplier(Supplier<List<RpgProgramFinder>> programFinders) {
        return s -> {
            Path path = sourcePathSupplier(programFinders).apply(s);
            if (path != null) {
                return path.toUri();
            }
            AtomicReference<URI> uri = new AtomicReference<>();

            programFinders.get().forEach(rpgProgramFinder -> {
                // Returning from the lambda acts like continue, so once a URI is found the
                // remaining finders do nothing.
                if (uri.get() != null) {
                    return;
                }

                if (rpgProgramFinder instanceof ResourceProgramFinder) {
                    ResourceProgramFinder resourceProgramFinder = (ResourceProgramFinder) rpgProgramFinder;
                    try {
                        // The same comma convention as in sourcePathSupplier separates copies from
                        // programs.
                        if (s.contains(",")) { // copies
                            String file = s.substring(0, s.indexOf(","));
                            String member = s.substring(s.indexOf(",") + 1);
                            CopyId copyId = new CopyId(null, file, member);
                            try {
                                URL url = resourceProgramFinder.getCopyURL(copyId);
                                if (url != null)
                                    uri.set(url.toURI());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else { // programs
                            try {
                                URL url = resourceProgramFinder.getRpgProgramURL(s);
                                if (url != null)
                                    uri.set(url.toURI());
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

            return uri.get();
        };
    }

    /**
     * Mutates the list in place. New user finders are inserted from index 0 upward, so they keep
     * their own order and come before every existing entry. For example, [A] with new paths P1 and
     * P2 becomes [U(P1), U(P2), A]. If there is no ResourceProgramFinder, one is then inserted
     * right after them, giving [U(P1), U(P2), R, A].
     */
    public static void addUserPathsOnTheTopOfProgramFinders(List<RpgProgramFinder> programFinders, String localWorkspace,
                                                            JardisSession jardisSession) {
        String rpgFolder = jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        // Paths already held by user finders are collected so that repeated calls do not add a
        // duplicate finder for the same folder.
        List<Path> userProgramFindersPaths = programFinders.stream()
                                                           .filter(programFinder -> programFinder instanceof UserProgramFinder)
                                                           .map(programFinder -> ((UserProgramFinder) programFinder).getPath())
                                                           .collect(Collectors.toList());

        // we add user paths on top of programFinders since they're prioritary
        AtomicInteger headPosition = new AtomicInteger(0);
        List<Path> userPaths = new ArrayList<>();
        // With a local workspace only localWorkspace/users/<OS user>/<RPG folder> is considered,
        // and only if it exists. Without one, every RPG folder found under the session's workspace
        // folders is used.
        if (localWorkspace != null) {
            Path userPath = Paths.get(localWorkspace)
                                 .resolve("users")
                                 .resolve(jardisSession.getOsUser())
                                 .resolve(rpgFolder);
            if (Files.exists(userPath)) {
                userPaths.add(userPath);
            }
        } else {
            userPaths.addAll(JarikoUtils.getRpgPaths(null, jardisSession));
        }

        userPaths.stream()
                 .filter(rpgPath -> !userProgramFindersPaths.contains(rpgPath))
                 .forEach(rpgPath -> {
                     try {
                         programFinders.add(headPosition.getAndIncrement(), new UserProgramFinder(rpgPath));
                     } catch (Exception e) {
                         throw new RuntimeException(e);
                     }
                 });
        if (programFinders.stream()
                          .noneMatch(programFinder -> programFinder instanceof ResourceProgramFinder)) {
            // ensure a ResourceProgramFinder is present

            programFinders.add(headPosition.getAndIncrement(),
                               new ResourceProgramFinder(jardisSession.getPathByLanguageId()
                                                                      .apply(JardisConsts.LanguageId.RPG)));
        }
    }

    /**
     * Always replaces the reload config. The new metadata cache map is created per call, so
     * lookups are shared only by the producer built here.
     */
    public static void updateReloadConfig(Configuration configuration, String localWorkspace, JardisSession jardisSession) {
        configuration.setReloadConfig(createReloadConfig(configuration.getReloadConfig(),
                                                         localWorkspace == null ? null : Paths.get(localWorkspace),
                                                         jardisSession,
                                                         new HashMap<>()));
    }

    /**
     * Only the local-workspace mode limits folders: there, more than one user workspace folder
     * raises IllegalStateException, while any count, including zero, passes when no local
     * workspace is set.
     */
    public static void validateJardisSession(Context context, JardisSession jardisSession) throws IllegalStateException {
        if (getJarikoLanguageConfig(context).getLocalWorkspace() != null && jardisSession
                .getUserWorkspaceFolders()
                .size() > 1) {
            throw new IllegalStateException("Jardis is set to work with local workspace. "
                    + "In this case your workspace, which currently is "
                    + " composed by: "
                    + jardisSession.getUserWorkspaceFolders()
                    + " is wrong because cannot contain more than one folder");
        }
    }

    /**
     * If localWorkspace is null then we compute paths starting from the user
     * workspace folders of the session.
     */
    public static List<Path> getRpgPaths(Path localWorkspace, JardisSession jardisSession) {
        // The RPG folder name comes from the session's language mapping, which must be set before
        // this call.
        String pathComponent = jardisSession.getPathByLanguageId().apply(JardisConsts.LanguageId.RPG);
        return getPaths(localWorkspace, jardisSession, pathComponent);
    }

    /**
     * With no existing config, a new one gets a DBNativeAccessConfig built from an empty list and
     * a producer with no fallback. Otherwise the native access config is kept and the existing
     * producer becomes the fallback of the new one.
     */
    private static ReloadConfig createReloadConfig(ReloadConfig reloadConfig,
                                                   Path localWorkspace,
                                                   JardisSession jardisSession,
                                                   Map<String, Optional<File>> cache) {
        if (reloadConfig == null) {
            return new ReloadConfig(new DBNativeAccessConfig(new ArrayList<>()),
                                    createMetaDataProducer(localWorkspace, jardisSession, cache, null));
        }
        return new ReloadConfig(reloadConfig.getNativeAccessConfig(),
                                createMetaDataProducer(localWorkspace, jardisSession, cache,
                                                       reloadConfig.getMetadataProducer()));
    }

    /**
     * The metadata folders are found once, when the producer is built, not on each lookup. Each
     * dbFile lookup result is cached, including misses stored as Optional.empty, so a miss is
     * never searched again. A found file is parsed by FileMetadata.createInstance; otherwise the
     * provided producer answers, or the result is null.
     */
    private static Function1<String, FileMetadata> createMetaDataProducer(Path localWorkspace,
                                                                          JardisSession jardisSession,
                                                                          Map<String, Optional<File>> cache,
                                                                          Function1<String, FileMetadata> providedMetadataProducer) {
        List<File> metadataDirs = JarikoUtils.getReloadMetadataPaths(localWorkspace, jardisSession)
                                             .stream()
                                             .map(Path::toFile)
                                             .collect(Collectors.toList());
        return (String dbFile) -> {
            Optional<File> found = cache.computeIfAbsent(dbFile, (String aDbfile) -> findMetadata(metadataDirs, aDbfile));
            if (found.isPresent()) {
                // Parse or I/O failures are rethrown unchecked because Function1.invoke cannot
                // declare checked exceptions.
                try (InputStream in = Files.newInputStream(found.get()
                                                                .toPath())) {
                    return FileMetadata.createInstance(in);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return providedMetadataProducer != null ? providedMetadataProducer.invoke(dbFile) : null;
        };
    }

    private static List<Path> getReloadMetadataPaths(Path localWorkspace, JardisSession jardisSession) {
        // TODO: quick and dirty way to manage both directories RELOAD_METADATA and
        // reload-metadata
        List<Path> legacyMetadataPaths = JarikoUtils.getPaths(localWorkspace, jardisSession, "reload-metadata");
        // Folders named "reload-metadata" take precedence; "RELOAD_METADATA" folders are searched
        // only when no "reload-metadata" folder exists in any workspace folder.
        if (legacyMetadataPaths.isEmpty()) {
            return JarikoUtils.getPaths(localWorkspace, jardisSession, "RELOAD_METADATA");
        } else {
            return legacyMetadataPaths;
        }
    }

    /**
     * Walks every workspace folder's whole tree and keeps directories whose own name equals
     * pathComponent exactly (case-sensitive). Directories whose path relative to the root starts
     * with "users" are left out; per-user folders are added separately by
     * addUserPathsOnTheTopOfProgramFinders. Results are sorted within each root and appended root
     * by root.
     */
    static List<Path> getPaths(Path localWorkspace, JardisSession jardisSession, String pathComponent) {
        List<Path> workspaceFolders = localWorkspace != null ? Collections.singletonList(localWorkspace)
                                                             : jardisSession.getUserWorkspaceFoldersPaths();

        List<Path> paths = new ArrayList<>();
        try {
            for (Path path : workspaceFolders) {
                // A workspace folder that does not exist is skipped without error.
                if (Files.exists(path)) {
                    Files.walk(path)
                         .filter(p -> p.toFile()
                                       .isDirectory() && !path.relativize(p)
                                                              .toString()
                                                              .startsWith("users"))
                         .filter(p -> p.getFileName()
                                       .toString()
                                       .equals(pathComponent))
                         .sorted()
                         .forEach(paths::add);
                }
            }
        } catch (IOException e) {
            // An I/O failure during the walk is rethrown unchecked, and the partial results are
            // discarded.
            throw new RuntimeException(e);
        }
        // The test is a case-insensitive substring match on the whole path, so "/ws/bin/rpg" is
        // dropped, and so is any path with a component starting with "bin", for example
        // "/ws/Binaries/rpg".
        return paths.stream()
                    .filter(p -> !p.toString()
                                   .toUpperCase()
                                   .replace("\\", "/")
                                   .contains("/BIN"))
                    .collect(Collectors.toList());
    }

    /**
     * Removes every UserProgramFinder and every ResourceProgramFinder, including resource finders
     * that were in the list before addUserPathsOnTheTopOfProgramFinders ran; all other finders
     * keep their order.
     */
    public static void removeUserProgramFinders(List<RpgProgramFinder> programFinders) {
        List<RpgProgramFinder> userProgramFinders = programFinders.stream()
                                                                  .filter(programFinder -> programFinder instanceof UserProgramFinder)
                                                                  .collect(Collectors.toList());
        programFinders.removeAll(userProgramFinders);
        programFinders.removeIf(programFinder -> programFinder instanceof ResourceProgramFinder);
    }

    /**
     * A null message becomes "". Every position suffix is removed, but the whitespace before "at"
     * stays.
     */
    public static String clearErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return "";
        }
        return errorMessage.replaceAll(AT_POSITION_REGEXP, "");
    }

    public static Collection<String> extractIssues(String errorMessage) {
        if (errorMessage == null) {
            return Collections.emptyList();
        }
        String cleanedMessage = errorMessage.replaceAll("\\n|\\r\\n", "");
        Pattern pattern = Pattern.compile("Program (\\w|£)+ - Issue executing \\w+ at line (\\d+)\\.");
        Matcher matcher = pattern.matcher(cleanedMessage);
        List<String> issues = new ArrayList<>();
        int end = 0;
        while (matcher.find()) {
            end = matcher.end();
            issues.add(matcher.group());
        }
        if (issues.isEmpty()) {
            issues.add(cleanedMessage);
        } else if (end < cleanedMessage.length()) {
            // add last unmatched part to last issue
            issues.set(issues.size() - 1, issues.get(issues.size() - 1) + cleanedMessage.substring(end));
        }
        return issues;
    }

    /**
     * The input is encoded with the platform default charset, so the hash of non-ASCII text
     * depends on the platform. The result is 32 lowercase hex digits.
     */
    public static String createMD5Hash(String input) throws NoSuchAlgorithmException {
        /*  Get an instance of MessageDigest */
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] messageDigest = md.digest(input.getBytes());
        return JarikoUtils.convertToHex(messageDigest);
    }

    /**
     * Builds a new debuggee context from the language config, then runs the same setup as the
     * overload below.
     */
    public static DebuggingSourcesMgr createDebuggingSrcMgr(com.telbetix.jardis.core.dap.handler.Context context,
                                                            JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = JarikoUtils.getJarikoLanguageConfig(context);

        JarikoDebugeeContext jarikoDebugeeContext = jarikoConfig.createLaunchedProgramContext(jardisSession);
        return JarikoUtils.createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
    }

    /**
     * The order matters: finders and the reload config are completed first, and the source
     * supplier is built from the context. Only then is the finished finder list handed to the RPG
     * system, so the interpreter searches the user folders first. Debugging information is then
     * switched on before the manager is created.
     */
    public static DebuggingSourcesMgr createDebuggingSrcMgr(com.telbetix.jardis.core.dap.handler.Context context,
                                                            JarikoDebugeeContext jarikoDebugeeContext, JardisSession jardisSession) {
        JarikoLanguageConfig jarikoConfig = JarikoUtils.getJarikoLanguageConfig(context);
        // Setting JardisSession
        JarikoUtils.addUserPathsOnTheTopOfProgramFinders(jarikoDebugeeContext.getProgramFinders(), jarikoConfig.getLocalWorkspace(),
                                                         jardisSession);
        JarikoUtils.updateReloadConfig(jarikoDebugeeContext.getConfiguration(), jarikoConfig.getLocalWorkspace(), jardisSession);

        Function<String, Source> sourceSupplier = jarikoConfig.getSourceSupplier(jardisSession.getUserWorkspaceFolders(), jarikoDebugeeContext);
        jarikoDebugeeContext.getJavaSystemInterface().getRpgSystem().replaceProgramFinders(jarikoDebugeeContext.getProgramFinders());
        jarikoDebugeeContext.getConfiguration().getOptions().setDebuggingInformation(true);
        return new DebuggingSourcesMgr(jarikoDebugeeContext, sourceSupplier);
    }

    public static JarikoVersion getJarikoVersion() {
        return FeaturesFactory.INSTANCE.getJarikoVersionVersion();
    }

    /**
     * Signum 1 makes the 16 digest bytes an unsigned number. toString(16) drops leading zeros, so
     * the text is left-padded back to 32 digits: a digest starting with byte 0x0a gives 31 digits,
     * which are padded to "0a...".
     */
    private static String convertToHex(byte[] messageDigest) {
        BigInteger bigint = new BigInteger(1, messageDigest);
        String hexText = bigint.toString(16);
        while (hexText.length() < 32) {
            hexText = "0".concat(hexText);
        }
        return hexText;
    }

    /**
     * Lists only each folder's direct children, in no guaranteed order, and a folder that cannot
     * be listed makes requireNonNull throw. Every ".json" is removed from a file name, which is
     * then compared without case, so "CUSTOMER.json" matches "customer". The first match across
     * folders in list order wins.
     */
    private static Optional<File> findMetadata(List<File> metadataDirs, String dbfile) {
        return metadataDirs.stream()
                           .flatMap(dir -> Arrays.stream(Objects.requireNonNull(dir.listFiles())))
                           .filter(file -> file.getName()
                                               .replace(".json", "")
                                               .equalsIgnoreCase(dbfile))
                           .findFirst();
    }
}
