// Replacement for the unavailable library enum at.letto.lettolicense.dto.RestStatus: written from its callers.
package at.letto.lettolicense.dto;

/** Status einer Anfrage an den Lizenzserver */
public enum RestStatus {
    OK, CREATED, UPDATED, DELETED, NOTFOUND, FORBIDDEN, INKONSISTENT, NOCONNECTION, RESTKEYFAIL, UNDEFINED, UNIQUEFAIL
}
