package de.valrovik.lib.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TriStateTest {

    @Test
    public void clicksToggleOnAndOffAndLeadFromIndeterminateToOn() {
        final TriState check = new TriState(RuntimeEnvironment.getApplication(), null);
        final List<TriState.State> states = new ArrayList<>();
        check.setOnStateChangeListener((view, state) -> states.add(state));

        check.performClick();
        check.performClick();
        check.setState(TriState.State.Indeterminate);
        check.performClick();

        assertEquals(Arrays.asList(TriState.State.On, TriState.State.Off, TriState.State.Indeterminate, TriState.State.On),
                states);
    }
}
