/*
 * Reads jar manifests for a named class. The class is loaded without being initialized, every
 * class-path resource for its .class file is resolved, and the main manifest of each containing
 * jar is collected. getManifestString flattens these manifests into newline-joined text headed by
 * a timestamp, and can report each jar URL to a consumer supplied by the caller.
 */
package kd.epm.eb.formplugin.others;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.convert.Convert;

public class EpmHelperUtils {

    private static final Log log = LogFactory.getLog(EpmHelperUtils.class);

    /**
     * Uses getResources rather than getResource, so a class packaged in two jars yields two
     * manifests in class-loader order. Resources outside a jar, such as a class directory, are
     * skipped and never reach the consumer. Any failure is logged, and the manifests gathered so
     * far are returned.
     */
    public static List<Manifest> getJarManifestList(Class<?> clazz, Consumer<URL> consumer) {
        List<Manifest> manifestList = new ArrayList<>(1);
        try {
            // Access the URL of the resource containing the given class
            ClassLoader classLoader = clazz.getClassLoader();
            // Builds the resource path from the class name, for example kd.epm.Foo becomes
            // kd/epm/Foo.class.
            String resourceString = clazz.getName().replace('.', '/').concat(".class");
            Enumeration<URL> enumeration = classLoader.getResources(resourceString);
            while (enumeration.hasMoreElements()) {
                URL url = enumeration.nextElement();
                URLConnection urlConnection = url.openConnection();
                // Check if this is a JAR file
                if (urlConnection instanceof JarURLConnection) {
                    JarURLConnection jarURLConnection = (JarURLConnection) urlConnection;
                    JarFile jarFile = jarURLConnection.getJarFile();
                    Manifest manifest = jarFile.getManifest();
                    if (consumer != null) {
                        consumer.accept(url);
                    }
                    jarFile.close();
                    manifestList.add(manifest);
                }
            }
        } catch (Throwable throwable) {
            log.error("EpmHelperUtils.getJarManifestList", throwable);
        }
        return manifestList;
    }

    public static List<Manifest> getJarManifestList(String clazzString, Consumer<URL> consumer)
        throws ClassNotFoundException {
        // Passing false means the inspected class's static initializers do not run. An unknown
        // name throws ClassNotFoundException to the caller.
        return EpmHelperUtils.getJarManifestList(
            Class.forName(clazzString, false, EpmHelperUtils.class.getClassLoader()), consumer);
    }

    /**
     * The output starts with the current time, then one "key: value" line per main attribute of
     * each manifest. On error the lines gathered so far are still joined and returned, so the
     * timestamp line is always present.
     */
    public static String getManifestString(String clazzString, Consumer<URL> consumer) {
        List<String> lineStringList = new ArrayList<>(20);
        try {
            lineStringList.add(LocalDateTime.now().toString());

            List<Manifest> jarManifestList = EpmHelperUtils.getJarManifestList(clazzString, consumer);
            for (Manifest manifest : jarManifestList) {
                Attributes attributes = manifest.getMainAttributes();
                for (Map.Entry<Object, Object> objectEntry : attributes.entrySet()) {
                    lineStringList.add(
                        Convert.toStr(objectEntry.getKey()) + ": " + Convert.toStr(objectEntry.getValue()));
                }
            }
        } catch (Throwable throwable) {
            log.error("EpmHelperUtils.getManifestString", throwable);
        }
        return String.join("\n", lineStringList);
    }

    public static String getManifestString(String clazzString) {
        return getManifestString(clazzString, null);
    }
}
