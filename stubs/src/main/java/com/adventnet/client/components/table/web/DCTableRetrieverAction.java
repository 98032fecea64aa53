// Stand-in for the host framework's table-view retriever: a Struts Action that builds the view's query
// from the module's view definitions (classpath osd-views.json: table, joins, criteria, columns, sort,
// transformer; the view is the action mapping's parameter, else its path without "/"), lets the
// subclass narrow it (setCriteria), runs it and writes an HTML table whose headers and cells the view's
// transformer renders. The request's roles are the signed-in administrator's (WebClientRequestFilter).
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCTableRetrieverAction extends Action {
    private static final String DEFINITIONS = "osd-views.json";
    private static JSONObject views = null;

    public DCTableRetrieverAction() {
    }

    /** Hook for the view's action: narrow or change the query. The base adds nothing. */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String viewName = mapping.getParameter() != null ? mapping.getParameter() : mapping.getPath().replaceFirst("^/", "");
        JSONObject view = getViews().optJSONObject(viewName);
        if (view == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName + " in " + DEFINITIONS);
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(view.getString("table")));
        JSONArray joins = view.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            query.addJoin(new Join(join.getString("from"), join.getString("to"), toArray(join.getJSONArray("fromColumns")),
                    toArray(join.getJSONArray("toColumns")), "LEFT".equalsIgnoreCase(join.optString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        // Each criterion is column = value, or column IN the values of an array (null among them
        // matching a missing value); they are joined with AND.
        JSONArray criteria = view.optJSONArray("criteria");
        for (int i = 0; criteria != null && i < criteria.length(); i++) {
            String[] tableColumn = criteria.getJSONObject(i).getString("column").split("\\.", 2);
            Object value = criteria.getJSONObject(i).get("value");
            Criteria criterion = value instanceof JSONArray
                    ? new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), ((JSONArray) value).toList().toArray(), QueryConstants.IN)
                    : new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), value, QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() == null ? criterion : query.getCriteria().and(criterion));
        }
        JSONArray columns = view.getJSONArray("columns");
        List<String> dataColumns = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) {
            String column = columns.getJSONObject(i).optString("column", null);
            if (column != null) {
                String[] tableColumn = column.split("\\.", 2);
                Column selectColumn = Column.getColumn(tableColumn[0], tableColumn[1]);
                // "function": "MAX" reads the column's largest value in each group of a grouped view.
                query.addSelectColumn("MAX".equalsIgnoreCase(columns.getJSONObject(i).optString("function")) ? selectColumn.maximum() : selectColumn);
                dataColumns.add(column);
            }
        }
        JSONArray sorts = view.optJSONArray("sort");
        for (int i = 0; sorts != null && i < sorts.length(); i++) {
            String[] tableColumn = sorts.getJSONObject(i).getString("column").split("\\.", 2);
            query.addSortColumn(new SortColumn(Column.getColumn(tableColumn[0], tableColumn[1]), sorts.getJSONObject(i).optBoolean("ascending", true)));
        }

        ViewContext viewCtx = new ViewContext(viewName, request);
        setCriteria(query, viewCtx);

        List<Map<String, Object>> rows = new ArrayList<>();
        Connection connection = RelationalAPI.getInstance().getConnection();
        try {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            try {
                while (dataSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 0; i < dataColumns.size(); i++) {
                        row.put(dataColumns.get(i), dataSet.getValue(i + 1));
                    }
                    for (int i = 0; i < columns.length(); i++) {
                        JSONObject column = columns.getJSONObject(i);
                        if (column.has("column") && column.has("alias")) {
                            row.put(column.getString("alias"), row.get(column.getString("column")));
                        }
                    }
                    rows.add(row);
                }
            } finally {
                dataSet.close();
            }
        } finally {
            connection.close();
        }

        String transformerClass = view.optString("transformer", DefaultTransformer.class.getName());
        DefaultTransformer transformer = (DefaultTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
        List<String[]> shown = new ArrayList<>();
        StringBuilder html = new StringBuilder("<table class=\"tableView\" data-view=\"").append(escape(viewName)).append("\"><thead><tr>");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.optBoolean("hidden")) {
                continue;
            }
            String alias = column.optString("alias", column.optString("column"));
            String displayName = I18N.getMsg(column.optString("displayName", alias));
            TransformerContext header = new TransformerContext(viewCtx, alias, displayName, new HashMap<>());
            if (!transformer.checkIfColumnRendererable(header)) {
                continue;
            }
            transformer.renderHeader(header);
            shown.add(new String[]{alias, displayName});
            html.append("<th data-column=\"").append(escape(alias)).append("\">").append(valueOf(header)).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        for (Map<String, Object> row : rows) {
            html.append("<tr>");
            for (String[] column : shown) {
                TransformerContext cell = new TransformerContext(viewCtx, column[0], column[1], row);
                transformer.renderCell(cell);
                html.append("<td data-column=\"").append(escape(column[0])).append("\"");
                Object payload = cell.getRenderedAttributes().get("PAYLOAD");
                if (payload != null) {
                    html.append(" data-payload=\"").append(escape(payload.toString())).append("\"");
                }
                html.append(">").append(valueOf(cell)).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table>");

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(html);
        out.flush();
        return null;
    }

    private static String valueOf(TransformerContext context) {
        Object value = context.getRenderedAttributes().get("VALUE");
        return value == null ? "" : value.toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    private static String[] toArray(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    private static synchronized JSONObject getViews() throws Exception {
        if (views == null) {
            try (InputStream in = DCTableRetrieverAction.class.getClassLoader().getResourceAsStream(DEFINITIONS)) {
                views = in == null ? new JSONObject() : new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return views;
    }
}
