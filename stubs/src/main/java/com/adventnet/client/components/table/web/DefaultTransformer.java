// Stand-in for the host framework's default column transformer: renders a header as its display name
// and a cell as its value, HTML-escaped; every column is shown. Views' transformers override these.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import org.apache.commons.lang.StringEscapeUtils;

public class DefaultTransformer {
    public DefaultTransformer() {
    }

    public void renderCell(TransformerContext context) {
        Object value = context.getAssociatedPropertyValue(context.getPropertyName());
        context.getRenderedAttributes().put("VALUE", value == null ? "" : StringEscapeUtils.escapeHtml(value.toString()));
    }

    protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
        return true;
    }

    public void renderHeader(TransformerContext context) throws Exception {
        String displayName = context.getDisplayName();
        context.getRenderedAttributes().put("VALUE", displayName == null ? "" : StringEscapeUtils.escapeHtml(displayName));
    }
}
