-- Tables of the job server (MariaDB), as mapped in com/hp/hpl/ccs/model/*.hbm.xml.
-- Loaded by scripts/services.sh on every start, so each table is created only when missing.

CREATE TABLE IF NOT EXISTS FEED_INFO (
  feed_id BIGINT NOT NULL AUTO_INCREMENT,
  source_type INT,
  source_url VARCHAR(2048),
  need_review_flag INT DEFAULT 0,
  need_upload_ftp_flag INT DEFAULT 0,
  content_flag INT,
  start_datetime BIGINT,
  end_datetime BIGINT,
  etag VARCHAR(255),
  last_modified VARCHAR(32),
  last_article_update_datetime BIGINT,
  published_datetime DATETIME,
  last_check_datetime DATETIME,
  options TEXT,
  PRIMARY KEY (feed_id),
  KEY idx_feed_info_source_type (source_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The primary key column is id (FeedItemServiceImpl names it in native SQL). A second save of
-- the same item hash fails on the UNIQUE key, which saveAllItems counts as a duplicate.
CREATE TABLE IF NOT EXISTS FEED_ITEM (
  id BIGINT NOT NULL AUTO_INCREMENT,
  feed_id BIGINT,
  feed_item_data LONGBLOB,
  feed_item_data_length BIGINT NOT NULL DEFAULT 0,
  feed_item_hash VARCHAR(128) NOT NULL,
  feed_item_url_hash VARCHAR(128),
  url_hash2 VARCHAR(128),
  feed_item_headline TEXT,
  feed_item_info MEDIUMTEXT,
  feed_item_url VARCHAR(2048),
  image_node TEXT,
  image_node_data LONGBLOB,
  text_node MEDIUMTEXT,
  options TEXT,
  category VARCHAR(255),
  feed_item_category_id VARCHAR(255),
  feed_item_category_name VARCHAR(255),
  process_flag VARCHAR(16),
  node_flag INT,
  page_no INT,
  try_times INT,
  article_flag INT,
  content_flag INT,
  feed_item_status INT,
  feed_item_type INT,
  review_flag INT,
  delete_flag INT,
  char_count BIGINT,
  word_count BIGINT,
  publish_datetime DATETIME,
  create_datetime DATETIME,
  last_update_datetime DATETIME,
  last_check_datetime DATETIME,
  pdf_url VARCHAR(2048),
  pdf_created_datetime DATETIME,
  pdf_generate_status INT,
  zip_url VARCHAR(2048),
  PRIMARY KEY (id),
  UNIQUE KEY uk_feed_item_hash (feed_item_hash),
  KEY idx_feed_item_feed (feed_id, publish_datetime),
  KEY idx_feed_item_url_hash (feed_item_url_hash),
  KEY idx_feed_item_url_hash2 (url_hash2)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FEED_ITEM_IMAGE (
  feed_item_image_id BIGINT NOT NULL AUTO_INCREMENT,
  feed_item_id BIGINT,
  image_url TEXT,
  image_type VARCHAR(32),
  image_caption TEXT,
  image_width INT,
  image_height INT,
  coloration INT,
  aspect_ratio FLOAT,
  image_size BIGINT,
  create_datetime DATETIME,
  last_update_datetime DATETIME,
  PRIMARY KEY (feed_item_image_id),
  KEY idx_feed_item_image_item (feed_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS CLIPPING_INFO (
  clipping_id BIGINT NOT NULL AUTO_INCREMENT,
  feed_id BIGINT,
  content_data LONGBLOB,
  content_type INT,
  latest_flag INT,
  check_datetime DATETIME,
  create_datetime DATETIME,
  last_update_datetime DATETIME,
  PRIMARY KEY (clipping_id),
  KEY idx_clipping_info_feed (feed_id, latest_flag)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS TASK_INFO (
  task_id BIGINT NOT NULL AUTO_INCREMENT,
  resource_type INT,
  PRIMARY KEY (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Written by IFeedUpdateInfoService: per feed, its latest published time and a flag.
CREATE TABLE IF NOT EXISTS FEED_UPDATE_INFO (
  feed_id BIGINT NOT NULL,
  published_datetime DATETIME,
  update_flag INT,
  PRIMARY KEY (feed_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
