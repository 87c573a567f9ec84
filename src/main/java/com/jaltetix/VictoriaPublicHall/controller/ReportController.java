/*
 * Exposes report data as JSON under /victoriapublichall/reportapi, each endpoint passing its
 * request parameters straight to ReportService and returning its list of row maps unchanged. Dates
 * arrive as plain strings and are not parsed or checked here, so their format is whatever the
 * service accepts.
 */
package com.jaltetix.VictoriaPublicHall.controller;

import com.jaltetix.VictoriaPublicHall.service.ReportService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/victoriapublichall/reportapi")
public class ReportController {

	@Autowired
	ReportService reportService;
	@GetMapping("/hall-bookings-dashboardreport")
	public List<Map<String, Object>> hallBookingsDashboardwithstatus(
	        @RequestParam String fromDate,
	        @RequestParam String toDate) {

	    return reportService.getHallBookingswithstatus(fromDate, toDate);
	}
	
	/**
	 * Both dates are optional; a missing one reaches the service as null, so any defaulting
	 * happens there.
	 */
	@GetMapping("/total-visits-summary")
	public List<Map<String, Object>> totalVisitsSummary(
	        @RequestParam(required = false) String fromDate,
	        @RequestParam(required = false) String toDate) {

	    return reportService.getTotalVisitsSummary(fromDate, toDate);
	}

	@GetMapping("/visitor-details-by-dates")
	public List<Map<String, Object>> visitorbookingDetailsByDate(
	        @RequestParam String visitDate) {

	    return reportService.getVisitorbookingDetailsByDate(visitDate);
	}

	
	/**
	 * As with the visits summary, omitted dates are passed on as null.
	 */
	@GetMapping("/total-booked-summary")
	public List<Map<String, Object>> totalBookedSummary(
	        @RequestParam(required = false) String fromDate,
	        @RequestParam(required = false) String toDate) {

	    return reportService.getTotalBookedSummary(fromDate, toDate);
	}
	
	@GetMapping("/booking-details-by-dates")
	public List<Map<String, Object>> visitorDetailsByDate(
	        @RequestParam String visitDate) {

	    return reportService.getBookingDetailsByDate(visitDate);
	}

	@GetMapping("/hall-event-report")
	public List<Map<String, Object>> hallEventReport(
	        @RequestParam String fromDate,
	        @RequestParam String toDate) {
		System.out.println("hai");
		System.out.println(toDate);

	    return reportService.getHallEventReport(fromDate, toDate);
	}
	/**
	 * Spring binds eventId as an int, so a missing or non-numeric value is rejected before the
	 * service is called.
	 */
	@GetMapping("/event-registration-details")
	public List<Map<String, Object>> eventRegistrationDetails(
	        @RequestParam int eventId) {

	    return reportService.getEventRegistrationDetails(eventId);
	}
	
	
	@GetMapping("/bulk-booking-summary")
	public List<Map<String, Object>> bulkSummary(
	        @RequestParam String fromDate,
	        @RequestParam String toDate) {

	    return reportService.getBulkBookingSummary(fromDate, toDate);
	}
	
	
	/**
	 * Returns the rows for one bulk request, looked up by the reference id shown in the summary.
	 */
	@GetMapping("/bulk-booking-details")
	public List<Map<String, Object>> bulkDetails(
	        @RequestParam String refId) {

	    return reportService.getBulkBookingDetails(refId);
	}
}
