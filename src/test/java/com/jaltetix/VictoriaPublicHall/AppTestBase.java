package com.jaltetix.VictoriaPublicHall;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jaltetix.VictoriaPublicHall.service.BookingService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import sms.SmsGateway;

/**
 * The program's own context against test databases of its own, with the SMS gateway stand-in and a
 * GreenMail SMTP server; every test starts from empty tables.
 */
@SpringBootTest(properties = {
		"app.datasource.primary.url=jdbc:mariadb://127.0.0.1:3306/victoriapublichall_test?createDatabaseIfNotExist=true",
		"app.datasource.secondary.url=jdbc:mariadb://127.0.0.1:3306/victoriapublichall_events_test?createDatabaseIfNotExist=true",
		"spring.mail.port=3125" })
@AutoConfigureMockMvc
public abstract class AppTestBase {

	protected static final SmsGateway sms = startSms();

	@RegisterExtension
	protected static final GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.port(3125));

	@Autowired
	protected BookingService bookingService;
	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	@Qualifier("secondaryJdbcTemplate")
	protected JdbcTemplate events;

	protected final LocalDate today = LocalDate.now();

	private static SmsGateway startSms() {
		try {
			return new SmsGateway(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@DynamicPropertySource
	static void smsGateway(DynamicPropertyRegistry registry) {
		registry.add("app.sms.get-otp-url", () -> "http://127.0.0.1:" + sms.port() + "/sms?");
	}

	@BeforeEach
	void emptyTables() {
		for (String table : List.of("time_master", "time_slot_master", "block_time_slot", "id_proof_master",
				"visitor_category", "reg_details", "avslot_reg_det", "visitor_count_details", "bulk_vistor_reg_details",
				"bulk_visitor_count_details", "visit_order_log", "visit_payment", "gate_user_login", "gate_entry_log",
				"hall_details", "users", "booking_details")) {
			jdbc.execute("TRUNCATE TABLE " + table);
		}
		for (String table : List.of("event_category_master", "event_type_master", "event_master", "event_time_slot",
				"event_reg_details")) {
			events.execute("TRUNCATE TABLE " + table);
		}
		sms.messages.clear();
	}

	/** A visit time with one AV slot of the same capacity; returns the time id. */
	protected int timing(String timing, int capacity, boolean requiresSlot) {
		jdbc.update("INSERT INTO time_master (timing, max_capacity, requires_slot) VALUES (?,?,?)", timing, capacity,
				requiresSlot);
		int timeId = jdbc.queryForObject("SELECT MAX(time_id) FROM time_master", Integer.class);
		jdbc.update("UPDATE time_master SET execution_order = time_id WHERE time_id = ?", timeId);
		jdbc.update("INSERT INTO time_slot_master (time_id, timing, language, max_capacity) VALUES (?,?,?,?)",
				timeId, timing, "English", capacity);
		return timeId;
	}

	protected int slotOf(int timeId) {
		return jdbc.queryForObject("SELECT slot_id FROM time_slot_master WHERE time_id = ?", Integer.class, timeId);
	}

	/** The row id of a visit, which cancelling takes. */
	protected int idOf(String ref) {
		return jdbc.queryForObject("SELECT id FROM reg_details WHERE ref_id = ?", Integer.class, ref);
	}

	/** Books adults and children through the program; returns the reference. */
	protected String book(String contact, LocalDate visitDate, int timeId, int adults, int children) {
		int people = adults + children;
		Map<String, Object> result = bookingService.saveBooking(contact, visitDate.toString(), timeId, people,
				List.of(Map.of("slotId", slotOf(timeId), "people", people)), null, "ID-1",
				List.of(Map.of("id", 1, "count", adults), Map.of("id", 2, "count", children)), 1, 100.0);
		return (String) result.get("refId");
	}

	/** Logs the order and records a paid payment for it, as the payment step does. */
	protected void pay(String refId, String orderId, String contact, String isBulk) {
		bookingService.saveorderLog(orderId, "{}", refId, isBulk);
		bookingService.savePayment("100", "pay_" + orderId, orderId, "paid", refId, contact, isBulk);
	}

	/** Lets visitors of a single booking in at the gate. */
	protected void admit(String ref, int accepted) {
		bookingService.processGateEntry(Map.of("refId", ref, "isBulk", "false", "accepted", accepted));
	}

	/** A group request for the given visitor counts (ids of visit_amount_config); returns its reference. */
	protected String bulkRequest(String contact, LocalDate visitDate, int adults, int students) {
		jdbc.update("INSERT IGNORE INTO visitor_category (id, category) VALUES (1, 'School')");
		Map<String, Object> result = bookingService.saveBulkBooking("Group Lead", contact, visitDate.toString(), 1,
				"City School", "", null, "ID-2", adults + students, 500.0,
				List.of(Map.of("id", 1, "count", adults), Map.of("id", 5, "count", students)), 1);
		return (String) result.get("refId");
	}

	/** Approves a group request onto one visit time and pays for it. */
	protected void approveAndPay(String bulkRefId, String contact, LocalDate visitDate, int people, int timeId,
			String orderId) {
		bookingService.saveBulkApproveBooking(bulkRefId, contact, people, 1, "ID-2", visitDate.toString(),
				List.of(timeId));
		pay(bulkRefId, orderId, contact, "1");
	}
}
