package raltavio.report.print;

import java.util.ArrayList;
import java.util.List;

/**
 * Page settings of one printout: the images drawn on the pages and the document title and subject.
 */
public class PageConfig {

    private final List<Image> images = new ArrayList<Image>();
    /**
     * Title and subject stay null until they are set.
     */
    private String title;
    private String subject;

    public void addImage(Image image) {
        images.add(image);
    }

    /**
     * This returns the list itself, not a copy, so changes made through it change this
     * configuration.
     */
    public List<Image> getImages() {
        return images;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
