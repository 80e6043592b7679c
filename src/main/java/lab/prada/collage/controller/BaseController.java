/*
 * Abstract base that gives each subclass an atomic busy flag, initially false.
 */
package lab.prada.collage.controller;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseController implements ExportErrors {
    protected AtomicBoolean busy = new AtomicBoolean(false);
}
