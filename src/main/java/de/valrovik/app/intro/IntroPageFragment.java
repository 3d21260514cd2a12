/*
 * Shows one intro page by inflating the layout at its given index. The index is kept in the
 * fragment arguments, so a fragment the framework rebuilds through the empty constructor gets it
 * back in onCreate before onCreateView uses it.
 */
package de.valrovik.app.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.valrovik.guide.lappwald.bikern.R;

public class IntroPageFragment extends Fragment {
    final int[] layoutIds = {R.layout.fragment_intro_1};
    private int position;

    public IntroPageFragment() {
    }

    public IntroPageFragment(int position) {
        this.position = position;
        final Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any index outside layoutIds gives no view; with the single entry, only 0 inflates a
        // layout.
        if (position < 0 || position >= layoutIds.length) {
            return null;
        }
        return inflater.inflate(layoutIds[position], container, false);
    }
}
