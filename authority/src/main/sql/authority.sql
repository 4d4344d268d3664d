-- The tables shared with the Authority desktop system.

-- Commands passed between the map (dir_flg 'A', to Authority) and Authority (dir_flg 'M', to the
-- map), keyed by the client id in ip_adr.
CREATE TABLE authority_transfer (
    ip_adr  VARCHAR(64) NOT NULL,
    dir_flg CHAR(1)     NOT NULL,
    fnc_typ INTEGER     NOT NULL,
    mdu_ref VARCHAR(8),
    fmt_acc VARCHAR(32),
    pcl_typ INTEGER,
    pcl_num INTEGER,
    seq_num INTEGER,
    ext_typ VARCHAR(64)
);

-- The letters Authority can send, by application type.
CREATE TABLE authority_letters (
    app_type    VARCHAR(8)  NOT NULL,
    letter_type VARCHAR(16) NOT NULL,
    description VARCHAR(80) NOT NULL
);
