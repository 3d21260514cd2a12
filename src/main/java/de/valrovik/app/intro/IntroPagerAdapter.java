/*
 * Supplies the intro pager with its single page: a title string resource and an IntroPageFragment
 * created on first request. The fragment is cached per index, so repeated requests return the same
 * instance.
 */
package de.valrovik.app.intro;

import androidx.fragment.app.Fragment;

import de.valrovik.guide.lappwald.bikern.R;
import de.valrovik.lib.ui.PageProvider;

public class IntroPagerAdapter implements PageProvider {
    int[] titleIds = {R.string.intro_title_1};
    Fragment[] fragments = new Fragment[1];

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int getPageTitle(int position) {
        // An index out of range gives -1 instead of a resource id.
        if (position < 0 || position >= getPageCount()) {
            return -1;
        }

        return titleIds[position];
    }

    @Override
    public Fragment getPage(int position) {
        if (position < 0 || position >= getPageCount()) {
            return null;
        }
        if (fragments[position] == null) {
            fragments[position] = new IntroPageFragment(position);
        }
        return fragments[position];
    }
}
