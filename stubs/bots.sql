-- The bot table as the plug-in on the game servers that fills it would have it (that plug-in is not
-- part of this project). Rows come back in insertion order.
CREATE TABLE IF NOT EXISTS fpp_bots (
    id INT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(36),
    display_name VARCHAR(64),
    server_id VARCHAR(64),
    skin_texture TEXT,
    skin_signature TEXT
);
