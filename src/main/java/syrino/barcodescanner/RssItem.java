/*
 * Holds a feed item's title and link. They are set in the constructor, never changed by this
 * class, and either is null when the item lacked that tag.
 */
package syrino.barcodescanner;

public class RssItem {

    private String title;
    private String link;

    public RssItem(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
