-- Province, city and district table of the work address (ReceivingSettingsActivity): name is
-- the GBK-encoded name as a BLOB in the third column; pcode is the code of the parent.
CREATE TABLE province (id INTEGER PRIMARY KEY, code TEXT, name BLOB);
CREATE TABLE city (id INTEGER PRIMARY KEY, code TEXT, name BLOB, pcode TEXT);
CREATE TABLE district (id INTEGER PRIMARY KEY, code TEXT, name BLOB, pcode TEXT);
INSERT INTO province (code, name) VALUES ('110000', X'B1B1BEA9CAD0'); -- 北京市
INSERT INTO province (code, name) VALUES ('310000', X'C9CFBAA3CAD0'); -- 上海市
INSERT INTO province (code, name) VALUES ('510000', X'CBC4B4A8CAA1'); -- 四川省
INSERT INTO city (code, name, pcode) VALUES ('110100', X'B1B1BEA9CAD0', '110000'); -- 北京市
INSERT INTO city (code, name, pcode) VALUES ('310100', X'C9CFBAA3CAD0', '310000'); -- 上海市
INSERT INTO city (code, name, pcode) VALUES ('510100', X'B3C9B6BCCAD0', '510000'); -- 成都市
INSERT INTO city (code, name, pcode) VALUES ('510700', X'C3E0D1F4CAD0', '510000'); -- 绵阳市
INSERT INTO district (code, name, pcode) VALUES ('110101', X'B6ABB3C7C7F8', '110100'); -- 东城区
INSERT INTO district (code, name, pcode) VALUES ('110102', X'CEF7B3C7C7F8', '110100'); -- 西城区
INSERT INTO district (code, name, pcode) VALUES ('310101', X'BBC6C6D6C7F8', '310100'); -- 黄浦区
INSERT INTO district (code, name, pcode) VALUES ('310115', X'C6D6B6ABD0C2C7F8', '310100'); -- 浦东新区
INSERT INTO district (code, name, pcode) VALUES ('510104', X'BDF5BDADC7F8', '510100'); -- 锦江区
INSERT INTO district (code, name, pcode) VALUES ('510105', X'C7E0D1F2C7F8', '510100'); -- 青羊区
INSERT INTO district (code, name, pcode) VALUES ('510107', X'CEE4BAEEC7F8', '510100'); -- 武侯区
INSERT INTO district (code, name, pcode) VALUES ('510703', X'B8A2B3C7C7F8', '510700'); -- 涪城区
INSERT INTO district (code, name, pcode) VALUES ('510704', X'D3CECFC9C7F8', '510700'); -- 游仙区
