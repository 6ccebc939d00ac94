-- Users of this project on the local MariaDB: hag for the DAOs, canal for the canal server.
CREATE USER IF NOT EXISTS 'hag'@'localhost' IDENTIFIED BY 'hag';
CREATE USER IF NOT EXISTS 'hag'@'127.0.0.1' IDENTIFIED BY 'hag';
GRANT ALL PRIVILEGES ON yunying.* TO 'hag'@'localhost';
GRANT ALL PRIVILEGES ON yunying.* TO 'hag'@'127.0.0.1';
CREATE USER IF NOT EXISTS 'canal'@'localhost' IDENTIFIED BY 'canal';
CREATE USER IF NOT EXISTS 'canal'@'127.0.0.1' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'localhost';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'127.0.0.1';
FLUSH PRIVILEGES;
