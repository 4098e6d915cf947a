/*
 * Plain holder for one post: an int id and eight strings, set and read through accessors. Gson
 * writes it by field name, so serialised posts use the keys imge and sourceNme as spelled here,
 * and renaming a field changes that JSON.
 */
package com.dorvabex.breakingbites.picasa.model;

/** One news post of the feed, as NewsListFragment.parseJsonArrayFeed fills it. */
public class Post {
    private int id;
    /**
     * Strings stay null until set. The feed test expects imge and timeStamp to be null for a post
     * with no image or an unreadable date.
     */
    private String name, imge, timeStamp, description, descriptionLarge, url, sourceNme, category;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImge() { return imge; }
    public void setImge(String imge) { this.imge = imge; }
    public String getTimeStamp() { return timeStamp; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDescriptionLarge() { return descriptionLarge; }
    public void setDescriptionLarge(String descriptionLarge) { this.descriptionLarge = descriptionLarge; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getSourceNme() { return sourceNme; }
    public void setSourceNme(String sourceNme) { this.sourceNme = sourceNme; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
}
