CREATE TABLE IF NOT EXISTS broid_node (
    namespace VARCHAR(255) PRIMARY KEY,
    node_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS broid_sequence (
    namespace VARCHAR(255) PRIMARY KEY,
    value BIGINT NOT NULL
);
