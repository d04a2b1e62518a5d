package com.mathworks.installbundle;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A builder used for constructing the XML installer manifest of an
 * installation bundle.
 */
final class ManifestBuilder {

    protected static final String ROOT = "ApplicationInstallerManifest";

    protected static final String APPLICATION_NAME_ELEMENT_NAME = "ApplicationName";

    protected static final String DEFAULT_INSTALLATION_DIRECTORY_ELEMENT_NAME = "DefaultInstallationDirectory";

    protected static final String EXECUTABLE_NAME_ELEMENT_NAME = "ExecutableName";

    protected static final String GUID_ELEMENT_NAME = "GUID";

    protected static final String APP_ICON_ELEMENT_NAME = "ApplicationIcon";
    
    protected static final String LOGO_ELEMENT_NAME = "Logo";

    protected static final String VERSION_ELEMENT_NAME = "Version";

    protected static final String INSTALLATION_NOTES_ELEMENT_NAME = "InstallationNotes";

    protected static final String AUTHOR_ORGANIZATION_ELEMENT_NAME = "AuthorOrganization";

    protected static final String SUMMARY_ELEMENT_NAME = "Summary";

    protected static final String WELCOME_PANEL_TEXT_ELEMENT_NAME = "WelcomePanelText";
    
    protected static final String PROGRAM_ICON_ELEMENT_NAME = "AddRemoveProgramIcon";
    
    protected static final String MCR_PRODUCTS = "MCRProducts";
    
    protected static final String MCR_PRODUCT = "MCRProduct";

    protected static final String MCR_PRODUCT_IDENTIFIER = "ExternalProductIdentifier";
    
    private String installationNotes = null;
    private String authorOrganization = null;
    private String applicationSummary = null;
    private String welcomePanelText = null;
    private String addRemoveProgramIcon = null;
    
    private final String userApplicationName;
    private final String userExecutableName;
    private final String guid;
    private final String defaultInstallDirectory;
    private final String applicationIcon;
    private final String applicationLogo;
    private final String version;
    /**
     * This defaults to empty, and the seven-argument constructor keeps that default. build()
     * treats null and empty alike and writes no MCRProducts element.
     */
    private List<Integer> mcrExternalProductIdentifiers = new ArrayList<Integer>();

    /**
     * Constructor for the builder, which has all the necessary
     * information for the manifest.
     */
    protected ManifestBuilder(String userApplicationName, String userExecutableName, String guid, String defaultInstallDirectory,
    							String applicationIcon, String applicationLogo, String version, List<Integer> mcrExternalProductIdentifiers) {
    	this.userApplicationName = userApplicationName;
        this.userExecutableName = userExecutableName;
        this.guid = guid;
        this.defaultInstallDirectory = defaultInstallDirectory;
        this.applicationIcon = applicationIcon;
        this.applicationLogo = applicationLogo;
        this.version = version;
        // The caller's list is kept by reference, so changes to it before build() appear in the
        // manifest.
        this.mcrExternalProductIdentifiers = mcrExternalProductIdentifiers;
    }

    /**
     * Constructor for the builder without MCR product identifiers; the
     * identifier list stays empty.
     */
    protected ManifestBuilder(String userApplicationName, String userExecutableName, String guid, String defaultInstallDirectory,
								String applicationIcon, String applicationLogo, String version) {
    	this.userApplicationName = userApplicationName;
        this.userExecutableName = userExecutableName;
        this.guid = guid;
        this.defaultInstallDirectory = defaultInstallDirectory;
        this.applicationIcon = applicationIcon;
        this.applicationLogo = applicationLogo;
        this.version = version;
    }
    
    /**
     * Sets the text that is displayed in the software agreement panel of the
     * installer. Empty text is ignored.
     * 
     * @param installationNotes
     *        Text describing the installation.
     * 
     * @return The builder object.
     * 
     */
    protected synchronized ManifestBuilder setInstallationNotes(String installationNotes) {
    	// Empty text keeps any earlier notes. A null argument throws NullPointerException from
    	// isEmpty.
    	if (!installationNotes.isEmpty()) {
    		this.installationNotes = installationNotes;
    	}
        return this;
    }
    
    /**
     * Sets the text that is displayed in the author organization panel of the installer.
     * 
     * @param authorOrganization  
     *     Text describing the organization information.
     *     
     * @return The builder object.
     * 
     */
    protected synchronized ManifestBuilder setAuthorOrganization(String authorOrganization) {
		// These setters accept anything. Null, the default, omits the element, while empty text
		// still writes an empty element.
		this.authorOrganization = authorOrganization;
        return this;
    }
	
	/**
	 * Sets the text that is displayed in the summary panel of the installer.
	 * 
	 * @param applicationSummary Text describing the application summary
	 *     
	 * @return The builder object.
	 * 
	 */
	protected synchronized ManifestBuilder setApplicationSummary(String applicationSummary) {
		this.applicationSummary = applicationSummary;
        return this;
    }
	
	/**
	 * Sets the text that is displayed in the welcome screen of the installer.
	 * 
	 * @param welcomePanelText - the welcome message to display
	 *     
	 * @return The builder object.
	 * 
	 */
	protected synchronized ManifestBuilder setWelcomePanelText(String welcomePanelText) {
		this.welcomePanelText = welcomePanelText;
        return this;
    }
	
	/**
	 * Sets the add remove program icon used during Uninstallation of the application.
	 * 
	 * @param iconFilePath of the addRemoveProgramIcon to use
	 *     
	 * @return The builder object.
	 */
	protected synchronized ManifestBuilder setAddRemoveProgramIcon(String iconFilePath) {
		this.addRemoveProgramIcon = iconFilePath;
        return this;
    }

	/**
	 * Constructs an XML manifest file by using all the parameters provided to the builder.
	 * @return XML manifest file as a string.
	 *     
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 * 
	 */
    protected synchronized String build() throws IOException, ParserConfigurationException, TransformerException {
    	Element mcrProductsElem = null;
    	
    	// Initialize document builder
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    	
    	// Add XML root element
    	Document doc = docBuilder.newDocument();
    	Element rootElement = doc.createElement(ManifestBuilder.ROOT);
    	// The root must be attached before the appendChild calls, because they add to
    	// getDocumentElement().
    	doc.appendChild(rootElement);
    	
    	// Append each sub element
    	appendChild(doc, ManifestBuilder.DEFAULT_INSTALLATION_DIRECTORY_ELEMENT_NAME, defaultInstallDirectory);
    	appendChild(doc, ManifestBuilder.APPLICATION_NAME_ELEMENT_NAME, userApplicationName);
    	appendChild(doc, ManifestBuilder.EXECUTABLE_NAME_ELEMENT_NAME, userExecutableName);
    	appendChild(doc, ManifestBuilder.GUID_ELEMENT_NAME, guid);
    	appendChild(doc, ManifestBuilder.APP_ICON_ELEMENT_NAME, applicationIcon);
    	appendChild(doc, ManifestBuilder.LOGO_ELEMENT_NAME, applicationLogo);
    	appendChild(doc, ManifestBuilder.VERSION_ELEMENT_NAME, version);
    	appendChild(doc, ManifestBuilder.INSTALLATION_NOTES_ELEMENT_NAME, installationNotes);
    	appendChild(doc, ManifestBuilder.PROGRAM_ICON_ELEMENT_NAME, addRemoveProgramIcon);
        appendChild(doc, ManifestBuilder.AUTHOR_ORGANIZATION_ELEMENT_NAME, authorOrganization);
        appendChild(doc, ManifestBuilder.SUMMARY_ELEMENT_NAME, applicationSummary);
        appendChild(doc, ManifestBuilder.WELCOME_PANEL_TEXT_ELEMENT_NAME, welcomePanelText);
        
        // Add child product list elements
        if (mcrExternalProductIdentifiers != null && !mcrExternalProductIdentifiers.isEmpty()){
        	// The empty string is non-null, so the element is always created here. With ids [7,
        	// 9], this writes two MCRProduct children, each holding one ExternalProductIdentifier
        	// with "7" or "9".
        	mcrProductsElem = appendChildAndReturn(doc, ManifestBuilder.MCR_PRODUCTS, "");
        	for (Integer id : mcrExternalProductIdentifiers) {
        		Element mcrProductElem = doc.createElement(ManifestBuilder.MCR_PRODUCT);
        		mcrProductsElem.appendChild(mcrProductElem);
        		
        		Element mcrProductIdElem = doc.createElement(ManifestBuilder.MCR_PRODUCT_IDENTIFIER);
        		// A null id in the list throws NullPointerException.
        		mcrProductIdElem.appendChild(doc.createTextNode(id.toString()));
        		mcrProductElem.appendChild(mcrProductIdElem);
        		
        	}
        }
        
        // Transform document to XML string for the output
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Adds line breaks between elements. The indent width depends on the transformer
        // implementation.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(source, result);
        
        return result.getWriter().toString();	
    }
    
    private void appendChild(Document doc, String elementName, String textContent) {
    	createAndAppendChild(doc, elementName, textContent);
    }
    
    private Element appendChildAndReturn(Document doc, String elementName, String textContent) {
    	return createAndAppendChild(doc, elementName, textContent);
    }
    
    /**
     * Appends nothing and returns null when textContent is null, so callers must check the result
     * before use. The element is always attached under the document root, which must already
     * exist.
     */
    private Element createAndAppendChild(Document doc, String elementName, String textContent) {
    	Element elem = null;
    	
        if (textContent != null) {
        	elem = doc.createElement(elementName);
        	elem.appendChild(doc.createTextNode(textContent));
        	doc.getDocumentElement().appendChild(elem);
        }
        
        return elem;
    }
}
