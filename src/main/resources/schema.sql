CREATE TABLE t_tdm_tds_basic_info (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, ftaxauthoritydyo BIGINT DEFAULT 0);
CREATE TABLE t_tdm_house_rental_info (fid BIGINT PRIMARY KEY, forg BIGINT DEFAULT 0, ftaxauthoritydyo BIGINT DEFAULT 0);
CREATE TABLE t_tdm_fcs_basic_info (fid BIGINT PRIMARY KEY, forg BIGINT DEFAULT 0, ftaxauthoritydyo BIGINT DEFAULT 0);
CREATE TABLE t_tctb_tax_main (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, ftaxoffice BIGINT DEFAULT 0);
