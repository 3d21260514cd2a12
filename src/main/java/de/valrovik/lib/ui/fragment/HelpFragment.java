/*
 * Shows in-app help as a collapsible tree. On first creation the fragment reads a raw help
 * resource line by line. Wherever a known "###" marker line appears, it splices in the matching
 * block from a second raw resource, and it drops headings whose [TAG] belongs to a disabled
 * feature. All other lines go to HelpParser, a state machine that turns heading and text lines
 * into calls on a ContentListener; that listener builds HelpItems of depth 0 to 3 and records each
 * HelpContent by id in contentNodes. HelpAdapter shows the finished ExpandableItemList in a
 * TreeView, and links in text rows go through linkHandler; after recreation the tree is rebuilt
 * from the saved contentNodes instead of rereading the resources.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.valrovik.lib.app.AppHolders;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.RawIds;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.IntentNavigator;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.UriListenerRelay;
import de.valrovik.lib.ui.list.BaseSelectableAdapter;
import de.valrovik.lib.ui.list.ExpandableItemList;
import de.valrovik.lib.ui.list.SelectableItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpFragment extends Fragment
{
    private static final String TAG = HelpFragment.class.getSimpleName();

    /**
     * Every HelpAdapter gets this as its link listener; onViewCreated points it at an
     * IntentNavigator, so links tapped in text rows are forwarded there.
     */
    private final UriListenerRelay linkHandler = new UriListenerRelay();
    /**
     * Tags that should be left out when they appear in brackets after a heading marker;
     * addHiddenTag fills it before loadContent runs, and isHidden reads it.
     */
    private final Set<String> hiddenKeys = new HashSet<>();

    /**
     * Tree shown by the adapter; it is assigned either by the listener's build() or by the restore
     * branch of onViewCreated, and stays null until one of them runs.
     */
    private ExpandableItemList<HelpItem> items;
    /**
     * Holds every HelpContent created while parsing, keyed by its item id; it is the only state
     * saved in onSaveInstanceState and the only input when the tree is rebuilt after recreation.
     */
    private SparseArray<HelpContent> contentNodes = new SparseArray<>();

    /**
     * Feature switches, read in onViewCreated right after the injector call; each false one hides
     * its tag, so if none is set, all six tags are hidden because boolean fields default to false.
     */
    boolean infoPointsEnabled;
    boolean touristInfoEnabled;
    boolean stampStatusEnabled;
    boolean elevationEnabled;
    boolean homePosEnabled;
    boolean trackSearchEnabled;


    /**
     * Tree node wrapping one HelpContent; its id is the key it has in contentNodes, and its depth
     * is the content type, where 0 to 2 are headings and 3 is a text leaf.
     */
    private static class HelpItem implements SelectableItem
    {
        private final int id;
        private final HelpContent content;
        private boolean collapsed;

        public HelpItem(int id, HelpContent content)
        {
            this.id = id;
            this.content = content;
            // New and restored items both start collapsed; the collapsed flag is not part of the
            // saved state.
            collapsed = true;
        }

        @Override
        public int getDepth()
        {
            // Depth also serves as the adapter's view type, so it must stay within 0..3 to index
            // HelpAdapter.layouts.
            return content.getType();
        }

        @Override
        public void setCollapsed(boolean collapsed)
        {
            this.collapsed = collapsed;
        }

        @Override
        public boolean isCollapsed()
        {
            return collapsed;
        }

        @Override
        public boolean isLeaf()
        {
            // Only type 3 counts as a leaf; bindRow uses this to choose between marked-up text
            // with links and a plain heading.
            return content.getType() == 3;
        }

        @Override
        public int getId()
        {
            return id;
        }

        public String getText()
        {
            return content.getText();
        }
    }


    /**
     * Saved form of one tree node: the type, 0 to 3, and its text, which is a heading for types 0
     * to 2 and collected help text with <br> breaks for type 3.
     */
    private static class HelpContent implements Parcelable
    {
        /**
         * getSparseParcelableArray needs this to rebuild saved nodes; it reads the int and then
         * the string, in the same order writeToParcel writes them.
         */
        public static final Creator<HelpContent> CREATOR = new Creator<HelpContent>()
        {
            @Override
            public HelpContent createFromParcel(Parcel source)
            {
                return new HelpContent(source.readInt(), source.readString());
            }

            @Override
            public HelpContent[] newArray(int size)
            {
                return new HelpContent[size];
            }
        };

        int type;
        String text;

        HelpContent(int type, String text)
        {
            this.type = type;
            this.text = text;
        }

        int getType()
        {
            return type;
        }

        String getText()
        {
            return text;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Field order here must match createFromParcel, or restored nodes get wrong types and
            // texts.
            dest.writeInt(type);
            dest.writeString(text);
        }
    }


    /**
     * Binds HelpItems to rows, picking a layout by item depth; text leaves get marked-up rendering
     * and link handling, headings get plain text.
     */
    private static class HelpAdapter extends BaseSelectableAdapter<HelpItem>
    {
        /**
         * Indexed by depth: 0 uses the chapter row, 1 and 2 share the section row, and 3 uses the
         * content row; its length is the view type count, so any new depth needs an entry here.
         */
        private final static int[] layouts = {
                LayoutRes.row_tree_help_chapter,
                LayoutRes.row_tree_help_section,
                LayoutRes.row_tree_help_section,
                LayoutRes.row_tree_help_content,
        };

        /**
         * Kept in the row's tag so a reused row reaches its text view without another lookup.
         */
        private static class ViewHolder
        {
            ActiveTextView textView;


            ViewHolder(ActiveTextView textView)
            {
                this.textView = textView;
            }
        }

        private final Context context;
        private final ActiveTextView.OnLinkListener linkListener;


        public HelpAdapter(Context context, ActiveTextView.OnLinkListener listener, ExpandableItemList<HelpItem> items)
        {
            super(items);
            this.context = context;
            linkListener = listener;
        }


        @Override
        public int getViewTypeCount()
        {
            return layouts.length;
        }


        @Override
        public int getItemViewType(int position)
        {
            HelpItem item = getTypedItem(position);
            // A null item reports -1, outside the 0..3 range; any real item reports its depth,
            // which matches its layout index.
            return (item == null) ? -1 : item.getDepth();
        }


        /**
         * Group rows and leaf rows fetch their item through different base-class lookups but share
         * bindRow.
         */
        @Override
        public View getGroupView(int position, boolean head, View view, ViewGroup parent)
        {
            HelpItem item = getSelectableItem(position);
            return bindRow(view, parent, item);
        }


        @Override
        public View getLeafView(int position, View view, ViewGroup parent)
        {
            HelpItem item = getTypedElement(position);
            return bindRow(view, parent, item);
        }


        /**
         * A passed-in row is reused as is, relying on rows being recycled only among items of the
         * same view type so its layout fits the depth. Leaves get the parent's width, the
         * marked-up text and the link listener; headings get plain text, and any link listener on
         * the view is cleared.
         */
        private View bindRow(View view, ViewGroup parent, HelpItem item)
        {
            if (view == null)
            {
                // A fresh row is inflated for the item's depth and already carries its ViewHolder
                // in the tag read below.
                view = createRow(parent, item.getDepth());
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (item.isLeaf())
            {
                holder.textView.setWidth(parent.getWidth());
                holder.textView.setMarkedUpText(item.getText());
                holder.textView.setOnLinkListener(linkListener);
            }
            else
            {
                holder.textView.setText(item.getText());
                holder.textView.setOnLinkListener(null);
            }
            return view;
        }


        /**
         * Inflates the layout for the given depth without attaching it, since the caller returns
         * the row to the list, and stores a ViewHolder for its IdRes.text view in the tag.
         */
        private View createRow(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View row = inflater.inflate(layouts[viewType], parent, false);
            ActiveTextView textView = row.findViewById(IdRes.text);
            ViewHolder holder = new ViewHolder(textView);
            row.setTag(holder);
            return row;
        }
    }


    /**
     * State machine between the line scanner in loadContent and a ContentListener. Each public
     * method forwards one kind of input to the current state; that state issues the listener calls
     * that close open text and open the new heading, then picks the next state. The states are
     * shared singletons with no fields, so all per-parse data lives in the parser's listener and
     * state. Parsing starts in stateIdle, and finish() moves to stateNull, which ignores every
     * later call.
     */
    private static class HelpParser
    {
        /**
         * Receives the structure the parser finds: three heading levels, three end calls that
         * close pending text, plain text lines, and a final build.
         */
        interface ContentListener
        {
            void startChapter(String heading);
            void startSection(String heading);
            void startSubsection(String heading);
            void endSection();
            void endBlock();
            void endParagraph();
            void appendText(String line);
            void build();
        }


        /**
         * One handler for each kind of input: a visible or hidden heading at each of the three
         * levels, a plain line, and end of input.
         */
        interface ParserState
        {
            void onText(HelpParser parser, String heading);
            void onSkipText(HelpParser parser);
            void onSection(HelpParser parser, String heading);
            void onSkipSection(HelpParser parser);
            void onChapter(HelpParser parser, String heading);
            void onSkipChapter(HelpParser parser);
            void onLine(HelpParser parser, String line);
            void onFinish(HelpParser parser);
        }


        /**
         * Before any visible top-level heading: only onText starts output, a hidden top-level
         * heading moves to stateSkip, and deeper headings and lines are dropped.
         */
        static class IdleState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                // NO OP
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * After a visible top-level heading: lines are collected as its text and onSection opens a
         * section; onChapter is ignored here because no section is open yet.
         */
        static class TextState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                // Pending text must be closed first, because startChapter replaces the buffer
                // without emitting it.
                parser.getListener().endParagraph();
                parser.getListener().startChapter(heading);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.getListener().endParagraph();
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                parser.getListener().startSection(heading);
                parser.setState(stateHeading);
            }


            /**
             * A hidden section ends the chapter's text and moves to stateParagraph, which drops
             * lines until the next visible heading.
             */
            @Override
            public void onSkipSection(HelpParser parser)
            {
                parser.getListener().endParagraph();
                parser.setState(stateParagraph);
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                parser.getListener().appendText(line);
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().endParagraph();
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * Inside a hidden top-level heading: lines and deeper headings are dropped until the next
         * visible top-level heading.
         */
        static class SkipState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                // NO OP
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * Terminal state after finish(): every call is ignored, so build() runs at most once per
         * parser.
         */
        static class NullState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                // NO OP
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                // NO OP
            }
        }


        /**
         * After a visible section heading: lines are collected and onChapter opens a subsection.
         * Leaving this state calls the end methods for each level that may hold text; the extra
         * end calls do nothing, because the first one clears the buffer.
         */
        static class HeadingState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                // A sibling section closes the current section's text and stays in this state.
                parser.getListener().endSection();
                parser.getListener().startSection(heading);
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                parser.getListener().endSection();
                parser.setState(stateParagraph);
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                parser.getListener().startSubsection(heading);
                parser.setState(stateSubheading);
            }


            /**
             * A hidden subsection moves to stateBlock, where its lines are dropped.
             */
            @Override
            public void onSkipChapter(HelpParser parser)
            {
                parser.setState(stateBlock);
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                parser.getListener().appendText(line);
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * After a visible subsection heading: works like HeadingState one level deeper, so each
         * exit first calls endBlock.
         */
        static class SubheadingState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().endBlock();
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.getListener().endBlock();
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                parser.getListener().endBlock();
                parser.getListener().endSection();
                parser.getListener().startSection(heading);
                parser.setState(stateHeading);
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                parser.getListener().endBlock();
                parser.getListener().endSection();
                parser.setState(stateParagraph);
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // A sibling subsection: endBlock emits the pending text and clears the buffer
                // before the new heading item is added.
                parser.getListener().endBlock();
                parser.getListener().startSubsection(heading);
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                parser.getListener().endBlock();
                parser.setState(stateBlock);
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                parser.getListener().appendText(line);
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().endBlock();
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * Inside a hidden section: its lines and any subsection headings under it are dropped
         * until a visible top-level or section heading, or a hidden top-level one.
         */
        static class ParagraphState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().endParagraph();
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                parser.getListener().startSection(heading);
                parser.setState(stateHeading);
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                // NO OP
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                // NO OP
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().endParagraph();
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * Inside a hidden subsection: its lines are dropped. A visible subsection heading resumes
         * as a subsection, a visible section or top-level heading resumes at that level, and a
         * hidden top-level heading moves to stateSkip.
         */
        static class BlockState implements ParserState
        {
            @Override
            public void onText(HelpParser parser, String heading)
            {
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().startChapter(heading);
                parser.setState(stateText);
            }


            @Override
            public void onSkipText(HelpParser parser)
            {
                parser.setState(stateSkip);
            }


            @Override
            public void onSection(HelpParser parser, String heading)
            {
                parser.getListener().endSection();
                parser.getListener().startSection(heading);
                parser.setState(stateHeading);
            }


            @Override
            public void onSkipSection(HelpParser parser)
            {
                // A hidden section heading keeps this state, so a later visible subsection heading
                // still becomes a depth-2 item.
                parser.setState(stateBlock);
            }


            @Override
            public void onChapter(HelpParser parser, String heading)
            {
                parser.getListener().startSubsection(heading);
                parser.setState(stateSubheading);
            }


            @Override
            public void onSkipChapter(HelpParser parser)
            {
                // NO OP
            }


            @Override
            public void onLine(HelpParser parser, String line)
            {
                // NO OP
            }


            @Override
            public void onFinish(HelpParser parser)
            {
                parser.getListener().endSection();
                parser.getListener().endParagraph();
                parser.getListener().build();
                parser.setState(stateNull);
            }
        }


        /**
         * All parsers share these; since the states hold no fields, one instance of each is
         * enough.
         */
        static final ParserState stateIdle = new IdleState();
        static final ParserState stateText = new TextState();
        static final ParserState stateSkip = new SkipState();
        static final ParserState stateHeading = new HeadingState();
        static final ParserState stateSubheading = new SubheadingState();
        static final ParserState stateParagraph = new ParagraphState();
        static final ParserState stateBlock = new BlockState();
        static final ParserState stateNull = new NullState();

        private final ContentListener listener;

        private ParserState state = stateIdle;


        HelpParser(ContentListener listener)
        {
            this.listener = listener;
        }


        private ContentListener getListener()
        {
            return listener;
        }


        private void setState(ParserState state)
        {
            this.state = state;
        }


        /**
         * These public methods are the parser's whole input; each call is handled by whatever
         * state the earlier calls left.
         */
        public void skipText()
        {
            state.onSkipText(this);
        }


        public void addText(String heading)
        {
            state.onText(this, heading);
        }


        public void skipSection()
        {
            state.onSkipSection(this);
        }


        public void addSection(String heading)
        {
            state.onSection(this, heading);
        }


        public void skipChapter()
        {
            state.onSkipChapter(this);
        }


        public void addChapter(String heading)
        {
            state.onChapter(this, heading);
        }


        public void addLine(String line)
        {
            state.onLine(this, line);
        }


        /**
         * Must be the last call: states that may hold text close it, then build() runs and the
         * state becomes stateNull.
         */
        public void finish()
        {
            state.onFinish(this);
        }
    }


    /**
     * Splits the variant help resource into blocks keyed by their whole trimmed marker line, for
     * example "### intro". Each block holds the trimmed lines up to the next marker, each followed
     * by a newline. Lines before the first marker are dropped, and a repeated marker keeps only
     * its last block. On an exception the error is logged and the blocks finished so far are
     * returned.
     */
    private Map<String, byte[]> readSections(Pattern sectionPat)
    {
        Map<String, byte[]> result = new HashMap<>();
        String section = null;
        ByteArrayOutputStream out = null;
        OutputStreamWriter osw = null;

        try
        {
            Resources res = getResources();
            InputStream in = res.openRawResource(RawIds.variant_help);
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line = reader.readLine();
            while (line != null)
            {
                line = line.trim();
                Matcher matcher = sectionPat.matcher(line);
                if (matcher.matches())
                {
                    // A new marker closes the previous block first; the writer must be flushed
                    // before toByteArray because it buffers characters.
                    if (out != null)
                    {
                        osw.flush();
                        osw.close();
                        result.put(section, out.toByteArray());
                    }
                    // group() returns the whole match, meaning the full trimmed line with its ###
                    // prefix, not the captured name; loadContent builds its lookup keys the same
                    // way.
                    section = matcher.group();
                    out = new ByteArrayOutputStream();
                    osw = new OutputStreamWriter(out);
                }
                else if (osw != null)
                {
                    osw.append(line).append('\n');
                }
                line = reader.readLine();
            }
            // The last block has no following marker, so it is stored after the loop.
            if (out != null)
            {
                osw.flush();
                osw.close();
                result.put(section, out.toByteArray());
            }
            reader.close();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "help: " + ex.getMessage(), ex);
        }
        return result;
    }


    /**
     * Runs the parse. It scans the help resource line by line and swaps in an include block when a
     * known marker appears. Every other line is classified by its leading @ count and optional
     * [TAG] and fed to HelpParser. The anonymous listener turns parser events into HelpItems in
     * document order, with ids 1, 2, 3 and so on, and records each content in contentNodes.
     */
    private void loadContent()
    {
        HelpParser parser = new HelpParser(new HelpParser.ContentListener()
        {
            private final ExpandableItemList.Builder<HelpItem> builder = new ExpandableItemList.Builder<>();

            // Text collected for the current heading; null means nothing is pending, so repeated
            // end calls and end calls before any heading do nothing.
            private StringBuffer buffer = null;
            // inText is true while consecutive non-empty lines are being joined. afterHeading
            // stays true until the first non-empty line after a heading, and while it holds no
            // leaf is emitted, so a heading with no text gets no content row.
            private boolean inText = false;
            private boolean afterHeading = false;
            // Ids start at 1 and rise by one, so contentNodes.append always adds at the end and
            // key order equals document order.
            private int nextId = 1;


            private void addItem(int type, String text)
            {
                HelpContent content = new HelpContent(type, text);
                contentNodes.append(nextId, content);
                builder.add(new HelpItem(nextId++, content));
            }


            @Override
            public void startChapter(String heading)
            {
                // Unlike the two deeper levels, startChapter does not emit pending text, so every
                // caller closes the text first.
                addItem(0, heading);
                buffer = new StringBuffer();
                inText = false;
                afterHeading = true;
            }


            @Override
            public void startSection(String heading)
            {
                // Text under the previous heading becomes a type-3 leaf before the new heading
                // item, which keeps each leaf right after its heading in the list.
                if (buffer != null)
                {
                    if (! afterHeading)
                        addItem(3, buffer.toString().trim());
                    buffer = null;
                }
                addItem(1, heading);
                buffer = new StringBuffer();
                inText = false;
                afterHeading = true;
            }


            @Override
            public void startSubsection(String heading)
            {
                if (buffer != null)
                {
                    if (! afterHeading)
                        addItem(3, buffer.toString().trim());
                    buffer = null;
                }
                addItem(2, heading);
                buffer = new StringBuffer();
                inText = false;
                afterHeading = true;
            }


            // Lines arrive trimmed. Consecutive non-empty lines join with a space. A blank line
            // after text appends "<br>\n", and the next non-empty line appends another, so one
            // blank line gives two breaks. Example: "A", "B", "", "C" gives "A B<br>\n<br>\nC".
            // Blank lines right after a heading, and repeated blank lines, add nothing. Lines that
            // arrive while buffer is null are dropped.
            @Override
            public void appendText(String line)
            {
                if (buffer != null)
                {
                    if (inText)
                    {
                        if (line.isEmpty())
                        {
                            inText = false;
                            buffer.append("<br>\n");
                        }
                        else
                        {
                            buffer.append(" ");
                            buffer.append(line);
                        }
                    }
                    else if (! line.isEmpty())
                    {
                        inText = true;
                        if (afterHeading)
                        {
                            afterHeading = false;
                        }
                        else
                        {
                            buffer.append("<br>\n");
                        }
                        buffer.append(line);
                    }
                }
            }


            // endSection, endBlock and endParagraph behave the same: they emit the pending text as
            // a type-3 leaf if a non-empty line arrived since the heading, then clear the buffer.
            @Override
            public void endSection()
            {
                if (buffer != null)
                {
                    if (! afterHeading)
                        addItem(3, buffer.toString().trim());
                    buffer = null;
                }
            }


            @Override
            public void endBlock()
            {
                if (buffer != null)
                {
                    if (! afterHeading)
                        addItem(3, buffer.toString().trim());
                    buffer = null;
                }
            }


            @Override
            public void endParagraph()
            {
                if (buffer != null)
                {
                    if (! afterHeading)
                        addItem(3, buffer.toString().trim());
                    buffer = null;
                }
            }


            // Publishes the tree to the fragment's items field; finish() reaches this at most
            // once.
            @Override
            public void build()
            {
                items = builder.build();
            }
        });

        try
        {
            String line;

            Resources res = getResources();
            InputStream in = res.openRawResource(RawIds.help);
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            // A marker line must consist entirely of ### followed by whitespace and one token;
            // matches() is used, so any text after the token makes it an ordinary line.
            Pattern sectionPat = Pattern.compile("###\\s+([^\\s]+)");

            // Group 2 is the optional tag in brackets, and group 3 is the heading text. Whitespace
            // is required right after the @ run or the bracket, so "@@ X" fails textPat and "@@@
            // X" fails both earlier patterns; each line fits at most one of the three.
            Pattern textPat = Pattern.compile("^@(\\[([A-Za-z0-9_]+)])?\\s+(.*)$");
            // Through addText, addSection and addChapter, one @ becomes a depth-0 heading, @@ a
            // depth-1 heading and @@@ a depth-2 heading.
            Pattern sectionIncludePat = Pattern.compile("^@@(\\[([A-Za-z0-9_]+)])?\\s+(.*)$");
            Pattern chapterIncludePat = Pattern.compile("^@@@(\\[([A-Za-z0-9_]+)])?\\s+(.*)$");

            // Non-null only while an include block is being read; it holds the paused main reader,
            // so includes nest only one level deep.
            BufferedReader mainReader = null;
            // Every include block is read into memory before the main scan starts.
            Map<String, byte[]> include = readSections(sectionPat);

            line = reader.readLine();
            while (line != null)
            {
                line = line.trim();
                Matcher matcher = sectionPat.matcher(line);
                // Marker lines never reach the parser: a known marker switches input to its block,
                // and an unknown marker, or one met inside a block, is dropped.
                if (matcher.matches())
                {
                    String section = matcher.group();
                    if (include.containsKey(section))
                    {
                        if (mainReader == null)
                        {
                            ByteArrayInputStream inStream;
                            inStream = new ByteArrayInputStream(include.get(section));
                            InputStreamReader includeIsr = new InputStreamReader(inStream, "UTF-8");
                            mainReader = reader;
                            reader = new BufferedReader(includeIsr);
                        }
                    }
                }
                else
                {
                    matcher = textPat.matcher(line);
                    if (matcher.matches())
                    {
                        // A tagged heading is hidden only if its tag is in hiddenKeys; an untagged
                        // heading has a null group 2 and is always shown.
                        if (isHidden(matcher.group(2)))
                            parser.skipText();
                        else
                            parser.addText(matcher.group(3));
                    }
                    else
                    {
                        matcher = sectionIncludePat.matcher(line);
                        if (matcher.matches())
                        {
                            if (isHidden(matcher.group(2)))
                                parser.skipSection();
                            else
                                parser.addSection(matcher.group(3));
                        }
                        else
                        {
                            matcher = chapterIncludePat.matcher(line);
                            if (matcher.matches())
                            {
                                if (isHidden(matcher.group(2)))
                                    parser.skipChapter();
                                else
                                    parser.addChapter(matcher.group(3));
                            }
                            else
                            {
                                // Any other line, blank ones included, is text for the current
                                // state.
                                parser.addLine(line);
                            }
                        }
                    }
                }
                // When an include block ends, reading resumes on the main reader's next line; when
                // the main reader ends, so does the loop. An empty block works too, because this
                // check runs right after the switch.
                line = reader.readLine();
                if (line == null)
                {
                    if (mainReader != null)
                    {
                        reader.close();
                        reader = mainReader;
                        line = reader.readLine();
                        mainReader = null;
                    }
                }
            }
            // finish() emits the last pending text and builds items; if an exception skips it, the
            // error is only logged and items is not assigned here.
            parser.finish();
            reader.close();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "help: " + ex.getMessage(), ex);
        }
    }


    /**
     * Only adds tags; passing false leaves the set unchanged and never removes a tag.
     */
    private void addHiddenTag(String tag, boolean hidden)
    {
        if (hidden)
            hiddenKeys.add(tag);
    }


    /**
     * Null stands for a heading without a [TAG], which is never hidden.
     */
    private boolean isHidden(String key)
    {
        return (key != null) && hiddenKeys.contains(key);
    }


    /**
     * Looks the TreeView up through the activity; the adapter takes items as it is at this moment,
     * so this must run after items is assigned.
     */
    private void setupTree()
    {
        TreeView treeView = getActivity().findViewById(IdRes.helpContent);
        treeView.setAdapter(new HelpAdapter(getActivity(), linkHandler, items));
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Not attached here; the fragment framework adds the returned view to the container
        // itself.
        return inflater.inflate(LayoutRes.fragment_help, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the flat node map is saved; onViewCreated rebuilds the tree from it, with every
        // item collapsed.
        outState.putSparseParcelableArray("helpContent", contentNodes);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The relay gets its navigator before setupTree hands it to the adapter.
        IntentNavigator navigator = new IntentNavigator(getActivity());
        linkHandler.setListener(navigator);

        // Injection must come before the tag checks below, which read the feature flags.
        AppHolders.getInjector().injectHelpFragment(this);
        addHiddenTag("INFOPOINTS", !infoPointsEnabled);
        addHiddenTag("TOURISTINFO", !touristInfoEnabled);
        addHiddenTag("STAMPSTATUS", !stampStatusEnabled);
        addHiddenTag("ELEVATION", !elevationEnabled);
        addHiddenTag("HOMEPOS", !homePosEnabled);
        addHiddenTag("TRACKSEARCH", !trackSearchEnabled);

        // A fresh start parses the resources. A recreation rebuilds items from the saved map,
        // whose ascending-key order restores document order, so the hidden tags only take effect
        // in a fresh parse.
        if (savedInstanceState == null)
        {
            loadContent();
        }
        else
        {
            // The restored map is assigned to the field so that the next save writes it again.
            contentNodes = savedInstanceState.getSparseParcelableArray("helpContent");
            ExpandableItemList.Builder<HelpItem> builder = new ExpandableItemList.Builder<>();
            for (int i = 0; i < contentNodes.size(); ++i)
            {
                int id = contentNodes.keyAt(i);
                HelpContent content = contentNodes.valueAt(i);
                builder.add(new HelpItem(id, content));
            }
            items = builder.build();
        }

        // Runs on both paths, after items has been set.
        setupTree();
    }
}
