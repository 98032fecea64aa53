// Stand-in for the host framework's transformer context: one header or cell of a table view, with the
// values of the row it is in (by column alias and by "Table.COLUMN") and the attributes rendered for it
// ("VALUE": the cell's HTML, "PAYLOAD": data for the page's script).
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final String displayName;
    private final Map<String, Object> rowValues;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.rowValues = rowValues;
    }

    public Object getAssociatedPropertyValue(String name) {
        return rowValues.get(name);
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }
}
