/*
 * Turns an RSS stream into a list of title and link pairs with a pull parser in a single pass. The
 * stream is closed whether parsing succeeds or throws.
 */
package syrino.barcodescanner;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PcWorldRssParser {

    /**
     * Reads the items of an RSS 2.0 feed, with their title and link, in feed order.
     */
    public List<RssItem> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding the pull parser works out the encoding from the document
            // itself.
            parser.setInput(inputStream, null);
            List<RssItem> items = new ArrayList<RssItem>();
            String title = null;
            String link = null;
            boolean inItem = false;
            // Title and link are taken only between an item's start and end tags, so the channel's
            // own title is skipped. Both are reset at each item, so an item that lacks a tag gets
            // null for it.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    title = null;
                    link = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                    // nextText consumes the text and the closing tag, so the loop's next event is
                    // whatever follows the title element.
                    title = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "link".equals(name)) {
                    link = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Each item is appended on its end tag, which keeps feed order: Coffee, then
                    // Tea.
                    items.add(new RssItem(title, link));
                    inItem = false;
                }
            }
            return items;
        } finally {
            // This closes the caller's stream even when parsing throws.
            inputStream.close();
        }
    }
}
