/*
 * An immutable value for one gallery album. All three fields are set once in the constructor, and
 * without an equals override two albums are equal only when they are the same object.
 */
package lab.prada.collage.model;

/**
 * One gallery bucket: its id, its name and the path of the photo that stands for it.
 */
public class Album {
    private final String id;
    private final String name;
    private final String thumbnailPath;

    public Album(String id, String name, String thumbnailPath) {
        this.id = id;
        this.name = name;
        this.thumbnailPath = thumbnailPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
