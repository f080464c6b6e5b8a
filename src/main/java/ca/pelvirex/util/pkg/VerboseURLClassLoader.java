/*
 * A URLClassLoader whose toString lists its own URLs and walks up the parent chain. It names each
 * parent and also lists the URLs of any parent that is a URLClassLoader.
 */
package ca.pelvirex.util.pkg;

import java.net.URL;
import java.net.URLClassLoader;

public class VerboseURLClassLoader extends URLClassLoader
{
    public VerboseURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public String toString() {
        String urls = dumpURLClassloader(this);
        for(ClassLoader parent = this.getParent();parent != null;parent = parent.getParent()){
            urls += "\nparent: "+parent.getClass().getName();
            if(URLClassLoader.class.isAssignableFrom(parent.getClass()))
                urls += "\n" + dumpURLClassloader((URLClassLoader)parent);
        }
        return urls;
    }

    private String dumpURLClassloader(URLClassLoader loader) {
        String urlStr = loader.getClass().getName()+" with urls:\n";
        URL[] urls = loader.getURLs();
        for(int i=0;i<urls.length;i++){
            urlStr+="  "+urls[i];
            // A comma and newline go between entries but not after the last, for example two URLs
            // give "  a,\n  b".
            if((i+1)<urls.length)urlStr+=",\n";
        }
        return urlStr;
    }

}
