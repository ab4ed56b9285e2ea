-- Records of the plug-in, for H2 in MODE=MSSQLServer standing in for SQL Server. Each entity's
-- table has its key [PK], then a column per member in member order. Flags are TINYINT 1/0, as the
-- reports compare them with 1 and 0. REFERENCES marks the members that report paths such as
-- [:Equipment:Owning Location:Entity:Name] go through.

-- The host's catalog: entity GUID, table and plug-in class (none: a plain record).
CREATE TABLE [tblEntity] ([PK] UUID PRIMARY KEY, [Table] VARCHAR NOT NULL, [Class] VARCHAR);
-- The host's users.
CREATE TABLE [tblUsers] ([PK] UUID PRIMARY KEY, [Full Name] VARCHAR, [Display Name] VARCHAR);
-- The host's file specs: the fields of each spec's one section.
CREATE TABLE [tblFileFields] ([Spec] UUID, [Position] INT, [Title] VARCHAR, PRIMARY KEY ([Spec], [Position]));

CREATE TABLE [tblClient] ([PK] UUID PRIMARY KEY, [Name] VARCHAR, [Tax Number] VARCHAR, [Phone] VARCHAR, [Address] VARCHAR,
	[Email] VARCHAR, [Zip Code] VARCHAR, [Group Verifications] TINYINT);
CREATE TABLE [tblClientEmail] ([PK] UUID PRIMARY KEY, [Email] VARCHAR, [Client] UUID);
CREATE TABLE [tblLocation] ([PK] UUID PRIMARY KEY, [Name] VARCHAR, [Entity] UUID REFERENCES [tblClient], [Address1] VARCHAR,
	[Address2] VARCHAR, [Contact] VARCHAR, [Notes] VARCHAR, [Type] UUID, [Technician] UUID, [Distance] INT, [Travel Time] INT,
	[Project] VARCHAR);
CREATE TABLE [tblManufacturer] ([PK] UUID PRIMARY KEY, [Name] VARCHAR);
CREATE TABLE [tblMonth] ([PK] UUID PRIMARY KEY, [Name] VARCHAR);
CREATE TABLE [tblDispatch] ([PK] UUID PRIMARY KEY, [Number] VARCHAR);
CREATE TABLE [tblEquipModel] ([PK] UUID PRIMARY KEY, [Model] VARCHAR, [Notes] VARCHAR, [Manufacturer] UUID, [Dispatch] UUID);
CREATE TABLE [tblEquipType] ([PK] UUID PRIMARY KEY, [Name] VARCHAR, [Model] UUID REFERENCES [tblEquipModel]);
CREATE TABLE [tblEquipment] ([PK] UUID PRIMARY KEY, [Serial Number] VARCHAR, [Type] UUID REFERENCES [tblEquipType],
	[Warranty Month] UUID, [Warranty Year] INT, [Client] UUID, [Door Key] VARCHAR, [Vault Key] VARCHAR, [Client Zone] VARCHAR,
	[Client Number] VARCHAR, [Stock] UUID, [Owning Location] UUID REFERENCES [tblLocation],
	[Current Location] UUID REFERENCES [tblLocation], [Address1] VARCHAR, [Address2] VARCHAR, [Zip Code] VARCHAR);
CREATE TABLE [tblCompType] ([PK] UUID PRIMARY KEY, [Name] VARCHAR);
CREATE TABLE [tblCompModel] ([PK] UUID PRIMARY KEY, [Model] VARCHAR, [Type] UUID, [Supplier] UUID);
CREATE TABLE [tblComponent] ([PK] UUID PRIMARY KEY, [Serial Number] VARCHAR, [Model] UUID REFERENCES [tblCompModel],
	[Original Equipment] UUID, [Current Equipment] UUID, [Warranty Month] UUID, [Warranty Year] INT, [Current Stock] UUID,
	[Original Stock] UUID, [Technician] UUID, [Owning Location] UUID, [Current Location] UUID, [State] UUID,
	[Malfunction] UUID);
CREATE TABLE [tblCompatibility] ([PK] UUID PRIMARY KEY, [Equipment Type] UUID, [Component Model] UUID, [Auto Create] TINYINT);
CREATE TABLE [tblRequisition] ([PK] UUID PRIMARY KEY, [Date] DATETIME, [User] UUID, [Component] UUID, [Notes] VARCHAR,
	[Delivery Notes] VARCHAR, [Location] UUID, [State] UUID);
CREATE TABLE [tblTransaction] ([PK] UUID PRIMARY KEY, [Timestamp] DATETIME, [Type] UUID, [User] UUID, [Component] UUID);
CREATE TABLE [tblMalfType] ([PK] UUID PRIMARY KEY, [Description] VARCHAR, [Supplier Code] VARCHAR, [FR Description] VARCHAR,
	[Component Type] UUID);
CREATE TABLE [tblMalfSubtype] ([PK] UUID PRIMARY KEY, [Description] VARCHAR, [Parent] UUID, [FR Description] VARCHAR,
	[FR Resolution] VARCHAR, [CL Description] VARCHAR, [CL Resolution] VARCHAR);
CREATE TABLE [tblMobileDevice] ([PK] UUID PRIMARY KEY, [IMEI] VARCHAR, [Device Code] INT,
	CONSTRAINT [UQ__tblMobil__8DF371FD50A23787] UNIQUE ([IMEI]), CONSTRAINT [UQ__tblMobil__AFFB3E954DC5CADC] UNIQUE ([Device Code]));
CREATE TABLE [tblMobileApp] ([PK] UUID PRIMARY KEY, [Access Time] DATETIME);
CREATE TABLE [tblReqSequence] ([PK] UUID PRIMARY KEY, [Date] DATETIME, [Sequence] VARCHAR, [Device] UUID);
CREATE TABLE [tblTSDSequence] ([PK] UUID PRIMARY KEY, [Device] UUID, [Sequence] VARCHAR, [Date] DATETIME);
CREATE TABLE [tblRequest] ([PK] UUID PRIMARY KEY, [Date] DATETIME, [Source] VARCHAR, [Location] UUID REFERENCES [tblLocation],
	[Contact] VARCHAR, [Description] VARCHAR, [State] UUID, [Equipment] UUID, [Malfunction] UUID, [Technician] UUID,
	[Previous State] UUID, [Intervention Deadline] DATETIME, [Total Time] INT, [Transport Document] VARCHAR, [Number] VARCHAR,
	[Device IMEI] VARCHAR, [Invoiced] TINYINT);
CREATE TABLE [tblIncident] ([PK] UUID PRIMARY KEY, [User] UUID REFERENCES [tblUsers], [Timestamp] DATETIME, [Equipment] UUID,
	[Ticket Tape] INT, [Component] UUID, [Malfunction] UUID, [Description] VARCHAR, [Replacement] UUID,
	[Client Description] VARCHAR, [Notes] VARCHAR, [Request Number] VARCHAR, [Request] UUID, [State] UUID, [Action] UUID,
	[Location] UUID REFERENCES [tblLocation], [TSD Number] VARCHAR, [Aux Date] DATETIME, [Length Hours] VARCHAR,
	[Ticket Tape Defect] VARCHAR, [Number] VARCHAR, [Device IMEI] VARCHAR);
CREATE TABLE [tblBill] ([PK] UUID PRIMARY KEY, [Sent Date] DATETIME, [Supplier] UUID, [User] UUID);
CREATE TABLE [tblBillComponent] ([PK] UUID PRIMARY KEY, [Bill] UUID, [Component] UUID, [Malfunction] UUID,
	[Has Warranty] TINYINT, [In Warranty] TINYINT, [Checked] TINYINT, [State] UUID, [Repair Date] DATETIME);
CREATE TABLE [tblWorksheetType] ([PK] UUID PRIMARY KEY, [Name] VARCHAR);
CREATE TABLE [tblWorksheet] ([PK] UUID PRIMARY KEY, [Owner] UUID REFERENCES [tblComponent], [Type] UUID, [Created] DATETIME,
	[State] UUID, [Closed] DATETIME, [User] UUID);
CREATE TABLE [tblOperationType] ([PK] UUID PRIMARY KEY, [Name] VARCHAR);
CREATE TABLE [tblOperation] ([PK] UUID PRIMARY KEY, [Sheet] UUID, [User] UUID, [Timestamp] DATETIME, [Type] UUID,
	[Comments] VARCHAR);
CREATE TABLE [tblContract] ([PK] UUID PRIMARY KEY, [Code] VARCHAR, [Client] UUID, [State] UUID, [Start Date] DATETIME,
	[End Date] DATETIME, [Maintenances] INT);
CREATE TABLE [tblContractLocation] ([PK] UUID PRIMARY KEY, [Contract] UUID, [Location] UUID);
CREATE TABLE [tblUserDecoration] ([PK] UUID PRIMARY KEY, [User] UUID, [Timer] VARCHAR, [Operator Number] VARCHAR,
	[Signature] VARBINARY, [Supervisor] TINYINT);
CREATE TABLE [tblUserClient] ([PK] UUID PRIMARY KEY, [User] UUID, [Client] UUID);
CREATE TABLE [tblVerificationFees] ([PK] UUID PRIMARY KEY, [Active] TINYINT, [Rate Base] DECIMAL(12, 4),
	[Fixed Coefficient] DECIMAL(12, 4), [Travel Coefficient] DECIMAL(12, 4), [Service Rate] DECIMAL(12, 4),
	[Average Distance] DECIMAL(12, 4), [Instance Threshold] INT, [Scale Factor] DECIMAL(12, 4), [Date] DATETIME);
CREATE TABLE [tblVerification] ([PK] UUID PRIMARY KEY, [Serial] VARCHAR, [Equipment] UUID REFERENCES [tblEquipment],
	[Reference] VARCHAR, [EPROM] VARCHAR, [User] UUID, [Is New] TINYINT, [Lab Check] TINYINT, [Date] DATETIME,
	[Payables] TINYINT, [Start Time] DATETIME, [End Time] DATETIME, [Nominal Time] INT, [Real Time] INT,
	[Report Date] DATETIME, [Seal] VARCHAR, [Main Board] VARCHAR, [Timer] VARCHAR, [Dispatch] VARCHAR, [Scheduled] TINYINT,
	[Subscription] TINYINT, [Printer Validation] TINYINT, [Card Reader] TINYINT, [Technical Manager] UUID, [State] UUID,
	[Declaration Date] DATETIME, [Is Declared] TINYINT, [Time 0.05] INT, [Time 0.10] INT, [Time 0.20] INT, [Time 0.50] INT,
	[Time 1.00] INT, [Time 2.00] INT, [Time Value] INT, [Value Introduced] DECIMAL(12, 2), [Spare] VARCHAR,
	[Real Time 1800] INT, [Start Time 1800] DATETIME, [End Time 1800] DATETIME, [Nominal Time 1800] INT, [Model] VARCHAR,
	[Operator Number] VARCHAR, [Main Board Component] UUID, [Client Number] VARCHAR);

INSERT INTO [tblEntity] VALUES
	('9D8E85E3-1F80-412D-BACE-040EBAEAADCE', 'tblClient', 'Svc.Jewel.Objects.Client'),
	('492BD743-148F-40F2-AAFB-9FBF00D0D20B', 'tblClientEmail', NULL),
	('1EAE6E94-0A9B-4690-8CC2-0F72719BDF32', 'tblLocation', 'Svc.Jewel.Objects.Location'),
	('5A66A96A-909B-46C9-8480-4CBE6E7C6769', 'tblManufacturer', 'Svc.Jewel.Objects.Manufacturer'),
	('E41CE0CA-B474-4B04-AAF2-6635EF6B115C', 'tblMonth', 'Svc.Jewel.Objects.Month'),
	('EB7DF9E5-6E00-4492-941E-A01A010B5F0B', 'tblDispatch', NULL),
	('A67A8734-80F0-4059-8A67-9FC000C11EBC', 'tblEquipModel', NULL),
	('32BDDCAA-F755-4BCB-926F-563D5EAFA285', 'tblEquipType', 'Svc.Jewel.Objects.EquipType'),
	('87663035-625C-450D-97FC-ED5EAA1A3730', 'tblEquipment', 'Svc.Jewel.Objects.Equipment'),
	('AF6D1FDD-EAD2-4209-8516-B1EA89D04F54', 'tblCompType', 'Svc.Jewel.Objects.CompType'),
	('F226542B-D52F-4139-ACBB-7A11D6AAD5D5', 'tblCompModel', 'Svc.Jewel.Objects.CompModel'),
	('A352AB26-27A4-4E2E-B6AF-9A22F7E55624', 'tblComponent', 'Svc.Jewel.Objects.Component'),
	('74706907-4B98-4ED3-9E6E-33DE06C47D1E', 'tblCompatibility', 'Svc.Jewel.Objects.Compatibility'),
	('BAF48466-127B-411B-84C1-38422BBBDFBB', 'tblRequisition', 'Svc.Jewel.Objects.Requisition'),
	('366B8F06-F800-4EB8-AFEF-C880700FA069', 'tblTransaction', 'Svc.Jewel.Objects.Transaction'),
	('28F62812-54D4-44DF-B651-B0D854498919', 'tblMalfType', 'Svc.Jewel.Objects.MalfType'),
	('FB780AB6-57EB-4F0A-B37F-EEEDEE1DEEE2', 'tblMalfSubtype', 'Svc.Jewel.Objects.MalfSubtype'),
	('B6A85CCF-57CE-415F-BFFB-A13B00C543CD', 'tblMobileDevice', 'Svc.Jewel.Objects.MobileDevice'),
	('8156408F-DFC7-4B5D-801F-A23700FB1555', 'tblMobileApp', 'Svc.Jewel.Objects.MobileApp'),
	('7EAC0AF8-8B46-43F0-B49A-A1C5011A1481', 'tblReqSequence', 'Svc.Jewel.Objects.ReqSequence'),
	('A5CDB2E9-0450-41A0-AB7C-A13B00FA8166', 'tblTSDSequence', 'Svc.Jewel.Objects.TSDSequence'),
	('8CF76683-21DB-4BCA-BE78-F8D21C4982B8', 'tblRequest', 'Svc.Jewel.Objects.Request'),
	('6A982AF8-0D0C-4710-8EEB-30722076973C', 'tblIncident', 'Svc.Jewel.Objects.Incident'),
	('1B279F3F-CF44-40E0-9246-0AE45F1E4EA1', 'tblBill', 'Svc.Jewel.Objects.Bill'),
	('87C66924-F253-4B2E-A38B-3C88E2A52AB4', 'tblBillComponent', 'Svc.Jewel.Objects.BillComponent'),
	('1097351A-C0C9-47E2-8E0B-E51328FDE927', 'tblWorksheetType', 'Svc.Jewel.Objects.WorksheetType'),
	('A8A8282D-E128-4FE8-8A64-2B7D9CAC6073', 'tblWorksheet', 'Svc.Jewel.Objects.Worksheet'),
	('4C231798-5CDB-4B01-8111-FE2EA221147A', 'tblOperationType', 'Svc.Jewel.Objects.OperationType'),
	('D3FF9617-5915-4B47-984E-FE4650E37747', 'tblOperation', 'Svc.Jewel.Objects.Operation'),
	('0DCB9610-55DF-4433-82D6-59A5C674C588', 'tblContract', 'Svc.Jewel.Objects.Contract'),
	('69D678EA-FE2E-4280-91C3-BCEA5E5C00D9', 'tblContractLocation', 'Svc.Jewel.Objects.ContractLocation'),
	('F6CA88FC-5066-449B-83D4-A01B0111BEFC', 'tblUserDecoration', 'Svc.Jewel.Objects.UserDecoration'),
	('772DD5AD-9E84-474E-BF6A-111F2233001B', 'tblUserClient', 'Svc.Jewel.Objects.UserClient'),
	('5A5A086A-5653-4874-81DE-A2FF00AF5A02', 'tblVerificationFees', 'Svc.Jewel.Objects.VerificationFees'),
	('50FD5497-CEC0-4119-83CA-A01B00BB394A', 'tblVerification', 'Svc.Jewel.Objects.Verification');

INSERT INTO [tblUsers] VALUES ('43C84710-3E07-49A1-B6E6-3B030715E294', 'Administrador', 'admin');

INSERT INTO [tblMonth] VALUES
	('274FFC81-9101-48D0-AB23-85962CBF1E56', '01 - Janeiro'), ('2F4610EB-A35A-4E45-A5E3-540848F0BF23', '02 - Fevereiro'),
	('7C9FDDA5-EC26-4860-8475-AB4B79E9FD6C', '03 - Março'), ('38B83878-DCFF-40E2-B594-5CD5839584A2', '04 - Abril'),
	('B2054FC9-B356-4024-AD5C-85470C6B973D', '05 - Maio'), ('12F49973-AE43-4F56-8733-E7242CE3725A', '06 - Junho'),
	('0A8DF760-C0F8-461E-836D-09B9C52A4230', '07 - Julho'), ('C340346F-7899-4899-95A7-E9CA0F6D2C25', '08 - Agosto'),
	('7447CAF7-611A-465E-A8F9-B529D7BC2D73', '09 - Setembro'), ('A9C64509-767A-4C65-B098-7BAFC7AE15B8', '10 - Outubro'),
	('0B15D643-1727-4F41-8AAB-7A32EE851838', '11 - Novembro'), ('F5F72608-1E49-45C8-8AFC-950694BBB0FE', '12 - Dezembro');

INSERT INTO [tblWorksheetType] VALUES
	('406389DD-4A3D-4899-8653-02555A17EF3C', 'Diagnóstico'), ('0F1BC2C0-9A32-47E5-850F-70AE1730FACB', 'Reparação'),
	('FC7C2185-D08B-4028-9763-A1B20127A63D', 'Reparação Externa'), ('BE52D91B-076A-4DE5-BC74-2AD2BB38B172', 'Controlo de Qualidade');

INSERT INTO [tblCompType] VALUES ('2CDBA4E4-D7A9-4613-96EF-739C9B001F62', 'Placa Principal');

-- The device of requests and incidents that carry no IMEI.
INSERT INTO [tblMobileDevice] VALUES ('72CA8F77-6DD4-407B-A02F-46124020BCB9', '00000000000000', 0);

INSERT INTO [tblFileFields] VALUES
	('A193607C-B52A-458E-BF40-64624840F89F', 0, 'Cliente'), ('A193607C-B52A-458E-BF40-64624840F89F', 1, 'Instalação'),
	('A193607C-B52A-458E-BF40-64624840F89F', 2, 'Nº Cliente / Máquina'), ('A193607C-B52A-458E-BF40-64624840F89F', 3, 'Componente'),
	('A193607C-B52A-458E-BF40-64624840F89F', 4, 'Técnico'), ('A193607C-B52A-458E-BF40-64624840F89F', 5, 'Data'),
	('A193607C-B52A-458E-BF40-64624840F89F', 6, 'Avaria'), ('A193607C-B52A-458E-BF40-64624840F89F', 7, 'Rolo'),
	('A193607C-B52A-458E-BF40-64624840F89F', 8, 'Descrição do Cliente'),
	('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 0, 'Cliente'), ('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 1, 'Data'),
	('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 2, 'Instalação'), ('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 3, 'Descrição'),
	('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 4, 'Técnico'), ('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 5, 'Tempo Total'),
	('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 6, 'Avarias'), ('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 7, 'Guia de Transporte'),
	('296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304', 8, 'Facturado'),
	('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 0, 'Tipo de Peça'), ('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 1, 'Técnico'),
	('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 2, 'Nº de Série'), ('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 3, 'Criada'),
	('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 4, 'Fechada'), ('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 5, 'Tipo de Folha'),
	('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 6, 'Operação'), ('8E28465F-DC99-47BF-B1B1-A1AC00CA1478', 7, 'Comentários');
