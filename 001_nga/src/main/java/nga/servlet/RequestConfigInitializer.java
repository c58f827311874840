/*
 * Builds a ModuleInfo for one module from XML configuration files parsed with DOM. getModuleInfo
 * first parses the web application's conf/template.xml, then the module's own files (its
 * template.xml, then every file matching a wildcard pattern). Each file goes through
 * initModuleInfo, which reads included modules first, then templates, module auth, resources,
 * pages and requests. Every module read by one call, included ones too, writes into the same
 * moduleInfo field. Templates gather in templateInfoMap across all parsed files and supply default
 * values to results, targets, parameters and properties through initConfigurationInfo.
 */
package nga.servlet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nga.servlet.config.ModuleInfo;
import nga.servlet.config.PageInfo;
import nga.servlet.config.ParameterInfo;
import nga.servlet.config.PropertyInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResourceInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.servlet.config.TemplateInfo;
import nga.util.ConfigurationException;
import nga.util.ConfigurationMap;
import nga.util.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class RequestConfigInitializer {
	
	/**
	 * Shared by all instances; each parse takes a fresh DocumentBuilder from it, so the features
	 * set below apply to every file read.
	 */
	private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	
	// external entities are not resolved when reading configuration files
	static {
		// If the parser rejects either feature, the exception is swallowed and parsing goes on
		// with that parser's default entity handling.
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
	}
	
	/**
	 * Bundle name comes from the package, so here it is "nga.servlet.Message"; keys such as
	 * "m_dup_page" are looked up in it by message().
	 */
	private Resource messageResource = new Resource(getClass().getPackage().getName() + ".Message");
	/**
	 * Target of every add method; replaced by each getModuleInfo call, and included modules also
	 * write into it, so ids must be unique across a module and its includes.
	 */
	private ModuleInfo moduleInfo;
	/**
	 * Keyed by template id; a later definition with the same id updates the existing object
	 * instead of replacing it, and every file parsed by this instance can use it.
	 */
	private Map<String, TemplateInfo> templateInfoMap = new HashMap<String, TemplateInfo>();

	/**
	 * The modules this instance has read, each read once.
	 */
	private Set<String> readModules = new HashSet<String>();
	
	public RequestConfigInitializer() {}
	
	/**
	 * The web application's conf/template.xml is parsed under this module's name before the module
	 * is marked as read; any failure there, such as a missing file, is wrapped in a
	 * ServletException.
	 */
	public ModuleInfo getModuleInfo(String moduleName, ServletConfig config, ServletContext context, char resourceTag)
		throws ServletException {
		
		moduleInfo = new ModuleInfo(moduleName, resourceTag);
		
		try {
			initModuleInfo(moduleName, new File(context.getRealPath("conf"), "template.xml"), config, context);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
		readModuleInfo(moduleName, config, context);
		return moduleInfo;
		
	}
	
	private void readModuleInfo(String moduleName, ServletConfig config, ServletContext context)
		throws ServletException {
		
		// A module included again, or through a cycle, adds nothing more.
		if (!readModules.add(moduleName)) {
			return;
		}

		// getConfigFile throws ConfigurationException unwrapped when nothing matches, so that
		// failure escapes without the ServletException wrapper.
		File[] configFiles = getConfigFile(moduleName, config, context);

		for (int i = 0; i < configFiles.length; i++) {
			try {
				// The first failing file stops reading; errors from nested includes arrive as
				// ServletException and are wrapped again here.
				initModuleInfo(moduleName, configFiles[i], config, context);	
					
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		
	}
	
	/**
	 * Example: CONFIG_DIR "/WEB-INF/conf" and module "shop" give directory "shop/WEB-INF/conf";
	 * with no CONFIG_DIR it is "shop/conf".
	 */
	private File[] getConfigFile(String moduleName, ServletConfig config, ServletContext context) {
				
		String configDir = config.getInitParameter(CongaServlet.CONFIG_DIR);
		
		// Checking the length first keeps charAt(0) below from failing on an empty parameter.
		if (configDir == null || configDir.length() == 0) {
			configDir = "conf";
		}
		
		if (configDir.charAt(0) == '/' || configDir.charAt(0) == '\\') {
			configDir = configDir.substring(1);
		}

		configDir = moduleName + "/" + configDir;
		
		String configFile = config.getInitParameter(CongaServlet.CONFIG_FILE);

		if (configFile == null) {
			configFile = "*request-config.xml";
		}

		// Only the first '*' splits the pattern; for "app-*.xml" prefix is "app-" and suffix
		// ".xml".
		int starIndex = configFile.indexOf('*');
		// A pattern starting with '*' (starIndex 0) or holding no '*' (starIndex -1) has no
		// prefix.
		final String prefix = starIndex > 0 ? configFile.substring(0, starIndex) : null;
		// Without a '*', substring(0) keeps the whole pattern as suffix, so names must end with
		// it; a trailing '*' leaves no suffix.
		final String suffix = starIndex < configFile.length() - 1 ? configFile.substring(starIndex + 1) : null;
		
		File dir = new File(context.getRealPath(configDir));

		// listFiles returns null when the directory does not exist or cannot be read; the filter
		// checks names only, so directories can match, and the order of the result is not fixed.
		File[] listed = dir.listFiles(
			new FilenameFilter() {
				public boolean accept(File d, String name) {
					if (prefix != null) {
						if (!name.startsWith(prefix)) {
							return false;
						}
					}
					if (suffix != null) {
						if (!name.endsWith(suffix)) {
							return false;
						}
					}
					return true;
				}
			}
		);
		
		// template.xml is put first so its templates exist before the other files use them.
		File template = new File(dir, "template.xml");
		File[] files;
		if (listed != null && template.exists()) {
			files = new File[listed.length + 1];
			files[0] = template;
			if (listed.length > 0) {
				System.arraycopy(listed, 0, files, 1, listed.length);				
			}
		} else {
			files = listed;
		}
		
		
		// Reached when the directory is missing or nothing matched; the message shows the
		// directory and the pattern.
		if (files == null || files.length == 0) {
			throw new ConfigurationException(message("m_not_found_config_file", dir + File.separator + configFile));
		}
		
		return files;
	}
	
	private void initModuleInfo(String moduleName, File file, ServletConfig config, ServletContext context)
		throws ConfigurationException, IOException, SAXException, ParserConfigurationException, ServletException {
				
		// Includes are read before this file's templates and entries, so included templates,
		// resources and pages are already present; templates come before entries so
		// initConfigurationInfo can find them.
		Document doc = builderFactory.newDocumentBuilder().parse(file);
		
		includeModule(moduleName, doc, config, context);

		initTemplateInfo(doc);
		
		// getElementsByTagName searches the whole document at any depth; only the first module
		// element's auth is used.
		NodeList list = doc.getElementsByTagName("module");
		
		if (list.getLength() > 0) {
			Node node = list.item(0);
			String auth = getValue(node.getAttributes(), "auth");
			if (auth != null) {
				moduleInfo.setAuth(auth);
			}
		}
		
		addResourceInfo(doc);
		addPageInfo(doc);
		addRequestInfo(doc);
		
	}
	
	/**
	 * Each included module is read in full, with its own includes, before the including file's
	 * templates and entries. Only a module including itself is rejected here; a module read
	 * before is skipped.
	 */
	private void includeModule(String moduleName, Document doc, ServletConfig config, ServletContext context)
		throws ServletException {
		
		NodeList list = doc.getElementsByTagName("include");
		
		for (int i = 0; i < list.getLength(); i++) {
			
			Node node = list.item(i);
			NamedNodeMap attr = node.getAttributes();
			
			String module = getValue(attr, "module");
			
			if (module == null) {
				throw new ConfigurationException(message("m_null_include_module"));
			}
			
			if (moduleName.equals(module)) {
				throw new ConfigurationException(message("m_cannot_include_own_module", moduleName));
			}
			
			// The module is marked in readModules before its files are read, so a cycle such as A
			// including B including A stops when B reaches A again.
			readModuleInfo(module, config, context);
		}
		
	}
	
	private void initTemplateInfo(Document doc) {
		
		NodeList list = doc.getElementsByTagName("template");
		
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			initTemplateInfo(node);

		}

	}	
	
	/**
	 * Builds or extends the template with this id. A base named by "extends" must already be
	 * defined, earlier in this file or in a file parsed before.
	 */
	private void initTemplateInfo(Node node) {
		
		NamedNodeMap attr = node.getAttributes();
		
		String id = getValue(attr, "id");
		
		if (id == null) {
			throw new ConfigurationException(message("m_null_template_id"));
		}
		
		TemplateInfo templateInfo = templateInfoMap.get(id);
		
		if (templateInfo == null) {
			templateInfo = new TemplateInfo(id);
			templateInfoMap.put(id, templateInfo);
		}
		
		String base = getValue(attr, "extends");
		
		if (base != null) {
			
			TemplateInfo baseTemplateInfo = templateInfoMap.get(base);
			
			if (baseTemplateInfo == null) {
				throw new ConfigurationException(message("m_null_template_base", id, base));
			}
			
			templateInfo.update(baseTemplateInfo);
			
		}
		
		// Only these child names are used; other children and text nodes are ignored.
		NodeList nlist = node.getChildNodes();
		
		for (int i = 0; i < nlist.getLength(); i++) {
			
			Node child = nlist.item(i);
			
			String name = child.getNodeName();
			
			if ("target".equals(name)) {
				
				TargetInfo targetInfo = templateInfo.getTargetInfo();
								
				addAttributes(targetInfo, child.getAttributes());
				
				NodeList children = child.getChildNodes();
						
				// Whitespace text counts as a child node, so a target with only whitespace inside
				// still gets an empty child list.
				if (children != null && children.getLength() > 0) {
					targetInfo.setChildren(new TargetInfoList());
					initTarget(targetInfo.getChildren(), children);
				}
										
			} else if ("property".equals(name)) {
							
				addAttributes(templateInfo.getPropertyInfo(), child.getAttributes());
				
			} else if ("result".equals(name)) {

				addAttributes(templateInfo.getResultInfo(), child.getAttributes());
			
			} else if ("on-error".equals(name)) {

				addAttributes(templateInfo.getOnErrorInfo(), child.getAttributes());
				
			} else if ("on-forwarding".equals(name)) {

				addAttributes(templateInfo.getOnForwardingInfo(), child.getAttributes());
				
			} else if ("parameter".equals(name)) {

				addAttributes(templateInfo.getParameterInfo(), child.getAttributes());
				
			}
									
		}
		
	}
	
	/**
	 * Copies every attribute verbatim; a key already present, for example from a template, is
	 * overwritten.
	 */
	private void addAttributes(ConfigurationMap info, NamedNodeMap attr) {
		for (int i = 0; i < attr.getLength(); i++) {
			Node n = attr.item(i);
			info.put(n.getNodeName(), n.getNodeValue());
		}
	}
	
	private void addResourceInfo(Document doc) {
		
		NodeList list = doc.getElementsByTagName("resource");
		
		for (int i = 0; i < list.getLength(); i++) {
			
			Node node = list.item(i);
			
			ResourceInfo resourceInfo = getResourceInfo(node);
			
			// setResourceInfo returns the previous entry, so a non-null result means the id was
			// already defined by this or an earlier file.
			if (moduleInfo.setResourceInfo(resourceInfo.getId(), resourceInfo) != null) {
				throw new ConfigurationException(message("m_dup_resource", resourceInfo.getId()));
			}
						
		}
		
	}
	
	private ResourceInfo getResourceInfo(Node node) {
		
		NamedNodeMap attr = node.getAttributes();
		
		String id = getValue(attr, "id");
		
		if (id == null) {
			throw new ConfigurationException(message("m_null_resource_id"));
		}
		
		String cls = getValue(attr, "class");
		
		if (cls == null) {
			throw new ConfigurationException(message("m_null_resource_class"));
		}
		
		// The parent attribute is optional and passes null when absent.
		return new ResourceInfo(id, cls, getValue(attr, "parent"));
		
	}
	
	private void addPageInfo(Document doc) {

		NodeList list = doc.getElementsByTagName("page");

		for (int i = 0; i < list.getLength(); i++) {

			Node node = list.item(i);

			PageInfo pageInfo = getPageInfo(node);

			if (moduleInfo.setPageInfo(pageInfo.getId(), pageInfo) != null) {
				throw new ConfigurationException(message("m_dup_page", pageInfo.getId()));
			}

		}

	}
	
	@SuppressWarnings("unchecked")
	private PageInfo getPageInfo(Node node) 
		throws ConfigurationException {

		NamedNodeMap attr = node.getAttributes();

		String id = getValue(attr, "id");

		if (id == null) {
			throw new ConfigurationException(message("m_null_page_id"));
		}

		PageInfo pageInfo = new PageInfo(id);

		String cls = getValue(attr, "class");

		if (cls == null) {
			throw new ConfigurationException(message("m_null_page_class"));
		}
		
		try {
			// Loading the class here makes a missing page class fail at configuration time rather
			// than at request time.
			pageInfo.setPageClass(Class.forName(cls));
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(message("m_class_not_found", cls), e);
		}

		return pageInfo;

	}
	
	private void addRequestInfo(Document doc) {

		NodeList list = doc.getElementsByTagName("request");

		for (int i = 0; i < list.getLength(); i++) {

			Node node = list.item(i);

			RequestInfo requestInfo = getRequestInfo(node);

			// Unlike resources and pages there is no duplicate check; getRequestInfo reuses an
			// existing entry, so repeated request ids merge.
			moduleInfo.setRequestInfo(requestInfo.getId(), requestInfo);

		}
		
	}
	
	@SuppressWarnings("unchecked")
	private RequestInfo getRequestInfo(Node node) 
		throws ConfigurationException {
		
		NamedNodeMap attr = node.getAttributes();
		
		String id = getValue(attr, "id");
		
		if (id == null) {
			throw new ConfigurationException(message("m_null_request_id"));
		}
		
		RequestInfo requestInfo = moduleInfo.getRequestInfo(id);

		if (requestInfo == null) {
			requestInfo = new RequestInfo(id);
		}

		// Set on every element, so a later request element without auth passes null.
		requestInfo.setAuth(getValue(attr, "auth"));
		
		String controller = getValue(attr, "controller");
		
		// The last dot splits class and method: "com.x.Ctl.run" gives class "com.x.Ctl" and method
		// "run"; "run" alone gives no class.
		if (controller != null) {
			int dotIndex = controller.lastIndexOf('.');
			
			if (dotIndex == -1) {
				requestInfo.setController(null, controller);
			} else {

				// Rejects ".run" (dot at 0) and "Ctl." (dot at 3, length 4, 3 > 2); "Ctl.r" passes
				// since 3 > 3 is false.
				if (dotIndex == 0 || dotIndex > controller.length() - 2) {
					throw new ConfigurationException(message("m_invalid_controller_attribute"));
				}
				
				try {
					Class c = Class.forName(controller.substring(0, dotIndex));
					requestInfo.setController(c, controller.substring(dotIndex + 1));
				} catch (ClassNotFoundException e) {
					throw new ConfigurationException(message("m_class_not_found", controller.substring(0, dotIndex)), e);
				}

			}
		}

		requestInfo.setPage(getValue(attr, "page"));

		NodeList nlist = node.getChildNodes();

		for (int i = 0; i < nlist.getLength(); i++) {

			Node child = nlist.item(i);
			String name = child.getNodeName();

			// on-error and on-forwarding use the same result handling as result, each into its own
			// ResultInfo.
			if ("parameter".equals(name)) {
				initParameterInfo(child, requestInfo.getParameterInfo());					
				
			} else if ("result".equals(name)) {
				initResultInfo(child, requestInfo.getResultInfo());					
				
			} else if ("on-error".equals(name)) {
				initResultInfo(child, requestInfo.getOnErrorInfo());
				
			} else if ("on-forwarding".equals(name)) {
				initResultInfo(child, requestInfo.getOnForwardingInfo());
				
			}
			
		}
		
		return requestInfo;
		
	}
	
	@SuppressWarnings("unchecked")
	private ResultInfo initResultInfo(Node node, ResultInfo resultInfo) {
		
		resultInfo.setModuleInfo(moduleInfo);
		
		NamedNodeMap attr = node.getAttributes();

		// Template values go in first so that the element's own attributes, copied below, override
		// them; the "writer" and "template" attributes are also stored as entries.
		initConfigurationInfo(resultInfo, node, attr);

		String writerClass = getValue(attr, "writer");
		
		try {

			if (writerClass != null) {
				resultInfo.setWriter((Class)Class.forName(writerClass));
			}
			
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(message("m_class_not_found", writerClass), e);
		}
		
		addAttributes(resultInfo, attr);
		
		// Each element child becomes a target, whatever its name.
		initTarget(resultInfo.getTargetInfoList(), node.getChildNodes());
		
		return resultInfo;

	}
	
	private void initTarget(TargetInfoList targetInfoList, NodeList nlist) {
		
		for (int i = 0; i < nlist.getLength(); i++) {
			
			Node child = nlist.item(i);
			
			// Skipping non-element nodes drops whitespace and comments; an element's name doubles
			// as its template name when it has no template attribute.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				targetInfoList.add(getTargetInfo(child));
			}
			
		}
		
	}
	
	private TargetInfo getTargetInfo(Node node) {
		
		NamedNodeMap attr = node.getAttributes();
		
		TargetInfo targetInfo = new TargetInfo(moduleInfo);
		
		initConfigurationInfo(targetInfo, node, attr);
		
		addAttributes(targetInfo, attr);
		
		NodeList children = node.getChildNodes();
		
		if (children != null && children.getLength() > 0) {
			targetInfo.setChildren(new TargetInfoList());
			initTarget(targetInfo.getChildren(), children);
		}
		
		return targetInfo;
		
	}
	
	@SuppressWarnings("unchecked")
	private ParameterInfo initParameterInfo(Node node, ParameterInfo parameterInfo)
	{
		parameterInfo.setModuleInfo(moduleInfo);
		// Flags the parameter as defined, since only an explicit parameter element passes through
		// here.
		parameterInfo.setDefined(true);

		NamedNodeMap attr = node.getAttributes();
		
		initConfigurationInfo(parameterInfo, node, attr);
		String parserClass = getValue(attr, "parser");
		
		try {
			if (parserClass != null) {
				parameterInfo.setParser((Class)Class.forName(parserClass));
			}
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(message("m_class_not_found", parserClass), e);
		}
		
		addAttributes(parameterInfo, attr);
		
		initProperty(parameterInfo.getPropertyInfoMap(), node.getChildNodes());

		return parameterInfo;

	}
	
	private void initProperty(PropertyInfoMap propertyMap, NodeList nlist) {
		
		for (int i = 0; i < nlist.getLength(); i++) {
			
			Node child = nlist.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				PropertyInfo propertyInfo = getPropertyInfo(child);
				// A second property with the same name in the same map is rejected.
				if (propertyMap.put(propertyInfo.getName(), propertyInfo) != null) {
					throw new ConfigurationException(message("m_dup_property", propertyInfo.getName()));
				}
				
			}

		}
		
	}
	
	private PropertyInfo getPropertyInfo(Node node) {
		
		NamedNodeMap attr = node.getAttributes();
		
		PropertyInfo propertyInfo = new PropertyInfo(moduleInfo);
		
		initConfigurationInfo(propertyInfo, node, attr);
		
		// The applied template may already supply a name; only when getName() is still null is the
		// name attribute required.
		if (propertyInfo.getName() == null) {
			
			String name = getValue(attr, "name");
			
			if (name == null) {
				throw new ConfigurationException(message("m_null_property_name"));
			}
			
			propertyInfo.setName(name);
			
		}
		
		addAttributes(propertyInfo, attr);
		
		return propertyInfo;
		
	}
	
	private String getValue(NamedNodeMap attr, String name) {
		
		// Non-element nodes have no attribute map, so they yield null; an attribute present but
		// empty yields "".
		if (attr == null) {
			return null;
		}
		
		Node node = attr.getNamedItem(name);
		
		if (node != null) {
			return node.getNodeValue();
		}
		
		return null;
		
	}
	
	private String message(String key, Object... args) {
		
		return messageResource.message(key, args);
		
	}
	
	// applies the template named by the "template" attribute, or by the element name
	private void initConfigurationInfo(ConfigurationMap config, Node node, NamedNodeMap attr) {
		
		// Example: a parameter element without a template attribute looks up the template with id
		// "parameter".
		String template = getValue(attr, "template");
		
		if (template == null) {
			template = node.getNodeName();
		}

		if (template == null) {
			return;
		}

		TemplateInfo templateInfo = templateInfoMap.get(template);

		// An unknown template name is ignored silently, leaving only the element's own attributes.
		if (templateInfo == null) {
			return;
		}

		// Only one section is copied, chosen by the map's type; on-error and on-forwarding maps
		// are ResultInfo, so they receive the template's result section.
		if (config instanceof PropertyInfo) {
			config.putAll(templateInfo.getPropertyInfo());
		} else if (config instanceof TargetInfo) {
			config.putAll(templateInfo.getTargetInfo());
		} else if (config instanceof ResultInfo) {
			config.putAll(templateInfo.getResultInfo());
		} else if (config instanceof ParameterInfo) {
			config.putAll(templateInfo.getParameterInfo());
		}
		
	}
	
}
