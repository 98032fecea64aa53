package com.me.osd.customizedeployment.api.v1.service;

/**
 * Header row a computer settings CSV import must carry, in this order.
 */
public class ComputerSettingsServiceConstants {

    public static final String[] CSV_HEADERS = {"MAC_ADDRESS", "COMPUTER_NAME", "DOMAIN_NAME"};
}
