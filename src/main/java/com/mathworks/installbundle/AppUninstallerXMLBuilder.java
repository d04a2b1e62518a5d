/*
 * Writes the five XML descriptors an app uninstaller reads: a common and a platform file under
 * appdata/products, the same pair under appdata/components, and appdata/version.xml. buildXMLs
 * calls one builder per file. Each builder makes a fresh DOM document, fills it from the
 * constructor fields, fixed constants and release strings from resource keys, and passes it to
 * writeToFile. File names come from the same AppUninstallerFilesUtility helpers that
 * AppUninstallerManifestBuilder uses, so its manifest paths match these files when both get the
 * same names and versions. "Common" files list every architecture from getAllArch, while
 * "platform" files name only the architecture of the running machine.
 */
package com.mathworks.installbundle;

import com.mathworks.instutil.InstutilResourceKeys;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds all the xmls which are needed for uninstall functionality
 * */
final class AppUninstallerXMLBuilder {
    /**
     * Root element names: productData for the product common file, productAdditionalComps for the
     * product platform file, componentData for both component files, installedProductData for
     * version.xml.
     */
    private static final String PRODUCT_ROOT = "productData";
    private static final String COMPONENT_ROOT = "componentData";
    private static final String INSTALLED_PRODUCT_ROOT = "installedProductData";
    private static final String PRODUCT_ADDITIONAL_DATA_ROOT = "productAdditionalComps";
    private static final String VERSION_XML = "version.xml";
    private static final String DEPENDS_ON_TAG = "dependsOn";
    private static final String COMPONENT_TAG = "component";
    private static final String NAME_TAG = "name";
    private static final String LOCALE_TAG = "locale";
    private static final String VERSION_TAG = "version";
    private static final String INSTALLER_USAGE_TAG = "installerUsage";
    private static final String USAGE_TAG = "usage";
    private static final String CONTROLLING_PRODUCT_TAG = "isControllingProduct";
    private static final String PRODUCT_NAME_TAG = "productName";
    private static final String PRODUCT_NUM_TAG = "productNumber";
    private static final String PRODUCT_BASE_CODE_TAG = "productBaseCode";
    private static final String PRODUCT_VERSION_TAG = "productVersion";
    private static final String RELEASE_FAMILY_TAG = "releaseFamily";
    private static final String RELEASE_DESCRIPTION_TAG = "releaseDescription";
    private static final String REQUIRED_PRODUCTS_TAG = "requiredProducts";
    private static final String PLATFORM_LIST_TAG = "platformList";
    private static final String PLATFORM_TAG = "platform";
    private static final String COMPONENT_BASE_NAME_TAG = "componentBaseName";
    private static final String COMPONENT_FILE_NAME_TAG = "componentFileName";
    private static final String COMPONENT_NAME_TAG = "componentName";
    private static final String COMPONENT_VERSION_TAG = "componentVersion";
    private static final String UNCOMPRESSED_BYTES_TAG = "uncompressedBytes";
    private static final String USAGE_DISPLAYED_STRING = "displayedString";
    private static final String NUM_FILE_TAG = "numFiles";
    private static final String SIZE_TAG = "size";
    private static final String TYPE_TAG = "type";
    /**
     * Both component files name this fixed value as their componentFileName, whatever the
     * component is.
     */
    private static final String TEST_COMPONENT_FILE = "test.enc";
    /**
     * Written verbatim as productNumber in both product files.
     */
    private static final String PRODUCT_NUM = "5000";
    private static final String TRUE = "true";
    private static final String MCR = "mcr";
    private static final String USAGE_ID = "id";
    private static final String VERSION = "1.0";
    /**
     * Used for numFiles, locationId, size and uncompressedBytes in both component files, so every
     * count and size in them is 0.
     */
    private static final String ZERO = "0";
    private static final String LOCATION_ID = "locationId";

    private File workingDirectory;
    private String appName;
    private String appVersion;
    private String componentName;
    private String componentVersion;
    /**
     * Written only into version.xml as the usage id attribute.
     */
    private String productID;

    AppUninstallerXMLBuilder(File workingDirectory, String appName, String appVersion, String identifier, String componentName, String componentVersion) {
        this.workingDirectory = workingDirectory;
        this.appName = appName;
        this.appVersion = appVersion;
        // Underscored here, so component file names and the dependsOn entries in the product files
        // use the same underscored name.
        this.componentName = AppUninstallerFilesUtility.removeSpaces(componentName);
        this.componentVersion = componentVersion;
        this.productID = identifier;
    }

    /**
     * Generate minimal amount of xmls which the uninstaller application needs
     * 1. Product common xml
     * 2. Product platform xml
     * 3. Component common xml
     * 4. Component platform xml
     * 5. A Version xml
     */
    void buildXMLs() throws TransformerException, IOException, ParserConfigurationException {
        // The five steps do not depend on one another; if one throws, the files already written
        // stay on disk and the later ones are not created.
        createProductXMLCommon(PRODUCT_ROOT, appName, appVersion, componentName, componentVersion);
        createProductXMLPlatform(PRODUCT_ADDITIONAL_DATA_ROOT, appName, appVersion, componentName, componentVersion);
        createComponentXMLCommon(COMPONENT_ROOT, componentName, componentVersion);
        createComponentXMLPlatform(COMPONENT_ROOT, componentName, componentVersion);
        createVersionXML(INSTALLED_PRODUCT_ROOT, appName, productID);
    }

    /**
     * Creates the products minimal common file for all uninstall functionality.
     * The file is placed in the folder APPDATA/products
     * Example: appdata/products/MATLAB R2015b Compiler common.xml
     */
    private void createProductXMLCommon(String root, String appName, String appVersion,
                                        String componentName, String componentVersion) throws ParserConfigurationException, TransformerException, IOException {
        // Builds productData with a dependsOn/component entry (name, empty locale, full
        // platformList, version), installerUsage holding usage "mcr", isControllingProduct true, a
        // second full platformList, the product name, number, base code, version, release family
        // and description, and an empty requiredProducts element.
        Document doc = createXMLDocument();
        Element rootElement = doc.createElement(root);
        Element dependsOn = doc.createElement(DEPENDS_ON_TAG);
        Element component = doc.createElement(COMPONENT_TAG);
        Element componentNameElement = doc.createElement(NAME_TAG);
        Element locale = doc.createElement(LOCALE_TAG);
        componentNameElement.appendChild(doc.createTextNode(componentName));
        // generatePlatformList is called twice because a DOM node has only one parent; appending
        // the same list element again would move it out of the component.
        Element platformList = generatePlatformList(doc);
        Element version = doc.createElement(VERSION_TAG);
        version.appendChild(doc.createTextNode(componentVersion));
        component.appendChild(componentNameElement);
        component.appendChild(locale);
        component.appendChild(platformList);
        component.appendChild(version);
        dependsOn.appendChild(component);
        Element installerUsage = doc.createElement(INSTALLER_USAGE_TAG);
        Element usage = doc.createElement(USAGE_TAG);
        usage.appendChild(doc.createTextNode(MCR));
        installerUsage.appendChild(usage);
        Element controllingProduct = createTextNode(doc, CONTROLLING_PRODUCT_TAG, TRUE);
        Element platformListEl = generatePlatformList(doc);
        Element productName = createTextNode(doc, PRODUCT_NAME_TAG, appName);
        // productBaseCode repeats appName; no separate code is passed in.
        Element productBaseCode = createTextNode(doc, PRODUCT_BASE_CODE_TAG, appName);
        Element productNum = createTextNode(doc, PRODUCT_NUM_TAG, PRODUCT_NUM);
        Element productVersion = createTextNode(doc, PRODUCT_VERSION_TAG, appVersion);
        Element releaseFamily = createTextNode(doc, RELEASE_FAMILY_TAG, InstutilResourceKeys.RELEASE.getString());
        Element releaseDesc = createTextNode(doc, RELEASE_DESCRIPTION_TAG, InstutilResourceKeys.RELEASE_DESCRIPTION.getString());
        Element requiredProducts = doc.createElement(REQUIRED_PRODUCTS_TAG);
        rootElement.appendChild(dependsOn);
        rootElement.appendChild(installerUsage);
        rootElement.appendChild(controllingProduct);
        rootElement.appendChild(platformListEl);
        rootElement.appendChild(productName);
        // Output order follows the appendChild order, not creation order, so productNumber comes
        // before productBaseCode.
        rootElement.appendChild(productNum);
        rootElement.appendChild(productBaseCode);
        rootElement.appendChild(productVersion);
        rootElement.appendChild(releaseFamily);
        rootElement.appendChild(releaseDesc);
        rootElement.appendChild(requiredProducts);
        doc.appendChild(rootElement);
        // The product name keeps its spaces in the file name, e.g. "App" and "1.0" give
        // appdata/products/App 1.0 common.xml.
        final String fileName = AppUninstallerFilesUtility.getAppXMLFileNameCommon(appName, appVersion);
        writeToFile(workingDirectory, fileName, doc);
    }

    /**
     * Creates the products minimal platform file for all uninstall functionality.
     * The target folder is of name products
     * Example: appdata/products/MATLAB R2015b Compiler platform.xml
     */
    private void createProductXMLPlatform(String root, String appName, String appVersion,
                                          String componentName, String componentVersion) throws ParserConfigurationException, TransformerException, IOException {
        // Unlike the common file, the root is productAdditionalComps, the component lists only the
        // current architecture, a single platform element stands in for the top-level platform
        // list, and installerUsage and requiredProducts are left out.
        Document document = createXMLDocument();
        Element rootElement = document.createElement(root);
        Element dependsOn = document.createElement(DEPENDS_ON_TAG);
        Element component = document.createElement(COMPONENT_TAG);
        Element componentNameElement = document.createElement(NAME_TAG);
        Element locale = document.createElement(LOCALE_TAG);
        componentNameElement.appendChild(document.createTextNode(componentName));
        Element platformList = document.createElement(PLATFORM_LIST_TAG);
        Element platformTag = document.createElement(PLATFORM_TAG);
        platformTag.appendChild(document.createTextNode(AppUninstallerFilesUtility.getArchString()));
        platformList.appendChild(platformTag);
        Element version = document.createElement(VERSION_TAG);
        version.appendChild(document.createTextNode(componentVersion));
        component.appendChild(componentNameElement);
        component.appendChild(locale);
        component.appendChild(platformList);
        component.appendChild(version);
        dependsOn.appendChild(component);
        Element controllingProduct = createTextNode(document, CONTROLLING_PRODUCT_TAG, TRUE);
        // The top-level architecture is a single platform element, not wrapped in a platformList.
        Element platformTagEl = createTextNode(document, PLATFORM_TAG, AppUninstallerFilesUtility.getArchString());
        Element productName = createTextNode(document, PRODUCT_NAME_TAG, appName);
        Element productNum = createTextNode(document, PRODUCT_NUM_TAG, PRODUCT_NUM);
        Element productBaseCode = createTextNode(document, PRODUCT_BASE_CODE_TAG, appName);
        Element productVersion = createTextNode(document, PRODUCT_VERSION_TAG, appVersion);
        Element releaseFamily = createTextNode(document, RELEASE_FAMILY_TAG, InstutilResourceKeys.RELEASE.getString());
        Element releaseDesc = createTextNode(document, RELEASE_DESCRIPTION_TAG, InstutilResourceKeys.RELEASE_DESCRIPTION.getString());
        rootElement.appendChild(dependsOn);
        rootElement.appendChild(controllingProduct);
        rootElement.appendChild(platformTagEl);
        rootElement.appendChild(productName);
        rootElement.appendChild(productNum);
        rootElement.appendChild(productBaseCode);
        rootElement.appendChild(productVersion);
        rootElement.appendChild(releaseFamily);
        rootElement.appendChild(releaseDesc);
        document.appendChild(rootElement);
        final String fileName = AppUninstallerFilesUtility.getAppXMLFileNamePlatform(appName, appVersion);
        writeToFile(workingDirectory, fileName, document);
    }

    /**
     * Creates the components minimal common file for all uninstall functionality
     * Example: appdata/components/MATLAB_R2015b_Compiler common.xml
     */
    private void createComponentXMLCommon(String root, String componentName, String componentVersion) throws ParserConfigurationException, TransformerException, IOException {
        // Builds componentData/component with componentBaseName and componentName both set to the
        // underscored name, the fixed file name, every count and size set to 0, empty locale and
        // type, the release family and a list of all architectures.
        Document document = createXMLDocument();
        Element rootElement = document.createElement(root);
        Element component = document.createElement(COMPONENT_TAG);
        Element componentBaseName = createTextNode(document, COMPONENT_BASE_NAME_TAG, componentName);
        Element componentFileName = createTextNode(document, COMPONENT_FILE_NAME_TAG, TEST_COMPONENT_FILE);
        Element componentNameElement = createTextNode(document, COMPONENT_NAME_TAG, componentName);
        Element componentVersionElement = createTextNode(document, COMPONENT_VERSION_TAG, componentVersion);
        Element locale = document.createElement(LOCALE_TAG);
        Element numfiles = createTextNode(document, NUM_FILE_TAG, ZERO);
        Element locationID = createTextNode(document, LOCATION_ID, ZERO);
        Element platformList = generatePlatformList(document);
        Element releaseFamily = createTextNode(document, RELEASE_FAMILY_TAG, InstutilResourceKeys.RELEASE.getString());
        Element size = createTextNode(document, SIZE_TAG, ZERO);
        Element type = document.createElement(TYPE_TAG);
        Element uncompressedBytes = createTextNode(document, UNCOMPRESSED_BYTES_TAG, ZERO);
        component.appendChild(componentBaseName);
        component.appendChild(componentFileName);
        component.appendChild(componentNameElement);
        component.appendChild(componentVersionElement);
        component.appendChild(locale);
        component.appendChild(numfiles);
        component.appendChild(locationID);
        component.appendChild(platformList);
        component.appendChild(releaseFamily);
        component.appendChild(size);
        component.appendChild(type);
        component.appendChild(uncompressedBytes);
        rootElement.appendChild(component);
        document.appendChild(rootElement);
        // Only the name is underscored; name and version are still joined with a space, e.g.
        // "My_Comp" and "2.0" give appdata/components/My_Comp 2.0 common.xml.
        final String fileName = AppUninstallerFilesUtility.getCompXMLFileNameCommon(componentName, componentVersion);
        writeToFile(workingDirectory, fileName, document);
    }

    /**
     * Creates the components minimal platform file for all uninstall functionality
     * Example: appdata/components/MATLAB_R2015b_Compiler platform.xml
     */
    private void createComponentXMLPlatform(String root, String componentName, String componentVersion) throws TransformerException, IOException, ParserConfigurationException {
        // Same layout as the component common file; only the platformList differs.
        Document document = createXMLDocument();
        Element rootElement = document.createElement(root);
        Element component = document.createElement(COMPONENT_TAG);
        Element componentBaseName = createTextNode(document, COMPONENT_BASE_NAME_TAG, componentName);
        Element componentFileName = createTextNode(document, COMPONENT_FILE_NAME_TAG, TEST_COMPONENT_FILE);
        Element componentNameElement = createTextNode(document, COMPONENT_NAME_TAG, componentName);
        Element componentVersionElement = createTextNode(document, COMPONENT_VERSION_TAG, componentVersion);
        Element locale = document.createElement(LOCALE_TAG);
        Element numfiles = createTextNode(document, NUM_FILE_TAG, ZERO);
        Element locationID = createTextNode(document, LOCATION_ID, ZERO);
        // Holds just one platform entry, for the architecture reported by the running machine.
        Element platformList = document.createElement(PLATFORM_LIST_TAG);
        Element platform = createTextNode(document, PLATFORM_TAG, AppUninstallerFilesUtility.getArchString());
        platformList.appendChild(platform);
        Element releaseFamily = createTextNode(document, RELEASE_FAMILY_TAG, InstutilResourceKeys.RELEASE.getString());
        Element size = createTextNode(document, SIZE_TAG, ZERO);
        Element type = document.createElement(TYPE_TAG);
        Element uncompressedBytes = createTextNode(document, UNCOMPRESSED_BYTES_TAG, ZERO);
        component.appendChild(componentBaseName);
        component.appendChild(componentFileName);
        component.appendChild(componentNameElement);
        component.appendChild(componentVersionElement);
        component.appendChild(locale);
        component.appendChild(numfiles);
        component.appendChild(locationID);
        component.appendChild(platformList);
        component.appendChild(releaseFamily);
        component.appendChild(size);
        component.appendChild(type);
        component.appendChild(uncompressedBytes);
        rootElement.appendChild(component);
        document.appendChild(rootElement);
        final String fileName = AppUninstallerFilesUtility.getCompXMLFileNamePlatform(componentName, componentVersion);
        writeToFile(workingDirectory, fileName, document);
    }

    /**
     * Create a Sample Version.xml
     */
    private void createVersionXML(String rootElement, String productName, String productID) throws TransformerException, IOException, ParserConfigurationException {
        // Produces installedProductData with version attribute 1.0, holding one usage element
        // whose id is the identifier and whose displayedString is the app name.
        Document document = createXMLDocument();
        Element root = document.createElement(rootElement);
        root.setAttribute(VERSION_TAG, VERSION);
        Element usage = document.createElement(USAGE_TAG);
        usage.setAttribute(USAGE_ID, productID);
        usage.setAttribute(USAGE_DISPLAYED_STRING, productName);
        root.appendChild(usage);
        document.appendChild(root);
        // Here the appdata folder is the target and the bare name version.xml is used, whereas the
        // other builders pass the working directory with a name already prefixed by appdata; both
        // give paths under workingDirectory/appdata.
        final File file = new File(workingDirectory, AppUninstallerFilesUtility.APPDATA);
        writeToFile(file, VERSION_XML, document);
    }

    /**
     * A new default factory and builder are made for each document; the documents share no state.
     */
    private static Document createXMLDocument() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.newDocument();
    }

    /**
     * Returns an element, not a text node: <nodeName>nodeContent</nodeName>.
     */
    private static Element createTextNode(Document document, String nodeName, String nodeContent) {
        Element element = document.createElement(nodeName);
        element.appendChild(document.createTextNode(nodeContent));
        return element;
    }

    /**
     * Adds one platform child per entry of getAllArch, in array order; getAllArch hands back a
     * copy, so the shared array cannot be changed from here.
     */
    private static Element generatePlatformList(Document document) {
        Element platformList = document.createElement(PLATFORM_LIST_TAG);
        for (String platform : AppUninstallerFilesUtility.getAllArch()) {
            Element platformTag = document.createElement(PLATFORM_TAG);
            platformTag.appendChild(document.createTextNode(platform));
            platformList.appendChild(platformTag);
        }
        return platformList;
    }

    private static void writeToFile(File target, String fileName, Document document) throws TransformerException, IOException {
        File outputFile = new File(target, fileName);
        // The default transformer makes an identity copy, so the DOM is written unchanged apart
        // from formatting.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT turns on line breaks; this Apache-specific key sets the indent width to two
        // spaces for transformers that recognise it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        final DOMSource source = new DOMSource(document);
        // The XML is first built into memory, so a transform error leaves no partial file on disk.
        final StreamResult outputTarget = new StreamResult(new StringWriter());
        transformer.transform(source, outputTarget);
        // Commons IO creates missing parent folders and overwrites any existing file, writing the
        // text as UTF-8.
        FileUtils.write(outputFile, outputTarget.getWriter().toString(), StandardCharsets.UTF_8);
    }
}
