create table t_paper (
    id serial primary key,
    f_area_code varchar(20),
    f_userinfo_code varchar(50),
    f_filialeid varchar(50),
    f_isicmeter varchar(10),
    f_checker_name varchar(50),
    f_offsite_time timestamp,
    f_meterselltype varchar(50),
    f_metertype varchar(50),
    f_sync_state varchar(10) default '未同步'
);

create table t_device (
    id serial primary key,
    f_paper_id int references t_paper (id),
    f_device_type varchar(50)
);

create table t_item (
    id serial primary key,
    f_device_id int references t_device (id),
    f_item_name varchar(50),
    f_item_value varchar(100)
);
