create table if not exists event_entry (
    id                 bigint auto_increment primary key,
    uuid_              varchar(64),
    parent_id          bigint       not null default 0,
    event_message      text,
    event_type         int          not null default 0,
    ack_type           int          not null default 0,
    topic              varchar(255),
    send_times         int          not null default 0,
    retries            int          not null default 0,
    state              int          not null default 0,
    consumer_group_    varchar(255),
    next_send_time     datetime,
    created_by         bigint,
    created_time       datetime,
    last_modified_by   bigint,
    last_modified_time datetime,
    version            bigint       not null default 0
);

create table if not exists event_consumer_group (
    id              bigint auto_increment primary key,
    version         bigint       not null default 0,
    uuid_           varchar(64),
    state           int          not null default 0,
    off_set_        bigint       not null default 0,
    consumer_group_ varchar(255),
    last_deal_time  datetime,
    next_send_time  datetime
);
