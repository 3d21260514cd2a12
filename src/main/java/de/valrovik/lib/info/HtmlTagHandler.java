/*
 * Turns list, definition-list, center, link and distance tags into Android spans on the Editable
 * that android.text.Html builds. An opening tag puts a zero-width marker object at the current end
 * of the text. The matching closing tag finds the last marker of that class, removes it, and spans
 * the text added since with the real formatting or an ActionSpan. Two stacks track the nested list
 * kinds and the per-list item counters, so ul, ol and dl tags must open and close in balanced
 * pairs. A distance tag inserts text taken from the PoiDescriptor.
 */
package de.valrovik.lib.info;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {

	/**
	 * Used only to read its leading-margin width when working out the bullet gap for nested bullet
	 * items.
	 */
	private static final BulletSpan BULLET_SPAN = new BulletSpan(10);

	/**
	 * Holds one LIST_* kind per open list, with the innermost on top; its size is the nesting
	 * depth that the margin formulas use.
	 */
	private final Stack<Integer> listTypes = new Stack<>();
	private static final int LIST_BULLET = 0;
	private static final int LIST_NUMBER = 1;
	private static final int LIST_DLIST = 2;
	/**
	 * Holds one entry per open ol: the number the next item of that list will show, starting at 1.
	 */
	private final Stack<Integer> listCounters = new Stack<>();

	private static class WebSpan extends LinkSpan {
	}

	private static class EmailSpan extends LinkSpan {
	}

	private static class PhoneSpan extends LinkSpan {
	}

	private static class AudioSpan extends LinkSpan {
	}

	/**
	 * Base of the link markers; handleLink picks the ActionSpan factory from the concrete
	 * subclass.
	 */
	private static class LinkSpan {
	}

	/**
	 * These empty classes only mark where an item, a dd indent or a center block starts, until the
	 * closing tag replaces them.
	 */
	private static class BulletItemSpan {
	}

	private static class NumberItemSpan {
	}

	private static class IndentSpan {
	}

	private static class CenterSpan {
	}

	/**
	 * May be null, in which case distance tags add nothing.
	 */
	private final PoiDescriptor provider;

	public HtmlTagHandler( PoiDescriptor provider )
	{
		this.provider = provider;
	}
	
	/**
	 * Does nothing on empty output or when the text already ends with a newline, so repeated calls
	 * never stack line breaks.
	 */
	private void ensureNewline( Editable out )
	{
		int len = out.length();
		if( len > 0 )
			if( out.charAt( len - 1 ) != '\n' )
				out.append( "\n" );
	}
	
	/**
	 * Pads the text so it ends in exactly one empty line: "abc" becomes "abc\n\n", "abc\n" becomes
	 * "abc\n\n", and text ending in "\n\n" is left as it is; empty output stays empty.
	 */
	private void ensureBlankLine( Editable out )
	{
		int len = out.length();
		if( len >= 1 )
			if( out.charAt( len - 1 ) == '\n' )
			{
				if( len >= 2 && out.charAt( len - 2 ) == '\n' )
				{
					// already ends with blank line
				}
				else
					out.append( "\n" );
			}
			else
				out.append( "\n\n" );
	}

	/**
	 * Counters are pushed and popped only for ol, so listCounters holds exactly one entry for each
	 * numbered list on listTypes.
	 */
	private void updateListType(int type, boolean open) {
		if(open) {
			listTypes.push(type);
		} else {
			listTypes.pop();
		}
		if(type == LIST_NUMBER) {
			if(open) {
				listCounters.push(1);
			} else {
				listCounters.pop();
			}
		}
	}

	/**
	 * A zero-length SPAN_MARK_MARK span keeps its offset when text is inserted there, so later
	 * appended text lands after the marker.
	 */
	private void appendSpan(Editable out, Object what) {
		int pos = out.length();
		out.setSpan(what, pos, pos, Spannable.SPAN_MARK_MARK);
	}

	/**
	 * Removes the newest marker of cls and gives every span in spans the range from that marker to
	 * the current end. If nothing was appended since the marker, the marker is dropped and no span
	 * is applied.
	 */
	private void applySpan(Editable out, Class<?> cls, Object... spans) {
		int len = out.length();
		Object lastSpan = findLastSpan(out, cls);
		int start = out.getSpanStart(lastSpan);
		out.removeSpan(lastSpan);
		if(start != len) {
			for(Object span : spans) {
				out.setSpan(span, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Returns the last element getSpans yields for the kind, or null when there is none.
	 */
	private Object findLastSpan(Editable out, Class<?> kind) {
		Object[] objectsToCheck = out.getSpans(0, out.length(), kind);
		return objectsToCheck.length == 0 ? null : objectsToCheck[objectsToCheck.length - 1];
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if(tag.endsWith("_")) {
			// strip a trailing underscore from the tag name
			tag = tag.substring(0, tag.length() - 1);
		}

		if(tag.equalsIgnoreCase("ul")) {
			updateListType(LIST_BULLET, opening);
		} else if(tag.equalsIgnoreCase("ol")) {
			updateListType(LIST_NUMBER, opening);
		} else if(tag.equalsIgnoreCase("li")) {
			handleListItem(opening, output);
		} else if(tag.equalsIgnoreCase("dl")) {
			// Runs on both the open and the close tag, so a definition list gets a blank line
			// before and after it.
			ensureBlankLine(output);
			updateListType(LIST_DLIST, opening);
		} else if(tag.equalsIgnoreCase("dt")) {
			ensureNewline(output);
		} else if(tag.equalsIgnoreCase("dd")) {
			handleIndent(opening, output);
		} else if( tag.equalsIgnoreCase( "center" ) )
		{
			handleCenter( opening, output );
		} else if(tag.equalsIgnoreCase("web")) {
			handleLink(opening, output, new WebSpan());
		} else if(tag.equalsIgnoreCase("phone")) {
			handleLink(opening, output, new PhoneSpan());
		} else if(tag.equalsIgnoreCase("email")) {
			handleLink(opening, output, new EmailSpan());
		} else if(tag.equalsIgnoreCase("audio")) {
			handleLink(opening, output, new AudioSpan());
		} else if(tag.equalsIgnoreCase("distance")) {
			// Breaks the line on both tags, but inserts the distance text only on the opening one.
			if(provider != null) {
				ensureNewline(output);
	
				if(opening) {
					output.append(provider.distanceText());
				}
			}
		}
	}

	/**
	 * On close, the text written since the marker becomes the link string for the ActionSpan, and
	 * the method returns early when no text follows the marker.
	 */
	private void handleLink(boolean opening, Editable output, LinkSpan span) {
		if(opening) {
			appendSpan(output, span);
		} else {
			Class<?> kind = span.getClass();
			int len = output.length();
			Object lastSpan = findLastSpan(output, kind);
			
			int where = output.getSpanStart(lastSpan);
			
			if(where == len) return;
			
			String link = output.subSequence(where, len).toString();
			
			ActionSpan action = null;
			
			if(kind.equals(WebSpan.class)) {
				action = ActionSpan.web(link);
			} else if(kind.equals(EmailSpan.class)) {
				action = ActionSpan.email(link);
			} else if(kind.equals(PhoneSpan.class)) {
				action = ActionSpan.phone(link);
			} else if(kind.equals(AudioSpan.class)) {
				action = ActionSpan.audio(link);
				// Remove the not needed text
				int linkLength = link.length();
				// Keeps only as many leading characters of the tag text as the label has. For
				// example, 30 characters of text with an 8-character label deletes the range
				// where+8 to where+30.
				int labelLength = action.getLabel().length();
				if(labelLength < linkLength) {
					output.delete(where + labelLength, where + linkLength);
				}
			}
			
			if(action != null) {
				// Runs after any deletion, so the span's end is the shortened length.
				applySpan(output, kind, action);
			}
		}
	}

	private void handleListItem(boolean opening, Editable output) {
		if(opening) {
			ensureNewline(output);
			// A numbered item writes its own "n. " prefix and bumps the top counter; the third
			// item writes "3. " and leaves 4 on the stack.
			if(listTypes.peek() == LIST_NUMBER) {
				appendSpan(output, new NumberItemSpan());
				output.append(listCounters.peek().toString() + ". ");
				Integer count = listCounters.pop();
				listCounters.push(count + 1);
			} else if(listTypes.peek() == LIST_BULLET) {
				appendSpan(output, new BulletItemSpan());
			}
		} else {
			if(listTypes.peek() == LIST_NUMBER) {
				ensureNewline(output);
				// Gives 0 at the top level and 20 at every deeper level: depth 2 gives 20, and
				// depth 3 gives 40 - 20 = 20.
				int margin = (listTypes.size() - 1) * 20;
				if (listTypes.size() > 2)
				{
					margin -= (listTypes.size() - 2) * 20;
				}
				applySpan(output, NumberItemSpan.class, new LeadingMarginSpan.Standard(margin));
			} else if(listTypes.peek() == LIST_BULLET) {
				ensureNewline(output);
				// The bullet gap starts at 10, shrinks by BULLET_SPAN's margin once the list is
				// nested, and shrinks by 20 more for each level beyond the second.
				int bulletMargin = 10;
				if(listTypes.size() > 1) {
					bulletMargin -= BULLET_SPAN.getLeadingMargin(true);
				}
				if (listTypes.size() > 2)
				{
					bulletMargin -= (listTypes.size() - 2) * 20;
				}
				// Unlike numbered items, the bullet margin keeps growing with depth: 0, 20, 40 for
				// depths 1, 2, 3.
				int margin = (listTypes.size() - 1) * 20;
				applySpan(output, BulletItemSpan.class, new LeadingMarginSpan.Standard(margin), new BulletSpan(bulletMargin));
			}
		}
	}

	private void handleIndent(boolean opening, Editable output) {
		ensureNewline(output);
		// A dd changes the margin only when a dl is the innermost list; otherwise it just forces a
		// line break.
		if(listTypes.peek() == LIST_DLIST) {
			if(opening) {
				appendSpan(output, new IndentSpan());
			} else {
				// Gives 20 at depth 1 and 40 at any deeper level; depth 3 gives 60 - 20 = 40.
				int margin = 20 * listTypes.size();
				if (listTypes.size() > 2)
				{
					margin -= 20 * (listTypes.size() - 2);
				}
				applySpan(output, IndentSpan.class, new LeadingMarginSpan.Standard(margin));
			}
		}
	}
	
	private void handleCenter( boolean opening, Editable output )
	{
		// Runs on both tags, so the centered block is separated from its surroundings by blank
		// lines.
		ensureBlankLine( output );
		if( opening )
			appendSpan(output, new CenterSpan());
		else
			applySpan( output, CenterSpan.class, new AlignmentSpan.Standard( Layout.Alignment.ALIGN_CENTER ) );
	}
}
