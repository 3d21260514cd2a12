package de.valrovik.test;

import de.valrovik.lib.MapSettings;
import de.valrovik.lib.info.PoiRepository;
import de.valrovik.stubs.engine.ShadowJNIGlue;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Run by Robolectric after each test (a service in META-INF/services): the state that outlives
 * an Application starts afresh, as in a new process: the engine stand-in, the app's singletons
 * (the POIs read from the engine; the settings' listeners, the Applications of the tests before)
 * and the update URL setting.
 */
public class ProcessReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowJNIGlue.reset();
        ReflectionHelpers.setStaticField(PoiRepository.class, "instance", null);
        ((Set<?>) ReflectionHelpers.getField(MapSettings.getInstance(), "listeners")).clear();
        System.clearProperty("updateBaseUrl");
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
