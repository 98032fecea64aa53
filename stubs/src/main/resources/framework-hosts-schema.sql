-- Stand-in for the host framework's tables that only the hosting stand-ins use (directory and licence).
-- Runs after framework-schema.sql; every statement may run again on a data base that has them.

-- A managed domain's directory settings (DomainHandler.getDomainInfo / addOrUpdateManagedDomain):
-- domain controller, LDAP over SSL and port, DNS suffix, how its computers were resolved.
ALTER TABLE ManagedDomainConfig ADD COLUMN IF NOT EXISTS DC_NAME VARCHAR(255);
ALTER TABLE ManagedDomainConfig ADD COLUMN IF NOT EXISTS USE_SSL BOOLEAN;
ALTER TABLE ManagedDomainConfig ADD COLUMN IF NOT EXISTS PORT_NO INT;
ALTER TABLE ManagedDomainConfig ADD COLUMN IF NOT EXISTS DNS_SUFFIX VARCHAR(255);
ALTER TABLE ManagedDomainConfig ADD COLUMN IF NOT EXISTS COMPUTER_RESOLVED_BY INT;

-- The MAC addresses of the host product's managed computers (Resource.RESOURCE_ID;
-- LicenseProvider.getDCLicenseAPI().isManagedMacAddress).
CREATE TABLE IF NOT EXISTS ManagedComputerMacAddress (
    RESOURCE_ID BIGINT NOT NULL,
    MAC_ADDRESS VARCHAR(255) NOT NULL,
    PRIMARY KEY (RESOURCE_ID, MAC_ADDRESS)
);
