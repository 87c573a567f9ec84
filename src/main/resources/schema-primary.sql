-- Primary database: visits, bulk requests, gate users and hall bookings.
-- Applied at every start; it only creates what is missing.

CREATE TABLE IF NOT EXISTS time_master (
    time_id INT AUTO_INCREMENT PRIMARY KEY,
    timing VARCHAR(50) NOT NULL,
    max_capacity INT NOT NULL,
    requires_slot TINYINT(1) NOT NULL DEFAULT 0,
    info_message VARCHAR(255),
    execution_order INT,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS time_slot_master (
    slot_id INT AUTO_INCREMENT PRIMARY KEY,
    time_id INT NOT NULL,
    timing VARCHAR(50) NOT NULL,
    language VARCHAR(50),
    max_capacity INT NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS block_time_slot (
    id INT AUTO_INCREMENT PRIMARY KEY,
    block_date DATE NOT NULL,
    time_slot VARCHAR(255) NOT NULL,
    cdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    is_active TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS visit_amount_config (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_type VARCHAR(100) NOT NULL,
    amount DECIMAL(10,2) NOT NULL DEFAULT 0,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

-- The visitor types, in the order that the QR queries sum them by id. Amounts are set by the hall.
INSERT IGNORE INTO visit_amount_config (id, user_type) VALUES
    (1, 'Adult '),
    (2, 'Children [ below 10 year]'),
    (3, 'Foreigner'),
    (4, 'Senior Citizen [above 60+]'),
    (5, 'Students'),
    (6, 'Physically challeged');

CREATE TABLE IF NOT EXISTS id_proof_master (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_name VARCHAR(100) NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS visitor_category (
    id INT AUTO_INCREMENT PRIMARY KEY,
    category VARCHAR(100) NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS reg_details (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ref_id VARCHAR(30),
    bulk_ref_id VARCHAR(30),
    mob_no VARCHAR(15),
    email VARCHAR(255),
    visit_date DATE NOT NULL,
    no_of_people INT NOT NULL,
    time_id INT,
    id_type INT,
    id_details VARCHAR(100),
    source INT,
    total_amount DECIMAL(10,2),
    payment_status VARCHAR(20),
    booking_flag CHAR(1),
    entry_status VARCHAR(20),
    accepted_people INT,
    rejected_people INT,
    is_active TINYINT NOT NULL DEFAULT 1,
    cdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS avslot_reg_det (
    ref_id VARCHAR(30) NOT NULL,
    slot_id INT NOT NULL,
    no_of_people INT NOT NULL
);

CREATE TABLE IF NOT EXISTS visitor_count_details (
    ref_id VARCHAR(30) NOT NULL,
    user_type_id INT NOT NULL,
    no_of_people INT NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bulk_vistor_reg_details (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ref_id VARCHAR(30),
    name VARCHAR(255),
    mob_no VARCHAR(15),
    email VARCHAR(255),
    prefer_visit_date DATE,
    category_id INT,
    institution_name VARCHAR(255),
    organization_name VARCHAR(255),
    id_type INT,
    id_proof_number VARCHAR(100),
    no_of_people INT NOT NULL,
    total_amount DECIMAL(10,2),
    source INT,
    booking_flag INT,
    payment_status VARCHAR(20),
    entry_status VARCHAR(20),
    accepted_people INT,
    rejected_people INT,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0,
    cdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bulk_visitor_count_details (
    ref_id VARCHAR(30) NOT NULL,
    user_type_id INT NOT NULL,
    no_of_people INT NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS visit_order_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    order_id VARCHAR(100),
    order_info TEXT,
    ref_id VARCHAR(30),
    is_bulk TINYINT(1) NOT NULL DEFAULT 0,
    order_status VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS visit_payment (
    id INT AUTO_INCREMENT PRIMARY KEY,
    amount DECIMAL(10,2),
    mobile_no VARCHAR(255),
    order_id VARCHAR(100),
    payment_id VARCHAR(100),
    payment_status VARCHAR(20),
    payment_date DATETIME,
    ref_id VARCHAR(30),
    is_bulk TINYINT(1) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS gate_user_login (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    password VARCHAR(255) NOT NULL,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS gate_entry_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ref_id VARCHAR(30) NOT NULL,
    action VARCHAR(30) NOT NULL,
    accepted_count INT NOT NULL,
    rejected_count INT NOT NULL,
    remaining_count INT NOT NULL,
    entry_time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS hall_details (
    hall_id INT AUTO_INCREMENT PRIMARY KEY,
    hall_name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS users (
    user_id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS booking_details (
    hall_details_hall_id INT,
    users_user_id INT,
    booking_date DATETIME NOT NULL,
    end_date DATETIME,
    booking_status VARCHAR(40) NOT NULL
);
