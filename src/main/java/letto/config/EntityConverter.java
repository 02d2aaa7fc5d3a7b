/*
 * Converts select-list entries to strings and back. getAsString renders an object as the result of
 * its public getId method. getAsObject finds the object again among the values of the component's
 * UISelectItems children, so only objects offered in the list can come back.
 */
package letto.config;

import java.util.Arrays;
import java.util.Collection;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;
import javax.faces.model.SelectItem;

/**
 * Konverter für Auswahllisten mit Datenbankobjekten (Schuljahr, Abteilung, Klasse, Gegenstand, Kategorie):
 * ein Objekt wird durch seine Id dargestellt und aus den Einträgen der Liste wiedergefunden.
 */
@FacesConverter("entity")
public class EntityConverter implements Converter<Object> {

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object o) {
        if (o == null) return "";
        try {
            // Reflection makes any class with a public no-argument getId work; an object with id
            // 12 becomes "12". Without getId, toString is used.
            return String.valueOf(o.getClass().getMethod("getId").invoke(o));
        } catch (ReflectiveOperationException e) {
            return o.toString();
        }
    }

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
        if (value == null || value.isEmpty()) return null;
        for (UIComponent c : component.getChildren()) {
            if (!(c instanceof UISelectItems)) continue;
            Object items = ((UISelectItems) c).getValue();
            // Item values may be a Collection or an array; any other kind is skipped.
            Collection<?> list = items instanceof Collection ? (Collection<?>) items
                    : items instanceof Object[] ? Arrays.asList((Object[]) items) : null;
            if (list == null) continue;
            for (Object item : list) {
                Object o = item instanceof SelectItem ? ((SelectItem) item).getValue() : item;
                // Each candidate is rendered by getAsString, so it matches by the same id string
                // the page received.
                if (o != null && value.equals(getAsString(context, component, o))) return o;
            }
        }
        return null;
    }
}
