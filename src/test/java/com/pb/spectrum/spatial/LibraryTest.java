/*
 * Tests the library calls that need no repository, one behaviour per test: property list
 * conversion, XML content writing, SRS naming, JAXB map adapting, PropertiesWithName equality, the
 * license refusal and the pool size log. Each test builds its own inputs, so no test depends on
 * another. Only the pool size test touches shared state: it swaps System.err to read the log and
 * restores it in a finally block.
 */
package com.pb.spectrum.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.component.remote.ProductResourceSpecification;
import com.g1.dcg.license.LicenseFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.mapinfo.midev.coordsys.CodeSet;
import com.mapinfo.midev.coordsys.CoordSys;
import com.mapinfo.midev.util.Code;
import com.mapinfo.midev.xml.mws.INamedResourceWriter;
import com.pb.spectrum.spatial.common.license.LicenseChecker;
import com.pb.spectrum.spatial.common.util.SpatialPoolSizeManager;
import com.pb.spectrum.spatial.common.util.SpatialUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.junit.Test;

/**
 * The library calls that need no repository.
 */
public class LibraryTest {

    /**
     * Same JAXB root as the example, so the adapter is tested through JAXB.marshal and
     * JAXB.unmarshal rather than called directly.
     */
    @XmlRootElement
    public static class Layers {
        @XmlJavaTypeAdapter(XMLMapAdapter.class)
        public Map<String, List<String>> layers;
    }

    @Test
    public void propertyListsConvertBothWays() {
        Properties properties = new Properties();
        properties.setProperty("a", "1");
        List<Property> list = SpatialUtil.toPropertyList(properties);
        ListMultimap<String, String> multimap = ArrayListMultimap.create();
        multimap.put("b", "2");
        multimap.put("b", "3");
        // Two values under one key give two Property entries, not one.
        List<Property> repeated = SpatialUtil.toPropertyList(multimap);
        assertEquals(2, repeated.size());
        list.addAll(repeated);
        // Where keys repeat, the later Property wins: b is 2 and then 3, and ends as 3.
        Properties back = SpatialUtil.toJavaProperties(list);
        assertEquals("1", back.getProperty("a"));
        assertEquals("3", back.getProperty("b"));
        // A null list gives empty Properties rather than an exception.
        assertTrue(SpatialUtil.toJavaProperties(null).isEmpty());
    }

    @Test
    public void getContentReturnsTheWrittenDocument() {
        INamedResourceWriter<String> writer = (name, xml) -> {
            xml.writeStartElement("NamedLayer");
            xml.writeCharacters(name);
            xml.writeEndElement();
        };
        String content = new String(SpatialUtil.getContent(writer, "World & Sea"), StandardCharsets.UTF_8);
        assertTrue(content, content.startsWith("<?xml"));
        // The & in the name comes back as &amp;, so the written characters go through XML
        // escaping.
        assertTrue(content, content.endsWith("<NamedLayer>World &amp; Sea</NamedLayer>"));
    }

    @Test
    public void srsNamePrefersEpsgThenMapInfo() {
        Code mapinfo = new Code("mapinfo", "mapinfo:1");
        // With both codes present the EPSG one is chosen even though MapInfo is listed first.
        assertEquals("epsg:4326", SpatialUtil.getSRSName(new CoordSys(new CodeSet(mapinfo, new Code("epsg", "4326")))));
        // Without EPSG the MapInfo code is used, its value prefixed with mapinfo:, giving
        // mapinfo:mapinfo:1.
        assertEquals("mapinfo:mapinfo:1", SpatialUtil.getSRSName(new CoordSys(new CodeSet(new Code("other", "1"), mapinfo))));
        assertNull(SpatialUtil.getSRSName(new CoordSys(new CodeSet(new Code("other", "1")))));
    }

    @Test
    public void mapAdapterMarshalsAndUnmarshalsWithJaxb() {
        Layers layers = new Layers();
        // A LinkedHashMap keeps roads first, so the fragment checked below is the first entry
        // written.
        layers.layers = new LinkedHashMap<>();
        layers.layers.put("roads", Arrays.asList("major", "minor"));
        layers.layers.put("rivers", Collections.singletonList("all"));
        StringWriter xml = new StringWriter();
        JAXB.marshal(layers, xml);
        // Collapsing whitespace between tags makes the match independent of the marshaller's
        // indentation.
        String compact = xml.toString().replaceAll(">\\s+<", "><");
        assertTrue(compact, compact.contains("<entries><entry><key>roads</key><value>major</value><value>minor</value></entry>"));
        // Map.equals compares contents only, so whatever map type unmarshal builds still equals
        // the LinkedHashMap.
        assertEquals(layers.layers, JAXB.unmarshal(new StringReader(xml.toString()), Layers.class).layers);
    }

    @Test
    public void propertiesWithNameCompareValuesIgnoringCaseAndNotNames() {
        Map<String, String> upper = Collections.singletonMap("k", "VALUE");
        assertEquals(new PropertiesWithName("one", Collections.singletonMap("k", "value")), new PropertiesWithName("two", upper));
        // equals ignores names, so hashCode must ignore them too for the two objects to agree.
        assertEquals(new PropertiesWithName("one", Collections.singletonMap("k", "value")).hashCode(), new PropertiesWithName("two", upper).hashCode());
        // Key case still matters: K and k differ even with equal values.
        assertFalse(new PropertiesWithName("one", Collections.singletonMap("K", "VALUE")).equals(new PropertiesWithName("one", upper)));
        Map<String, String> nullValue = new HashMap<>();
        nullValue.put("k", null);
        // Null values under different keys are unequal, so keys are compared even when the values
        // are null.
        assertFalse(new PropertiesWithName("one", nullValue).equals(new PropertiesWithName("one", Collections.singletonMap("x", null))));
        // Two null maps are equal whatever the names.
        assertEquals(new PropertiesWithName("one", null), new PropertiesWithName("two", null));
    }

    @Test
    public void licenseCheckIsRefusedByTheLicenceServer() {
        try {
            LicenseChecker.checkLicense(new LicenseFactory());
            fail("the licence stand-in grants nothing");
        } catch (RuntimeException e) {
            // The check must surface the refusal as a RuntimeException carrying this exact
            // message.
            assertEquals("LicenseException: The Spatial and Routing Module is not included in the license.", e.getMessage());
        }
    }

    @Test
    public void poolSizeManagerLogsThePoolAgainstTheCores() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The logger writes to standard error, so the log is captured by swapping System.err until
        // finally puts it back.
        System.setErr(new PrintStream(log, true));
        try {
            // A size of 0 is reported as not available instead of being compared with the cores.
            new SpatialPoolSizeManager(new ProductResourceSpecification(0));
            new SpatialPoolSizeManager(new ProductResourceSpecification(1));
            new SpatialPoolSizeManager(new ProductResourceSpecification(6));
        } finally {
            System.setErr(err);
        }
        // Each logged size is followed by /N], where N is this machine's processor count.
        String cores = "/" + Runtime.getRuntime().availableProcessors() + "]";
        String text = log.toString();
        assertTrue(text, text.contains("WARN com.pb.spectrum.spatial.common.util.SpatialPoolSizeManager - Remote Component Pool Size was not available."));
        assertTrue(text, text.contains("WARN com.pb.spectrum.spatial.common.util.SpatialPoolSizeManager - Remote Component Pool Size [1" + cores
                + ". A small pool size [1] may cause poor performance."));
        assertTrue(text, text.contains("INFO com.pb.spectrum.spatial.common.util.SpatialPoolSizeManager - Remote Component Pool Size [6" + cores));
    }
}
