-- Stand-in (H2) for the AGHU database: the tables and rows that the realms' queries in stubs/realm.properties read.
CREATE TABLE USUARIOS (LOGIN VARCHAR(60) PRIMARY KEY, EMAIL VARCHAR(100), ATIVO BOOLEAN, HASH_SENHA VARCHAR(64));
CREATE TABLE PERFIS_USUARIOS (LOGIN VARCHAR(60), PERFIL VARCHAR(30), ATIVO BOOLEAN);
CREATE TABLE TOKENS_API (LOGIN VARCHAR(60), TOKEN VARCHAR(64), VALIDADE DATE);

-- maria: local user (directory); ana: external user; rui: inactive; leo: no active profile
INSERT INTO USUARIOS VALUES
	('maria', 'maria@aghu.local', TRUE, NULL),
	('ana', 'ana@externo.org', TRUE, RAWTOHEX(HASH('SHA-256', 'senha-ana'))),
	('rui', 'rui@externo.org', FALSE, RAWTOHEX(HASH('SHA-256', 'senha-rui'))),
	('leo', 'leo@externo.org', TRUE, RAWTOHEX(HASH('SHA-256', 'senha-leo')));
INSERT INTO PERFIS_USUARIOS VALUES ('maria', 'MEDICO', TRUE), ('ana', 'PESQUISADOR', TRUE),
	('rui', 'PESQUISADOR', TRUE), ('leo', 'PESQUISADOR', FALSE);
INSERT INTO TOKENS_API VALUES ('maria', 'token-valido', DATEADD(DAY, 30, CURRENT_DATE)),
	('maria', 'token-vencido', DATEADD(DAY, -1, CURRENT_DATE));
