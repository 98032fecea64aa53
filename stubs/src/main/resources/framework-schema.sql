-- Stands in for the host framework's own tables: the ones the module's code reads and joins but
-- does not own (resources, managed computers and domains, credentials, the customer, the server's
-- info row, remote offices and their distribution servers, replication policies, manufacturers and
-- models, file records), plus the login and user tables the stand-ins read for the signed-in
-- administrator. Runs (by RUNSCRIPT) first on the first connection, before
-- framework-services-schema.sql and osd-schema.sql; every statement is safe to run again on an
-- existing data base.
--
-- Conventions (shared with osd-schema.sql): identifiers unquoted and spelled as the code spells
-- them; a key the code leaves unset when it adds a row is BIGINT AUTO_INCREMENT; no foreign keys.
-- Seeds use INSERT ... SELECT ... WHERE NOT EXISTS rather than MERGE, so that a second run does not
-- overwrite what the product changed since (a MERGE would reset e.g. the server's address).

CREATE TABLE IF NOT EXISTS AaaLogin (
    LOGIN_ID BIGINT AUTO_INCREMENT(2, 1),
    NAME VARCHAR(255),
    USER_ID BIGINT,
    PRIMARY KEY (LOGIN_ID)
);

CREATE TABLE IF NOT EXISTS AaaUser (
    USER_ID BIGINT AUTO_INCREMENT(2, 1),
    FIRST_NAME VARCHAR(255),
    PRIMARY KEY (USER_ID)
);

CREATE TABLE IF NOT EXISTS BranchMemberResourceRel (
    RESOURCE_ID BIGINT NOT NULL,
    BRANCH_OFFICE_ID BIGINT,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS BranchOfficeDetails (
    BRANCH_OFFICE_ID BIGINT AUTO_INCREMENT(2, 1),
    BRANCH_OFFICE_NAME VARCHAR(255),
    PRIMARY KEY (BRANCH_OFFICE_ID)
);

CREATE TABLE IF NOT EXISTS BranchOffProxyDetails (
    BRANCH_OFFICE_ID BIGINT NOT NULL,
    IS_PROXY BOOLEAN,
    PROXY_PASSWORD VARCHAR(4000),
    PROXY_PORT_NUMBER INT,
    PROXY_SERVER_NAME VARCHAR(255),
    PROXY_USERNAME VARCHAR(255),
    PRIMARY KEY (BRANCH_OFFICE_ID)
);

CREATE TABLE IF NOT EXISTS Credential (
    CREDENTIAL_ID BIGINT AUTO_INCREMENT,
    CRD_ENC_TYPE INT,
    CRD_PASSWORD VARCHAR(4000),
    CRD_STATUS INT,
    CRD_USERNAME VARCHAR(255),
    CREDENTIAL_NAME VARCHAR(255),
    CREDENTIAL_TYPE INT,
    CUSTOMER_ID BIGINT,
    REMARKS VARCHAR(4000),
    PRIMARY KEY (CREDENTIAL_ID)
);

CREATE TABLE IF NOT EXISTS CustomerInfo (
    CUSTOMER_ID BIGINT AUTO_INCREMENT(2, 1),
    CUSTOMER_NAME VARCHAR(255),
    IS_LOGO_ENABLED BOOLEAN,
    MSP_NAME VARCHAR(255) DEFAULT '--',
    PRIMARY KEY (CUSTOMER_ID)
);

CREATE TABLE IF NOT EXISTS DCFiles (
    FILE_ID BIGINT AUTO_INCREMENT,
    CUSTOMER_ID BIGINT,
    FILE_NAME VARCHAR(255),
    FILE_SYSTEM_LOCATION VARCHAR(4000),
    PRIMARY KEY (FILE_ID)
);

CREATE TABLE IF NOT EXISTS DCServerInfo (
    SERVER_INFO_ID BIGINT AUTO_INCREMENT(2, 1),
    AGENT_VERSION VARCHAR(255),
    HTTPS_PORT INT,
    SERVER_FQDN VARCHAR(255),
    SERVER_HASH_ID VARCHAR(255),
    SERVER_MAC_IPADDR VARCHAR(255),
    SERVER_MAC_NAME VARCHAR(255),
    SERVER_PORT INT,
    SERVER_SEC_IPADDR VARCHAR(255),
    PRIMARY KEY (SERVER_INFO_ID)
);

CREATE TABLE IF NOT EXISTS DisServerDetails (
    RESOURCE_ID BIGINT NOT NULL,
    BRANCH_OFFICE_ID BIGINT,
    DS_IPADDRESS VARCHAR(255),
    DS_PORT INT,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS DisServerResource (
    RESOURCE_ID BIGINT NOT NULL,
    BRANCH_OFFICE_ID BIGINT,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS ManagedComputer (
    RESOURCE_ID BIGINT NOT NULL,
    AGENT_VERSION VARCHAR(255),
    FULL_NAME VARCHAR(255),
    GUID VARCHAR(255),
    INSTALLATION_STATUS INT,
    MANAGED_STATUS INT,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS ManagedDomain (
    RESOURCE_ID BIGINT NOT NULL,
    AD_DOMAIN_NAME VARCHAR(255),
    GUID VARCHAR(255),
    IS_AD_DOMAIN BOOLEAN,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS ManagedDomainConfig (
    RESOURCE_ID BIGINT NOT NULL,
    HAS_MANAGED_COMPUTERS BOOLEAN,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS ManagedDomainCredentialRel (
    DOMAINRESOURCE_ID BIGINT NOT NULL,
    CREDENTIAL_ID BIGINT NOT NULL,
    IS_ROOT INT,
    PRIMARY KEY (DOMAINRESOURCE_ID, CREDENTIAL_ID)
);

CREATE TABLE IF NOT EXISTS Manufacturer (
    MANUFACTURER_ID BIGINT AUTO_INCREMENT,
    MANUFACTURER_NAME VARCHAR(255),
    PRIMARY KEY (MANUFACTURER_ID)
);

CREATE TABLE IF NOT EXISTS Model (
    MODEL_ID BIGINT AUTO_INCREMENT,
    MODEL_NAME VARCHAR(255),
    PRIMARY KEY (MODEL_ID)
);

CREATE TABLE IF NOT EXISTS ReplicationPolicyDetails (
    POLICY_ID BIGINT AUTO_INCREMENT,
    DATA_TRANSFER_RATE BIGINT,
    POLICY_NAME VARCHAR(255),
    REP_DAYS_OF_WEEK VARCHAR(255),
    REP_WINDOW_END_TIME VARCHAR(50),
    REP_WINDOW_START_TIME VARCHAR(50),
    PRIMARY KEY (POLICY_ID)
);

CREATE TABLE IF NOT EXISTS Resource (
    RESOURCE_ID BIGINT AUTO_INCREMENT,
    CUSTOMER_ID BIGINT,
    DOMAIN_NETBIOS_NAME VARCHAR(255),
    NAME VARCHAR(255),
    RESOURCE_TYPE INT,
    PRIMARY KEY (RESOURCE_ID)
);

CREATE TABLE IF NOT EXISTS UserCredentialMapping (
    USER_ID BIGINT NOT NULL,
    CREDENTIAL_ID BIGINT NOT NULL,
    PRIMARY KEY (USER_ID, CREDENTIAL_ID)
);

-- ---------------------------------------------------------------- rows that exist from install on

-- The one customer: every query the module makes is scoped by CustomerInfoUtil.getCustomerId(), and
-- the default customer is the first CUSTOMER_ID of this table.
INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) SELECT 1, 'Default' WHERE NOT EXISTS (SELECT 1 FROM CustomerInfo WHERE CUSTOMER_ID = 1);

-- The administrator: sign-in is not rebuilt, the signed-in user is this login (User.getName(),
-- getUserID(), getLoginID() and the "AaaUser:user_id:0" value of MEOSDInstallationDetails).
-- framework-services-schema.sql (run after this file) gives the first login every role.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) SELECT 1, 'admin' WHERE NOT EXISTS (SELECT 1 FROM AaaUser WHERE USER_ID = 1);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) SELECT 1, 1, 'admin' WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE LOGIN_ID = 1);

-- The server's info row: SyMUtil.getDCServerInfo()/getDCServerInfoDO() read it and the code only
-- ever updates it (UpdateQuery on DCServerInfo in OSDCommonService.saveOSDServerIP). Host fields
-- start at localhost (this machine) until changed; SERVER_HASH_ID identifies this installation
-- (read with toString() when the agent package is built), generated once here.
INSERT INTO DCServerInfo (SERVER_INFO_ID, SERVER_MAC_NAME, SERVER_FQDN, SERVER_MAC_IPADDR, SERVER_HASH_ID) SELECT 1, 'localhost', 'localhost', 'localhost', CAST(RANDOM_UUID() AS VARCHAR) WHERE NOT EXISTS (SELECT 1 FROM DCServerInfo WHERE SERVER_INFO_ID = 1);

-- The server's own site: branch office 1 is the local office (the code treats BRANCH_OFFICE_ID 1 as
-- the server's site, e.g. ShareRepoToBranchOfficeRel.BRANCH_OFFICE_ID = 1 for local shares) and
-- joins local shares to it.
INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) SELECT 1, 'Local Office' WHERE NOT EXISTS (SELECT 1 FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = 1);
