-- Secondary database: hall events and their registrations.
-- Applied at every start; it only creates what is missing.

CREATE TABLE IF NOT EXISTS event_category_master (
    id INT AUTO_INCREMENT PRIMARY KEY,
    event_category VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS event_type_master (
    id INT AUTO_INCREMENT PRIMARY KEY,
    event_type VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS event_master (
    event_id INT AUTO_INCREMENT PRIMARY KEY,
    event_name VARCHAR(255) NOT NULL,
    event_discription TEXT,
    event_date DATE NOT NULL,
    amount DECIMAL(10,2),
    event_category_id INT NOT NULL,
    event_type_id INT NOT NULL,
    is_publish TINYINT NOT NULL DEFAULT 0,
    is_active TINYINT NOT NULL DEFAULT 1,
    is_delete TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS event_time_slot (
    event_id INT NOT NULL,
    event_timing VARCHAR(50) NOT NULL,
    max_capacity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS event_reg_details (
    id INT AUTO_INCREMENT PRIMARY KEY,
    event_id INT NOT NULL,
    mob_no VARCHAR(15),
    no_of_people INT NOT NULL,
    total_amount DECIMAL(10,2),
    payment_status VARCHAR(20),
    booking_flag CHAR(1)
);
