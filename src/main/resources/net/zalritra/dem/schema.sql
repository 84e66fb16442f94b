-- Users, managing entities and their actions, read by the start to log a user in.
CREATE TABLE SEG_ENTIDAD (
  CAM_SEG_ETG_ID VARCHAR(10) PRIMARY KEY,
  CAM_SEG_ETG_COD VARCHAR(10),
  CAM_SEG_ETG_UAG VARCHAR(10),
  CAM_SEG_ETG_MUN_COD VARCHAR(10),
  CAM_SEG_ETG_TIP_CEN VARCHAR(10),
  CAM_SEG_ETG_CCAA_COD VARCHAR(2),
  CAM_SEG_ETG_ID_GEN VARCHAR(10)
);
CREATE TABLE SEG_USUARIO (
  CAM_SEG_USR_LOGIN VARCHAR(30) PRIMARY KEY,
  CAM_SEG_USR_ID VARCHAR(10),
  PASS VARCHAR(30),
  CAM_SEG_USR_IDI VARCHAR(2),
  CAM_SEG_USR_COD_IDI VARCHAR(2),
  CAM_SEG_USR_TUTOR VARCHAR(1),
  CAM_SEG_ETG_ID VARCHAR(10) REFERENCES SEG_ENTIDAD
);
CREATE TABLE SEG_ACCION (
  CAM_SEG_USR_LOGIN VARCHAR(30) REFERENCES SEG_USUARIO,
  MODULO VARCHAR(10),
  ACCION VARCHAR(50)
);
-- Code tables served by InterfaceTV.
CREATE TABLE TV_ELEMENTO (
  TABLA VARCHAR(20),
  COD VARCHAR(20),
  DES VARCHAR(200),
  PADRE VARCHAR(20),
  CADUCADO VARCHAR(1)
);
-- Parameters served by InterfaceTV.getValor.
CREATE TABLE PARAMETRO (
  NOMBRE VARCHAR(50) PRIMARY KEY,
  VALOR VARCHAR(200)
);
-- Natural persons: the document that identifies them and the whole InfoPfs.
CREATE SEQUENCE PFS_SEQ;
CREATE TABLE PFS_PERSONA (
  CAM_PFS_COD VARCHAR(20) PRIMARY KEY,
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  DATOS BLOB
);
-- Demands: one a person, the columns queries select by and the whole InfoDem with its lists.
CREATE TABLE DEM_DEMANDA (
  CAM_PFS_COD VARCHAR(20) PRIMARY KEY,
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_DEM_EST_DEM VARCHAR(2),
  CAM_DEM_ID_ENT_GES_IA VARCHAR(10),
  DATOS BLOB
);
-- A4: outbox
-- Every message the mail engine, the communications manager and the agenda send or register:
-- ORIGEN = MAIL (EmailSender), ENVIO / RECEPCION (FachadaGestorCom), AGENDA (FachadaAgenda);
-- the person it concerns, the medium and subsystem, the addressee, subject, text, attachment
-- names and the whole message or data map serialized in DATOS.
CREATE TABLE COM_BUZON_SALIDA (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  ORIGEN VARCHAR(10),
  CAM_PFS_COD VARCHAR(20),
  SUBSISTEMA VARCHAR(10),
  MEDIO VARCHAR(10),
  ID_MENSAJE VARCHAR(20),
  DESTINATARIO VARCHAR(1000),
  ASUNTO VARCHAR(1000),
  TEXTO CLOB,
  ADJUNTOS VARCHAR(1000),
  OBSERVACIONES VARCHAR(1000),
  PROCESADO VARCHAR(1),
  LOGIN VARCHAR(30),
  FECHA TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  DATOS BLOB
);
-- A4: communication types and message templates of the communications manager
CREATE TABLE COM_TIPO_COMUNICACION (
  GCC_ID VARCHAR(10) PRIMARY KEY,
  GCC_SUB VARCHAR(10),
  MPM_SMP_ID VARCHAR(20),
  GCC_DES VARCHAR(200)
);
CREATE TABLE COM_PLANTILLA (
  SMP_ID VARCHAR(20) PRIMARY KEY,
  ASUNTO VARCHAR(500),
  TEXTO VARCHAR(4000)
);
-- AREA: renewal parameters (exceptional renewal period and actions by search area and by collective)
CREATE TABLE DEM_PAR_REN_AMB (
  CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP VARCHAR(10) PRIMARY KEY,
  CAM_DEM_PAR_AMB_PER_EXC_REN VARCHAR(10),
  CAM_DEM_PAR_AMB_ACC_REN_ANA_VAL VARCHAR(10),
  CAM_DEM_PAR_AMB_ACC_REN_ELI_VAL VARCHAR(10),
  CAM_DEM_PAR_AMB_FEC_ULT_ACT_PER_REN VARCHAR(19),
  CAM_DEM_PAR_AMB_FEC_CAD VARCHAR(19)
);
CREATE TABLE DEM_PAR_REN_COL (
  CAM_DEM_PAR_COL_COD_COL_ESP VARCHAR(10) PRIMARY KEY,
  CAM_DEM_PAR_COL_PER_EXC_REN VARCHAR(10),
  CAM_DEM_PAR_COL_ACC_REN_ANA_VAL VARCHAR(10),
  CAM_DEM_PAR_COL_ACC_REN_ELI_VAL VARCHAR(10),
  CAM_DEM_PAR_COL_FEC_ULT_ACT_PER_REN VARCHAR(19),
  CAM_DEM_PAR_COL_FEC_CAD VARCHAR(19)
);
-- AREA: A11 centre job pools (bolsas de centro): the pool, the managing entity that owns it, its
-- policies by type (MUN, PRV, SUP, DIS, COES, NIVFOR, SP, CP) and its associated managing entities
-- (ASOC), each valid from FEC_INI to FEC_FIN (dd/MM/yyyy); the legal entities it serves; the
-- hierarchy of managing entities; stored parametrised searches, their results and links; billing.
CREATE TABLE ADM_BC (
  CAM_ADM_TBC_COD_INT_BC VARCHAR(10) PRIMARY KEY,
  CAM_ADM_CBC_COD_BC VARCHAR(10),
  CAM_ADM_BC_DES VARCHAR(200),
  CAM_SEG_ETG_ID VARCHAR(10)
);
CREATE TABLE ADM_BC_VALOR (
  CAM_ADM_TBC_COD_INT_BC VARCHAR(10),
  TIPO VARCHAR(10),
  VALOR VARCHAR(20),
  FEC_INI VARCHAR(10),
  FEC_FIN VARCHAR(10)
);
CREATE TABLE ADM_BC_EJU (
  CAM_ADM_CBC_COD_BC VARCHAR(10),
  EJU_RAZ_SOZ VARCHAR(200),
  EJU_CIF_NIF VARCHAR(20)
);
CREATE TABLE SEG_ENTIDAD_JERARQUIA (
  CAM_SEG_ETG_ID_PADRE VARCHAR(10),
  CAM_SEG_ETG_ID VARCHAR(10)
);
CREATE TABLE BP_BUSQUEDA (
  CAM_BUS_PAR_ID VARCHAR(20) PRIMARY KEY,
  DBP_EST_CON VARCHAR(2),
  BPV_TIP_OPE VARCHAR(2),
  BPV_OPE_ID VARCHAR(20)
);
CREATE TABLE BP_RESULTADO (
  CAM_BUS_PAR_ID VARCHAR(20),
  PER_COD VARCHAR(20),
  VINCULADO VARCHAR(1)
);
CREATE TABLE ADM_REG_FACT (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  ADM_AF_ACC_FAC VARCHAR(10),
  ADM_AF_FEC_ACC VARCHAR(19),
  ADM_AF_COD_ETG VARCHAR(10),
  ADM_AF_COD_USU VARCHAR(10),
  ADM_AFD_IDE_DEM VARCHAR(20),
  ADM_AFD_EST_INI_DEM VARCHAR(2),
  ADM_AFD_EST_FIN_DEM VARCHAR(2),
  ADM_AFD_IND_DEM_OCA VARCHAR(1),
  ADM_AFD_INC_BOL_PRO VARCHAR(1),
  ADM_AFD_ETG_BOL_PRO VARCHAR(10)
);
-- AREA: A6 routing, appointments and calendars
-- What an administrator sets for a managing entity's calendar and routing (hours as dd/MM/yyyy HH:mm:ss
-- of any day, interview length in minutes, Saturday flags, regeneration flag, name, address, phone,
-- classification); its periods (TIPO V validity, S suspension, C closing; dd/MM/yyyy, open when NULL);
-- holidays (a municipality's or, with MUN_COD NULL, everyone's).
CREATE TABLE SEG_ENTIDAD_CAL (
  CAM_SEG_ETG_ID VARCHAR(10) PRIMARY KEY,
  CAM_SEG_ETG_NOM_COM VARCHAR(100),
  CAM_SEG_ETG_DIR_ABR VARCHAR(100),
  CAM_SEG_ETG_COD_POS VARCHAR(5),
  CAM_SEG_ETG_PRO_COD VARCHAR(2),
  CAM_SEG_ETG_TLF_COD_1 VARCHAR(20),
  CAM_SEG_ETG_CLA VARCHAR(10),
  CAM_SEG_HOR_INI_MAN VARCHAR(20),
  CAM_SEG_HOR_FIN_MAN VARCHAR(20),
  CAM_SEG_HOR_INI_TAR VARCHAR(20),
  CAM_SEG_HOR_FIN_TAR VARCHAR(20),
  CAM_SEG_TIE_ENT VARCHAR(5),
  CAM_SEG_SAB_MAN_LAB VARCHAR(2),
  CAM_SEG_SAB_TAR_LAB VARCHAR(2),
  CAM_SEG_IND_REG_CAL VARCHAR(1)
);
CREATE TABLE SEG_ENTIDAD_PERIODO (
  CAM_SEG_ETG_ID VARCHAR(10),
  TIPO VARCHAR(1),
  FEC_INI VARCHAR(10),
  FEC_FIN VARCHAR(10)
);
CREATE TABLE SEG_FESTIVO (
  FECHA VARCHAR(10),
  MUN_COD VARCHAR(10)
);
-- Criteria an entity takes demands by (CAMPO: CAM_DEM_SEC_PRO sector, CAM_DEM_COD_DIS disability,
-- CAM_DEM_COD_COL_ESP special collective, CAM_DEM_COD_ARE knowledge area, CAM_DEM_COD_TIT degree,
-- DIF_INS difficult insertion "S", COL_PROT protected collectives "S").
CREATE TABLE SEG_ENTIDAD_CRITERIO (
  CAM_SEG_ETG_ID VARCHAR(10),
  CAMPO VARCHAR(30),
  VALOR VARCHAR(20)
);
-- Interviewers (users of SEG_USUARIO): document, name, entity, validity of the user and of the post (dd/MM/yyyy).
CREATE TABLE SEG_ENTREVISTADOR (
  CAM_SEG_USR_ID VARCHAR(10) PRIMARY KEY,
  CAM_SEG_USR_ETG_ID VARCHAR(10),
  CAM_SEG_USR_TIP_DOC VARCHAR(2),
  CAM_SEG_NUM_DOC VARCHAR(20),
  CAM_SEG_LET_DOC VARCHAR(2),
  CAM_SEG_USR_NOM VARCHAR(100),
  CAM_SEG_USR_APE_1 VARCHAR(100),
  CAM_SEG_USR_APE_2 VARCHAR(100),
  CAM_SEG_USR_FEC_INI VARCHAR(10),
  CAM_SEG_USR_FEC_FIN VARCHAR(10),
  CAM_SEG_USR_FEC_FIN_VIG_CAR VARCHAR(10),
  CAM_SEG_USR_TUTOR VARCHAR(1)
);
-- Calendars: one row a slot, with the maximum and the assigned number of interviews.
CREATE TABLE SEG_CAL_ENTIDAD (
  CAM_SEG_ETG_ID VARCHAR(10),
  CAM_SEG_FEC_CAL TIMESTAMP,
  CAM_SEG_ENT_MAX INT,
  CAM_SEG_ENT_ASI INT,
  PRIMARY KEY (CAM_SEG_ETG_ID, CAM_SEG_FEC_CAL)
);
CREATE TABLE SEG_CAL_ENTREVISTADOR (
  CAM_SEG_USR_ID VARCHAR(10),
  CAM_SEG_USR_ETG_ID VARCHAR(10),
  CAM_SEG_USR_FEC_CAL TIMESTAMP,
  CAM_SEG_USR_ENT_ASI INT,
  PRIMARY KEY (CAM_SEG_USR_ID, CAM_SEG_USR_FEC_CAL)
);
-- Appointments (direccionamientos): the columns queries select by and the whole InfoDir.
CREATE SEQUENCE DEM_DIR_SEQ;
CREATE TABLE DEM_DIRECCIONAMIENTO (
  CAM_DIR_IDE BIGINT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_DIR_ID_ETG_CIT VARCHAR(10),
  CAM_DIR_ENT_CIT VARCHAR(10),
  CAM_DIR_FEC_CIT TIMESTAMP,
  CAM_DIR_EST_CIT VARCHAR(2),
  DATOS BLOB
);
-- AREA: A2 administrative situation. The national demand system's own records (stand-in): the
-- economic activity it holds for a person, and the histories it keeps of a demand (one row a
-- history, TIPO = history type code 01..21, the row's fields serialized in DATOS).
CREATE TABLE SIS_ACT_ECO (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_DEM_ACT_ECO_TRA VARCHAR(10),
  CAM_DEM_CUE_COT_ACT_ECO VARCHAR(20),
  FEC_ANOTACION VARCHAR(20)
);
CREATE SEQUENCE SIS_HIST_SEQ;
CREATE TABLE SIS_HIST_DEM (
  ID BIGINT PRIMARY KEY,
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  TIPO VARCHAR(2),
  DATOS BLOB
);
-- AREA: A5 services received and itineraries
-- Ids of the services received (kept in their demand's list SERVICIOS_RECIBIDOS).
CREATE SEQUENCE DEM_SER_SEQ;
-- AREA: A9 sanctions: parameters (benefit causes that make a perceiver sanctionable and special
-- collectives that exclude, by sanction type NRE no renewal, SER refused service, CIT missed
-- appointment) and the sanctions loaded (sent to the processing office: ENVIAT; pending for the WS: PENDENT_WS).
CREATE TABLE SI_PARAM_SANC_CAUSES_PREST (
  TIPUS_SANCIO VARCHAR(3),
  CAUSA_PRESTACIO VARCHAR(10)
);
CREATE TABLE SI_PARAM_SANC_COL_ESPE (
  TIPUS_SANCIO VARCHAR(3),
  COL_ESP VARCHAR(10)
);
CREATE SEQUENCE DEM_SANCIO_SEQ;
CREATE TABLE DEM_SANCIO (
  ID_SANCIO BIGINT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  TIPUS_SANCIO VARCHAR(3),
  CODI_SERVEI VARCHAR(20),
  DATA_INFRACCIO VARCHAR(10),
  CAUSA_PRESTACIO VARCHAR(10),
  CAM_SEG_ETG_ID VARCHAR(10),
  CODI_UNIC VARCHAR(40),
  ENVIAT VARCHAR(1),
  DATA_ENVIAMENT TIMESTAMP,
  PENDENT_WS VARCHAR(1),
  DATA_CARREGA TIMESTAMP
);
-- AREA: A5 services received, itineraries and activities (continued)
-- Runs of the sending of activity services to the national system (state 2 running, 3 ended).
CREATE TABLE DEM_ENV_SRV_ACT_SPE (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_DEM_SRV_ENV_SRV_ACT_SPE VARCHAR(10),
  CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE VARCHAR(20),
  CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE VARCHAR(20),
  CAM_DEM_EST_ENV_SRV_ACT_SPE VARCHAR(2),
  CAM_DEM_USU_ENV_SRV_ACT_SPE VARCHAR(30),
  CAM_DEM_DAT_EST_ENV_SRV_ACT_SPE TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- National system stand-in: the services received it was sent, with the action.
CREATE TABLE SPE_SERVICIO_RECIBIDO (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_DEM_IDE_SER VARCHAR(20),
  CAM_DEM_COD_SER VARCHAR(10),
  ACCION VARCHAR(10),
  FECHA TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  DATOS BLOB
);
-- AREA: A11 offer relations: the job offers (kept by the offers module) and the persons'
-- candidacies to them (situation, result, date dd/MM/yyyy, registering and handling entity ids).
CREATE TABLE OFE_OFERTA (
  OFE_SEC VARCHAR(20) PRIMARY KEY,
  CAM_OFE_COD_AUT VARCHAR(2),
  CAM_OFE_ANO_REG VARCHAR(4),
  CAM_OFE_NUM_SEC VARCHAR(10),
  CAM_OFE_TIP_OFE VARCHAR(2),
  CAM_OFE_PUE_TRA VARCHAR(200),
  CAM_OFE_NUM_PUE VARCHAR(5),
  CAM_OFE_EMP_NOM VARCHAR(200),
  CAM_OFE_EST VARCHAR(2),
  CAM_OFE_SRV_REL VARCHAR(10),
  CAM_EPR_RAZ_SOC VARCHAR(200),
  CAM_OFE_COD_OCU_PRI VARCHAR(10),
  CAM_OFE_NIV_PRO_PRI VARCHAR(5),
  CAM_EPL_ACT_ECO VARCHAR(10),
  CAM_EPL_REG_COT VARCHAR(5),
  CAM_EPL_PRO_COT VARCHAR(5),
  CAM_EPL_NUM_SEC VARCHAR(20),
  CAM_EPL_NUM_TRA VARCHAR(10)
);
CREATE TABLE CAN_CANDIDATO (
  OFE_SEC VARCHAR(20),
  CAM_PFS_COD VARCHAR(20),
  CAM_SCC_CAN_TIP_SIT VARCHAR(2),
  CAM_SCC_CAN_RES_SIT VARCHAR(2),
  CAM_SCC_FEC_SIT VARCHAR(10),
  CAM_SCC_ETG_COD_REG VARCHAR(10),
  CAM_SCC_ETG_COD_TRAT VARCHAR(10),
  CAM_CAN_SRV_REL VARCHAR(20)
);
-- AREA: A1 inscription: managing entities' zones of influence by module (TIPO CP postcode or MUN
-- municipality, VALOR its code); IND_CEN_COL S for a collaborating centre.
CREATE TABLE SEG_ENTIDAD_ZONA (
  CAM_SEG_ETG_ID VARCHAR(10),
  MODULO VARCHAR(10),
  TIPO VARCHAR(3),
  VALOR VARCHAR(10),
  IND_CEN_COL VARCHAR(1)
);
-- AREA: A5 services received, itineraries and activities (continued)
-- Demand itineraries (records with ids): the person, the state (2 annulled) and the whole InfoItinServer.
CREATE SEQUENCE DEM_ITD_SEQ;
CREATE TABLE DEM_ITINERARI (
  CAM_DEM_ITD_ID BIGINT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_DEM_ITD_EST VARCHAR(2),
  DATOS BLOB
);
-- Register of itinerary codes (administrator data): its configuration, the services registered
-- automatically with it and the services related to it.
CREATE TABLE DEM_ITI_REG_SOC (
  CAM_DEM_ITI_SEC BIGINT PRIMARY KEY,
  CAM_DEM_ITI_COD VARCHAR(10),
  CAM_ITI_DES VARCHAR(200),
  CAM_ITI_CLA_SOC VARCHAR(10),
  CAM_ITI_TIP_ACT VARCHAR(10),
  CAM_ITI_PRI INT,
  CAM_ITI_TIP_SPE VARCHAR(10),
  CAM_ITI_IND_ENV_SPE VARCHAR(1),
  CAM_ITI_IND_TUT_OBL VARCHAR(1),
  CAM_ITI_IND_INC_AUTO VARCHAR(1),
  CAM_ITI_IND_BLOQ_INC_AUTO VARCHAR(1),
  CAM_ITI_IND_REL_AUTO_SER VARCHAR(1),
  CAM_ITI_IND_VIN_AUTO_SER VARCHAR(1),
  CAM_ITI_IND_BLOQ_CAR_AUTO VARCHAR(1),
  CAM_ITI_FEC_INI VARCHAR(20),
  CAM_ITI_FEC_FIN VARCHAR(20)
);
CREATE TABLE DEM_ITI_SER_CAR_AUT (
  CAM_DEM_ITI_COD VARCHAR(10),
  CAM_ITS_SER_CAR_AUT VARCHAR(10),
  CAM_ITS_CAR_AUT_COD_ACC VARCHAR(20),
  CAM_ITS_REQ_CAR_AUT_DAT_INI VARCHAR(20),
  CAM_ITS_REQ_CAR_AUT_DAT_FI VARCHAR(20),
  CAM_ITS_OFE_CAR_AUT_DAT_INI VARCHAR(20),
  CAM_ITS_OFE_CAR_AUT_DAT_FI VARCHAR(20),
  CAM_ITS_INI_CAR_AUT_DAT_INI VARCHAR(20),
  CAM_ITS_INI_CAR_AUT_DAT_FI VARCHAR(20),
  CAM_ITS_REB_CAR_AUT_DAT_INI VARCHAR(20),
  CAM_ITS_REB_CAR_AUT_DAT_FI VARCHAR(20)
);
CREATE TABLE DEM_ITI_SER_REL (
  CAM_DEM_ITI_COD VARCHAR(10),
  CAM_ITR_SER_COD VARCHAR(10),
  CAM_ITR_DAT_INI VARCHAR(20),
  CAM_ITR_DAT_FI VARCHAR(20)
);
-- Action types recorded on a demand (itinerary registration 32, ...).
CREATE TABLE DEM_TIPO_ACCION (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  TIPO_ACCION VARCHAR(5),
  USUARIO VARCHAR(20),
  FECHA TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
-- AREA: A3 DARDE data recorded by a renewal (person, fingerprint, when, all the data)
CREATE TABLE DEM_DARDO (
  CAM_DARDO_ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_DARDO_PET_DARD VARCHAR(100),
  FEC_ALTA VARCHAR(19),
  DATOS BLOB
);
-- AREA: A12 protected collectives and tutors: the protected collectives each tutor user
-- (SEG_ENTREVISTADOR with CAM_SEG_USR_TUTOR 'S') may tutor, until CAM_SEG_USU_FEC_FIN; the tutor
-- assignments of protected-collective demands, current (no end date) and past (history).
CREATE TABLE SEG_TUTOR_COL_PRO (
  CAM_SEG_USR_ID VARCHAR(10),
  CAM_PFS_COD_COL_PRO VARCHAR(10),
  CAM_SEG_USU_FEC_FIN VARCHAR(10)
);
CREATE TABLE DEM_TUTOR_COL_PROT (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_PFS_COD_COL_PRO VARCHAR(10),
  CAM_DEM_TCP_ID_TUT VARCHAR(10),
  CAM_DEM_TCP_ETG_ID_TUT VARCHAR(10),
  CAM_DEM_TCP_DAT_INI VARCHAR(19),
  CAM_DEM_TCP_DAT_FI VARCHAR(19),
  CAM_DEM_TCP_USR_ASI VARCHAR(10),
  CAM_DEM_TCP_USR_FI VARCHAR(10)
);
-- AREA: A12 agreements (convenis): the calls of other institutions, the agencies' agreements, the
-- special collectives each agreement admits, and the relations of demands with agreements.
CREATE TABLE API_CNVT_ALTR_INST (
  CVT_ID INTEGER PRIMARY KEY,
  CVT_COD VARCHAR(20),
  CVT_DES VARCHAR(200)
);
CREATE TABLE api_agen_conv_int (
  CON_ID INTEGER PRIMARY KEY,
  CON_COD VARCHAR(20),
  CVT_ID INTEGER,
  AGN_COD VARCHAR(20),
  AGN_NIF_DNI VARCHAR(20)
);
CREATE TABLE API_CONV_COL_ESPF (
  CON_ID INTEGER,
  COL_ESPF_COD VARCHAR(20)
);
CREATE TABLE DEM_REL_CONVENI (
  CAM_PFS_COD VARCHAR(20),
  CAM_CNV_COD VARCHAR(20),
  CAM_CONV_FEC_INI VARCHAR(10),
  CAM_CONV_SIT VARCHAR(2),
  CAM_CONV_CAU_SIT VARCHAR(5),
  CAM_CONV_FEC_SIT VARCHAR(10),
  CAM_CONV_FEC_REA VARCHAR(10),
  CAM_CONVOCATORIA VARCHAR(20),
  CAM_CODI_COL_ESPF_AGEN VARCHAR(20),
  CAM_CONV_DIA_DESOC VARCHAR(10),
  IND_NIV_01 VARCHAR(5),
  CAM_SEG_ETG_ID VARCHAR(10),
  DATOS BLOB
);
-- AREA: A12 special collectives whose historization is to be deleted (CAM_PFS_COD, collective).
CREATE TABLE DEM_COL_ESP_ESBORRAT (
  CAM_PFS_COD VARCHAR(20),
  CAM_DEM_COD_COL_ESP VARCHAR(10)
);
-- AREA: A13 specific availabilities: the whole InfoDispEsp in DATOS with its code, description,
-- managing entity, validity expiry and associated parametrised search; the offers linked to them.
CREATE SEQUENCE DEM_DISP_ESP_SEQ;
CREATE TABLE DEM_DISP_ESP (
  CAM_DIS_ESP_COD_DIS_ESP VARCHAR(10) PRIMARY KEY,
  CAM_DIS_ESP_DES VARCHAR(200),
  CAM_SEG_ETG_ID VARCHAR(10),
  FEC_CAD DATE,
  CAM_DIS_ESP_BUS_PAR_ASO VARCHAR(20),
  DATOS BLOB
);
CREATE TABLE OFE_OFERTA_DISP_ESP (
  OFE_SEC VARCHAR(20),
  CAM_DIS_ESP_COD_DIS_ESP VARCHAR(10)
);
-- AREA: A1 consultation: the employment contracts of a person (the latest is shown with the demand).
CREATE TABLE CTR_CONTRATO (
  CAM_PFS_COD VARCHAR(20),
  CAM_CTR_NUM VARCHAR(20),
  CAM_CTR_FEC_INI DATE,
  CAM_CTR_FEC_FIN DATE,
  CAM_CTR_TIP VARCHAR(5),
  CAM_CTR_OCU VARCHAR(10),
  CAM_CTR_CIF_EMP VARCHAR(20),
  CAM_CTR_NOM_EMP VARCHAR(200)
);
-- AREA: A1 the national demand system's own records (stand-in): the demand it holds for a document
-- (the whole InfoDem serialized in DATOS).
CREATE TABLE SIS_DEMANDA (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  DATOS BLOB
);
-- AREA: A1 the accreditation system's records (stand-in): professional certificates (TIPO CP) and
-- competence units (TIPO UC) accredited to a document, with their date (dd/MM/yyyy).
CREATE TABLE GIA_ACREDITACION (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  TIPO VARCHAR(2),
  CODIGO VARCHAR(20),
  FECHA VARCHAR(10)
);
-- A4: certificates requested through the 012 line and registered for issue (TIPO INF_GEN_SIT the
-- general situation report, DONO the not-employed certificate): the person, the medium, the
-- request date and the whole certificate data map.
CREATE TABLE DEM_CERTIFICADO (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  TIPO VARCHAR(20),
  CAM_PFS_COD VARCHAR(20),
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  GCC_ID VARCHAR(10),
  FEC_SOLI VARCHAR(20),
  ES_DONO VARCHAR(1),
  AUD_USR_ID VARCHAR(10),
  DATOS BLOB
);
-- AREA: A13 economic activity: when the national system recorded the activity's annotation in the demand.
-- AREA: A1 billing: managing entities whose modifications of a demand's CV are billable.
CREATE TABLE ADM_FACT_MOD_CV (
  ADM_AF_COD_ETG VARCHAR(10) PRIMARY KEY
);
-- AREA: A13 benefits: the national demand system's own records (stand-in) of the benefits it holds
-- for a document (dates dd/MM/yyyy; FEC_INI the start as a date to order by; CAM_DEM_IND_PRE the
-- indicators early retired, part-time, REASS as 0/1 by position).
CREATE TABLE SIS_PRESTACION (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_DEM_CAU_ALT_PRS VARCHAR(10),
  CAM_DEM_FEC_INI_PRS VARCHAR(20),
  CAM_DEM_CAU_BAJ_PRS VARCHAR(10),
  CAM_DEM_FEC_FIN_PRS VARCHAR(20),
  CAM_DEM_BAS_REG VARCHAR(20),
  CAM_DEM_IND_PRE VARCHAR(3),
  CAM_DEM_TIP_ERE VARCHAR(10),
  CAM_DEM_FEC_INI_ERE VARCHAR(20),
  CAM_DEM_FEC_FIN_ERE VARCHAR(20),
  CAM_DEM_ACT_ECO_PRE VARCHAR(10),
  FEC_INI DATE
);
-- AREA: A12 the national system's copy of the relations of demands with agreements.
CREATE TABLE SIS_REL_CONVENI (
  CAM_PFS_COD VARCHAR(20),
  CAM_CNV_COD VARCHAR(20),
  CAM_CONV_FEC_INI VARCHAR(10),
  CAM_CONV_SIT VARCHAR(2),
  CAM_CONV_CAU_SIT VARCHAR(5),
  CAM_CONV_FEC_SIT VARCHAR(10),
  IND_NIV_01 VARCHAR(5),
  PRIMARY KEY (CAM_PFS_COD, CAM_CNV_COD, CAM_CONV_FEC_INI)
);
-- AREA: A5 services received, itineraries and activities (continued)
-- History of the tutors of a demand's itineraries: one row a tutor's period on an itinerary.
CREATE TABLE DEM_HIS_TUTOR (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_DEM_ITD_ID BIGINT,
  CAM_DEM_ITI_COD VARCHAR(10),
  CAM_DEM_HIS_TUT_ID_TUT VARCHAR(10),
  CAM_DEM_HIS_TUT_TIP_DOC VARCHAR(2),
  CAM_DEM_HIS_TUT_NUM_DOC VARCHAR(20),
  CAM_DEM_HIS_TUT_LET_DOC VARCHAR(2),
  CAM_DEM_HIS_TUT_DAT_INI VARCHAR(10),
  CAM_DEM_HIS_TUT_DAT_FI VARCHAR(10)
);
-- AREA: A11 the national system's own records (stand-in) of job offers and of the candidacies of a
-- document to them (date dd/MM/yyyy).
CREATE TABLE SIS_OFERTA (
  CAM_OFE_COD_AUT VARCHAR(2),
  CAM_OFE_ANO_REG VARCHAR(4),
  CAM_OFE_NUM_SEC VARCHAR(10),
  CAM_OFE_TIP_OFE VARCHAR(2),
  CAM_OFE_PUE_TRA VARCHAR(200),
  CAM_OFE_EMP_NOM VARCHAR(200),
  PRIMARY KEY (CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC)
);
CREATE TABLE SIS_CANDIDATO (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_OFE_COD_AUT VARCHAR(2),
  CAM_OFE_ANO_REG VARCHAR(4),
  CAM_OFE_NUM_SEC VARCHAR(10),
  CAM_SCC_CAN_TIP_SIT VARCHAR(2),
  CAM_SCC_CAN_RES_SIT VARCHAR(2),
  CAM_SCC_FEC_SIT VARCHAR(10)
);
-- AREA: A5 services received, itineraries and activities (continued)
-- Services recorded automatically before an initial service: the initial service, the service to
-- record and how many days before the initial one's start (administrator data).
CREATE TABLE DEM_PAR_SRV_ABA_SRV (
  CAM_SER_ANO_ABA VARCHAR(10),
  CAM_SER_ANO_ABA_SER VARCHAR(10),
  CAM_SER_DIE_ABA_SER VARCHAR(5)
);
-- AREA: A1 name searches sent to the national system: user, type, criteria (serialized), state
-- (P pending, L read) and the results file it left.
CREATE SEQUENCE PFS_BUS_NOM_APE_SEQ;
CREATE TABLE PFS_BUS_NOM_APE (
  ID VARCHAR(20) PRIMARY KEY,
  TIPO VARCHAR(2),
  LOGIN VARCHAR(30),
  ESTADO VARCHAR(1),
  RUTA VARCHAR(500),
  DATOS BLOB
);
-- AREA: A3 consultations of confidential persons' data for documents: the person, who and when.
CREATE TABLE PFS_AUDITORIA_CONF (
  CAM_PFS_COD VARCHAR(20),
  AUD_USR_ID VARCHAR(10),
  AUD_ETG_ID VARCHAR(10),
  FECHA VARCHAR(19)
);
-- AREA: A8 employability (Q): each calculation of a person (when, motive, value, level, state A
-- active / F finished and when, who, the demand as it was in DATOS), the indicators it scored, the
-- itineraries it recommends; the equivalences of Q itineraries (or services) with services
-- ("a+b" several) and the Q levels (lowest value of each, itineraries each recommends).
CREATE SEQUENCE DEM_Q_SEQ;
CREATE TABLE DEM_Q_CALCUL (
  CAM_DEM_Q_SEC_HIST BIGINT PRIMARY KEY,
  CAM_PFS_COD VARCHAR(20),
  CAM_DEM_Q_FEC TIMESTAMP,
  CAM_DEM_Q_MOT_CAL VARCHAR(10),
  CAM_DEM_Q_VAL INT,
  CAM_DEM_Q_NIV VARCHAR(2),
  CAM_DEM_Q_EST VARCHAR(1),
  CAM_DEM_Q_FEC_FIN VARCHAR(10),
  CAM_DEM_Q_USU VARCHAR(20),
  DATOS BLOB
);
CREATE TABLE DEM_Q_INDICADOR (
  CAM_DEM_Q_SEC_HIST BIGINT,
  CAM_DEM_Q_IND_COD VARCHAR(40),
  CAM_DEM_Q_IND_VAL VARCHAR(100),
  CAM_DEM_Q_IND_PUN INT
);
CREATE TABLE DEM_Q_ACCIO (
  CAM_DEM_Q_SEC_HIST BIGINT,
  CAM_DEM_Q_ITI_COD VARCHAR(10)
);
CREATE TABLE DEM_Q_EQUIVALENCIA (
  CAM_COL_Q_ITI_ID VARCHAR(10),
  CAM_COL_Q_SERV_ID VARCHAR(100)
);
CREATE TABLE DEM_Q_NIVELL (
  CAM_DEM_Q_NIV VARCHAR(2),
  CAM_DEM_Q_MIN INT,
  CAM_DEM_Q_ITI_COD VARCHAR(10)
);
-- AREA: A2 groupings of natural persons (the same person filed twice): the grouping's key and
-- date, its state (R, N...), its procedure (1, 2...) and the codes of the principal, secondary and
-- resulting persons.
CREATE TABLE PFS_AGRUPACION (
  CAM_CLAV_AGRU VARCHAR(20) PRIMARY KEY,
  CAM_FECHA_AGRU VARCHAR(20),
  CAM_ESTA_AGRU VARCHAR(2),
  CAM_AGR_PFS_PRO VARCHAR(2),
  CAM_PER_COD_PFS_PRI VARCHAR(20),
  CAM_PER_COD_PFS_SEC VARCHAR(20),
  CAM_PER_COD_PFS_RES VARCHAR(20)
);
-- AREA: A10 transfers between regions: the itineraries the national demand system holds for a
-- document (stand-in's own records), as the community that registered them reported them.
CREATE TABLE SIS_ITINERARI (
  CAM_PFS_TIP_DOC VARCHAR(2),
  CAM_PFS_NUM_DOC VARCHAR(20),
  CAM_PFS_LET_DOC VARCHAR(2),
  CAM_ITI_TIP_SPE VARCHAR(5),
  CAM_DEM_ITD_DAT_INI VARCHAR(20),
  CAM_DEM_ITD_DAT_FI VARCHAR(20),
  CAM_DEM_ITD_TUT_SPE VARCHAR(20)
);
-- AREA: A7 reports: the responsible person of each managing entity (code table API_ENTI_GEST_RESP_INT,
-- read at login; the reports print the name of the entity's responsible).
CREATE TABLE IF NOT EXISTS API_ENTI_GEST_RESP_INT (
  ETG_ID VARCHAR(10),
  EGR_NOM VARCHAR(100),
  EGR_APE_1 VARCHAR(100),
  EGR_APE_2 VARCHAR(100)
);
-- AREA: sweep (sw2): the employers' register (employers module) services name an employer of.
-- offer's related service and its main post's and employer's data; the candidacy's related service.
CREATE TABLE EMP_EMPRESARIO (
  CAM_EMP_COD VARCHAR(20) PRIMARY KEY,
  CAM_EMP_CIF_NIF VARCHAR(20),
  CAM_EMP_RAZ_SOC VARCHAR(200)
);
