package de.valrovik.lib.ui;

import androidx.fragment.app.Fragment;

/**
 * Provides a discrete number of pages to display as fragments with a title.
 * This is used to provide the content of an intro slider.
 */
public interface PageProvider {
    /**
     * @return the number of pages.
     */
    int getPageCount();

    /**
     * Returns the title for the given page.
     * @param page index of the page [0..pageCount-1].
     * @return the title for the given page.
     */
    int getPageTitle(int page);

    /**
     * Returns the page for the given position.
     * @param position index of the page [0..pageCount-1].
     * @return the page for the given position.
     */
    Fragment getPage(int position);
}
