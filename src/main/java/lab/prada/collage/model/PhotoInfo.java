/*
 * Immutable holder of one photo's file path; MediaQuery fills it from the DATA column.
 */
package lab.prada.collage.model;

/**
 * One gallery photo, by the path of its file.
 */
public class PhotoInfo {
    private final String path;

    public PhotoInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
