create table if not exists t_mutex_datalock (
  FID bigint primary key,
  FUserID bigint,
  FSessionID varchar(100),
  FEntityKey varchar(100),
  FOperationKey varchar(100),
  FGroupID varchar(100),
  FObjectID varchar(100),
  fobjectnumber varchar(100),
  fclienttype varchar(50),
  ftraceid varchar(100),
  fcallsource varchar(100),
  FCreateTime datetime
);

create table if not exists t_mutex_cleardatalock (
  FID bigint,
  FUserID bigint,
  FSessionID varchar(100),
  FEntityKey varchar(100),
  FOperationKey varchar(100),
  FGroupID varchar(100),
  FObjectID varchar(100),
  FCreateTime datetime,
  FClearTime datetime,
  FClearedBy bigint
);

create table if not exists t_mutex_lockstore (
  FPath varchar(1000) primary key,
  FParentPath varchar(1000),
  FData varchar(4000)
);
