/*
 * Shows an intro slider whose pages come from a PageProvider set by the injector, falling back to
 * a provider with no pages. A ViewPager2 shows the pages, with tab indicators only when there is
 * more than one. The button advances one page or, on the last page, finishes the intro. Finishing
 * stores a done flag in the app's shared preferences, runs setup steps on the app components and
 * then replaces this screen with NavActivity. The selected page is tracked by a page callback,
 * saved under "page" and restored in onCreate.
 */
package de.valrovik.lib.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.PageProvider;

public class IntroActivity extends BaseActivity {
    private ViewPager2 pager;
    private Button nextButton;
    private IntroPagerAdapter pagerAdapter;
    /**
     * Mirrors the pager's selected position; onSaveInstanceState saves it and onCreate restores
     * it.
     */
    private int currentPage;
    /**
     * Filled by the injector in onCreate; if the injector leaves it null, the default provider is
     * used.
     */
    @Nullable
    PageProvider pageProvider;

    private void finishIntro() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // apply writes the flag in the background, so this step does not block the click.
        preferences.edit().putBoolean(getString(StringResources.keyIntroDone), true).apply();

        AppComponents components = getAppComponent();
        // These steps run in the order shown: stored settings are loaded before the last track is
        // restored and applied after it.
        components.getMapFileManager().migrateStoredKey();
        components.getSettingsStore().load();
        components.getTrackManager().restoreLastTrack();
        components.getSettingsStore().apply();

        // Finishing before starting NavActivity keeps the intro out of the back stack.
        finish();
        startActivity(new Intent(this, NavActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before pageProvider is read, so an injected provider takes precedence
        // over the default.
        AppHolders.getInjector().injectIntroActivity(this);
        if (pageProvider == null)
            pageProvider = new DefaultPageProvider();
        if (savedInstanceState != null)
            currentPage = savedInstanceState.getInt("page");

        setContentView(LayoutRes.activity_intro);
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);

        // Only a positive resource id sets the first title; the default provider returns -1, so
        // the title is left unchanged.
        int firstTitle = pageProvider.getPageTitle(0);
        if (firstTitle > 0)
            getSupportActionBar().setTitle(firstTitle);

        pager = findViewById(IdRes.pagerIntroSlider);
        nextButton = findViewById(IdRes.button);
        TabLayout tabs = findViewById(IdRes.tabs);

        pagerAdapter = new IntroPagerAdapter(this);
        pager.setAdapter(pagerAdapter);

        // With one page or none, the tab row is hidden. The mediator's configuration callback is
        // empty, so the tabs show no text.
        if (pageProvider.getPageCount() > 1) {
            tabs.setVisibility(View.VISIBLE);
            new TabLayoutMediator(tabs, pager, (tab, position) -> {
                // the tabs stay without text.
            }).attach();
        } else {
            tabs.setVisibility(View.GONE);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, positions 0 and 1 advance and position 2 finishes. With the
                // default provider's zero pages, 0 < -1 is false, so the first click finishes at
                // once.
                if (pager.getCurrentItem() < pagerAdapter.getItemCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finishIntro();
                }
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The last page shows OK and every other page shows Next.
                nextButton.setText(position == pagerAdapter.getItemCount() - 1 ?
                        android.R.string.ok : StringResources.next);
                getSupportActionBar().setTitle(pageProvider.getPageTitle(position));
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The callback is registered before this jump, so moving to a restored page also updates
        // the button label, the title and currentPage.
        pager.setCurrentItem(currentPage);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the same key that onCreate reads back.
        outState.putInt("page", currentPage);
    }

    class IntroPagerAdapter extends FragmentStateAdapter {
        public IntroPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Fragments are created through the provider whenever the pager needs a position.
            return pageProvider.getPage(position);
        }

        @Override
        public int getItemCount() {
            return pageProvider.getPageCount();
        }
    }

    class DefaultPageProvider implements PageProvider {
        @Override
        public int getPageCount() {
            // No pages and a non-positive title, so the intro shows nothing and finishes on the
            // first button press.
            return 0;
        }

        @Override
        public int getPageTitle(int page) {
            return -1;
        }

        @Override
        public Fragment getPage(int position) {
            return new Fragment();
        }
    }
}
