-- The system account (id -1) that ApplicationListService and ViewAccessChecker expect. Hibernate has built
-- the tables before this runs. A system administrator is an ACTIVE member of it with the role SYSTEM_ADMIN.
INSERT INTO account (id, creation_date, uuid, name, vat_validated)
SELECT -1, NOW(6), UUID(), 'System', 0 FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM account WHERE id = -1);
