/*
 * Builds the option lists for named list filters. fetchValuesForFilter picks a private builder by
 * filter name and wraps the returned key and display-name pairs in a LiteFilter with a localized
 * title. When the name matches no case, or any step throws an exception, it falls back to a
 * LiteFilter holding only the name. Builders either map fixed codes from constant arrays of other
 * service classes to localized labels, or read rows from the database through the persistence
 * layer or, for operating systems, a RelationalAPI connection. The only field is the logger, so
 * calls share no other state and need no order.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.model.LiteFilterValue;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.deployment.api.v1.service.DeploymentServiceConstants;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class OSDLiteFilterFetchValueImpl implements LiteFilterFetchValue
    {
        /**
         * Both the dispatcher and the operating system query log their warnings to this named
         * logger, so one failed OS query shows up twice.
         */
        Logger osdLogger = Logger.getLogger("OSDLogger");
        /**
         * filterName is matched case-sensitively, and each case returns at once, so there is no
         * fall-through; an unmatched name leaves the switch for the fallback at the end. A null
         * filterName makes the String switch throw NullPointerException, which the catch below
         * turns into the same fallback. The name is passed as both of the first two LiteFilter
         * arguments, and the title comes from I18N.getMsg, whose failure is also caught.
         */
        @Override
        public LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap paramMap)
            {
                try
                    {
                         switch (filterName)
                            {
                                case "remoteOffice":
                                    List<LiteFilterValue> remoteOfficeFilterValue = fetchOSDEnabledRemoteOfficeValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.REMOTE_OFFICE"),
                                            remoteOfficeFilterValue);

                                case "driverRepositoryType":
                                    List<LiteFilterValue> driverRepositoryTypesFilterValue = fetchDriverRepositoryTypeValues();
                                    // The repository and library filters share one title key, so
                                    // both show the same heading although their code mappings
                                    // differ.
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.repository.driver.STORAGE_TYPE"), 
                                            driverRepositoryTypesFilterValue);
                                case "driverLibraryType":
                                    List<LiteFilterValue> driverLibraryTypesFilterValue = fetchDriverLibraryTypeValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.repository.driver.STORAGE_TYPE"), 
                                            driverLibraryTypesFilterValue);
                                case "driverManufacturer":
                                    List<LiteFilterValue> driverManufacturersFilterValue = fetchDriverManufacturerValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MANUFACTURER_NAME"),
                                            driverManufacturersFilterValue);
                                case "driverModel":
                                    List<LiteFilterValue> driverModelsFilterValue = fetchDriverModelValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.MODEL_NAME"),
                                            driverModelsFilterValue);
                                case "deploymentStatus":
                                    List<LiteFilterValue> deploymentStatusFilterValue = fetchDeploymentStatusValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.DEPLOYMENT_STATUS"),
                                            deploymentStatusFilterValue);
                                case "imageType":
                                    List<LiteFilterValue> imageTypeFilterValue = fetchImageTypeValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_TYPE"),
                                            imageTypeFilterValue);
                                case "imageStatus":
                                    List<LiteFilterValue> imageStatusFilterValue = fetchImageStatusValues();
                                    return new LiteFilter(filterName, filterName, I18N.getMsg("osd.imgLib.imaging.IMAGE_STATUS"),
                                            imageStatusFilterValue);
                                case "operatingSystem":
                                    List<LiteFilterValue> operatingSystemFilterValue = fetchImagedOperatingSystemValues();
                                    // Unlike the other cases, this one assigns to a local before
                                    // returning; the result is the same.
                                    LiteFilter filter = new LiteFilter(filterName, filterName, I18N.getMsg("osd.common.OPERATING_SYSTEM"),
                                            operatingSystemFilterValue);
                                    return filter;
                            }
                    } catch (Exception e)
                    {
                        // A failure in a query, a value conversion or a message lookup is logged
                        // and swallowed here. The caller then gets the same single-argument
                        // LiteFilter as for an unknown name and cannot tell the two apart from the
                        // return value.
                        osdLogger.log(Level.WARNING, "Exception occurred while fetching Filter values..", e);
                    }
                return new LiteFilter(filterName);
            }

        private List<LiteFilterValue> fetchOSDEnabledRemoteOfficeValues() throws Exception
            {
                List<LiteFilterValue> remoteOfficeList = new ArrayList<LiteFilterValue>();
                // The inner join on BRANCH_OFFICE_ID keeps only branch offices that have a
                // matching OSDDSDetails row. Column.getColumn(null, "*") selects every column of
                // the joined tables, so the DataObject holds rows of both.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                selectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject remoteOfficeDO = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);
                // Pairs are read from the BranchOfficeDetails rows only; the OSDDSDetails rows
                // serve purely to filter the offices.
                Iterator remoteOfficeIte = remoteOfficeDO.getRows("BranchOfficeDetails");
                while (remoteOfficeIte.hasNext())
                    {
                        Row remoteOfficeRow = (Row) remoteOfficeIte.next();
                        LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                        // Long.valueOf of the text turns whatever numeric type the column holds
                        // into a Long, e.g. 12 becomes 12L. A null column throws at toString and
                        // fails the whole filter, which the dispatcher then replaces with its
                        // fallback.
                        liteFilterValue.setKey(Long.valueOf(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString()));
                        liteFilterValue.setDisplayName(remoteOfficeRow.get("BRANCH_OFFICE_NAME").toString());
                        remoteOfficeList.add(liteFilterValue);
                    }
                return remoteOfficeList;
            }

        /**
         * Takes the codes from RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES in array order
         * and labels 1 as manual and 2 as automatic driver collection. Any other code is still
         * listed, with an empty display name.
         */
        private List<LiteFilterValue> fetchDriverRepositoryTypeValues() throws Exception
            {
                List<LiteFilterValue> driverRepoTypeList = new ArrayList<LiteFilterValue>();
             
                for (Integer driverRepoType : RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES)
                {
                    String driverRepoDisplayName = "";
                    switch (driverRepoType)
                    {
                        case 1:
                            driverRepoDisplayName = I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
                            break;
                        case 2:
                            driverRepoDisplayName = I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
                            break;
                        default:
                            break;
                    }
                    LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                    // The Integer code goes through its text to a Long, e.g. 2 becomes "2" and
                    // then 2L, giving the same key type as the database-backed filters.
                    liteFilterValue.setKey(Long.valueOf(driverRepoType.toString()));
                    liteFilterValue.setDisplayName(driverRepoDisplayName);
                    driverRepoTypeList.add(liteFilterValue);
                }
                return driverRepoTypeList;
            }

        /**
         * Library codes use a different mapping from repository codes: here 0 is automatic and 1
         * is manual, while in the repository filter 1 is manual and 2 is automatic. The two
         * switches therefore cannot share one mapping. Unknown codes again get an empty label.
         */
        private List<LiteFilterValue> fetchDriverLibraryTypeValues() throws Exception
            {
                List<LiteFilterValue> driverLibTypeList = new ArrayList<LiteFilterValue>();
                for (Integer driverLibType : RepositoryServiceConstants.DRIVER_LIBRARY_TYPES)
                {
                    String driverLibDisplayName = "";
                    switch (driverLibType)
                    {
                        case 0:
                            driverLibDisplayName = I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
                            break;
                        case 1:
                            driverLibDisplayName = I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
                            break;
                        default:
                            break;
                    }
                    LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                    liteFilterValue.setKey(Long.valueOf(driverLibType.toString()));
                    liteFilterValue.setDisplayName(driverLibDisplayName);
                    driverLibTypeList.add(liteFilterValue);
                }
                return driverLibTypeList;
            }

        private List<LiteFilterValue> fetchDriverManufacturerValues() throws Exception
            {
                List<LiteFilterValue> manufacturersList = new ArrayList<LiteFilterValue>();
                // The inner join with Manufacturer on MANUFACTURER_ID limits the list to
                // manufacturers referenced by a DriverModelMapping row. Pairs come from the
                // Manufacturer rows of the result, with MANUFACTURER_ID as the key and
                // MANUFACTURER_NAME as the label.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverModelMapping"));
                selectQuery.addJoin(new Join("DriverModelMapping", "Manufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject manufacturerDo = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);
                Iterator manufacturerDoRows = manufacturerDo.getRows("Manufacturer");
                while (manufacturerDoRows.hasNext())
                    {
                        Row manufacturerRow = (Row) manufacturerDoRows.next();
                        LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                        liteFilterValue.setKey(Long.valueOf(manufacturerRow.get("MANUFACTURER_ID").toString()));
                        liteFilterValue.setDisplayName(manufacturerRow.get("MANUFACTURER_NAME").toString());
                        manufacturersList.add(liteFilterValue);
                    }
                return manufacturersList;
            }

        private List<LiteFilterValue> fetchDriverModelValues() throws Exception
            {
                List<LiteFilterValue> modelsList = new ArrayList<LiteFilterValue>();
                // Same pattern as the manufacturer list, joining on MODEL_ID and reading the Model
                // rows, so only models that appear in some DriverModelMapping row are offered.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverModelMapping"));
                selectQuery.addJoin(new Join("DriverModelMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject modelDo = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);
                Iterator modelRows = modelDo.getRows("Model");
                while (modelRows.hasNext())
                    {
                        Row modelRow = (Row) modelRows.next();
                        LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                        liteFilterValue.setKey(Long.valueOf(modelRow.get("MODEL_ID").toString()));
                        liteFilterValue.setDisplayName(modelRow.get("MODEL_NAME").toString());
                        modelsList.add(liteFilterValue);
                    }
                return modelsList;
            }

        private List<LiteFilterValue> fetchDeploymentStatusValues() throws Exception
            {
                List<LiteFilterValue> deploymentStatusList = new ArrayList<LiteFilterValue>();
                
                // Codes of DeploymentServiceConstants.DEPLOYMENT_STATUS_FILTER are labelled in
                // array order: 0 failed, 1 completed and 2 in progress; other codes are listed
                // with an empty label.
                for(Integer deploymentStatus : DeploymentServiceConstants.DEPLOYMENT_STATUS_FILTER){
                    String deploymentStatusDisplayName = "";
                    switch(deploymentStatus){
                        case 0:
                            deploymentStatusDisplayName = I18N.getMsg("osd.common.FAILED");
                            break;
                        case 1:
                            deploymentStatusDisplayName = I18N.getMsg("osd.common.COMPLETED");
                            break;
                        case 2:
                            deploymentStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
                            break;
                        default:
                            break;
                    }
                    LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                    liteFilterValue.setKey(Long.valueOf(deploymentStatus.toString()));
                    liteFilterValue.setDisplayName(deploymentStatusDisplayName);
                    deploymentStatusList.add(liteFilterValue);
                }
                return deploymentStatusList;
            }

        private List<LiteFilterValue> fetchImageTypeValues() throws Exception
            {
                List<LiteFilterValue> imageTypeList = new ArrayList<LiteFilterValue>();
                // Image type codes 1 and 2 become online and offline, in the order of
                // ImagingServiceConstants.IMAGE_TYPES.
                for(Integer imageType : ImagingServiceConstants.IMAGE_TYPES){
                    String imageTypeDisplayName = "";
                    switch(imageType){
                        case 1:
                            imageTypeDisplayName = I18N.getMsg("osd.common.ONLINE");
                            break;
                        case 2:
                            imageTypeDisplayName = I18N.getMsg("osd.common.OFFLINE");
                            break;
                        default:
                            break;
                    }
                    LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                    liteFilterValue.setKey(Long.valueOf(imageType.toString()));
                    liteFilterValue.setDisplayName(imageTypeDisplayName);
                    imageTypeList.add(liteFilterValue);
                }
                return imageTypeList;
            }

        private List<LiteFilterValue> fetchImageStatusValues() throws Exception
            {
                List<LiteFilterValue> imageStatusList = new ArrayList<LiteFilterValue>();
                // Adds -1 for not started to the same 0, 1 and 2 labels the deployment filter
                // uses; a -1 code becomes "-1" and then the key -1L.
                for(Integer imageStatus : ImagingServiceConstants.IMAGE_STATUS_FILTER){
                    String imageStatusDisplayName = "";
                    switch(imageStatus){
                    case -1:
                        imageStatusDisplayName = I18N.getMsg("osd.common.NOT_STARTED");
                        break;
                    case 0:
                        imageStatusDisplayName = I18N.getMsg("osd.common.FAILED");
                        break;
                    case 1:
                        imageStatusDisplayName = I18N.getMsg("osd.common.COMPLETED");
                        break;
                    case 2:
                        imageStatusDisplayName = I18N.getMsg("osd.common.INPROGRESS");
                        break;
                    default:
                        break;
                    }
                    LiteFilterValue<Long, String> liteFilterValue = new LiteFilterValue<Long, String>();
                    liteFilterValue.setKey(Long.valueOf(imageStatus.toString()));
                    liteFilterValue.setDisplayName(imageStatusDisplayName);
                    imageStatusList.add(liteFilterValue);
                }
                return imageStatusList;
            }

        /**
         * Unlike the other builders, this one takes its own connection from RelationalAPI and
         * reads a DataSet, so it must close both itself. Keys are strings here: each distinct
         * CAPTURED_OS text is both key and label, e.g. one OS name shared by three images gives
         * one entry.
         */
        private List<LiteFilterValue> fetchImagedOperatingSystemValues() throws Exception
            {
                Connection conn = null;
                List<LiteFilterValue> operatingSystemList = new ArrayList<LiteFilterValue>();
                DataSet dataSet = null;
                try
                    {
                        RelationalAPI relApi = RelationalAPI.getInstance();
                        conn = relApi.getConnection();
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
                        query.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
                        // Distinct makes each OS text appear once however many images carry it. A
                        // null value can still come back as one distinct row, hence the null check
                        // in the loop.
                        query.setDistinct(true);
                        dataSet = relApi.executeQuery(query, conn);
                        while (dataSet.next())
                           {
                                // A row with no CAPTURED_OS value is skipped.
                                Object osValue = dataSet.getValue("CAPTURED_OS");
                                if (osValue == null)
                                    {
                                        continue;
                                    }
                                String osName = osValue.toString();
                                LiteFilterValue<String, String> liteFilterValue = new LiteFilterValue();
                                liteFilterValue.setKey(osName);
                                liteFilterValue.setDisplayName(osName);
                                operatingSystemList.add(liteFilterValue);
                           }
                    }
                catch (Exception e)
                    {
                        // The warning is logged here and logged again by the dispatcher's catch
                        // after the rethrow.
                        osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
                        // On failure the exception goes on to the caller, and the finally block
                        // still runs first.
                        throw e;
                    }
                finally
                    {
                        // Both are checked for null because the failure can happen before either
                        // is assigned, e.g. when getConnection throws.
                        if (conn != null)
                            {
                                conn.close();
                            }
                        if (dataSet != null)
                            {
                                dataSet.close();
                            }
                    }
                // Reached only when every row was read; an empty list means no image has a
                // captured OS recorded.
                return operatingSystemList;
            }
    }
