/*
 * Calls the report endpoints under /victoriapublichall/reportapi with real data and checks the
 * JSON rows they return. Most tests share visits(), which creates a paid single visit with some
 * visitors let in, a group approved onto the same time and paid, and a group request that is never
 * approved. Each report's filters for payment, approval and date are therefore tested against rows
 * they must leave out. The event reports read from the secondary database, which event() fills
 * through the events template.
 */
package com.jaltetix.VictoriaPublicHall.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jaltetix.VictoriaPublicHall.AppTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

class ReportControllerTest extends AppTestBase {

	@Autowired
	private MockMvc mvc;

	private String singleRef;
	private String bulkRef;

	/**
	 * Every report call must answer 200 before its JSON is checked.
	 */
	private ResultActions report(String path) throws Exception {
		return mvc.perform(get("/victoriapublichall/reportapi/" + path)).andExpect(status().isOk());
	}

	/** Today: a paid single visit (2 adults, 1 child, 2 let in) and a paid group (10 adults, 5 students). */
	private void visits() {
		// Single visit: 2 adults + 1 child = 3 people, of whom 2 are admitted. Group: 10 adults +
		// 5 students = 15 people, all placed on the morning time.
		int morning = timing("10:00AM - 11:00AM", 50, true);
		singleRef = book("9876543210", today, morning, 2, 1);
		pay(singleRef, "order_1", "9876543210", "0");
		admit(singleRef, 2);
		bulkRef = bulkRequest("9123456780", today, 10, 5);
		approveAndPay(bulkRef, "9123456780", today, 15, morning, "order_b");
		bulkRequest("9000000001", today, 4, 0); // never approved
	}

	// Job 11
	@Test
	void hallBookingsDashboardListsBookingsInTheListedStatuses() throws Exception {
		jdbc.update("INSERT INTO hall_details (hall_name) VALUES ('Main Hall')");
		jdbc.update("INSERT INTO users (name) VALUES ('Asha')");
		// booking_details is filled by position, so the values follow its column order. Of one
		// APPROVED and one CANCELLED row in March, only the APPROVED one is expected in the list.
		jdbc.update("INSERT INTO booking_details VALUES (1, 1, '2026-03-10 10:00:00', '2026-03-12', 'APPROVED')");
		jdbc.update("INSERT INTO booking_details VALUES (1, 1, '2026-03-11 10:00:00', '2026-03-12', 'CANCELLED')");

		// bookingDate comes back as dd-MM-yyyy, although it is stored as a timestamp.
		report("hall-bookings-dashboardreport?fromDate=2026-03-01&toDate=2026-03-31")
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].hall_name").value("Main Hall"))
				.andExpect(jsonPath("$[0].userName").value("Asha"))
				.andExpect(jsonPath("$[0].bookingDate").value("10-03-2026"))
				.andExpect(jsonPath("$[0].bookingstatus").value("APPROVED"));
	}

	// Job 12: accepted people are summed once, though each booking joins several count rows, and a
	// group's visitors once, though it has a visit row per time
	@Test
	void totalVisitsSummaryCountsSingleAndGroupVisitorsPerVisitDate() throws Exception {
		visits();
		// A third group of 6 adults is spread over two 4-place times, which gives it two visit
		// rows that must count once.
		int noon = timing("12:00PM - 01:00PM", 4, true), late = timing("02:00PM - 03:00PM", 4, true);
		String group = bulkRequest("9000000002", today, 6, 0);
		bookingService.saveBulkApproveBooking(group, "9000000002", 6, 1, "ID-2", today.toString(), List.of(noon, late));
		pay(group, "order_g", "9000000002", "1");

		// Adult 18 = 2 + 10 + 6, leaving out the 4 adults of the unapproved request and counting
		// the split group once. TotalCount 24 = 18 adults + 1 child + 5 students.
		report("total-visits-summary")
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].totalBookingCount").value(4))
				.andExpect(jsonPath("$[0].Adult").value(18))
				.andExpect(jsonPath("$[0].Children").value(1))
				.andExpect(jsonPath("$[0].Students").value(5))
				.andExpect(jsonPath("$[0].TotalCount").value(24))
				.andExpect(jsonPath("$[0].accepted_people").value(2))
				.andExpect(jsonPath("$[0].NotVisitedCount").value(21));
		// A fromDate after today filters every row out.
		report("total-visits-summary?fromDate=" + today.plusDays(1)).andExpect(jsonPath("$.length()").value(0));
	}

	// Job 13
	@Test
	void visitorDetailsByDateListsEachVisitWithWhatWasPaid() throws Exception {
		visits();

		// Two rows, the single visit and the approved group's visit. Their amountPaid values match
		// the totals passed by book (100.0) and bulkRequest (500.0).
		report("visitor-details-by-dates?visitDate=" + today)
				.andExpect(jsonPath("$.length()").value(2))
				.andExpect(jsonPath("$[*].amountPaid", containsInAnyOrder(100.0, 500.0)))
				.andExpect(jsonPath("$[0].time").value("10:00AM - 11:00AM"));
	}

	// Job 14: only single visitors' counts, by booking date
	@Test
	void totalBookedSummaryCountsByBookingDate() throws Exception {
		visits();

		// Adult 2 and TotalCount 3 match the single visit's 2 adults and 1 child alone, leaving
		// out the group's 10 adults and 5 students.
		report("total-booked-summary?fromDate=" + today + "&toDate=" + today)
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].totalBookingCount").value(2))
				.andExpect(jsonPath("$[0].Adult").value(2))
				.andExpect(jsonPath("$[0].TotalCount").value(3));
	}

	// Job 15
	@Test
	void bookingDetailsByDateListsVisitsBookedThatDay() throws Exception {
		visits();

		// A group's visit row has a ref_id of its own, read back here through bulk_ref_id, which
		// is distinct from the request's reference.
		report("booking-details-by-dates?visitDate=" + today)
				.andExpect(jsonPath("$[*].ref_id", containsInAnyOrder(singleRef,
						jdbc.queryForObject("SELECT ref_id FROM reg_details WHERE bulk_ref_id = ?", String.class, bulkRef))));
		// No bookings exist for yesterday.
		report("booking-details-by-dates?visitDate=" + today.minusDays(1)).andExpect(jsonPath("$.length()").value(0));
	}

	/**
	 * Writes one published and one unpublished event, one time for event 1 and two paid
	 * registrations of 2 and 3 people. Returning 1 holds because the events tables were just
	 * truncated, which restarts their auto-increment ids.
	 */
	private int event() {
		events.update("INSERT INTO event_category_master (event_category) VALUES ('Music')");
		events.update("INSERT INTO event_type_master (event_type) VALUES ('Concert')");
		events.update("INSERT INTO event_master (event_name, event_date, amount, event_category_id, event_type_id, is_publish)"
				+ " VALUES ('Evening Raga', '2026-05-02', 50, 1, 1, 1), ('Draft', '2026-05-03', 0, 1, 1, 0)");
		events.update("INSERT INTO event_time_slot VALUES (1, '06:00PM - 08:00PM', 200)");
		events.update("INSERT INTO event_reg_details (event_id, mob_no, no_of_people, total_amount, payment_status, booking_flag)"
				+ " VALUES (1, '9876543210', 2, 100, 'COMPLETED', 'B'), (1, '9123456780', 3, 150, 'COMPLETED', 'B')");
		return 1;
	}

	// Job 16: registrations are summed once, though the event has two times of the same capacity
	@Test
	void hallEventReportSumsRegistrationsOfPublishedEvents() throws Exception {
		event();
		// Despite this second time, the expected totals stay at 2 registrations, 5 people (2 + 3)
		// and 250.0 (100 + 150).
		events.update("INSERT INTO event_time_slot VALUES (1, '08:00PM - 10:00PM', 200)");

		// The draft event in the same month is unpublished, so it is not listed.
		report("hall-event-report?fromDate=2026-05-01&toDate=2026-05-31")
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].event_name").value("Evening Raga"))
				.andExpect(jsonPath("$[0].event_category").value("Music"))
				.andExpect(jsonPath("$[0].total_registrations").value(2))
				.andExpect(jsonPath("$[0].total_people").value(5))
				.andExpect(jsonPath("$[0].Amountreceived").value(250.0));
	}

	// Job 17
	@Test
	void eventRegistrationDetailsListsOneEventsRegistrations() throws Exception {
		int eventId = event();

		// Both registrations of event 1 are listed, each with the event's first time.
		report("event-registration-details?eventId=" + eventId)
				.andExpect(jsonPath("$[*].mob_no", containsInAnyOrder("9876543210", "9123456780")))
				.andExpect(jsonPath("$[0].event_timing").value("06:00PM - 08:00PM"));
	}

	// Job 18: requests that were never given visits are left out
	@Test
	void bulkBookingSummaryCountsEachAllocatedRequest() throws Exception {
		visits();

		// Only the approved group appears; the 4-adult request that was never approved is left
		// out.
		report("bulk-booking-summary?fromDate=" + today + "&toDate=" + today)
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].ref_id").value(bulkRef))
				.andExpect(jsonPath("$[0].booked_by").value("City School"))
				.andExpect(jsonPath("$[0].Adult").value(10))
				.andExpect(jsonPath("$[0].Students").value(5))
				.andExpect(jsonPath("$[0].TotalCount").value(15));
	}

	// Job 19
	@Test
	void bulkBookingDetailsListsTheRequestsVisits() throws Exception {
		visits();

		// One visit row, because the request was placed on a single time; it carries all 15 people
		// and is COMPLETED after payment.
		report("bulk-booking-details?refId=" + bulkRef)
				.andExpect(jsonPath("$.length()").value(1))
				.andExpect(jsonPath("$[0].payment_status").value("COMPLETED"))
				.andExpect(jsonPath("$[0].no_of_people").value(15))
				.andExpect(jsonPath("$[0].timing").value("10:00AM - 11:00AM"));
	}
}
