-- msgbox 库表：user_info_XX 2 张，subscribe_XX 2 张，order_info_XX 2 张（与 spring/msgbox_api.xml 一致）
CREATE DATABASE IF NOT EXISTS msgbox DEFAULT CHARSET utf8mb4;
USE msgbox;

CREATE TABLE IF NOT EXISTS `vid_info` (
  `vid` int(10) unsigned NOT NULL AUTO_INCREMENT,
  `uid` bigint(20) unsigned NOT NULL,
  PRIMARY KEY (`vid`),
  KEY `uid` (`uid`)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS `user_info_00` (
  `uid` bigint(20) unsigned NOT NULL,
  `limit_amount` int(10) NOT NULL DEFAULT '0',
  `limit_unit` tinyint(4) NOT NULL DEFAULT '0',
  `sublimit_amount` int(10) NOT NULL DEFAULT '0',
  `sublimit_unit` tinyint(4) NOT NULL DEFAULT '0',
  `file_fans` varchar(200) DEFAULT NULL,
  `file_sublist` varchar(200) DEFAULT NULL,
  `type` tinyint(4) NOT NULL DEFAULT '0',
  `menu_switcher` tinyint(4) NOT NULL DEFAULT '0',
  `reply_switcher` tinyint(4) NOT NULL DEFAULT '0',
  `status` tinyint(4) NOT NULL DEFAULT '0',
  `vid` int(10) unsigned NOT NULL DEFAULT '0',
  `fans2sub` tinyint(4) NOT NULL DEFAULT '0',
  `create_time` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`uid`)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS `user_info_01` LIKE `user_info_00`;

CREATE TABLE IF NOT EXISTS `subscribe_00` (
  `uid` bigint(20) unsigned NOT NULL,
  `uid_from` bigint(20) unsigned NOT NULL,
  `rid` bigint(20) unsigned NOT NULL DEFAULT '0',
  `create_time` datetime NOT NULL,
  PRIMARY KEY (`uid`, `uid_from`),
  KEY `uid` (`uid`, `create_time`)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS `subscribe_01` LIKE `subscribe_00`;

CREATE TABLE IF NOT EXISTS `order_info_00` (
  `dmid` bigint(20) unsigned NOT NULL default '0',
  `dmid_first_reply` bigint(20) unsigned NOT NULL default '0',
  `type` tinyint(4) unsigned NOT NULL default '0',
  `order_id` bigint(20) unsigned NOT NULL,
  `uid` bigint(20) unsigned NOT NULL,
  `content` varchar(1500) NOT NULL,
  `fans_type` tinyint(2) unsigned NOT NULL,
  `fans_num` int(10) unsigned NOT NULL,
  `filter_type` varchar(200) default NULL,
  `filtered_fans_num` int(10) unsigned NOT NULL default '0',
  `quota_needed` smallint(5) unsigned NOT NULL default '0',
  `quota_consumed` smallint(5) unsigned NOT NULL default '0',
  `num_succ` smallint(5) unsigned NOT NULL default '0',
  `cell_total` tinyint(4) unsigned NOT NULL,
  `cell_finish_count` tinyint(4) unsigned NOT NULL default '0',
  `file_address` varchar(200) default NULL,
  `created_at` datetime NOT NULL,
  `finished_at` datetime default NULL,
  `order_status` tinyint(4) unsigned NOT NULL default '0',
  `data` varchar(500) NOT NULL default '',
  PRIMARY KEY  (`order_id`),
  INDEX(dmid,type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS `order_info_01` LIKE `order_info_00`;
