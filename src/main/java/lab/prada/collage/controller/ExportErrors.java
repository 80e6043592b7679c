/*
 * Declares the checked exception that wraps failures raised during a media export.
 */
package lab.prada.collage.controller;

public interface ExportErrors {
    class ExportException extends Exception {
        public ExportException(Throwable cause) {
            super(cause);
        }
    }
}
