// Stand-in for the host framework's Scanner, written for this plug-in's calls.
package com.lanletro.load;

import com.anysoft.util.Configurable;
import com.anysoft.util.Factory;
import com.anysoft.util.IOTools;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.anysoft.util.XMLConfigurable;
import com.anysoft.util.XmlElementProperties;
import com.anysoft.util.XmlTools;

import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds objects and hands each to a listener.
 */
public interface Scanner<T> extends XMLConfigurable {
	void scan(Listener<T> listener);

	interface Listener<T> {
		Object begin(String scannerId);

		void found(Object cookie, T data);

		void end(Object cookie, String scannerId);
	}

	abstract class Abstract<T> implements Scanner<T>, Configurable {
		protected static final Logger LOG = LoggerFactory.getLogger(Scanner.class);

		protected String id;

		public String getId() {
			return id;
		}

		@Override
		public void configure(Element e, Properties p) {
			configure(new XmlElementProperties(e, p));
		}

		@Override
		public void configure(Properties p) {
			id = PropertiesConstants.getString(p, "id", getClass().getSimpleName(), true);
		}
	}

	/**
	 * The children of the configuration element tagged getObjectXmlTag(), each made from its module
	 * attribute, else getObjectDftClass().
	 */
	abstract class XmlResource<T> extends Abstract<T> {
		protected Element element;

		protected Properties props;

		protected abstract String getObjectXmlTag();

		protected abstract String getObjectDftClass();

		@Override
		public void configure(Element e, Properties p) {
			element = e;
			props = new XmlElementProperties(e, p);
			configure(props);
		}

		protected Element getRoot() {
			return element;
		}

		@Override
		public void scan(Listener<T> listener) {
			Object cookie = listener.begin(getId());
			Element root = getRoot();
			Factory<T> f = new Factory<T>();
			for (Node n = root == null ? null : root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && n.getNodeName().equals(getObjectXmlTag())) {
					try {
						listener.found(cookie, f.newInstance((Element) n, props, "module", getObjectDftClass()));
					} catch (Exception ex) {
						LOG.error("Can not create object from {}: {}", getObjectXmlTag(), ex.getMessage());
					}
				}
			}
			listener.end(cookie, getId());
		}
	}

	/**
	 * The same as XmlResource, from the root element of the XML file that the src attribute names.
	 */
	abstract class OutterXmlResource<T> extends XmlResource<T> {
		@Override
		protected Element getRoot() {
			String src = PropertiesConstants.getString(props, "src", "");
			InputStream in = null;
			try {
				in = new FileInputStream(src);
				return XmlTools.loadFromInputStream(in).getDocumentElement();
			} catch (Exception ex) {
				LOG.error("Can not load xml file: {}", src);
				return null;
			} finally {
				IOTools.close(in);
			}
		}
	}
}
