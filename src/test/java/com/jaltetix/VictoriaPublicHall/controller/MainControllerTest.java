/*
 * Drives the web layer through MockMvc against the full context from AppTestBase. Each test checks
 * which view, redirect, model value or JSON field a URL returns. Every test starts from empty
 * tables with one gate user row and one 50-person morning time that requires an AV slot. The
 * shared gate session carries LOGGED_IN_GATE, so requests made with it are treated as logged in at
 * the gate. Visits are set up through the service's own booking, payment, cancel and gate-entry
 * calls, so the controllers read data in the shape the program writes it.
 */
package com.jaltetix.VictoriaPublicHall.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.jaltetix.VictoriaPublicHall.AppTestBase;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

class MainControllerTest extends AppTestBase {

	@Autowired
	private MockMvc mvc;

	/**
	 * Requests that carry this session get the gate pages; in the tests below, the same requests
	 * made without it are sent to login.
	 */
	private final MockHttpSession gate = new MockHttpSession();
	private int morning;

	@BeforeEach
	void gateUserAndTime() {
		jdbc.update("INSERT INTO gate_user_login (username, password) VALUES ('gate', 'secret')");
		gate.setAttribute("LOGGED_IN_GATE", true);
		// morning holds the generated time id; its capacity of 50 is larger than any party booked
		// below.
		morning = timing("10:00AM - 11:00AM", 50, true);
	}

	/**
	 * Books the given number of adults and no children by mobile, then records a paid payment
	 * under orderId, which is the id the QR and entry-pass URLs look up.
	 */
	private String paidVisit(String orderId, LocalDate date, int people) {
		String ref = book("9876543210", date, morning, people, 0);
		pay(ref, orderId, "9876543210", "0");
		return ref;
	}

	/**
	 * Pays before cancelling, so the booking can be found by its order id but is no longer active;
	 * the entry-pass views report it as CANCELLED.
	 */
	private void cancelledVisit(String orderId) {
		String ref = paidVisit(orderId, today, 2);
		bookingService.cancelBooking(idOf(ref));
	}

	// Job 1
	@Test
	void homeAndInformationScreensOpen() throws Exception {
		// Map.of gives no iteration order; the loop checks each path against its own view, so the
		// order does not matter.
		Map<String, String> screens = Map.of("/", "user/home", "/home", "user/home", "/visit", "user/visit",
				"/register", "user/hallregistration", "/registerbook", "user/hallregistrationbook",
				"/registerbookconfirm", "user/hallregistrationbookconfirm", "/bulkbooking", "user/bulkbooking");
		for (Map.Entry<String, String> screen : screens.entrySet()) {
			mvc.perform(get(screen.getKey())).andExpect(status().isOk()).andExpect(view().name(screen.getValue()));
		}
		// The same visit page is also reached under the /victoriapublichall prefix.
		mvc.perform(get("/victoriapublichall/visit")).andExpect(view().name("user/visit"));
	}

	// Job 2
	@Test
	void bookingQrPageShowsPaidSingleAndGroupBookings() throws Exception {
		// One paid single visit and one approved, paid group on the same morning time, so both QR
		// lookups have an AV slot line to show.
		String ref = paidVisit("order_1", today, 3);
		String bulkRef = bulkRequest("9123456780", today, 10, 5);
		approveAndPay(bulkRef, "9123456780", today, 15, morning, "order_b");

		// The page must show the reference, the AV slot as timing with language, and a gate login
		// link that carries the order id back.
		mvc.perform(get("/bookingQRCode").param("orderid", "order_1")).andExpect(view().name("user/qrpage"))
				.andExpect(content().string(containsString(ref)))
				.andExpect(content().string(containsString("<th>AV slot</th><td>10:00AM - 11:00AM (English)</td>")))
				.andExpect(content().string(containsString("/login?orderid=order_1")));
		mvc.perform(get("/bookingQRCode").param("orderid", "order_b")).andExpect(view().name("user/qrpage"))
				.andExpect(content().string(containsString(bulkRef)))
				.andExpect(content().string(containsString("<th>AV slot</th><td>10:00AM - 11:00AM (English)</td>")));
		// An unknown order id renders the error view with the id echoed in its message, not an
		// empty QR page.
		mvc.perform(get("/bookingQRCode").param("orderid", "nope")).andExpect(view().name("error"))
				.andExpect(content().string(containsString("Booking not found for id: nope")));
	}

	// Jobs 3 and 4
	@Test
	void gateLoginLeadsToTheRememberedOrderOrTheDashboard() throws Exception {
		// The order id given to /login is remembered in this session, so logging in with the same
		// session redirects to that order's entry pass. A login with a fresh session goes to the
		// dashboard instead.
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/login").param("orderid", "order_1").session(session)).andExpect(view().name("user/login"));
		mvc.perform(post("/doLogin").param("username", "gate").param("password", "secret").session(session))
				.andExpect(redirectedUrl("/victoriapublichall/entry-pass?orderid=order_1"));

		mvc.perform(post("/doLogin").param("username", "gate").param("password", "secret"))
				.andExpect(redirectedUrl("/gate-dashboard"));
		// A session that is already logged in skips the login form.
		mvc.perform(get("/login").session(gate)).andExpect(redirectedUrl("/gate-dashboard"));
		mvc.perform(get("/gate-dashboard").session(gate)).andExpect(view().name("user/gate-dashboard"))
				.andExpect(content().string(containsString("action=\"/entry-pass\"")));

		// Logout must invalidate the whole session, which isInvalid checks.
		mvc.perform(get("/logout").session(gate)).andExpect(redirectedUrl("/login"));
		assertThat(gate.isInvalid()).isTrue();
	}

	@Test
	void wrongGatePasswordIsRefused() throws Exception {
		// A refused login must not put LOGGED_IN_GATE into the session. /checkLogin answers the
		// same check as JSON and, on success, sets the attribute too.
		mvc.perform(post("/doLogin").param("username", "gate").param("password", "wrong"))
				.andExpect(view().name("user/login")).andExpect(model().attribute("error", "Invalid login credentials"))
				.andExpect(request().sessionAttribute("LOGGED_IN_GATE", nullValue()));
		mvc.perform(post("/checkLogin").param("username", "gate").param("password", "wrong"))
				.andExpect(jsonPath("$.status").value("FAILED"));
		mvc.perform(post("/checkLogin").param("username", "gate").param("password", "secret"))
				.andExpect(jsonPath("$.status").value("SUCCESS"))
				.andExpect(request().sessionAttribute("LOGGED_IN_GATE", true));
	}

	// Job 5
	@Test
	void entryPassShowsEachMode() throws Exception {
		// Three order ids in three states: paid with no one admitted, paid with both visitors
		// admitted, and cancelled.
		paidVisit("order_p", today, 3);
		admit(paidVisit("order_c", today, 2), 2);
		cancelledVisit("order_x");

		// Without the gate session the entry pass redirects to login and keeps the order id.
		mvc.perform(get("/entry-pass").param("orderid", "order_p"))
				.andExpect(redirectedUrl("/victoriapublichall/login?orderid=order_p"));
		// Remaining is 3 because no one has yet been admitted from the 3-person booking.
		mvc.perform(get("/entry-pass").param("orderid", "order_p").session(gate))
				.andExpect(model().attribute("gateViewMode", "PENDING"))
				.andExpect(model().attribute("currentDate", today.toString()))
				.andExpect(content().string(containsString("<th>Remaining</th><td>3</td>")));
		// Both visitors of this booking were admitted.
		mvc.perform(get("/entry-pass").param("orderid", "order_c").session(gate))
				.andExpect(model().attribute("gateViewMode", "CLOSED"));
		mvc.perform(get("/entry-pass").param("orderid", "order_x").session(gate))
				.andExpect(model().attribute("gateViewMode", "CANCELLED"));
		// An unknown order still renders the entry-pass view, in INVALID mode, rather than an
		// error page.
		mvc.perform(get("/entry-pass").param("orderid", "nope").session(gate))
				.andExpect(view().name("user/entry-pass")).andExpect(model().attribute("gateViewMode", "INVALID"));
	}

	// Job 6
	@Test
	void entryPassDetailsAnswerByVisitDate() throws Exception {
		// Five visits: a pending one and a partly admitted one today, one tomorrow, one yesterday
		// and one cancelled. Only today's visits are expected to report a gate mode.
		paidVisit("order_p", today, 3);
		// Only one of the two visitors is admitted, yet the expected mode below is CLOSED.
		admit(paidVisit("order_c", today, 2), 1);
		paidVisit("order_f", today.plusDays(1), 1);
		paidVisit("order_o", today.minusDays(1), 1);
		cancelledVisit("order_x");

		// isLoggedIn=true in the query is not enough: without the gate session the answer is
		// NOT_LOGGED_IN.
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_p").param("isLoggedIn", "true"))
				.andExpect(jsonPath("$.status").value("NOT_LOGGED_IN"));
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_p").param("isLoggedIn", "true").session(gate))
				.andExpect(jsonPath("$.gateViewMode").value("PENDING"))
				.andExpect(jsonPath("$.booking.remainingCount").value(3));
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_c").param("isLoggedIn", "true").session(gate))
				.andExpect(jsonPath("$.gateViewMode").value("CLOSED"));
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_x").param("isLoggedIn", "true").session(gate))
				.andExpect(jsonPath("$.gateViewMode").value("CANCELLED"));
		// Visits on any other day than today are refused with INVALID, and the message says which
		// side of today the visit lies on.
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_f").param("isLoggedIn", "true").session(gate))
				.andExpect(jsonPath("$.status").value("INVALID"))
				.andExpect(jsonPath("$.message").value("Visit date is in future"));
		mvc.perform(get("/getentrypassdetails").param("orderid", "order_o").param("isLoggedIn", "true").session(gate))
				.andExpect(jsonPath("$.message").value("Visit date is in past"));
	}

	// Job 7
	@Test
	void acknowledgementShowsTheReference() throws Exception {
		// The tables are empty at this point, and the page still shows whatever reference it is
		// given.
		mvc.perform(get("/acknowledgement").param("refId", "2026121742"))
				.andExpect(view().name("user/bulkBookingAcknowledgement"))
				.andExpect(content().string(containsString("2026121742")));
	}

	// Job 8
	@Test
	void bulkRequestListNeedsAnAdminLogin() throws Exception {
		// Admin sign-in accepts the gate/secret row inserted by gateUserAndTime, so admin and gate
		// logins share gate_user_login.
		mvc.perform(get("/bulkbooklist")).andExpect(redirectedUrl("/adminlogin"));
		mvc.perform(get("/adminlogin")).andExpect(view().name("admin/login"));
		mvc.perform(post("/adminlogin").param("username", "gate").param("password", "wrong"))
				.andExpect(view().name("admin/login")).andExpect(model().attribute("error", "Invalid login credentials"));

		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/adminlogin").param("username", "gate").param("password", "secret").session(session))
				.andExpect(redirectedUrl("/bulkbooklist"));
		mvc.perform(get("/bulkbooklist").session(session)).andExpect(view().name("admin/bulkbooklist"));
	}

	// Job 9
	@Test
	void paymentFormAsksForPaymentUntilPaid() throws Exception {
		// visit_amount_config is not among the tables AppTestBase truncates, so this price change
		// stays for later tests.
		jdbc.update("UPDATE visit_amount_config SET amount = 20 WHERE id = 1");
		String bulkRef = bulkRequest("9123456780", today, 10, 5);

		// Before approval the form shows the request's contact, lead name and per-category counts;
		// the row label keeps the trailing space stored with "Adult ".
		mvc.perform(get("/paymentform").param("ref_id", bulkRef)).andExpect(view().name("user/paymentrequestform"))
				.andExpect(model().attribute("contact", "9123456780"))
				.andExpect(content().string(containsString("<td>Group Lead</td>")))
				.andExpect(content().string(containsString("<td>Adult </td><td>10</td>")));
		// After approval and payment the same URL switches to the acknowledgement view and shows
		// COMPLETED.
		approveAndPay(bulkRef, "9123456780", today, 15, morning, "order_b");
		mvc.perform(get("/paymentform").param("ref_id", bulkRef)).andExpect(view().name("user/acknowledgement"))
				.andExpect(content().string(containsString("COMPLETED")));
		// An unknown reference gets the nodatafound view, with the reference echoed.
		mvc.perform(get("/paymentform").param("ref_id", "nope")).andExpect(view().name("user/nodatafound"))
				.andExpect(content().string(containsString("No details found for Request ID: nope")));
	}

	// Job 10
	@Test
	void adminScreensOpen() throws Exception {
		// These admin screens render without an admin session, unlike /bulkbooklist.
		mvc.perform(get("/visitblocking")).andExpect(view().name("admin/visit-blocking"));
		mvc.perform(get("/completedlist")).andExpect(view().name("admin/completedlist"));
		mvc.perform(get("/reports")).andExpect(status().isOk()).andExpect(view().name("admin/reports"));
	}
}
