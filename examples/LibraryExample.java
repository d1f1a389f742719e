/*
 * Lays out a module tree under a temporary folder (spatial.properties, bootstrap.properties and
 * wrapper.conf) and points the library at it through system properties. It then calls each library
 * entry point in turn and prints what it returns. All of the setup comes before the first call, so
 * every call that reads the module folder or the pool and cache system properties finds them
 * already in place. The repository calls run last, in a fixed order: configure the local
 * repository, push an admin security context, log in, log out, then shut down.
 */
import com.g1.dcg.component.remote.ProductResourceSpecification;
import com.g1.dcg.license.LicenseFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.mapinfo.midev.coordsys.CodeSet;
import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.repository.Repository;
import com.mapinfo.midev.repository.Session;
import com.mapinfo.midev.security.SecurityContext;
import com.mapinfo.midev.security.SecurityContextHolder;
import com.mapinfo.midev.util.Code;
import com.mapinfo.midev.xml.mws.INamedResourceWriter;
import com.pb.spectrum.spatial.PropertiesWithName;
import com.pb.spectrum.spatial.Property;
import com.pb.spectrum.spatial.XMLMapAdapter;
import com.pb.spectrum.spatial.common.CommonUtil;
import com.pb.spectrum.spatial.common.RemoteJavaProperties;
import com.pb.spectrum.spatial.common.SpatialServiceType;
import com.pb.spectrum.spatial.common.license.LicenseChecker;
import com.pb.spectrum.spatial.common.util.SpatialPoolSizeManager;
import com.pb.spectrum.spatial.common.util.SpatialUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.LoggerFactory;

/**
 * Makes the library's calls on a module folder laid out in a temporary folder and prints what each returned.
 * Run after the build: java -cp "target/classes:target/lib/*" examples/LibraryExample.java
 */
public class LibraryExample {

    /**
     * JAXB root element whose single map field is written and read through XMLMapAdapter;
     * LibraryTest shows that adapter producing entries/entry/key/value elements.
     */
    @XmlRootElement
    public static class Layers {
        @XmlJavaTypeAdapter(XMLMapAdapter.class)
        public Map<String, List<String>> layers;
    }

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("spatial-example");
        // The module lives at server/modules/spatial, and the later lookups are made relative to
        // that layout.
        Path spatial = Files.createDirectories(root.resolve("server/modules/spatial"));
        // Expected flags, traced: acl.enable=false makes isAclDisabled true, acl.check=true makes
        // isAclCheckDisabled false, and wfs.filterResponse=true turns the WFS filter on. The value
        // no leaves the WMS filter off, since CommonUtilTest shows that only a true value counts.
        Files.writeString(spatial.resolve("spatial.properties"),
                "spatial.security.acl.enable=false\nspatial.security.acl.check=true\nwfs.filterResponse=true\nwms.filterResponse=no\n");
        // The relative repository.home is resolved against the spatial folder; CommonUtilTest
        // finds repository.xml under it after configureLocalRepository.
        Files.writeString(spatial.resolve("bootstrap.properties"), "repository.home=repository\n");
        Path wrapper = Files.createDirectories(root.resolve("server/bin/wrapper"));
        // setupDefaultPrecision takes the -D option from this file and sets the system property
        // only when the value is true; CommonUtilTest shows false leaves it unset.
        Files.writeString(wrapper.resolve("wrapper.conf"),
                "wrapper.java.additional.1=-Dcom.pb.midev.service.output.geometry.useprecision=true\n");
        // The property names the parent of spatial, that is server/modules, not the spatial folder
        // itself.
        System.setProperty("g1.server.modules.dir", spatial.getParent().toString());
        // These three keys come back through RemoteJavaProperties with their prefixes stripped, as
        // capacity=200, maxTotal=30 and maxActive=15 in the cache, file pool and database pool
        // configs.
        System.setProperty("repository.cache.capacity", "200");
        System.setProperty("pool.file.maxTotal", "30");
        System.setProperty("pool.database.maxActive", "15");

        System.out.println("isAclDisabled: " + CommonUtil.isAclDisabled() + ", isAclCheckDisabled: " + CommonUtil.isAclCheckDisabled()
                + ", isWFSFilterEnabled: " + CommonUtil.isWFSFilterEnabled() + ", isWMSFilterEnabled: " + CommonUtil.isWMSFilterEnabled());
        CommonUtil.setupDefaultPrecision();
        System.out.println("useprecision: " + System.getProperty("com.pb.midev.service.output.geometry.useprecision"));

        RemoteJavaProperties remote = RemoteJavaProperties.getInstance();
        System.out.println("bootstrap: " + remote.getRepositoryBootstrap() + ", cache: " + remote.getRepositoryCacheConfig()
                + ", file pool: " + remote.getFileHandlerPoolConfig() + ", database pool: " + remote.getDatabaseConnectionPoolConfig());
        System.out.println("WFS configuration: " + RemoteJavaProperties.getWFSConfigFile() + ", property: "
                + SpatialServiceType.WFS.createProperty("enabled"));

        Properties javaProperties = new Properties();
        javaProperties.setProperty("a", "1");
        List<Property> list = SpatialUtil.toPropertyList(javaProperties);
        ListMultimap<String, String> multimap = ArrayListMultimap.create();
        multimap.put("b", "2");
        multimap.put("b", "3");
        // Three properties in all: the multimap gives one Property per value. In toJavaProperties
        // the later b wins, so b ends as 3.
        list.addAll(SpatialUtil.toPropertyList(multimap));
        System.out.println("toPropertyList: " + list.size() + " properties, toJavaProperties: " + SpatialUtil.toJavaProperties(list));

        INamedResourceWriter<String> writer = (name, xml) -> {
            xml.writeStartElement("NamedLayer");
            xml.writeCharacters(name);
            xml.writeEndElement();
        };
        // getContent returns the UTF-8 bytes of a whole XML document, declaration included, ending
        // in <NamedLayer>World</NamedLayer>.
        System.out.println("getContent: " + new String(SpatialUtil.getContent(writer, "World"), StandardCharsets.UTF_8));
        // The EPSG code is preferred over the MapInfo one, so this prints epsg:4326.
        System.out.println("getSRSName: " + SpatialUtil.getSRSName(new CoordSys(new CodeSet(new Code("mapinfo", "mapinfo:1"), new Code("epsg", "4326")))));

        Path backup = Files.createDirectories(root.resolve("backup"));
        Files.writeString(backup.resolve("cache.properties"), "capacity=900\nadded=yes\n");
        Files.writeString(spatial.resolve("cache.properties"), "capacity=500\n");
        // The backup value 900 replaces 500. Because the last argument is true, the backup-only
        // key added=yes is copied in as well.
        SpatialUtil.upgradePropertyFile(backup.toString(), spatial.toString(), "cache.properties", LoggerFactory.getLogger("example"), true);
        System.out.println("upgradePropertyFile: " + Files.readString(spatial.resolve("cache.properties")).trim().replace('\n', ' '));

        Layers layers = new Layers();
        layers.layers = Map.of("roads", List.of("major", "minor"));
        StringWriter xml = new StringWriter();
        JAXB.marshal(layers, xml);
        System.out.println("XMLMapAdapter: " + xml.toString().replaceAll("\\s+", " ") + " read back: "
                + JAXB.unmarshal(new StringReader(xml.toString()), Layers.class).layers);

        // Names are ignored and values compare without regard to case, so this prints true.
        System.out.println("PropertiesWithName equal: "
                + new PropertiesWithName("one", Map.of("k", "Value")).equals(new PropertiesWithName("two", Map.of("k", "VALUE"))));

        // Only logs the pool size against the processor count; LibraryTest shows a size of 1
        // drawing a warning and 6 an info line.
        new SpatialPoolSizeManager(new ProductResourceSpecification(4));

        try {
            LicenseChecker.checkLicense(new LicenseFactory());
            System.out.println("checkLicense: passed");
        } catch (RuntimeException e) {
            System.out.println("checkLicense refused: " + e.getMessage());
        }

        CommonUtil.configureLocalRepository();
        // Repository.login takes its credentials from the security contexts, so this push must
        // come before the login.
        SecurityContextHolder.getSecurityContexts().add(new SecurityContext("admin", "admin".getBytes(StandardCharsets.UTF_8)));
        Session session = Repository.login();
        System.out.println("Repository.login: " + session.getJCRSession().getUserID() + " on "
                + session.getJCRSession().getRepository().getDescriptor(javax.jcr.Repository.REP_NAME_DESC));
        Repository.logout(session);
        // Shutdown closes the local repository so the JVM can exit with its files released.
        Repository.shutdown();
    }
}
