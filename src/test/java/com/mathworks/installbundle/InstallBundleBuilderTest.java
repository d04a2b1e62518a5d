/*
 * Tests InstallBundleBuilder end to end. Each test makes small files under a temporary directory,
 * sets up a builder, writes the bundle zip and reads every entry back before asserting on it. The
 * helpers depend on call order: write fills entries, modes and names, and xml, text and readBin
 * then read from them. The tests cover the layout and Unix modes of application files, the
 * installer manifest fields, what the uninstaller is told, UTF-8 names and the path helper.
 */
package com.mathworks.installbundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.mathworks.instutil.InstutilResourceKeys;

class InstallBundleBuilderTest {

    /**
     * These are the four architectures that platform.xml may name. The value comes from the JVM
     * running the test, so tests check that it is in this list rather than equal to one fixed
     * name.
     */
    private static final List<String> ARCHS = Arrays.asList("glnxa64", "maci64", "win32", "win64");

    @TempDir
    Path tmp;

    /**
     * JUnit creates a new test instance for each method, so these maps start empty in every test.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    private final Map<String, Integer> modes = new HashMap<>();
    /**
     * Keeps entry names in zip order with repeats, which lets buildingTwiceAddsNoEntryTwice notice
     * duplicates that a map would hide.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * Writes the relative path as the file's own contents, so an entry shows which source it came
     * from; for example, icon.png must hold "art/icon.png". An existing file is overwritten.
     */
    private File file(String relativePath) throws Exception {
        Path path = tmp.resolve(relativePath);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, relativePath).toFile();
    }

    /**
     * Every builder gets the same name, GUID, install folder and version, and later assertions
     * compare against these exact strings.
     */
    private InstallBundleBuilder builder(String executableName, List<Integer> productIds) throws Exception {
        return new InstallBundleBuilder("My App", executableName, "GUID-1", "/opt/myapp",
                file("art/icon.png").getPath(), file("art/logo.png").getPath(), "1.0", productIds);
    }

    /**
     * Builds the bundle, writes it, then records each entry's bytes and Unix mode. Calling this
     * twice in one test would append every name to names a second time.
     */
    private void write(InstallBundleBuilder builder) throws Exception {
        File zip = tmp.resolve("bundle.zip").toFile();
        builder.build().write(zip);
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                names.add(entry.getName());
                entries.put(entry.getName(), zipFile.getInputStream(entry).readAllBytes());
                modes.put(entry.getName(), entry.getUnixMode());
            }
        }
    }

    /**
     * A missing entry gives null bytes, so the ByteArrayInputStream constructor fails with a
     * NullPointerException rather than the assertion failing.
     */
    private Document xml(String entry) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(entries.get(entry)));
    }

    /**
     * Returns null when no element has the tag, which lets tests assert that a field was left out.
     */
    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * Entries ending in .bin hold Java-serialized objects, read here with ObjectInputStream.
     */
    private Object readBin(String entry) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(entries.get(entry)))) {
            return in.readObject();
        }
    }

    @Test
    void packsApplicationFilesUnderApplicationFolderWithModes() throws Exception {
        // folder is tmp/app, which holds bin/run and lib/a.jar.
        File folder = file("app/bin/run").getParentFile().getParentFile();
        file("app/lib/a.jar");
        // The assertion makes sure the file system really set the owner's execute bit, which the
        // 0555 mode check relies on.
        assertTrue(new File(folder, "bin/run").setExecutable(true, true));
        // The second setApplicationFiles call adds to the first instead of replacing it, since
        // both the app folder and readme.txt show up under application/.
        InstallBundleBuilder builder = builder("bin/run", Collections.emptyList())
                .setApplicationFiles(new File[] {folder})
                .setApplicationFiles(new File[] {file("readme.txt")});
        write(builder);

        assertEquals("app/bin/run", new String(entries.get("application/app/bin/run")));
        assertTrue(entries.containsKey("application/app/lib/a.jar"));
        assertTrue(entries.containsKey("application/readme.txt"));
        assertEquals("art/icon.png", new String(entries.get("icon.png")));
        assertEquals("art/logo.png", new String(entries.get("logo.png")));
        // An executable source is packed read-only and executable (0555), while any other file is
        // read-only (0444).
        assertEquals(0555, modes.get("application/app/bin/run"));
        assertEquals(0444, modes.get("application/readme.txt"));
    }

    @Test
    void buildingTwiceAddsNoEntryTwice() throws Exception {
        InstallBundleBuilder builder = builder("run", Collections.emptyList());
        // The extra build before write's own build must not leave duplicate entries behind.
        builder.build();
        write(builder);

        assertEquals(new HashSet<>(names).size(), names.size(), names.toString());
    }

    @Test
    void writesInstallerManifest() throws Exception {
        write(builder("bin/run", Arrays.asList(7, 9)));

        Document manifest = xml(InstallBundleUtil.MANIFEST_FILE_NAME);
        assertEquals("/opt/myapp", text(manifest, "DefaultInstallationDirectory"));
        assertEquals("My App", text(manifest, "ApplicationName"));
        // A relative executable name is placed under application/ in the manifest.
        assertEquals("application/bin/run", text(manifest, "ExecutableName"));
        assertEquals("GUID-1", text(manifest, "GUID"));
        assertEquals("icon.png", text(manifest, "ApplicationIcon"));
        assertEquals("logo.png", text(manifest, "Logo"));
        assertEquals("1.0", text(manifest, "Version"));
        NodeList ids = manifest.getElementsByTagName("ExternalProductIdentifier");
        assertEquals(2, ids.getLength());
        // Product IDs appear one element each, in the order they were given.
        assertEquals("7", ids.item(0).getTextContent());
        assertEquals("9", ids.item(1).getTextContent());
    }

    @Test
    void writesPanelTextsIntoManifest() throws Exception {
        write(builder("run", Collections.emptyList())
                .setInstallationNotes("notes")
                .setAuthorOrganization("Org")
                .setApplicationSummary("summary")
                .setWelcomePanelText("welcome")
                .setAddRemoveProgramIcon("/icons/remove.ico"));

        Document manifest = xml(InstallBundleUtil.MANIFEST_FILE_NAME);
        assertEquals("notes", text(manifest, "InstallationNotes"));
        assertEquals("Org", text(manifest, "AuthorOrganization"));
        assertEquals("summary", text(manifest, "Summary"));
        assertEquals("welcome", text(manifest, "WelcomePanelText"));
        // Only the icon's file name is kept: "/icons/remove.ico" becomes "application/remove.ico".
        assertEquals("application/remove.ico", text(manifest, "AddRemoveProgramIcon"));
    }

    @Test
    void describesProductForUninstaller() throws Exception {
        write(builder("run", Collections.emptyList()));

        Document productCommon = xml("appdata/products/My App 1.0 common.xml");
        assertEquals("My App", text(productCommon, "productName"));
        // Product file names keep the space ("My App 1.0"), while the name and component files use
        // an underscore ("My_App").
        assertEquals("My_App", text(productCommon, "name"));
        assertEquals(InstutilResourceKeys.RELEASE.getString(), text(productCommon, "releaseFamily"));
        assertEquals(InstutilResourceKeys.RELEASE_DESCRIPTION.getString(), text(productCommon, "releaseDescription"));
        // platformList names all four architectures, but platform.xml and the component's
        // platform.xml name only the current one.
        assertEquals(4, ((Element) productCommon.getElementsByTagName("platformList").item(0)).getElementsByTagName("platform").getLength());
        String arch = text(xml("appdata/products/My App 1.0 platform.xml"), "platform");
        assertTrue(ARCHS.contains(arch), arch);
        assertEquals("My_App", text(xml("appdata/components/My_App 1.0 common.xml"), "componentName"));
        assertEquals(arch, text(xml("appdata/components/My_App 1.0 platform.xml"), "platform"));
        Element usage = (Element) xml("appdata/version.xml").getElementsByTagName("usage").item(0);
        assertEquals("GUID-1", usage.getAttribute("id"));
    }

    @Test
    void writesNonAsciiNamesAsUtf8() throws Exception {
        write(new InstallBundleBuilder("Caf\u00e9", "run", "GUID-1", "/opt/cafe",
                file("art/icon.png").getPath(), file("art/logo.png").getPath(), "1.0", Collections.emptyList()));

        assertEquals("Caf\u00e9", text(xml(InstallBundleUtil.MANIFEST_FILE_NAME), "ApplicationName"));
        // The non-ASCII character must survive both in the XML text and in the zip entry name.
        assertEquals("Caf\u00e9", text(xml("appdata/products/Caf\u00e9 1.0 common.xml"), "productName"));
    }

    @Test
    void listsWhatTheUninstallerRemoves() throws Exception {
        File folder = file("lib/sub/a.jar").getParentFile().getParentFile();
        File readme = file("readme.txt");
        // readme is passed twice but is listed only once in the removal list.
        write(builder("run", Collections.emptyList()).setApplicationFiles(new File[] {folder, readme, readme}));

        // Files come before the folders that hold them, with the deepest folder first (lib/sub
        // before lib), so each folder is empty by the time it is removed.
        assertEquals(Arrays.asList("application/readme.txt", "application/lib/sub/a.jar", "application/lib/sub",
                "application/lib"), new ArrayList<>((Collection<?>) readBin("appdata/files/My_App_manifest.bin")));
        String arch = text(xml("appdata/products/My App 1.0 platform.xml"), "platform");
        // The key joins product name, version and arch, and each listed path starts with a slash.
        assertEquals(Collections.singletonMap("My App 1.0 " + arch, Arrays.asList(
                "/appdata/products/My App 1.0 common.xml", "/appdata/products/My App 1.0 platform.xml")),
                readBin("appdata/prodcontents.bin"));
        assertEquals(Collections.singletonMap("My_App", Arrays.asList(
                "/appdata/components/My_App 1.0 common.xml", "/appdata/components/My_App 1.0 platform.xml")),
                readBin("appdata/compcontents.bin"));
    }

    @Test
    void manifestRules() throws Exception {
        // The leading slash is dropped from the executable, and the empty second notes call leaves
        // "first" in place.
        write(builder("/bin/run", Collections.emptyList()).setInstallationNotes("first").setInstallationNotes(""));

        Document manifest = xml(InstallBundleUtil.MANIFEST_FILE_NAME);
        assertEquals("application/bin/run", text(manifest, "ExecutableName"));
        // An empty product-ID list leaves MCRProducts out entirely, and a text that was never set
        // gives no element.
        assertNull(text(manifest, "MCRProducts"));
        assertEquals("first", text(manifest, "InstallationNotes"));
        assertNull(text(manifest, "AuthorOrganization"));
    }

    @Test
    void pathRelativeToParent() {
        InstallBundleUtil util = new InstallBundleUtil();
        assertEquals("application/c/d.txt", util.getPathRelativeToParentIfNecessary(new File("/a/b/c/d.txt"), new File("/a/b"), "application/"));
        // "/a/bc" only shares leading characters with "/a/b", so it is not treated as inside it
        // and its whole path follows the prefix.
        assertEquals("application//a/bc/d.txt", util.getPathRelativeToParentIfNecessary(new File("/a/bc/d.txt"), new File("/a/b"), "application/"));
    }
}
