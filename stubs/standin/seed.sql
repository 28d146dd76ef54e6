-- Stand-in for the app's server: the tables of its database and a little seed data (loaded by standin.AppServer).
-- Statements end with ';' at the end of a line.

-- 利用者（パスワードは SHA-256 の16進）
CREATE TABLE mt_user (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_account TEXT NOT NULL UNIQUE,
  f_password TEXT NOT NULL,
  f_nickname TEXT NOT NULL DEFAULT '',
  f_email1 TEXT NOT NULL DEFAULT '',
  f_app_version TEXT NOT NULL DEFAULT '',
  f_db_version TEXT NOT NULL DEFAULT '',
  f_os TEXT NOT NULL DEFAULT '',
  f_pushkey TEXT NOT NULL DEFAULT '',
  f_lastlogin TEXT NOT NULL DEFAULT '',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_user_manager (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_userid INTEGER NOT NULL UNIQUE,
  f_birthday TEXT NOT NULL DEFAULT '',
  f_sex TEXT NOT NULL DEFAULT '0',
  f_chousa TEXT NOT NULL DEFAULT '2',
  f_public_comment TEXT NOT NULL DEFAULT '0',
  f_public_nickname TEXT NOT NULL DEFAULT '0',
  f_createtime TEXT,
  f_updatetime TEXT
);

-- 設定値（setting, gettripid, getmaintenance, userauth が読む）
CREATE TABLE mt_setting (
  f_id INTEGER PRIMARY KEY,
  f_electricpower TEXT NOT NULL,
  f_accuracy TEXT NOT NULL,
  f_gpssec TEXT NOT NULL,
  f_maintenance TEXT NOT NULL,
  f_min_app_version TEXT NOT NULL
);

CREATE TABLE mt_infomation (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_title TEXT NOT NULL,
  f_link TEXT NOT NULL,
  f_createtime TEXT NOT NULL,
  f_updatetime TEXT NOT NULL,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_mode_ver2 (
  f_id INTEGER PRIMARY KEY,
  f_page INTEGER NOT NULL,
  f_row INTEGER NOT NULL,
  f_col INTEGER NOT NULL,
  f_group INTEGER NOT NULL,
  f_gname TEXT NOT NULL,
  f_name TEXT NOT NULL,
  f_icon TEXT NOT NULL,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_place_ver2 (
  f_id INTEGER PRIMARY KEY,
  f_page INTEGER NOT NULL,
  f_row INTEGER NOT NULL,
  f_col INTEGER NOT NULL,
  f_group INTEGER NOT NULL,
  f_gname TEXT NOT NULL,
  f_name TEXT NOT NULL,
  f_icon TEXT NOT NULL,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_objection_ver2 (
  f_id INTEGER PRIMARY KEY,
  f_page INTEGER NOT NULL,
  f_row INTEGER NOT NULL,
  f_col INTEGER NOT NULL,
  f_group INTEGER NOT NULL,
  f_gname TEXT NOT NULL,
  f_name TEXT NOT NULL,
  f_icon TEXT NOT NULL,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

-- 旧画面の施設・目的（f_parent が '' なら親）
CREATE TABLE mt_place (
  f_id INTEGER PRIMARY KEY,
  f_sort INTEGER NOT NULL,
  f_name TEXT NOT NULL,
  f_icon TEXT NOT NULL,
  f_parent TEXT NOT NULL DEFAULT '',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_objection2 (
  f_id INTEGER PRIMARY KEY,
  f_sort INTEGER NOT NULL,
  f_obj_name TEXT NOT NULL,
  f_parent TEXT NOT NULL DEFAULT '',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_mode_place (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_researchid TEXT NOT NULL DEFAULT '',
  f_modeid INTEGER NOT NULL,
  f_placeid INTEGER NOT NULL,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

-- 施設名（トリップ履歴の出発・到着名、f_id は施設コード）
CREATE TABLE mt_shisetsu (
  f_id INTEGER PRIMARY KEY,
  f_name_chu TEXT NOT NULL,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

-- トリップ（gettripid で予約 f_enable = 0、tdupload で f_enable = 1、tddelete で 0）
CREATE TABLE mt_trip (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_userid INTEGER NOT NULL,
  f_version TEXT NOT NULL DEFAULT '',
  f_researchid TEXT NOT NULL DEFAULT '',
  f_movegoal TEXT NOT NULL DEFAULT '',
  f_start_date TEXT NOT NULL DEFAULT '',
  f_start_code TEXT NOT NULL DEFAULT '',
  f_end_date TEXT NOT NULL DEFAULT '',
  f_end_code TEXT NOT NULL DEFAULT '',
  f_android_ios TEXT NOT NULL DEFAULT '',
  f_os TEXT NOT NULL DEFAULT '',
  f_appversion TEXT NOT NULL DEFAULT '',
  f_carrier TEXT NOT NULL DEFAULT '',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE mt_moving (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_tripid INTEGER NOT NULL,
  f_move_access TEXT NOT NULL DEFAULT '',
  f_move_change TEXT NOT NULL DEFAULT '',
  f_nextshisetsu TEXT NOT NULL DEFAULT '0',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

-- GPS の記録（tduploadgps と zip アップロードが入れる）
CREATE TABLE mt_gpsinfo (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_tripid INTEGER NOT NULL,
  f_time TEXT NOT NULL DEFAULT '',
  f_lat REAL,
  f_lon REAL,
  f_accuracy TEXT NOT NULL DEFAULT '',
  f_altitude TEXT NOT NULL DEFAULT '',
  f_speed TEXT NOT NULL DEFAULT '',
  f_provider TEXT NOT NULL DEFAULT '',
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE mt_photo_comment (
  f_id INTEGER PRIMARY KEY AUTOINCREMENT,
  f_userid INTEGER NOT NULL,
  f_tripid TEXT NOT NULL DEFAULT '',
  f_datetime TEXT NOT NULL DEFAULT '',
  f_lat REAL,
  f_lon REAL,
  f_comment TEXT NOT NULL DEFAULT '',
  f_place TEXT NOT NULL DEFAULT '',
  f_photo TEXT NOT NULL DEFAULT '',
  f_public INTEGER NOT NULL DEFAULT 0,
  f_createtime TEXT,
  f_updatetime TEXT,
  f_enable INTEGER NOT NULL DEFAULT 1
);

-- pcupload の写真（/media/<f_name> で返す）
CREATE TABLE mt_media (
  f_name TEXT PRIMARY KEY,
  f_data BLOB NOT NULL
);

-- ここからデータ
INSERT INTO mt_user (f_id, f_account, f_password, f_nickname, f_email1, f_createtime, f_updatetime, f_enable) VALUES
  (1, 'taro', '4f9ec8bfa0a80b28d2ef02fd5fd8b788cb2ace2cc28e7350c0f599a2de27f6f1', 'たろう', 'taro@example.com', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 'hanako', 'b962e75de056ba8e48fa2cb7b98192b9824f568656a9b368ebbee60d4493563e', 'はなこ', 'hanako@example.com', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

INSERT INTO mt_user_manager (f_userid, f_birthday, f_sex, f_chousa, f_public_comment, f_public_nickname, f_createtime, f_updatetime) VALUES
  (1, '19850512', '1', '1', '1', '1', '2024-04-01 09:00:00', '2024-04-01 09:00:00'),
  (2, '', '2', '2', '0', '0', '2024-04-01 09:00:00', '2024-04-01 09:00:00');

INSERT INTO mt_setting (f_id, f_electricpower, f_accuracy, f_gpssec, f_maintenance, f_min_app_version) VALUES
  (1, '1', '100', '30000', '0', '1');

INSERT INTO mt_infomation (f_title, f_link, f_createtime, f_updatetime, f_enable) VALUES
  ('アプリの提供を開始しました', 'https://service.example/news/1', '2024-04-01 10:00:00', '2024-04-01 10:00:00', 1),
  ('春の調査にご協力ください', 'https://service.example/news/2', '2024-04-15 10:00:00', '2024-04-15 10:00:00', 1),
  ('メンテナンスのお知らせ', 'https://service.example/news/3', '2024-05-01 10:00:00', '2024-05-01 10:00:00', 1),
  ('掲載を終了したお知らせ', 'https://service.example/news/4', '2024-03-01 10:00:00', '2024-03-01 10:00:00', 0);

INSERT INTO mt_mode_ver2 (f_id, f_page, f_row, f_col, f_group, f_gname, f_name, f_icon, f_createtime, f_updatetime, f_enable) VALUES
  (1, 1, 1, 1, 1, '移動手段', '徒歩', 'mode01', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 1, 1, 2, 1, '移動手段', '自転車', 'mode02', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, 1, 1, 3, 1, '移動手段', '自動車', 'mode03', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (4, 1, 1, 4, 1, '移動手段', '電車', 'mode04', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

INSERT INTO mt_place_ver2 (f_id, f_page, f_row, f_col, f_group, f_gname, f_name, f_icon, f_createtime, f_updatetime, f_enable) VALUES
  (1, 1, 1, 1, 1, '場所', '自宅', 'shi01', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 1, 1, 2, 1, '場所', '職場/学校', 'shi02', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, 1, 1, 3, 1, '場所', '駅', 'shi03', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (4, 1, 1, 4, 1, '場所', '店舗', 'shi04', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

INSERT INTO mt_objection_ver2 (f_id, f_page, f_row, f_col, f_group, f_gname, f_name, f_icon, f_createtime, f_updatetime, f_enable) VALUES
  (1, 1, 1, 1, 1, '目的', '通勤/通学', 'obj01', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 1, 1, 2, 1, '目的', '買い物', 'obj02', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, 1, 1, 3, 1, '目的', '帰宅', 'obj03', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

INSERT INTO mt_place (f_id, f_sort, f_name, f_icon, f_parent, f_createtime, f_updatetime, f_enable) VALUES
  (1, 1, '自宅', 'shi01', '5', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 2, '職場・学校', 'shi02', '6', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, 3, '駅', 'shi03', '6', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (4, 4, '店舗', 'shi04', '6', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (5, 5, '住まい', 'pict01', '', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (6, 6, 'まち', 'pict02', '', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

INSERT INTO mt_objection2 (f_id, f_sort, f_obj_name, f_parent, f_createtime, f_updatetime, f_enable) VALUES
  (1, 1, '移動の目的', '', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, 2, '通勤・通学', '1', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, 3, '買い物', '1', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (4, 4, '帰宅', '1', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);

-- どの移動手段でもすべての施設（mt_place の子）に行ける
INSERT INTO mt_mode_place (f_modeid, f_placeid, f_createtime, f_updatetime)
  SELECT m.f_id, p.f_id, '2024-04-01 09:00:00', '2024-04-01 09:00:00'
  FROM mt_mode_ver2 m, mt_place p WHERE p.f_parent <> '' ORDER BY m.f_id, p.f_id;

INSERT INTO mt_shisetsu (f_id, f_name_chu, f_createtime, f_updatetime, f_enable) VALUES
  (1, '自宅', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (2, '職場・学校', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (3, '駅', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1),
  (4, '店舗', '2024-04-01 09:00:00', '2024-04-01 09:00:00', 1);
