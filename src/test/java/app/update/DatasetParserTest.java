package app.update;

import de.valrovik.lib.app.UpdateUrlBuilder;
import de.valrovik.stubs.server.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatasetParserTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private File served;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        served = new File(temp.newFolder(), "test/LappwaldBikeRN");
        served.mkdirs();
        server = new UpdateServer(served.getParentFile().getParentFile()).start();
        System.setProperty("updateBaseUrl", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("updateBaseUrl");
    }

    private DatasetParser.Dataset load(String attributes) throws Exception {
        Files.write(new File(served, "dataset.xml").toPath(),
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dataset " + attributes + "/>\n").getBytes(StandardCharsets.UTF_8));
        return new DatasetParser(new UpdateUrlBuilder("LappwaldBikeRN.map.zip"), "LappwaldBikeRN").load();
    }

    @Test
    public void datasetNeedsBuiltDataFileAndSize() throws Exception {
        assertEquals(1717200000000L, load("built=\"1717200000000\" data=\"1717113600000\" file=\"LappwaldBikeRN.map.zip\" size=\"42\"").getBuilt());
        assertNull(load("built=\"1717200000000\" data=\"1717113600000\" file=\"LappwaldBikeRN.map.zip\""));
        assertNull(load("built=\"1717200000000\" file=\"LappwaldBikeRN.map.zip\" size=\"42\""));
        assertNull(load("built=\"June\" data=\"1717113600000\" file=\"LappwaldBikeRN.map.zip\" size=\"42\""));
    }
}
