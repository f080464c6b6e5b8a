/*
 * Stand-in for ca.reachable.castor.util.pkg.CastorPackageFactory (another module, which cannot
 * be had): builds the requested package class from the context's descriptor
 * (Package.CFG_DESCRIPTOR, etc/package.xml), read with the JDK's XML parser:
 *   <package name="N" description="D">
 *     <item name="N" description="D" class="optional PackageItemImpl subclass"/>
 *   </package>
 * The package class and item classes are built by their (String name, String description)
 * constructors.
 */
package ca.reachable.castor.util.pkg;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ca.pelvirex.util.pkg.Package;
import ca.pelvirex.util.pkg.PackageContext;
import ca.pelvirex.util.pkg.PackageFactory;
import ca.pelvirex.util.pkg.PackageImpl;
import ca.pelvirex.util.pkg.PackageItem;
import ca.pelvirex.util.pkg.PackageItemImpl;
import ca.pelvirex.util.pkg.PackageLoadException;

public class CastorPackageFactory extends PackageFactory {

	protected Package doLoadPackage(Class pkgClass, PackageContext fromContext) throws PackageLoadException {
		URL descriptor = null;
		try {
			descriptor = fromContext.getRelativeURL(Package.CFG_DESCRIPTOR.getStringValue());
			URLConnection conn = descriptor.openConnection();
			conn.setUseCaches(false);
			Element root;
			try (InputStream in = conn.getInputStream()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			PackageImpl pkg = (PackageImpl) pkgClass.getConstructor(String.class, String.class)
					.newInstance(root.getAttribute("name"), root.getAttribute("description"));
			NodeList items = root.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				Class<?> itemClass = item.hasAttribute("class")
						? Class.forName(item.getAttribute("class"), true, pkgClass.getClassLoader())
						: PackageItemImpl.class;
				pkg.addItem((PackageItem) itemClass.getConstructor(String.class, String.class)
						.newInstance(item.getAttribute("name"), item.getAttribute("description")));
			}
			return pkg;
		} catch (Exception e) {
			throw new PackageLoadException("Cannot load package descriptor " + descriptor + ": " + e, e);
		}
	}
}
