/*
 * Rewrites the displayed values of a package replication table. It turns rates, times and sizes
 * into readable text, replication status codes into localized labels, remarks into shortened
 * escaped spans, and package names into clickable links. renderCell first lets DefaultTransformer
 * render the cell, then overwrites the "VALUE" entry of the rendered attributes for the columns it
 * recognizes. The isExport request parameter chooses between plain localized text for export and
 * HTML with icons for the page. Exceptions are logged and swallowed, and checkIfColumnRendererable
 * hides the Action column.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Transformer class for Package Replications.
 */
public class PackageReplicationColumnTransformer extends DefaultTransformer {

    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The superclass renders first, so columns not matched below keep its default output
            // and matched ones only have VALUE replaced.
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // A null isExport means a page view; the status branches treat only "true" (any case)
            // as export, while the remarks branch treats only null or "false" as a page view.
            String isExport = request.getParameter("isExport");
            String columnName = tableContext.getPropertyName();
            // Unlike the other branches this match is case-sensitive.
            if (columnName.equals("PackageReplicationDetails.DATA_TRANSFER_RATE")) {
                // Going through toString accepts any numeric type; a null value throws, the catch
                // below logs it, and the cell keeps the superclass output.
                Long dataTransferRate = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
                // For example 512 becomes "512" followed by the KB message, while 0 or a negative
                // rate shows the unlimited message.
                columnProperties.put("VALUE", dataTransferRate > 0 ? dataTransferRate + I18N.getMsg("osd.common.KB"): I18N.getMsg("osd.common.UNLIMITED"));
            }else if(columnName.equalsIgnoreCase("REPLICATION_INITIATED_TIME")) {
                // Reads the value by its bare alias, not a table-qualified name.
                Object replicationInitiatedTime = tableContext.getAssociatedPropertyValue("REPLICATION_INITIATED_TIME");
                Long initiatedTime = Long.valueOf(replicationInitiatedTime.toString()) ;
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
            }else if(columnName.equalsIgnoreCase("PackageReplicationDetails.TOTAL_SIZE")) {
                Long totalSize = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
                columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(totalSize, false));
            } else if(columnName.equalsIgnoreCase("PackageReplicationDetails.REPLICATION_STATUS")) {
                // These casts need Integer and Float values; any other type throws
                // ClassCastException, which is caught below.
                int replicationStatus = (int) tableContext.getAssociatedPropertyValue("PackageReplicationDetails.REPLICATION_STATUS");
                Float completedPercent = (float) tableContext.getAssociatedPropertyValue("PackageReplicationDetails.COMPLETED_PERCENT");
                // A status code outside -1 to 7 matches no branch, so VALUE is set to this empty
                // string.
                String value = "";
                // not started
                if(replicationStatus == -1)
                {
                    // Each status has two forms: plain localized text for export, or the same text
                    // wrapped in a span with an icon for the page.
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.NOT_STARTED");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/alert-small.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;" + I18N.getMsg("osd.common.NOT_STARTED") + "</span>";
                    }
                }
                // failed
                else if (replicationStatus == 0)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.FAILED");
                    } else {
                        value = "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.FAILED") + "&nbsp;</span>";
                    }
                }
                // completed
                else if (replicationStatus == 1)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.COMPLETED");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/sdp-blue/success.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.COMPLETED") + "</span>";
                    }
                }
                // in progress
                else if (replicationStatus == 2)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        // The export shows the raw float, so 45.678 becomes "45.678 %".
                        value = completedPercent +" %";
                    } else {
                        // Locale.ROOT keeps '.' as the decimal separator so parseFloat succeeds;
                        // 45.678 becomes "45.68" and is shown as 45.68, and 50 becomes "50.00" and
                        // is shown as 50.0.
                        String formattedPercent = String.format(Locale.ROOT, "%.2f", completedPercent);
                        float percent = Float.parseFloat(formattedPercent);
                        value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" +percent+ "%&nbsp;</span>";
                    }
                }
                // paused
                else if (replicationStatus == 4)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.PAUSED");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.PAUSED") + "&nbsp;</span>";
                    }
                }
                // stopped
                else if (replicationStatus == 3)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.STOPPED");
                    } else {
                        value = "<span class=\"bodyboldred\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.STOPPED") + "&nbsp;</span>";
                    }
                }
                // pausing
                else if (replicationStatus == 6)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.PAUSING");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.PAUSING") + "&nbsp;</span>";
                    }
                }
                // stopping
                else if (replicationStatus == 5)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.STOPPING");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.STOPPING") + "&nbsp;</span>";
                    }
                }
                // resuming
                else if (replicationStatus == 7)
                {
                    if(isExport != null && isExport.equalsIgnoreCase("true")) {
                        value = I18N.getMsg("osd.common.RESUMING");
                    } else {
                        value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/resume.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.RESUMING") + "&nbsp;</span>";
                    }
                }
                // Runs for every status, including unmatched ones.
                columnProperties.put("VALUE", value);
            }
            else if (columnName.equalsIgnoreCase("PackageReplicationDetails.REMARKS"))
            {
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // Any isExport value other than null or "false" skips this block, so the raw,
                // unescaped remark becomes VALUE.
                if(isExport == null || isExport.equalsIgnoreCase("false")) {
                    int replicationStatus = (int) tableContext.getAssociatedPropertyValue("PackageReplicationDetails.REPLICATION_STATUS");
                    String kbUrl = "";
                    // When this is null, no knowledge-base link is appended.
                    Object errorCodeObject = tableContext.getAssociatedPropertyValue("PackageReplicationErrorCode.SYSTEM_ERROR_CODE");
                    // failed replications link to the knowledge base article for the error code
                    if(replicationStatus == 0 && errorCodeObject!=null)
                    {
                        // The cast needs an Integer error code.
                        int errorCode = (int)errorCodeObject;
                        // The returned string is appended after the escaped text without being
                        // escaped itself.
                        kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"");
                    }
                    // A 30-character remark shows its first 21 characters, escaped, plus "...",
                    // with the full escaped text in the title tooltip; remarks of 22 to 25
                    // characters are shown in full. Escaping after substring means an entity is
                    // never cut in half.
                    if(value.length() > 25){
                        String trimValue = escapeHtml(value.substring(0,21))+"...";
                        value = "<span title=\""+escapeHtml(value)+"\">"+trimValue+kbUrl+"</span>";
                    }else{
                        value = "<span>"+escapeHtml(value)+kbUrl+"</span>";
                    }
                }
                columnProperties.put("VALUE", value);
            } else if ( columnName.equalsIgnoreCase("OSDPackage.PACKAGE_NAME") ) {
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // The cast needs a Long; the id is put into the onClick URL unescaped, while the
                // name is escaped.
                Long packageID = (Long) tableContext.getAssociatedPropertyValue("OSDPackage.PACKAGE_ID");
                value = "<span style='padding:0px 10px' class='blueTxt cursorPointer' onClick='openURLQuickLoad(\"/packageProcess.do?actionToCall=modifyPackage&packageId="+packageID+"\")'>"+escapeHtml(value)+"</span>";
                columnProperties.put("VALUE", value);
            }
        }
        catch(Exception e)
        {
            // Logs with the stack trace; any VALUE already written before the failure stays.
            osdLogger.log(Level.WARNING,"Exception in PackageReplicationColumnTransformer : renderCell",e);
        }
    }

    /**
     * Maps each character on its own, so text that already holds "&amp;" becomes "&amp;amp;"; null
     * text throws NullPointerException.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
        }
        catch (Exception e) {
            // The exception is swallowed without its stack trace, so renderHeader never lets it
            // propagate despite its throws clause.
            osdLogger.log(Level.WARNING, "Exception in PackageReplicationColumnTransformer : renderHeader");
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        try {
            String columnAlias = tableContext.getPropertyName();
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            if(isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")) {
                return false;
            }
            // Action is hidden in both page and export views; all other columns defer to the
            // superclass, which is also reached after a logged exception.
            if (columnAlias.equalsIgnoreCase("Action")) {
                return false;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in PackageReplicationColumnTransformer : checkIfColumnRendererable ",ex);
        }
        return super.checkIfColumnRendererable(tableContext);
    }

}
