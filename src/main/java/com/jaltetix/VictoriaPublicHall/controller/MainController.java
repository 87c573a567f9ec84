/*
 * Serves the hall's public pages, the gate-staff entry-pass check and the admin screens, mostly by
 * returning template names and handing data lookups to BookingService. The gate flow runs across
 * calls through the HTTP session: /login can park an order id under ENTRY_ORDER_ID, /doLogin (or
 * /checkLogin) sets LOGGED_IN_GATE, and /entry-pass or /getentrypassdetails refuse to show booking
 * data until that flag exists. Admin pages use a separate ADMIN_USER attribute set by the admin
 * login. Because the class is mapped to "/", "" and "/victoriapublichall", redirects with or
 * without that prefix reach the same handlers.
 */
package com.jaltetix.VictoriaPublicHall.controller;

import com.jaltetix.VictoriaPublicHall.service.BookingService;

import jakarta.servlet.http.HttpSession;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RequestMapping(value = {"/", "", "/victoriapublichall"})
@Controller
public class MainController {
	@Autowired
	private BookingService bookingService;
	@GetMapping("/register")
	public String viewregister() {
		return "user/hallregistration";
	}

	@GetMapping("/registerbook")
	public String viewRegisterBook(Model model) {
		return "user/hallregistrationbook";
	}

	@GetMapping("/registerbookconfirm")
	public String viewregisterbookconfirm() {
		return "user/hallregistrationbookconfirm";
	}
	@GetMapping("/visit")
	public String plantoVisit() {
		return "user/visit";
	}
	@GetMapping(value = {"/","" ,"/home"})
	public String viewHall() {
		return "user/home";
	}
	// Renders the QR page with every row found for the order id; an empty result goes to the
	// shared error view with the id in the message.
	@GetMapping("/bookingQRCode")
	public String getBookingQRCode(@RequestParam String orderid,Model model) {
		List<?> bookingDetails = bookingService.getBookingDetailsForQr(orderid);
		System.out.println(bookingDetails);

		if (!bookingDetails.isEmpty()) {
			model.addAttribute("bookingDetails", bookingDetails);
			return "user/qrpage";
		} else {
			model.addAttribute("error", "Booking not found for id: " + orderid);
			return "error";
		}
	}
	@GetMapping("/login")
	public String loginPage(@RequestParam(required = false) String orderid,
	                        HttpSession session) {

	    // Agar already logged in hai
	    if (session.getAttribute("LOGGED_IN_GATE") != null) {

	        // Remembering the order id lets the pass page open again after this redirect.
	        if (orderid != null && !orderid.isEmpty()) {
	            session.setAttribute("ENTRY_ORDER_ID", orderid);
	            return "redirect:/victoriapublichall/entry-pass?orderid=" + orderid;
	        }

	        return "redirect:/gate-dashboard";
	    }

	    // Logged in nahi hai
	    if (orderid != null && !orderid.isEmpty()) {
	        // Kept in the session so /doLogin can send the user straight to that booking's pass
	        // once the login succeeds.
	        session.setAttribute("ENTRY_ORDER_ID", orderid);
	    }

	    return "user/login";
	}
	
	@PostMapping("/doLogin")
	public String doLogin(@RequestParam String username,
	                      @RequestParam String password,
	                      HttpSession session,
	                      Model model) {

	    // A bare true/false from the service; the same check also backs the JSON /checkLogin
	    // endpoint.
	    boolean valid = bookingService.validateGateUser(username, password);

	    if (valid) {
	        session.setAttribute("LOGGED_IN_GATE", true);

	        // Set by /login when the scanned link carried an order id; without it the user lands
	        // on the dashboard.
	        String orderid = (String) session.getAttribute("ENTRY_ORDER_ID");

	        if (orderid != null) {
	            return "redirect:/victoriapublichall/entry-pass?orderid=" + orderid;
	        }

	        return "redirect:/gate-dashboard";
	    }

	    model.addAttribute("error", "Invalid login credentials");
	    return "user/login";
	}
	
	@GetMapping("/entry-pass")
	public String entryPass(@RequestParam String orderid,
	                        HttpSession session,
	                        Model model) {

	    // Login check
	    if (session.getAttribute("LOGGED_IN_GATE") == null) {
	        // The order id goes back into the login URL, so /login stores it and /doLogin can
	        // return here.
	        return "redirect:/victoriapublichall/login?orderid=" + orderid;
	    }

	    // Only the first row is used as the booking; a null or empty result shows the INVALID
	    // mode.
	    List<Map<String, Object>> details = bookingService.getBookingDetailsForQr(orderid);
	    Map<String, Object> booking =
	        (details == null || details.isEmpty()) ? null : details.get(0);

	    // Not found
	    if (booking == null) {
	        model.addAttribute("gateViewMode", "INVALID");
	        return "user/entry-pass";
	    }

	    // Booking flag check
	    String bookingFlag = (String) booking.get("booking_flag");

	    // Pending people are those neither accepted nor rejected; for example 5 booked, 2 accepted
	    // and 1 rejected gives 3 remaining. Missing accepted or rejected counts are taken as 0,
	    // while no_of_people is expected on every row.
	    int total = ((Number) booking.get("no_of_people")).intValue();
	    int accepted = booking.get("accepted_people") != null
	            ? ((Number) booking.get("accepted_people")).intValue() : 0;
	    int rejected = booking.get("rejected_people") != null
	            ? ((Number) booking.get("rejected_people")).intValue() : 0;

	    int remaining = total - (accepted + rejected);
	    // Added to the service's row so the template can read it from the booking itself.
	    booking.put("remaining_count", remaining);
	    model.addAttribute("currentDate", LocalDate.now().toString());
	    // Cancellation is checked before the count, so a cancelled booking shows CANCELLED even
	    // when people are still pending.
	    if ("C".equalsIgnoreCase(bookingFlag)) {
	        model.addAttribute("gateViewMode", "CANCELLED");
	        model.addAttribute("booking", booking);
	        return "user/entry-pass";
	    }

	    // Completed: all people decided
	    if (remaining <= 0) {
	        model.addAttribute("gateViewMode", "CLOSED");
	        model.addAttribute("booking", booking);
	        return "user/entry-pass";
	    }

	    // Pending
	    model.addAttribute("gateViewMode", "PENDING");
	    model.addAttribute("booking", booking);
	    return "user/entry-pass";
	}

	
	@GetMapping("/gate-dashboard")
	public String gateDashboard() {
	    return "user/gate-dashboard";
	}

	@GetMapping("/logout")
	public String logout(HttpSession session) {

	    // Invalidating drops every session attribute, so gate and admin logins both end together.
	    session.invalidate();

	    return "redirect:/login";
	}


	@GetMapping("/bulkbooking")
	public String bulkbooking() {
		return "user/bulkbooking";
	}
	@GetMapping("/acknowledgement")
	public String acknowledgement(@RequestParam String refId,Model model,HttpSession session) {
		model.addAttribute("refId", refId);
		return "user/bulkBookingAcknowledgement";
	}
	@GetMapping("/adminlogin")
	public String adminlogin() {
		return "admin/login";
	}
	@PostMapping("/adminlogin")
	public String doAdminLogin(@RequestParam String username,
	                           @RequestParam String password,
	                           HttpSession session,
	                           Model model) {
	    // A non-null map is the admin's record; it is stored whole in the session and later
	    // checked only for presence.
	    Map<String, Object> admin = bookingService.validateLogin(username, password);
	    if (admin != null) {
	        session.setAttribute("ADMIN_USER", admin);
	        return "redirect:/bulkbooklist";
	    }
	    model.addAttribute("error", "Invalid login credentials");
	    return "admin/login";
	}
	@GetMapping("/bulkbooklist")
	public String bulkbooklist(HttpSession session) {

	    // Any session without the admin record set by the admin login POST is sent to the admin
	    // login form.
	    if (session.getAttribute("ADMIN_USER") == null) {
	        return "redirect:/adminlogin";
	    }

	    return "admin/bulkbooklist";
	}
	@GetMapping("/paymentform")
	public String paymentform(@RequestParam String ref_id, Model model) {

	    // The service result is expected to hold the booking under the "booking" key alongside
	    // other request details.
	    Map<String, Object> detailsMap = bookingService.getRequestByRefId(ref_id);
	    System.out.println("detailsMap>>>>>>>>."+detailsMap);

	    if (detailsMap == null || detailsMap.isEmpty()) {
	    	
	    	model.addAttribute("message", "No details found for Request ID: " + ref_id);
	        return "user/nodatafound";
	    }

	    // Extract booking data
	    Map<String, Object> booking =  (Map<String, Object>) detailsMap.get("booking");

	    // Send to view
	    model.addAttribute("detailsList", detailsMap);
	    model.addAttribute("booking", booking);
	    model.addAttribute("isbulk",1);
	    // The mobile number wins when present and non-empty; otherwise the email; with neither,
	    // the contact is an empty string.
	    String contact = "";

	    if (booking.get("mob_no") != null && !booking.get("mob_no").toString().isEmpty()) {
	        contact = booking.get("mob_no").toString();
	    } 
	    else if (booking.get("email") != null) {
	        contact = booking.get("email").toString();
	    }

	    model.addAttribute("contact", contact);
	    String paymentStatus = (String) booking.get("payment_status");

	    // Only a "pending" status, in any letter case, shows the payment form; any other value,
	    // including null, shows the acknowledgement.
	    if ("pending".equalsIgnoreCase(paymentStatus)) {
	        return "user/paymentrequestform";
	    }

	    // Otherwise show the acknowledgement
	    return "user/acknowledgement";
	}
	@PostMapping("/checkLogin")
	public ResponseEntity<Map<String, Object>> checkLogin(
	        @RequestParam String username,
	        @RequestParam String password,
	        HttpSession session) {

	    // Success and failure both return HTTP 200, so callers must read the "status" field to
	    // tell them apart.
	    Map<String, Object> response = new HashMap<>();

	    boolean valid = bookingService.validateGateUser(username, password);

	    if (valid) {
	        session.setAttribute("LOGGED_IN_GATE", true);
	        response.put("status", "SUCCESS");
	        response.put("message", "Login successful");
	        response.put("LOGGED_IN_GATE", true);
	        return ResponseEntity.ok(response);
	    }

	    response.put("status", "FAILED");
	    response.put("message", "Invalid login credentials");
	    response.put("LOGGED_IN_GATE", false);

	    return ResponseEntity.status(HttpStatus.OK).body(response);
	}
	@GetMapping("/getentrypassdetails")
	public ResponseEntity<Map<String, Object>> entryPassDetails(
	        @RequestParam String orderid,
	        @RequestParam boolean isLoggedIn) {

	    Map<String, Object> response = new HashMap<>();
	    List<Map<String, Object>> list = new ArrayList<>();
	    

	    // Both the client's isLoggedIn flag and the LOGGED_IN_GATE session attribute must hold;
	    // either alone is not enough.
	    if (!isLoggedIn || !isGateSessionLoggedIn()) {
	        response.put("status", "NOT_LOGGED_IN");
	        response.put("gateViewMode", "NOT_LOGGED_IN");
	        return ResponseEntity.ok(response);
	    }
	    String visitDateStr = bookingService.getValidDate(orderid);
	    // LocalDate.parse expects an ISO date such as 2024-05-01 from the service. Entry details
	    // are given only on the visit date itself.
	    LocalDate visitDate = LocalDate.parse(visitDateStr);
	    LocalDate currentDate = LocalDate.now();
	    if (visitDate.isEqual(currentDate)) {
	    	System.out.println("Visit date is today");
	    	list = bookingService.getBookingDetailsForQr(orderid);
	    	if(list!=null && !list.isEmpty()) {
	    		Map<String, Object> booking = list.get(0);
	    		String	bookingFlag = (String) booking.get("booking_flag");
	    		String	entryStatus = (String) booking.get("entry_status");

	    		response.put("booking", booking);

	    		// Cancelled
	    		if ("C".equalsIgnoreCase(bookingFlag)) {
	    			response.put("gateViewMode", "CANCELLED");
	    			response.put("status", "SUCCESS");
	    			return ResponseEntity.ok(response);
	    		}

	    		// Completed
	    		if ("ACCEPTED".equalsIgnoreCase(entryStatus)||"REJECTED".equalsIgnoreCase(entryStatus)||"PARTIAL".equalsIgnoreCase(entryStatus)) {
	    			response.put("gateViewMode", "CLOSED");
	    			response.put("status", "SUCCESS");
	    			return ResponseEntity.ok(response);
	    		}

	    		// Pending
	    		response.put("gateViewMode", "PENDING");
	    		response.put("status", "SUCCESS");
	    		return ResponseEntity.ok(response);
	    	}
	    	response.put("status", "INVALID");
	    	response.put("gateViewMode", "INVALID");
	    	return ResponseEntity.ok(response);
	    }
	    else if (visitDate.isAfter(currentDate)) {
	    	response.put("status", "INVALID");
	    	response.put("message", "Visit date is in future");
	    	return ResponseEntity.ok(response);
	    }
	    else {
	    	response.put("status", "INVALID");
	    	response.put("message", "Visit date is in past");
	    	return ResponseEntity.ok(response);
	    }
	}

	private static boolean isGateSessionLoggedIn() {
	    ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
	    // getSession(false) avoids creating a session just to check it; no session means not
	    // logged in.
	    HttpSession session = attrs.getRequest().getSession(false);
	    return session != null && session.getAttribute("LOGGED_IN_GATE") != null;
	}

	@GetMapping("/visitblocking")
	public String visitblocking() {
		return "admin/visit-blocking";
	} 
	@GetMapping("/completedlist")
	public String completedlist() {
		return "admin/completedlist";
	} 
	@GetMapping("/reports")
	public String reports() {
	    return "admin/reports";
	}
}
