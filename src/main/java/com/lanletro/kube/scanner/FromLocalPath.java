/*
 * Loads KubeHandler objects from XML files in one configured local directory and reports each one
 * to a scanner listener. The configure method sets the directory and the file suffix. The scan
 * method wraps the work between listener.begin and listener.end, and calls end even when the
 * directory is unset or missing. scanFileSystem looks only at the directory's direct entries and
 * builds a handler from each matching file.
 */
package com.lanletro.kube.scanner;

import com.lanletro.kube.KubeHandler;
import com.lanletro.kube.handler.CommonHandler;
import com.lanletro.load.Scanner;
import com.anysoft.util.Factory;
import com.anysoft.util.IOTools;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.anysoft.util.Settings;
import com.anysoft.util.XmlTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * 从本地路径扫描并加载KubeHandler
 * 
 */
public class FromLocalPath extends Scanner.Abstract<KubeHandler>{
	/**
	 * root path
	 */
	protected String home;
	
	/**
	 * Only entries whose names end with this string are loaded, compared case-sensitively with
	 * endsWith.
	 */
	protected String suffix = ".xml";
	
	@Override
	public void configure(Properties p) {
		super.configure(p);
		home = PropertiesConstants.getString(p, "path", "",true);
		suffix = PropertiesConstants.getString(p, "suffix", suffix,true);
	}	
	
	@Override
	public void scan(Scanner.Listener<KubeHandler> listener) {
		if (listener != null){
			// The cookie returned by begin is handed back to found for each handler and to end,
			// tying them to this scan.
			Object cookie = listener.begin(this.getId());
			if (StringUtils.isNotEmpty(home)){
				LOG.info("Scan kube handler in {}",home);
				File root = new File(home);
				if (root.exists() && root.isDirectory()){
					scanFileSystem(home,root,listener,cookie);
				}
			}
			listener.end(cookie,this.getId());
		}
	}
	
	protected void scanFileSystem(String path,File file,Scanner.Listener<KubeHandler> listener,Object cookie){
		Factory<KubeHandler> f = new Factory<KubeHandler>();
		
 		File [] files = file.listFiles();
 		
 		for (File item:files){
 			if (item.getName().endsWith(suffix)){
 				LOG.info("Found kube handler : {}",item.getName());
 				KubeHandler handler = loadFromFile(item,f);
 				if (handler != null && listener != null){
 					listener.found(cookie, handler);
 				}
 			}
 		}		
	}

	protected KubeHandler loadFromFile(File file,Factory<KubeHandler> f){
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			Document doc = XmlTools.loadFromInputStream(in);
			// The document's root element is the handler definition, with module as the attribute
			// that names its class and CommonHandler as the default class.
			return f.newInstance(doc.getDocumentElement(), Settings.get(),"module", CommonHandler.class.getName());
		} catch (Exception ex){
			// A file that cannot be read, parsed or instantiated is logged and yields null, so it
			// is skipped and the loop moves on to the next file.
			LOG.error("Can not create kube handler :{}", file.getPath());
			return null;
		} finally {
			IOTools.close(in);
		}
	}
	
}
