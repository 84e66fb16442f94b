INSERT INTO SEG_ENTIDAD VALUES ('1', '08001', '0801', '08019', '01', '09', '1');
INSERT INTO SEG_USUARIO VALUES ('gestor1', '1', 'gestor1', 'ca', '1', 'N', '1', 'gestor1');
INSERT INTO SEG_ACCION VALUES ('gestor1', 'DEM', 'CONSULTA');
INSERT INTO SEG_AMBITO VALUES ('gestor1', 'DEM', 'ASIG_TUTOR_DEMA_COLE_PROT', 'A');
INSERT INTO TV_ELEMENTO VALUES ('TIPODOC', '1', 'DNI', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TIPODOC', '2', 'NIE', NULL, 'N');
-- A4: communication types and message templates ({KEY} is replaced by the value of the data given)
INSERT INTO COM_TIPO_COMUNICACION VALUES ('364', '00', 'DARDE', 'Envio del DARDE por correo electronico');
INSERT INTO COM_TIPO_COMUNICACION VALUES ('365', '00', 'DARDE_ES', 'Envio del DARDE por correo electronico (castellano)');
INSERT INTO COM_PLANTILLA VALUES ('DARDE', 'Document de renovacio de la demanda', 'Benvolgut/da {CAM_PFS_NOM} {CAM_PFS_APE_1}, us adjuntem el document de renovacio de la demanda d''ocupacio (DARDO).');
INSERT INTO COM_PLANTILLA VALUES ('DARDE_ES', 'Documento de renovacion de la demanda', 'Estimado/a {CAM_PFS_NOM} {CAM_PFS_APE_1}, le adjuntamos el documento de renovacion de la demanda de empleo (DARDE).');
-- A4: DARDE parameters: demand-service link settings printed on the DARDE; DARDE mail also to addresses not validated (S)
INSERT INTO PARAMETRO VALUES ('VINCDEMSER', 'S');
INSERT INTO PARAMETRO VALUES ('VIDFDEMSER', 'N');
INSERT INTO PARAMETRO VALUES ('DMD_IND_IGN_COR_VAL', 'S');
-- AREA: A11 centre job pools: two pools of entity 1 (BC01 in force and associated to 08001, BC02
-- not associated to any entity), the pool code tables, and billing of pool inclusions
INSERT INTO ADM_BC VALUES ('901', 'BC01', 'Bolsa centre Barcelona', '1');
INSERT INTO ADM_BC VALUES ('902', 'BC02', 'Bolsa centre sense entitat', '1');
INSERT INTO ADM_BC_VALOR VALUES ('901', 'ASOC', '08001', '01/01/2020', NULL);
INSERT INTO ADM_BC_VALOR VALUES ('901', 'PRV', '08', '01/01/2020', NULL);
INSERT INTO ADM_BC_EJU VALUES ('BC01', 'Empresa Colaboradora SL', 'B08000001');
INSERT INTO TV_ELEMENTO VALUES ('BOLSCENT', 'BC01', 'Bolsa centre Barcelona', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('BOLSCENT', 'BC02', 'Bolsa centre sense entitat', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC01', 'Bolsa centre Barcelona', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC02', 'Bolsa centre sense entitat', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC01', '901', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC02', '902', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGEST', '08001', 'Oficina Barcelona', NULL, 'N');
INSERT INTO PARAMETRO VALUES ('DMD_ASI_CEN_TUT', 'N');
INSERT INTO PARAMETRO VALUES ('FAC_DEM', 'S');
-- AREA: A6 routing, appointments and calendars: a second office (linked below entity 1), both
-- offices' calendar settings (09:00-14:00 and 16:00-18:00 in 30 minutes; 09:00-13:00 in 60; no
-- Saturdays), validity, holidays, interviewers of entity 1 and of entity 2, the criteria entity 2
-- takes demands by, the entity code tables routing lists, and the parameters routing, calendar
-- generation and the automatic regeneration read.
INSERT INTO SEG_ENTIDAD VALUES ('2', '08002', '0802', '08101', '01', '09', '2');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGEST', '08002', 'Oficina Hospitalet', NULL, 'N');
INSERT INTO SEG_ENTIDAD_CAL VALUES ('1', 'Oficina Barcelona', 'C/ Mallorca 1', '08001', '08', '931000001', 'GEN', '01/01/2000 09:00:00', '01/01/2000 14:00:00', '01/01/2000 16:00:00', '01/01/2000 18:00:00', '30', 'N', 'N', 'N');
INSERT INTO SEG_ENTIDAD_CAL VALUES ('2', 'Oficina Hospitalet', 'Rambla Just Oliveras 2', '08901', '08', '932000002', 'GEN', '01/01/2000 09:00:00', '01/01/2000 13:00:00', NULL, NULL, '60', 'N', 'N', 'N');
INSERT INTO SEG_ENTIDAD_PERIODO VALUES ('1', 'V', '01/01/2020', NULL);
INSERT INTO SEG_ENTIDAD_PERIODO VALUES ('2', 'V', '01/01/2020', NULL);
INSERT INTO SEG_FESTIVO VALUES ('25/12/2026', NULL);
INSERT INTO SEG_FESTIVO VALUES ('01/01/2027', NULL);
INSERT INTO SEG_USUARIO VALUES ('entrev1', '11', 'entrev1', 'ca', '1', 'N', '1', 'entrev1');
INSERT INTO SEG_USUARIO VALUES ('entrev2', '12', 'entrev2', 'ca', '1', 'S', '1', 'entrev2');
INSERT INTO SEG_ENTREVISTADOR VALUES ('11', '1', '1', '11111111', 'H', 'Anna', 'Puig', 'Vila', '01/01/2020', NULL, NULL, 'N');
INSERT INTO SEG_ENTREVISTADOR VALUES ('12', '1', '1', '22222222', 'J', 'Pere', 'Soler', 'Mas', '01/01/2020', NULL, NULL, 'S');
INSERT INTO SEG_USUARIO VALUES ('entrev3', '13', 'entrev3', 'ca', '1', 'N', '2', 'entrev3');
INSERT INTO SEG_ENTREVISTADOR VALUES ('13', '2', '1', '33333333', 'P', 'Marta', 'Ferrer', 'Pons', '01/01/2020', NULL, NULL, 'N');
INSERT INTO PARAMETRO VALUES ('DMD_DUR_ENT', '30');
INSERT INTO PARAMETRO VALUES ('DMD_PLA_CAD_CIT', '10');
INSERT INTO PARAMETRO VALUES ('DMD_DIR_CEN_COL', 'N');
INSERT INTO PARAMETRO VALUES ('DMD_DIR_DMD_INS', 'N');
INSERT INTO SEG_ENTIDAD_JERARQUIA VALUES ('1', '2');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGEES', '08001', 'Oficina Barcelona', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGEES', '08002', 'Oficina Hospitalet', NULL, 'N');
INSERT INTO PARAMETRO VALUES ('DMD_TIE_MIN_ENT', '1');
INSERT INTO PARAMETRO VALUES ('DMD_TIE_MAX_ENT', '30');
INSERT INTO SEG_ENTIDAD_CRITERIO VALUES ('2', 'CAM_DEM_SEC_PRO', '01');
INSERT INTO SEG_ENTIDAD_CRITERIO VALUES ('2', 'CAM_DEM_COD_DIS', '2100');
INSERT INTO SEG_ENTIDAD_CRITERIO VALUES ('2', 'DIF_INS', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_VIN_DIR_DOM_RES', '1');
INSERT INTO PARAMETRO VALUES ('DMD_VIN_DIR_DMD_ESP', '2');
INSERT INTO PARAMETRO VALUES ('DMD_VIN_DIR_SEC_OCU', '3');
INSERT INTO PARAMETRO VALUES ('DMD_VIN_DIR_ESP_FOR', '4');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_MAX_HOR_CIT', '5');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_CEN_DIR', '3');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_DIA_RES_CAL', '15');
INSERT INTO PARAMETRO VALUES ('DMD_MAX_ETG_REG_CAL_DIA', '-1');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_DIA_TRA_REG_CAL', '7');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_DIA_REN_GEN', '14');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGESTIN', '08001', '1', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('ENTIGESTIN', '08002', '2', NULL, 'N');
-- AREA: A3 renewals: default renewal period (days), confidential persons' period, number of dates
-- given, load balancing off, special disability treatment on, days of margin around the planned
-- date, days since the last renewal / before the next one for a renewal by action, and the number
-- of automatic renewals in a row for special disability and confidential persons, days without a
-- CV change before a notice, notices of uncontacted offers and required services on renewal, and
-- days a requested service stays valid.
INSERT INTO PARAMETRO VALUES ('DMD_PER_REN', '90');
INSERT INTO PARAMETRO VALUES ('DMD_PER_REN_CONF', '180');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_FEC_REN', '1');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_FEC_REN_OCU', '1');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_FEC_REN_DIS_ESP', '1');
INSERT INTO PARAMETRO VALUES ('DMD_BAL_CAR_REN', 'N');
INSERT INTO PARAMETRO VALUES ('DMD_TRA_DIS_ESP', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_DIES_RENOVACIO', '3');
INSERT INTO PARAMETRO VALUES ('DMD_TIE_TRA_ULT_REN', '30');
INSERT INTO PARAMETRO VALUES ('DMD_TIE_RES_PRO_REN', '30');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_MAX_REN_AUT_DIS', '4');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_MAX_REN_AUT_CON', '4');
INSERT INTO PARAMETRO VALUES ('DMD_TIE_TRA_ULT_MOD_AVI', '180');
INSERT INTO PARAMETRO VALUES ('DMD_AVI_CAN_OFE', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_AVI_SER_REQ', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_CAD_SOL_SER', '30');
-- AREA: A9 sanctions: sanctionable benefit causes and excluding special collectives by type, the
-- days the WS looks back, and the code tables the processing office's XML translates to.
INSERT INTO SI_PARAM_SANC_CAUSES_PREST VALUES ('NRE', '01'), ('NRE', '02'), ('SER', '01'), ('SER', '02'), ('CIT', '01'), ('CIT', '02');
INSERT INTO SI_PARAM_SANC_COL_ESPE VALUES ('NRE', '10'), ('SER', '10'), ('CIT', '10');
INSERT INTO PARAMETRO VALUES ('SANCIONS_DIAS_BUSQUEDA', '30');
INSERT INTO TV_ELEMENTO VALUES ('TCMCSEXO-TRAMGENE', '1', 'H', NULL, 'N'), ('TCMCSEXO-TRAMGENE', '2', 'D', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TEADOCID-TRAMGENE', '1', 'NIF', NULL, 'N'), ('TEADOCID-TRAMGENE', '2', 'NIE', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MANTPAIS-TRAMGENE', '724', 'ES', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MANTPROV-TRAMGENE', '08', '08', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MANTMUNI-TRAMGENE', '08019', '080193', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TDGTPVIA-TRAMGENE', 'CL', 'CARRER', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TFPCAALT', '01', 'Prestació contributiva', NULL, 'N'), ('TFPCAALT', '02', 'Subsidi', NULL, 'N');
-- AREA: A1 inscription, consultation and modification: parameters the inscriptions read (MERGE, so
-- that a parameter another area also sets does not clash). Inscription linking to residence, special
-- demand and occupational sector off (any entity may inscribe).
MERGE INTO PARAMETRO KEY(NOMBRE) VALUES ('DMD_VIN_INS_DOM_RES', '0');
MERGE INTO PARAMETRO KEY(NOMBRE) VALUES ('DMD_VIN_INS_DMD_ESP', '0');
MERGE INTO PARAMETRO KEY(NOMBRE) VALUES ('DMD_VIN_INS_SEC_OCU', '0');
-- Municipalities (INE code, name, province), their postcodes, provinces and their community.
INSERT INTO TV_ELEMENTO VALUES ('PROVINCIA', '08', 'Barcelona', '09', 'N');
INSERT INTO TV_ELEMENTO VALUES ('MUNICIPIO', '08019', 'Barcelona', '08', 'N');
INSERT INTO TV_ELEMENTO VALUES ('MUNICIPIO', '08101', 'L''Hospitalet de Llobregat', '08', 'N');
INSERT INTO TV_ELEMENTO VALUES ('CODPOSTAL', '08001', '08001', '08019', 'N');
INSERT INTO TV_ELEMENTO VALUES ('CODPOSTAL', '08002', '08002', '08019', 'N');
INSERT INTO TV_ELEMENTO VALUES ('CODPOSTAL', '08901', '08901', '08101', 'N');
-- Zones of influence for demands: entity 1 serves Barcelona (08001, 08002), entity 2 L'Hospitalet.
INSERT INTO SEG_ENTIDAD_ZONA VALUES ('1', 'DEM', 'CP', '08001', 'N');
INSERT INTO SEG_ENTIDAD_ZONA VALUES ('1', 'DEM', 'CP', '08002', 'N');
INSERT INTO SEG_ENTIDAD_ZONA VALUES ('1', 'DEM', 'MUN', '08019', 'N');
INSERT INTO SEG_ENTIDAD_ZONA VALUES ('2', 'DEM', 'CP', '08901', 'N');
INSERT INTO SEG_ENTIDAD_ZONA VALUES ('2', 'DEM', 'MUN', '08101', 'N');
-- AREA: A2 administrative situation: the limits in days of a renewal block period.
INSERT INTO PARAMETRO VALUES ('DMD_MIN_DIES_PER_BLOQ', '1');
INSERT INTO PARAMETRO VALUES ('DMD_MAX_DIES_PER_BLOQ', '90');
-- AREA: A12 tutors of protected collectives: tutor users 21 (collective 01, until 31/12/2099) and
-- 22 (no protected collective); the central services entity that receives the tutor notices; the
-- agreement of an agency with its call and admitted special collective; parameters.
INSERT INTO SEG_ENTIDAD VALUES ('50', '5000101', '0800', '08019', '00', '09', '50');
INSERT INTO SEG_USUARIO VALUES ('sscc1', '51', 'sscc1', 'ca', '1', 'N', '50', 'sscc1');
INSERT INTO SEG_ENTREVISTADOR VALUES ('21', '1', '1', '44444444', 'A', 'Marta', 'Roca', 'Pi', '01/01/2020', NULL, '31/12/2099', 'S');
INSERT INTO SEG_ENTREVISTADOR VALUES ('22', '1', '1', '55555555', 'K', 'Joan', 'Serra', 'Font', '01/01/2020', NULL, '31/12/2099', 'S');
INSERT INTO SEG_TUTOR_COL_PRO VALUES ('21', '01', '31/12/2099');
INSERT INTO TV_ELEMENTO VALUES ('COLPROT', '01', 'Victimes de violencia', NULL, 'N');
INSERT INTO API_CNVT_ALTR_INST VALUES (7, 'CVT2026', 'Convocatoria 2026');
INSERT INTO api_agen_conv_int VALUES (70, 'CNV01', 7, 'AG01', 'B08000002');
INSERT INTO API_CONV_COL_ESPF VALUES (70, 'CE1');
INSERT INTO TV_ELEMENTO VALUES ('CONVENISIN', 'CNV01', '70', NULL, 'N');
INSERT INTO PARAMETRO VALUES ('DIES_FI_VIGE_USU_AVIS_TUT', '7');
INSERT INTO PARAMETRO VALUES ('DMD_DAT_LIM_CON_DONO', '01/01/2005');
INSERT INTO PARAMETRO VALUES ('DMD_PREP_BORR_AUTO_COLE_23', '365');
INSERT INTO PARAMETRO VALUES ('DMD_PREP_BORR_AUTO_COLE_24', '365');
INSERT INTO PARAMETRO VALUES ('DMD_PREP_BORR_AUTO_COLE_29', '365');
INSERT INTO PARAMETRO VALUES ('DMD_GJ_BORR_AUTO_COLE_43', '180');
-- AREA: A2: days after inscription after which a demand never completed is dropped automatically.
INSERT INTO PARAMETRO VALUES ('DMD_DIES_DEM_INCOMPL', '30');
-- AREA: A1 modification: asking whether a modification is billable on; entity 1's CV modifications are billable.
MERGE INTO PARAMETRO KEY(NOMBRE) VALUES ('DMD_FAC_PAN_MOD', 'S');
INSERT INTO ADM_FACT_MOD_CV VALUES ('1');
-- AREA: A5 register of itinerary codes (what an administrator sets): code, classification, actor type, priority, SEPE type and indicators
INSERT INTO DEM_ITI_REG_SOC (CAM_DEM_ITI_SEC, CAM_DEM_ITI_COD, CAM_ITI_DES, CAM_ITI_CLA_SOC, CAM_ITI_TIP_ACT, CAM_ITI_PRI, CAM_ITI_TIP_SPE, CAM_ITI_IND_ENV_SPE, CAM_ITI_IND_TUT_OBL, CAM_ITI_IND_INC_AUTO, CAM_ITI_IND_BLOQ_INC_AUTO, CAM_ITI_IND_REL_AUTO_SER, CAM_ITI_IND_VIN_AUTO_SER, CAM_ITI_IND_BLOQ_CAR_AUTO, CAM_ITI_FEC_INI, CAM_ITI_FEC_FIN) VALUES (1, 'IT01', 'Itinerari d''orientacio', 'ORI', 'SOC', 1, '01', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '01/01/2020', NULL);
INSERT INTO DEM_ITI_REG_SOC (CAM_DEM_ITI_SEC, CAM_DEM_ITI_COD, CAM_ITI_DES, CAM_ITI_CLA_SOC, CAM_ITI_TIP_ACT, CAM_ITI_PRI, CAM_ITI_TIP_SPE, CAM_ITI_IND_ENV_SPE, CAM_ITI_IND_TUT_OBL, CAM_ITI_IND_INC_AUTO, CAM_ITI_IND_BLOQ_INC_AUTO, CAM_ITI_IND_REL_AUTO_SER, CAM_ITI_IND_VIN_AUTO_SER, CAM_ITI_IND_BLOQ_CAR_AUTO, CAM_ITI_FEC_INI, CAM_ITI_FEC_FIN) VALUES (2, 'IT02', 'Itinerari de formacio', 'FOR', 'SOC', 2, '02', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '01/01/2020', NULL);
-- AREA: A13 communications send queue: days its records are kept before the automatic clearing.
INSERT INTO PARAMETRO VALUES ('DIES_LIMIT_CUA_ENV', '30');
-- AREA: A13 benefits: whether annotating a benefit in an inscribed demand notifies the entities
-- and annuls the appointments (S) or not (N).
INSERT INTO PARAMETRO VALUES ('DMD_MOD_DMD_PER_UAG_INS_ADS', 'N');
-- AREA: A2: months in baja after which a demand is historised; days after the end of a foreigner's authorisation.
INSERT INTO PARAMETRO VALUES ('DMD_MESOS_HISTORITZACIO', '24');
INSERT INTO PARAMETRO VALUES ('DIES_FI_VIGE_AUT', '7');
-- AREA: A2: months since the previous situation started within which a baja back to alta is a recovery.
INSERT INTO PARAMETRO VALUES ('DMD_PER_REC_DEM', '6');
-- AREA: A1 modification: managing entities' names (code table IDENTIGEST, by entity id).
INSERT INTO TV_ELEMENTO VALUES ('IDENTIGEST', '1', 'Oficina Barcelona', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('IDENTIGEST', '2', 'Oficina Hospitalet', NULL, 'N');
-- AREA: A13 benefits: benefit end causes that mean its export to another EU state, and a sanction.
INSERT INTO TV_ELEMENTO VALUES ('CAUBAJPRS-EXPUE', '20', 'Exportacio de la prestacio a un estat de la UE', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('CAUBAJPRS-SANCIO', '30', 'Extincio per sancio', NULL, 'N'), ('CAUBAJPRS-SANCIO', '31', 'Suspensio per sancio', NULL, 'N');
-- AREA: A1 modification: a change of residence may move the demand to the entity of the new zone.
MERGE INTO PARAMETRO KEY(NOMBRE) VALUES ('DMD_MOD_DOM_CON_TRA', 'S');
-- AREA: A5 automatic services: switched on, how many demands a run takes at random, and the services recorded before a service
INSERT INTO PARAMETRO VALUES ('DMD_ACT_GRA_SRV_ABA_SRV', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_SRV_ALE_SRV_ABA_SRV', '100');
INSERT INTO PARAMETRO VALUES ('DMD_ACT_GRA_SRV_DES_COL', 'S');
INSERT INTO PARAMETRO VALUES ('DMD_NUM_SRV_ALE_SRV_DES_COL', '100');
INSERT INTO DEM_PAR_SRV_ABA_SRV VALUES ('110', '150', '3');
-- AREA: A8 employability (Q): levels (1 from 70, 2 from 40 recommends IT01, 3 below recommends IT01
-- and IT02), equivalences of the Q itineraries with services (SI05 a service of its own), months
-- after which an active Q calculation is finished automatically.
INSERT INTO DEM_Q_NIVELL VALUES ('1', 70, NULL), ('2', 40, 'IT01'), ('3', 0, 'IT01'), ('3', 0, 'IT02');
INSERT INTO DEM_Q_EQUIVALENCIA VALUES ('IT01', '110+120'), ('IT02', '150'), ('SI05', '200');
INSERT INTO PARAMETRO VALUES ('DMD_MES_FIN_AUTO_Q', '11');
-- AREA: A1 protected demands: entity 2 attends people with the special condition 05.
INSERT INTO SEG_ENTIDAD_CRITERIO VALUES ('2', 'CAM_PFS_COD_COL_PRO', '05');
-- AREA: A10 transfers between regions: the itinerary code here of each SPE itinerary type (PADRE)
-- that a demand transferred from another community brings.
INSERT INTO TV_ELEMENTO VALUES ('TVYTIPIT-EQUTRATPSOC', 'IT01', 'Itinerari d''orientacio', '01', 'N');
INSERT INTO TV_ELEMENTO VALUES ('TVYTIPIT-EQUTRATPSOC', 'IT02', 'Itinerari de formacio', '02', 'N');
-- AREA: A10 (and every confirmation of an e-mail address): the communication type and template of
-- the mail that asks the person to confirm the address.
INSERT INTO COM_TIPO_COMUNICACION VALUES ('366', '00', 'CONF_EMAIL', 'Confirmacio de l''adreca de correu electronic');
INSERT INTO COM_PLANTILLA VALUES ('CONF_EMAIL', 'Confirmacio del correu electronic', 'Benvolgut/da {CAM_PFS_NOM} {CAM_PFS_APE_1}, confirmeu que {CAM_PFS_COR_ELE} es la vostra adreca de correu electronic.');
-- AREA: A7 reports (second half): the most demands a no-candidates report lists, the services
-- the FSE result indicators count as a work practice (PADRE PRACTICA) or as training (FORMACIO), and
-- the responsible persons of entities 1 and 2.
INSERT INTO PARAMETRO VALUES ('DMD_NUM_MAX_DEM_INF', '500');
INSERT INTO TV_ELEMENTO VALUES ('SERVFSE', '300', 'Practiques no laborals', 'PRACTICA', 'N');
INSERT INTO TV_ELEMENTO VALUES ('SERVFSE', '200', 'Formacio professional per a l''ocupacio', 'FORMACIO', 'N');
INSERT INTO TV_ELEMENTO VALUES ('SERVFSE', '209', 'Formacio en competencies clau', 'FORMACIO', 'N');
INSERT INTO API_ENTI_GEST_RESP_INT VALUES ('1', 'MARIA', 'FERRER', 'VIDAL');
INSERT INTO API_ENTI_GEST_RESP_INT VALUES ('2', 'PERE', 'MAS', 'ROCA');
-- AREA: A7 reports (first half): labour situations (TCTSITLA; 02 and 03 count as unemployment in the
-- period of unemployment) and the months of the year (MESESANY) the certificates print.
INSERT INTO TV_ELEMENTO VALUES ('TCTSITLA', '01', 'Ocupat', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TCTSITLA', '02', 'Aturat', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('TCTSITLA', '03', 'Aturat sense ocupacio anterior', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '1', 'gener', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '2', 'febrer', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '3', 'marc', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '4', 'abril', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '5', 'maig', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '6', 'juny', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '7', 'juliol', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '8', 'agost', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '9', 'setembre', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '10', 'octubre', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '11', 'novembre', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('MESESANY', '12', 'desembre', NULL, 'N');
-- AREA: sweep (sw2): benefit end causes that mean its capitalisation and a placement, and the
-- services that are occupational training or a workshop school.
INSERT INTO TV_ELEMENTO VALUES ('CAUBAJPRS-CAPITA', '40', 'Capitalitzacio de la prestacio', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('CAUBAJPRS-COLOCA', '10', 'Colocacio per compte d''altri', NULL, 'N');
INSERT INTO TV_ELEMENTO VALUES ('SERVICIO-FORMACIO', '200', 'Formacio professional per a l''ocupacio', NULL, 'N');
-- Days after the end of an occupational training course during which the person still counts as its student.
INSERT INTO PARAMETRO VALUES ('FAC_PER_CAR_FIN_ALU_FO', '30');
