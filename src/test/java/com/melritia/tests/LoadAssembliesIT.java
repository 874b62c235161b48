/*
 * Checks the ways an assembly can be loaded: from raw or boxed bytes under a name, by name from
 * the framework, through NAssembly.importAssembly with a path, and by addReference with a name and
 * a path. An unknown name is refused with a set message.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LoadAssembliesIT {

    /**
     * The path of the test library assembly, read from a system property.
     */
    private static final String LIBRARY = System.getProperty("melritia.testLibrary");

    @Test
    public void assembliesLoadFromBytesByNameAndByPath() throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(LIBRARY));
        Melritia.addReference("MelritiaTests", bytes);
        assertEquals("initial", Melritia.New("MelritiaTests.Sample").get("Label"));
        // The same bytes copied into a Byte array are accepted as well.
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }
        Melritia.addReference("MelritiaTests", boxed);

        NAssembly xml = Melritia.reference("System.Xml");
        NObject document = xml.create("System.Xml.XmlDocument");
        document.invoke("LoadXml", "<root><item/><item/></root>");
        // getRef keeps each intermediate result as an NObject so the chain can continue; the two
        // item elements give Count 2.
        assertEquals(2, (int) document.getRef("DocumentElement").getRef("ChildNodes").get("Count"));

        NAssembly library = NAssembly.importAssembly(LIBRARY, Melritia.getGateway());
        assertEquals("initial", library.create("MelritiaTests.Sample").get("Label"));
        // Given the name System.Drawing together with a path, the test then expects Color to
        // resolve.
        Melritia.addReference("System.Drawing", LIBRARY);
        assertEquals("Black", Melritia.getType("System.Drawing.Color").getRef("Black").get("Name"));

        try {
            Melritia.reference("No.Such.Assembly");
            fail("a missing assembly was loaded");
        } catch (MelritiaException e) {
            assertEquals("Assembly 'No.Such.Assembly' cannot be found.", e.getMessage());
        }
    }
}
