/*
 * Calls the booking service directly against the test databases and checks both its return values
 * and the rows it leaves in the tables. Tests build state with AppTestBase helpers: visit times,
 * single bookings, payments, group requests and approvals. The assertions then cover capacity
 * arithmetic, lookups, cancellations, gate entry, group approval and visit blocking. SMS side
 * effects are read from sms.messages, which is cleared before each test, and mail side effects
 * from GreenMail's received messages.
 */
package com.jaltetix.VictoriaPublicHall.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jaltetix.VictoriaPublicHall.AppTestBase;

import jakarta.mail.internet.MimeMessage;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class BookingServiceTest extends AppTestBase {

	private static final String MOBILE = "9876543210";
	private static final String EMAIL = "visitor@example.org";

	/**
	 * Numeric columns may come back as Integer, Long or BigDecimal depending on the column type,
	 * so values are read through Number.
	 */
	private static int num(Object value) {
		return ((Number) value).intValue();
	}

	/**
	 * Unchecked casts of a ResponseEntity body; a body of any other shape fails with
	 * ClassCastException where it is used.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ResponseEntity<?> response) {
		return (List<Map<String, Object>>) response.getBody();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(ResponseEntity<?> response) {
		return (Map<String, Object>) response.getBody();
	}

	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	/**
	 * Visit dates appear as dd-MM-yyyy in lookups and messages, as the assertions below expect.
	 */
	private String dmy() {
		return today.format(DMY);
	}

	// Job 20
	@Test
	void slotAvailabilitySubtractsPaidBookings() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		int evening = timing("04:00PM - 05:00PM", 40, false);
		String date = today.plusDays(1).toString();
		// Paying for 3 adults + 1 child tomorrow takes 4 places, so the morning time is expected
		// to have 50 - 4 = 46 left, while the evening time keeps all 40.
		pay(book(MOBILE, today.plusDays(1), morning, 3, 1), "order_1", MOBILE, "0");

		// Times come back in execution order, which timing() sets to the time id, so the morning
		// time comes first.
		List<Map<String, Object>> times = rows(bookingService.getTimeMaster(date, "user"));
		assertThat(times).extracting(t -> num(t.get("availCap"))).containsExactly(46, 40);
		assertThat(num(rows(bookingService.getTimeSlotDetails(date, morning)).get(0).get("availCap"))).isEqualTo(46);
		assertThat(rows(bookingService.getTimeSlotDetailsbydate(date))).extracting(t -> num(t.get("availCap")))
				.containsExactly(46, 40);
		// requiresSlot reflects the flag that was passed to timing().
		assertThat(bookingService.getSlotRule(morning)).containsEntry("requiresSlot", true);
		assertThat(bookingService.getSlotRule(evening)).containsEntry("requiresSlot", false);
		assertThat(num(bookingService.checkAvailCapacityByDate(date, morning).get("availCapacity"))).isEqualTo(46);
		assertThat(bookingService.getAllTimeSlots(date)).extracting(t -> num(t.get("availCap"))).containsExactly(46, 40);
		// With no date nothing booked is subtracted, so the full capacities of 50 and 40 are
		// returned.
		assertThat(bookingService.getAllTimeSlots(null)).extracting(t -> num(t.get("availCap"))).containsExactly(50, 40);
	}

	@Test
	void blockedTimesAreLeftOutAndPastTimesHiddenToday() {
		// Today's list is expected to hide the midnight time as already past, while tomorrow's
		// list keeps it.
		int midnight = timing("12:00AM - 12:30AM", 10, false);
		int evening = timing("04:00PM - 05:00PM", 10, false);
		// A null id creates a new block; here only the evening time is blocked, and only for
		// tomorrow.
		bookingService.saveBlockTimeSlot(today.plusDays(1).toString(), String.valueOf(evening), null, false);

		assertThat(rows(bookingService.getTimeMaster(today.plusDays(1).toString(), "user")))
				.extracting(t -> t.get("time_id")).containsExactly(midnight);
		assertThat(rows(bookingService.getTimeMaster(today.toString(), "user")))
				.extracting(t -> t.get("time_id")).doesNotContain(midnight);
	}

	@Test
	void unpaidBookingHoldsNoCapacity() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		// The booking is never paid, so both capacity views still show all 50 places.
		book(MOBILE, today.plusDays(1), morning, 5, 0);

		assertThat(num(rows(bookingService.getTimeMaster(today.plusDays(1).toString(), "user")).get(0).get("availCap")))
				.isEqualTo(50);
		assertThat(num(bookingService.checkAvailCapacityByDate(today.plusDays(1).toString(), morning)
				.get("availCapacity"))).isEqualTo(50);
	}

	// Job 21
	@Test
	void bookingFormDataListsActiveEntries() {
		// Rows with is_delete = 1 or is_active = 0 must be left out of the lists.
		jdbc.update("INSERT INTO id_proof_master (id_name) VALUES ('Passport')");
		jdbc.update("INSERT INTO id_proof_master (id_name, is_delete) VALUES ('Old card', 1)");
		jdbc.update("INSERT INTO visitor_category (category) VALUES ('School')");
		jdbc.update("INSERT INTO visitor_category (category, is_active) VALUES ('Closed', 0)");

		// No test inserts these visitor types. They come from data the test base does not truncate
		// and are expected exactly as listed, including the trailing space in "Adult ".
		assertThat(bookingService.getAmountByUserInput()).extracting(r -> r.get("user_type")).containsExactly("Adult ",
				"Children [ below 10 year]", "Foreigner", "Senior Citizen [above 60+]", "Students", "Physically challeged");
		assertThat(bookingService.getIdProofDetails()).extracting(r -> r.get("id_name")).containsExactly("Passport");
		assertThat(bookingService.getAllCategory()).extracting(r -> r.get("category")).containsExactly("School");
	}

	// Job 22
	@Test
	void saveBookingStoresVisitByMobileOrEmail() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String byMobile = book(MOBILE, today, morning, 2, 1);
		String byEmail = book(EMAIL, today, morning, 1, 0);

		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM reg_details WHERE ref_id = ?", byMobile);
		// The reference is the visit date as yyyyMMdd followed by the row id; for example, row id
		// 7 gives the date's eight digits followed by 7.
		assertThat(byMobile).isEqualTo(today.format(DateTimeFormatter.BASIC_ISO_DATE) + row.get("id"));
		assertThat(row).containsEntry("mob_no", MOBILE).containsEntry("payment_status", "PENDING");
		// 3 people = 2 adults + 1 child. The same total is stored on the visit, summed over its
		// category rows and held on its single AV slot row.
		assertThat(num(row.get("no_of_people"))).isEqualTo(3);
		assertThat(jdbc.queryForObject("SELECT SUM(no_of_people) FROM visitor_count_details WHERE ref_id = ?",
				Integer.class, byMobile)).isEqualTo(3);
		assertThat(jdbc.queryForObject("SELECT no_of_people FROM avslot_reg_det WHERE ref_id = ?", Integer.class,
				byMobile)).isEqualTo(3);
		assertThat(jdbc.queryForObject("SELECT email FROM reg_details WHERE ref_id = ?", String.class, byEmail))
				.isEqualTo(EMAIL);
	}

	@Test
	void saveBookingRefusesInvalidContactAndSkipsSlotsWhereNoneAreNeeded() {
		int evening = timing("04:00PM - 05:00PM", 40, false);
		// Five digits are neither a mobile number nor an e-mail address, so nothing is saved.
		Map<String, Object> refused = bookingService.saveBooking("12345", today.toString(), evening, 1, List.of(), null,
				"", List.of(), 1, 0);
		assertThat(refused).containsEntry("status", "error").containsEntry("message", "Invalid Mobile Number or Email ID");

		// The evening time does not require an AV slot, so no avslot_reg_det row is written, even
		// though book passes one slot.
		String ref = book(MOBILE, today, evening, 1, 0);
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM avslot_reg_det WHERE ref_id = ?", Integer.class, ref))
				.isZero();

		// A category entry with a null count is refused. HashMap is used because Map.of rejects
		// null values.
		Map<String, Object> blankCount = new HashMap<>();
		blankCount.put("id", 1);
		blankCount.put("count", null);
		assertThat(bookingService.saveBooking(EMAIL, today.toString(), evening, 1, List.of(), null, "ID-1",
				List.of(blankCount), 1, 0)).containsEntry("status", "error");
		// Only the valid booking made above remains; neither refused call left a row.
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM reg_details", Integer.class)).isOne();
	}

	// Job 23
	@Test
	void paidBookingIsFoundByContactAndReference() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String ref = book(MOBILE, today, morning, 2, 0);
		pay(ref, "order_1", MOBILE, "0");
		// A second paid booking by the same mobile on another time; the lookup below still answers
		// with the first booking's reference and order.
		pay(book(MOBILE, today, timing("12:00PM - 01:00PM", 50, true), 1, 0), "order_2", MOBILE, "0");
		String bulkRef = bulkRequest("9123456780", today, 10, 5);

		Map<String, Object> found = map(bookingService.getbookingDetailsByUserInput(MOBILE));
		assertThat(found).containsEntry("ref_id", ref).containsEntry("bookingStatus", "BOOKED")
				.containsEntry("order_id", "order_1").containsEntry("visitingDate", dmy());
		// Only the single AV slot of the found booking is listed.
		assertThat((List<?>) found.get("allocatedSlots")).hasSize(1);
		assertThat(bookingService.getbookingDetailsByRefId(ref)).containsEntry("ref_id", ref)
				.containsEntry("timeRange", "10:00AM - 11:00AM");
		// The second argument selects single ("0") or group ("1") bookings, and the unpaid group
		// request reads PENDING.
		assertThat(bookingService.getBookingData(ref, "0").get(0)).containsEntry("payment_status", "COMPLETED");
		assertThat(bookingService.getBookingData(bulkRef, "1").get(0)).containsEntry("payment_status", "PENDING");
	}

	@Test
	void findingBookingsRefusesBadContactAndUnpaidOrUnknownOnes() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String unpaid = book(MOBILE, today, morning, 2, 0);

		// A contact of neither form gets 400. A valid mobile that has only an unpaid booking gets
		// 404.
		assertThat(bookingService.getbookingDetailsByUserInput("abc").getStatusCode().value()).isEqualTo(400);
		assertThat(bookingService.getbookingDetailsByUserInput(MOBILE).getStatusCode().value()).isEqualTo(404);
		// Unpaid bookings are not found by reference either.
		assertThat(bookingService.getbookingDetailsByRefId(unpaid)).isEmpty();
	}

	// Job 24
	@Test
	void cancelBookingMarksItAndTellsTheVisitor() throws Exception {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String bySms = book(MOBILE, today, morning, 2, 0);
		String byMail = book(EMAIL, today, morning, 1, 0);
		// This cancelBooking takes the row id; the String overload used further below takes a
		// group request's reference.
		int id = idOf(bySms);

		assertThat(map(bookingService.cancelBooking(id))).containsEntry("status", "success");
		// Cancelling sets booking_flag to C and is_active to 0 and sends an SMS, recorded as
		// "mobile: text", with the date, time and party size built by OtpService.describe.
		assertThat(jdbc.queryForMap("SELECT booking_flag, is_active FROM reg_details WHERE id = ?", id))
				.containsEntry("booking_flag", "C").containsEntry("is_active", 0);
		assertThat(sms.messages).singleElement().asString().startsWith(MOBILE + ": ").contains("cancelled", dmy(),
				"10:00AM - 11:00AM", "2 people");

		// An e-mail contact is told by mail instead, and exactly one mail is expected.
		bookingService.cancelBooking(idOf(byMail));
		MimeMessage[] mails = mail.getReceivedMessages();
		assertThat(mails).hasSize(1);
		assertThat(mails[0].getAllRecipients()[0].toString()).isEqualTo(EMAIL);
		assertThat(mails[0].getContent().toString()).contains("cancelled", dmy());

		// An address with a double dot passes the booking check because it holds an at sign, but
		// the mail cannot be sent. Cancelling then answers 500, and the row stays active.
		String unmailable = book("visitor@example..org", today, morning, 1, 0);
		int unmailableId = idOf(unmailable);
		assertThat(bookingService.cancelBooking(unmailableId).getStatusCode().value()).isEqualTo(500);
		assertThat(jdbc.queryForObject("SELECT is_active FROM reg_details WHERE id = ?", Integer.class, unmailableId))
				.isOne();
	}

	// Job 25
	@Test
	void paidPaymentCompletesBookingAndConfirmsIt() throws Exception {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String ref = book(MOBILE, today, morning, 2, 0);
		String byMail = book(EMAIL, today, morning, 1, 0);

		// The order is logged first. A paid payment then sets order_status to Captured, marks the
		// visit COMPLETED with booking_flag B, and sends the confirmation SMS.
		assertThat(bookingService.saveorderLog("order_1", "{\"amount\":100}", ref, "0")).isPositive();
		assertThat(bookingService.savePayment("100", "pay_1", "order_1", "paid", ref, MOBILE, "0")).isPositive();
		assertThat(jdbc.queryForMap("SELECT payment_status, booking_flag FROM reg_details WHERE ref_id = ?", ref))
				.containsEntry("payment_status", "COMPLETED").containsEntry("booking_flag", "B");
		assertThat(jdbc.queryForObject("SELECT order_status FROM visit_order_log WHERE order_id = 'order_1'", String.class))
				.isEqualTo("Captured");
		assertThat(sms.messages).singleElement().asString().contains("confirmed", dmy());

		// Paying for the e-mail booking confirms it by mail instead of SMS.
		pay(byMail, "order_2", EMAIL, "0");
		assertThat(mail.getReceivedMessages()).hasSize(1);
		assertThat(mail.getReceivedMessages()[0].getContent().toString()).contains("confirmed");
	}

	@Test
	void paidBulkPaymentCompletesRequestAndItsVisits() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		book(EMAIL, today, morning, 1, 0); // its reference is the same text as the group's
		String bulkRef = bulkRequest(MOBILE, today, 10, 5);
		bookingService.saveBulkApproveBooking(bulkRef, MOBILE, 15, 1, "ID-2", today.toString(), List.of(morning));
		// Clears the acknowledgement and payment-request SMS, so that only the confirmation is
		// left to check.
		sms.messages.clear();

		bookingService.saveorderLog("order_b", "{}", bulkRef, "1");
		assertThat(bookingService.savePayment("500", "pay_b", "order_b", "paid", bulkRef, MOBILE, "1")).isPositive();
		// For groups booking_flag is numeric (2 after payment), while single visits use letters.
		assertThat(jdbc.queryForMap("SELECT payment_status, booking_flag FROM bulk_vistor_reg_details WHERE ref_id = ?",
				bulkRef)).containsEntry("payment_status", "COMPLETED").containsEntry("booking_flag", 2);
		assertThat(jdbc.queryForList("SELECT payment_status FROM reg_details WHERE bulk_ref_id = ?", String.class, bulkRef))
				.containsExactly("COMPLETED");
		// The confirmation counts all 15 people of the group.
		assertThat(sms.messages).singleElement().asString().contains("confirmed", "15 people");

		String unallocated = bulkRequest("9123456780", today, 5, 0);
		// A request that was never approved has no visits to complete. savePayment returns 0,
		// writes no payment row (the count stays at the one made earlier) and leaves the request
		// PENDING.
		assertThat(bookingService.savePayment("100", "pay_u", "order_u", "paid", unallocated, "9123456780", "1")).isZero();
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM visit_payment", Integer.class)).isOne();
		assertThat(jdbc.queryForObject("SELECT payment_status FROM bulk_vistor_reg_details WHERE ref_id = ?",
				String.class, unallocated)).isEqualTo("PENDING");
	}

	@Test
	void unpaidPaymentLeavesBookingPending() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String ref = book(MOBILE, today, morning, 2, 0);
		bookingService.saveorderLog("order_1", "{}", ref, "0");

		// A payment whose status is not "paid" is still recorded but changes nothing else: the
		// visit stays PENDING, the order gets no status and no SMS goes out.
		assertThat(bookingService.savePayment("100", "pay_1", "order_1", "failed", ref, MOBILE, "0")).isPositive();
		assertThat(jdbc.queryForObject("SELECT payment_status FROM reg_details WHERE ref_id = ?", String.class, ref))
				.isEqualTo("PENDING");
		assertThat(jdbc.queryForObject("SELECT order_status FROM visit_order_log", String.class)).isNull();
		assertThat(sms.messages).isEmpty();
	}

	// Job 26
	@Test
	void gateEntryCountsVisitorsInAndRefusesTooManyOrNone() {
		// Only active gate users with the exact password are accepted.
		jdbc.update("INSERT INTO gate_user_login (username, password) VALUES ('gate', 'secret')");
		jdbc.update("INSERT INTO gate_user_login (username, password, is_active) VALUES ('old', 'secret', 0)");
		assertThat(bookingService.validateGateUser("gate", "secret")).isTrue();
		assertThat(bookingService.validateGateUser("gate", "wrong")).isFalse();
		assertThat(bookingService.validateGateUser("old", "secret")).isFalse();

		int morning = timing("10:00AM - 11:00AM", 50, true);
		String ref = book(MOBILE, today, morning, 3, 0);
		// A mutable copy, because the same request is changed and resent below.
		Map<String, Object> request = new HashMap<>(Map.of("refId", ref, "isBulk", "false", "accepted", 2));
		// Admitting 2 of 3 gives PARTIAL with 1 remaining.
		assertThat(map(bookingService.processGateEntry(request))).containsEntry("entryStatus", "PARTIAL")
				.containsEntry("remaining", 1);

		// A second 2 exceeds the 1 remaining and is refused with 400.
		request.put("accepted", 2);
		ResponseEntity<?> tooMany = bookingService.processGateEntry(request);
		assertThat(tooMany.getStatusCode().value()).isEqualTo(400);
		assertThat(tooMany.getBody()).isEqualTo("Count exceeds remaining visitors. Remaining: 1");
		// Zero accepted with no rejected visitors is refused as well.
		request.put("accepted", 0);
		assertThat(bookingService.processGateEntry(request).getBody())
				.isEqualTo("Please enter at least one accepted or rejected visitor.");

		// One rejected visitor accounts for the last place, so remaining reaches 0. The log holds
		// two rows, one for each accepted call, so the refused calls logged nothing.
		request.put("rejected", 1);
		assertThat(map(bookingService.processGateEntry(request))).containsEntry("remaining", 0);
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM gate_entry_log WHERE ref_id = ?", Integer.class, ref))
				.isEqualTo(2);
	}

	@Test
	void bulkGateEntryAcceptsTheWholeGroup() {
		// The group request is let in without approval or payment, and accepting all 15 marks the
		// request ACCEPTED.
		String bulkRef = bulkRequest(MOBILE, today, 10, 5);

		Map<String, Object> entered = map(bookingService.processGateEntry(
				Map.of("refId", bulkRef, "isBulk", "true", "accepted", 15)));
		assertThat(entered).containsEntry("entryStatus", "ACCEPTED").containsEntry("remaining", 0);
		assertThat(jdbc.queryForObject("SELECT entry_status FROM bulk_vistor_reg_details WHERE ref_id = ?", String.class,
				bulkRef)).isEqualTo("ACCEPTED");
	}

	// Job 27
	@Test
	void bulkRequestIsSavedAndAcknowledgedBySms() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		String bulkRef = bulkRequest(MOBILE, today, 10, 5);

		// A request made by mobile is acknowledged by SMS at once, before approval.
		assertThat(sms.messages).singleElement().asString().startsWith(MOBILE + ": Your group booking request");
		assertThat(bookingService.isMobileOrEmailExists(MOBILE)).isTrue();
		assertThat(bookingService.isMobileOrEmailExists(EMAIL)).isFalse();
		// Before approval no group booking is found for the contact; after approval the request's
		// reference is returned.
		assertThat(bookingService.checkBulkBookingByContact(MOBILE)).containsEntry("status", "not_found");
		bookingService.saveBulkApproveBooking(bulkRef, MOBILE, 15, 1, "ID-2", today.toString(), List.of(morning));
		assertThat(bookingService.checkBulkBookingByContact(MOBILE)).containsEntry("refId", bulkRef);

		// Called with the reference, not the contact, and answers with the contact and its
		// bookings.
		Map<String, Object> all = bookingService.getAllBookingsByContact(bulkRef);
		assertThat(all).containsEntry("contact", MOBILE);
		@SuppressWarnings("unchecked")
		Map<String, Object> booking = ((List<Map<String, Object>>) all.get("bookings")).get(0);
		assertThat(booking).containsEntry("category", "School");
		// Two breakup rows, one for the adult count and one for the student count.
		assertThat((List<?>) booking.get("visitorBreakup")).hasSize(2);
	}

	@Test
	void bulkRequestByEmailSendsNoSmsAndInvalidContactIsRefused() {
		// A request made by e-mail sends no SMS acknowledgement.
		bulkRequest(EMAIL, today, 10, 0);
		assertThat(sms.messages).isEmpty();
		assertThat(bookingService.isMobileOrEmailExists(EMAIL)).isTrue();
		// "nobody" is neither form of contact.
		assertThat(bookingService.saveBulkBooking("x", "nobody", today.toString(), 1, "", "", null, "", 1, 0, List.of(), 1))
				.containsEntry("message", "Invalid Mobile Number or Email");
		assertThat(bookingService.getAllBookingsByContact("unknown")).isEmpty();
	}

	// Job 28
	@Test
	void adminLoginAndPasswordReset() {
		// Admin logins are checked against gate_user_login rows.
		jdbc.update("INSERT INTO gate_user_login (username, password) VALUES ('admin', 'old')");

		assertThat(bookingService.validateLogin("admin", "old")).containsEntry("username", "admin");
		// After the reset only the new password works; resetting an unknown user returns false.
		assertThat(bookingService.resetAdminPassword("admin", "new")).isTrue();
		assertThat(bookingService.validateLogin("admin", "old")).isNull();
		assertThat(bookingService.validateLogin("admin", "new")).isNotNull();
		assertThat(bookingService.resetAdminPassword("nobody", "new")).isFalse();
	}

	// Job 29
	@Test
	void bulkApprovalSplitsGroupOverTimesAndAsksForPayment() {
		int morning = timing("10:00AM - 11:00AM", 30, true);
		int noon = timing("12:00PM - 01:00PM", 30, true);
		// A paid single booking of 20 on the 30-place morning time leaves 10 places there.
		pay(book("9000000003", today, morning, 20, 0), "order_s", "9000000003", "0");
		// An adult price of 20 gives the group's adult row 30 × 20 = 600. The change persists
		// across tests because this table is not truncated.
		jdbc.update("UPDATE visit_amount_config SET amount = 20 WHERE id = 1");
		String bulkRef = bulkRequest(MOBILE, today, 30, 10);
		sms.messages.clear();

		assertThat(bookingService.getAllRequestList()).extracting(r -> r.get("ref_id")).containsExactly(bulkRef);
		Map<String, Object> request = bookingService.getRequestByRefId(bulkRef);
		assertThat((Map<String, Object>) request.get("booking")).containsEntry("category", "School");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> breakup = (List<Map<String, Object>>) request.get("visitorBreakup");
		assertThat(num(breakup.get(0).get("total_amount"))).isEqualTo(600);

		// 40 people over two times: the morning time has only 10 places left, so it takes 10 and
		// noon takes the other 30, in that order.
		bookingService.saveBulkApproveBooking(bulkRef, MOBILE, 40, 1, "ID-2", today.toString(), List.of(morning, noon));
		assertThat(jdbc.queryForList("SELECT no_of_people FROM reg_details WHERE bulk_ref_id = ? ORDER BY id",
				Integer.class, bulkRef)).containsExactly(10, 30);
		// Approval sends the payment-request SMS, which carries the reference.
		assertThat(sms.messages).allSatisfy(m -> assertThat(m).contains("Please pay for Ref Id " + bulkRef));
		Map<String, Object> allocation = map(bookingService.getBulkAllocationForAdmin(bulkRef));
		assertThat(allocation).containsEntry("allocated", true).containsEntry("visitDate", today.toString());
		assertThat((Iterable<?>) allocation.get("timeSlots")).hasSize(2);

		pay(bulkRef, "order_b", MOBILE, "1");
		// time_slot_ids lists the group's times joined by commas.
		assertThat(bookingService.getAllCompletedList()).extracting(r -> r.get("time_slot_ids"))
				.containsExactly(morning + "," + noon);
	}

	@Test
	void bulkApprovalBeyondSlotCapacityIsRolledBackAndCancelMarksTheRequest() {
		int morning = timing("10:00AM - 11:00AM", 30, true);
		// The AV slots shrink to 5 places while the time keeps 30, so placing 10 people fails on
		// the AV slot check.
		jdbc.update("UPDATE time_slot_master SET max_capacity = 5");
		String bulkRef = bulkRequest(MOBILE, today, 10, 0);

		assertThatThrownBy(() -> bookingService.saveBulkApproveBooking(bulkRef, MOBILE, 10, 1, "ID-2",
				today.toString(), List.of(morning))).hasMessageContaining("AV slot capacity");
		jdbc.update("UPDATE time_slot_master SET max_capacity = 30");
		// With the slots back at 30, placing 40 people on one 30-place time fails on the time
		// check.
		assertThatThrownBy(() -> bookingService.saveBulkApproveBooking(bulkRef, MOBILE, 40, 1, "ID-2",
				today.toString(), List.of(morning))).hasMessageContaining("Time slot capacity for 10");
		// Both failures roll back: no visit rows remain, and the request shows as not allocated.
		assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM reg_details", Integer.class)).isZero();
		assertThat(map(bookingService.getBulkAllocationForAdmin(bulkRef))).containsEntry("allocated", false);

		// The String overload cancels a group request by reference and removes it from the request
		// list; an unknown reference returns false.
		assertThat(bookingService.cancelBooking(bulkRef)).isTrue();
		assertThat(bookingService.getAllRequestList()).isEmpty();
		assertThat(bookingService.cancelBooking("unknown")).isFalse();
	}

	// Job 30
	@Test
	void visitBlockingIsSavedUpdatedListedAndDeleted() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		int noon = timing("12:00PM - 01:00PM", 50, true);
		String date = today.plusDays(2).toString();
		// A paid booking on the morning time two days ahead, so blocking that time on that date
		// conflicts with it.
		pay(book(MOBILE, today.plusDays(2), morning, 2, 0), "order_1", MOBILE, "0");

		assertThat(bookingService.saveBlockTimeSlot(date, String.valueOf(noon), null, false))
				.containsEntry("status", "success");
		Map<String, Object> block = bookingService.getActiveBlockTimeSlots().get(0);
		int id = num(block.get("id"));
		// Passing the existing id updates the block instead of adding another; time_slot holds the
		// time ids joined by commas.
		bookingService.saveBlockTimeSlot(date, morning + "," + noon, id, false);
		assertThat(bookingService.getActiveBlockTimeSlots()).singleElement()
				.satisfies(b -> assertThat(b).containsEntry("time_slot", morning + "," + noon));

		// The morning booking is reported as a conflict, and the empty noon time has none.
		assertThat(bookingService.getConflictingBookings(date, String.valueOf(morning))).extracting(r -> r.get("mob_no"))
				.containsExactly(MOBILE);
		assertThat(bookingService.getConflictingBookings(date, String.valueOf(noon))).isEmpty();

		assertThat(bookingService.deleteBlockTimeSlot(id)).containsEntry("status", "success");
		assertThat(bookingService.getActiveBlockTimeSlots()).isEmpty();
		// Deleting an unknown id reports an error.
		assertThat(bookingService.deleteBlockTimeSlot(id + 100)).containsEntry("status", "error");
	}

	// Job 31
	@Test
	void qrDetailsAreFoundByMobileOrEmailForSingleAndBulkVisits() {
		int morning = timing("10:00AM - 11:00AM", 50, true);
		pay(book(MOBILE, today, morning, 2, 1), "order_1", MOBILE, "0");
		pay(book(EMAIL, today, morning, 1, 0), "order_2", EMAIL, "0");
		String bulkRef = bulkRequest("9123456780", today, 10, 5);
		approveAndPay(bulkRef, "9123456780", today, 15, morning, "order_b");

		// Lookups take the date as dd-MM-yyyy and "no" or "yes" for single or group visits. The
		// single visit shows its 2 adults, 1 child and its AV slot as timing with language.
		Map<String, Object> single = bookingService.getQrDetails(MOBILE, dmy(), "no").get(0);
		assertThat(num(single.get("adult_count"))).isEqualTo(2);
		assertThat(num(single.get("child_count"))).isEqualTo(1);
		assertThat(single.get("av_slots")).isEqualTo("10:00AM - 11:00AM (English)");
		// E-mail contacts are looked up through a method of their own.
		assertThat(bookingService.getQrDetailsbyemail(EMAIL, dmy(), "no")).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("email", EMAIL));
		Map<String, Object> bulk = bookingService.getQrDetails("9123456780", dmy(), "yes").get(0);
		assertThat(bulk).containsEntry("bulkRefId", bulkRef);
		assertThat(num(bulk.get("students_count"))).isEqualTo(5);
		// There is no visit on tomorrow's date, so the list is empty.
		assertThat(bookingService.getQrDetails(MOBILE, today.plusDays(1).format(DMY),
				"no")).isEmpty();
	}
}
