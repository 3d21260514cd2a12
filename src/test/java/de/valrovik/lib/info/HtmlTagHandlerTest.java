package de.valrovik.lib.info;

import android.text.Spanned;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.search.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HtmlTagHandlerTest {

    private static String link(Spanned text, ActionSpan span) {
        return span.getKind() + " " + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " "
                + span.getUri();
    }

    @Test
    public void customTagsBecomeLinksAndTheDistance() {
        final PoiDescriptor place = new PoiDescriptor(new DirectedCoord(52.14026, 10.96577, 0.0),
                RuntimeEnvironment.getApplication().getResources());
        place.setPoi(new Poi(new SearchResult(new Coord(52.13880, 10.96600), "Markt", 0, SearchResult.CAT_CITY, 0)));

        final Spanned text = FormatUtils.fromHtmlCompat("<div><web>www.palaeon.de</web> <email>info@elm.example</email>"
                + " <phone>+49 (0) 5352/12-34</phone> <audio>Listen|audio/markt.wav</audio><distance/></div>", null,
                new HtmlTagHandler(place));

        final ActionSpan[] links = text.getSpans(0, text.length(), ActionSpan.class);
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        assertEquals(4, links.length);
        assertEquals("WEB www.palaeon.de http://www.palaeon.de", link(text, links[0]));
        assertEquals("EMAIL info@elm.example mailto:info@elm.example", link(text, links[1]));
        assertEquals("PHONE +49 (0) 5352/12-34 tel:+4953521234", link(text, links[2]));
        assertEquals("AUDIO Listen audio/markt.wav", link(text, links[3]));
        assertEquals("www.palaeon.de info@elm.example +49 (0) 5352/12-34 Listen\n163 m S", text.toString().replace('\u200a', ' ').trim());
    }
}
