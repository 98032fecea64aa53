-- Stand-in for the host framework's own service tables: the tables that only the framework
-- stand-ins use (SyM and user parameters, event log, roles, user locale, hidden message boxes).
-- Runs after framework-schema.sql; every statement may run again on a data base that has them.

-- Server-wide parameters (SyMUtil.getSyMParameter); a parameter that is not set has no row.
CREATE TABLE IF NOT EXISTS SyMParameter (
    PARAM_NAME VARCHAR(250) NOT NULL PRIMARY KEY,
    PARAM_VALUE VARCHAR(4000)
);

-- Per-user parameters (SyMUtil.getUserParameter / updateUserParameter).
CREATE TABLE IF NOT EXISTS UserParams (
    USER_ID BIGINT NOT NULL,
    PARAM_NAME VARCHAR(250) NOT NULL,
    PARAM_VALUE VARCHAR(4000),
    PRIMARY KEY (USER_ID, PARAM_NAME)
);

-- Event log (DCEventLogUtil.addEvent): message key, its "@@@"-joined arguments and the resolved text.
CREATE TABLE IF NOT EXISTS EventLog (
    EVENT_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    EVENT_CODE INT NOT NULL,
    USER_NAME VARCHAR(250),
    RESOURCE_NAME VARCHAR(250),
    REMARKS_KEY VARCHAR(500),
    REMARKS_ARGS VARCHAR(4000),
    REMARKS VARCHAR(4000),
    EVENT_TIME BIGINT NOT NULL,
    CUSTOMER_ID BIGINT
);

-- Roles, and the roles of each login (DMUserHandler.isUserInRole; AaaLogin.LOGIN_ID).
CREATE TABLE IF NOT EXISTS FrameworkRole (
    ROLE_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    ROLE_NAME VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS LoginRoleMapping (
    LOGIN_ID BIGINT NOT NULL,
    ROLE_ID BIGINT NOT NULL,
    PRIMARY KEY (LOGIN_ID, ROLE_ID)
);

-- A user's chosen locale (DMUserHandler.getUserLocaleFromDB); no row: the server's default locale.
CREATE TABLE IF NOT EXISTS UserLocale (
    USER_ID BIGINT NOT NULL PRIMARY KEY,
    LANGUAGE_CODE VARCHAR(10) NOT NULL,
    COUNTRY_CODE VARCHAR(10)
);

-- Message boxes hidden for a customer (MessageProvider.hideMessage / unhideMessage).
CREATE TABLE IF NOT EXISTS MessageHideStatus (
    MSG_NAME VARCHAR(100) NOT NULL,
    CUSTOMER_ID BIGINT NOT NULL,
    PRIMARY KEY (MSG_NAME, CUSTOMER_ID)
);

-- The roles the module checks, and the administrator role.
MERGE INTO FrameworkRole (ROLE_NAME) KEY (ROLE_NAME) VALUES ('Administrator');
MERGE INTO FrameworkRole (ROLE_NAME) KEY (ROLE_NAME) VALUES ('OSD_Deployment_Read');
MERGE INTO FrameworkRole (ROLE_NAME) KEY (ROLE_NAME) VALUES ('OSD_Deployment_Write');
MERGE INTO FrameworkRole (ROLE_NAME) KEY (ROLE_NAME) VALUES ('OSD_Imaging_Read');
MERGE INTO FrameworkRole (ROLE_NAME) KEY (ROLE_NAME) VALUES ('OSD_Imaging_Write');

-- The first login (the administrator made at installation) holds every role.
MERGE INTO LoginRoleMapping (LOGIN_ID, ROLE_ID) KEY (LOGIN_ID, ROLE_ID)
    SELECT l.LOGIN_ID, r.ROLE_ID FROM (SELECT MIN(LOGIN_ID) AS LOGIN_ID FROM AaaLogin) l, FrameworkRole r
    WHERE l.LOGIN_ID IS NOT NULL;
