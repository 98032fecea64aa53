// Stand-in for the host framework's chart theme: the keys and values of
// <server.home>/conf/chart-theme.properties (an empty theme when the file is absent).
package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import java.io.File;
import java.util.Properties;
import org.json.simple.JSONObject;

public class DefaultChartThemeGenerator {
    public DefaultChartThemeGenerator() { }

    public JSONObject constructChartData() {
        Properties theme = StartupUtil.getProperties(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "chart-theme.properties");
        JSONObject chartData = new JSONObject();
        for (String key : theme.stringPropertyNames()) {
            chartData.put(key, theme.getProperty(key));
        }
        return chartData;
    }
}
