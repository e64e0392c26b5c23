CREATE TABLE IF NOT EXISTS subject (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(32) NOT NULL,
    name VARCHAR(255) NOT NULL,
    ca_role_id BIGINT,
    ra_role_id BIGINT
);
CREATE TABLE IF NOT EXISTS role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS assigned_role (
    subject_id BIGINT NOT NULL,
    role_id BIGINT NOT NULL,
    PRIMARY KEY (subject_id, role_id)
);
CREATE TABLE IF NOT EXISTS token (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    path VARCHAR(255) NOT NULL UNIQUE,
    subject_id BIGINT
);
CREATE TABLE IF NOT EXISTS holder (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT,
    name VARCHAR(255) NOT NULL,
    type VARCHAR(32),
    certificate_type INT NOT NULL,
    subject_id BIGINT,
    content VARCHAR(65536)
);
CREATE TABLE IF NOT EXISTS certificate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    holder_id BIGINT NOT NULL,
    certificate_holder_reference VARCHAR(32) NOT NULL,
    bytes VARBINARY(4096) NOT NULL
);
CREATE TABLE IF NOT EXISTS signer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    holder_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    key_domain VARBINARY(64)
);
CREATE TABLE IF NOT EXISTS key_escrow (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    signer_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    wrapped_key VARBINARY(4096) NOT NULL
);
CREATE TABLE IF NOT EXISTS service_request (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process VARCHAR(64) NOT NULL,
    title VARCHAR(255),
    details VARCHAR(1024),
    state VARCHAR(1024),
    life_cycle INT NOT NULL,
    originator_id BIGINT,
    recipient_id BIGINT,
    assigned_to_role BIGINT,
    parent_service_request_id BIGINT,
    status_info VARCHAR(1024),
    action_info VARCHAR(1024),
    content VARCHAR(65536)
);
