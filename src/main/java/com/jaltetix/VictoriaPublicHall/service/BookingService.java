/*
 * Runs the hall's booking back end on a shared JdbcTemplate, using MySQL-style SQL. It reports
 * remaining capacity per time range and per AV slot. It records individual bookings and bulk
 * requests with their per-type visitor counts, and carries them through payment, cancellation and
 * gate entry. Each booking row is inserted first, then given a ref_id made of today's date plus
 * its generated id, and that ref_id keys the slot, visitor-count, payment and order-log rows. A
 * bulk request lives as one header row until saveBulkApproveBooking splits it into reg_details
 * rows linked by bulk_ref_id; savePayment then marks both tables completed and messages the
 * contact through OtpService.
 */
package com.jaltetix.VictoriaPublicHall.service;

import jakarta.mail.MessagingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring keeps one instance of this bean for all requests. The only instance state is the three
 * injected collaborators, so each method depends only on its arguments and the database.
 */
@Service
public class BookingService {
	
	/**
	 * Every query and update in this class goes through this template, so each statement joins
	 * whatever Spring transaction is active on the calling thread.
	 */
	@Autowired
	JdbcTemplate jdbcTemplate;
	/**
	 * Used for three outgoing messages: cancellation, payment confirmation and the bulk payment
	 * request.
	 */
	@Autowired
	OtpService otpService;
    /**
     * Called only from saveBulkBooking, and only when the contact given is a mobile number.
     */
    @Autowired
    NormalSMS normalSMS;
    	
	
	/**
	 * Returns each active time range's remaining capacity for one date, in execution_order, as a
	 * list of maps with time_id, timing and availCap. Time ranges blocked in block_time_slot for
	 * that date are removed. When the date is today, ranges whose start time has already passed
	 * are removed as well. Every failure, including a bad blocked-slot entry, becomes a 500 with a
	 * plain text body instead of an exception.
	 */
	public ResponseEntity<?> getTimeMaster(String visitDate,String view) {
		// The match uses LocalDate.toString(), which is ISO yyyy-MM-dd. The "already started"
		// filter therefore applies only when visitDate arrives in exactly that form; any other
		// form is treated as a non-today date.
		boolean isToday =  LocalDate.now().toString().equals(visitDate);	
		try {
		    // The booking conditions sit in the ON clause rather than WHERE, so a time range with
		    // no bookings still yields a row, with SUM null and IFNULL giving full capacity.
		    // GREATEST clamps overbooking to zero: with max_capacity 100 and booked rows of 30 and
		    // 80, the result is 100 - 110 = -10, reported as 0. Only rows flagged 'B' count,
		    // whatever their payment_status.
		    String sql =
		            "SELECT tm.time_id, tm.timing, " +
		            "GREATEST(" +
		            "    IFNULL(tm.max_capacity - IFNULL(SUM(rd.no_of_people), 0), tm.max_capacity)," +
		            "    0" +
		            ") AS availCap " +
		            "FROM time_master tm " +
		            "LEFT JOIN reg_details rd " +
		            "ON tm.time_id = rd.time_id AND DATE(rd.visit_date) = ? and  rd.booking_flag='B' " +
		            "WHERE tm.is_active=1 ";
		    // timing must begin with a start time in the form %h:%i%p, followed by ' - '. The
		    // start is parsed and compared with the database clock, so a range is kept only if it
		    // starts strictly after the current time.
		    if (isToday) {
		        sql += "AND STR_TO_DATE(SUBSTRING_INDEX(tm.timing, ' - ', 1), '%h:%i%p') > CURTIME() ";
		    }

		    // Display order comes from execution_order, not time_id. The GROUP BY lists every
		    // selected column except the aggregate.
		    sql += " GROUP BY tm.time_id, tm.timing, tm.max_capacity  ORDER BY tm.execution_order ASC ";

		    // visitDate fills the single placeholder, the DATE(rd.visit_date) test inside the
		    // join.
		    List<Map<String, Object>> result = jdbcTemplate.queryForList(sql, visitDate);
		    
		    // Each active block row for the date holds a comma-separated list of time ids, the
		    // format saveBlockTimeSlot stores.
		    String blockSql =
		    	    "SELECT time_slot FROM block_time_slot " +
		    	    "WHERE block_date = ? AND is_active = 1";

		    List<String> blockList = jdbcTemplate.query(
		    	    blockSql,
		    	    ps -> ps.setString(1, visitDate),
		    	    (rs, rowNum) -> rs.getString("time_slot")
		    	);

		    	// Several block rows may exist for one date. They are joined with commas and split
		    	// again into one list, so rows "2,3" and " 5" become [2, 3, 5] after trimming. A
		    	// non-numeric piece makes parseInt throw, which the catch turns into the 500
		    	// response.
		    	if (!blockList.isEmpty()) {
		    	    String blocked = String.join(",", blockList);

		    	    List<Integer> blockedSlots = Arrays.stream(blocked.split(","))
		    	            .map(String::trim)
		    	            .map(Integer::parseInt)
		    	            .collect(Collectors.toList());

		    	    // Filtering relies on Integer.equals against the value the driver returned for
		    	    // time_id, so a range is dropped only when that value is an Integer equal to a
		    	    // blocked id.
		    	    result = result.stream()
		    	            .filter(item -> !blockedSlots.contains(item.get("time_id")))
		    	            .collect(Collectors.toList());

		    	}

		    return ResponseEntity.ok(result);

		} catch (Exception e) {
			// Any exception is printed and answered with status 500 and a fixed message. Callers
			// never see the exception itself.
			e.printStackTrace();
			return ResponseEntity
					.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Failed to fetch slot availability");
		}
	}

	/**
	 * Lists every AV slot under one time range with its remaining capacity on visitDate. Unlike
	 * getTimeMaster, availCap is not clamped and can go negative, and no block or start-time
	 * filter applies. Failures come back as a 500 with a plain text body.
	 */
	public ResponseEntity<?> getTimeSlotDetails(String visitDate, int timeId) {
		try {
		    // Allocations in avslot_reg_det carry no date of their own. Each is tied to its
		    // booking through the LEFT JOIN on reg_details, which succeeds only for 'B' bookings
		    // on visitDate. The CASE then counts only allocations whose join succeeded. Example: a
		    // slot with max_capacity 40, an allocation of 10 on this date and another of 15 on a
		    // different date gives 40 - 10 = 30.
		    String sql =
		    	    "SELECT   tsm.slot_id,   tsm.timing,  tsm.language,   " +
		    	    "tsm.max_capacity - IFNULL( " +
		    	    "      SUM(CASE WHEN rd.ref_id IS NOT NULL THEN art.no_of_people ELSE 0 END), " +
		    	    "      0 " +
		    	    "  ) AS availCap " +

		    	    "FROM time_slot_master tsm " +

		    	    "LEFT JOIN time_master tm ON tsm.time_id = tm.time_id " +

		    	    "LEFT JOIN avslot_reg_det art ON art.slot_id = tsm.slot_id " +

		    	    "LEFT JOIN reg_details rd  " +
		    	    "  ON art.ref_id = rd.ref_id  " +
		    	    "  AND rd.booking_flag = 'B'  " +
		    	    "  AND DATE(rd.visit_date) = ? " +

		    	    "WHERE tm.time_id = ? " +
		    	    "GROUP BY tsm.slot_id, tsm.timing, tsm.max_capacity " +
		    	    "ORDER BY tsm.slot_id";



		    // Placeholders are bound in order: the date inside the join first, then timeId in the
		    // WHERE clause.
		    List<Map<String, Object>> result =jdbcTemplate.queryForList(sql, visitDate, timeId);
		    return ResponseEntity.ok(result);

		} catch (Exception e) {
			e.printStackTrace();
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Failed to fetch AV slot availability");
		}
	}
	
	/**
	 * Reads whether a time range needs AV slot allocations, plus its info message. queryForObject
	 * expects exactly one row, so an unknown timeId throws rather than returning null. IFNULL
	 * makes the message an empty string instead of null. getBoolean reads a SQL NULL requires_slot
	 * as false.
	 */
	public Map<String, Object> getSlotRule(int timeId) {

	    String sql = "SELECT requires_slot, IFNULL(info_message, '') AS info_message " +
	                 "FROM time_master WHERE time_id = ?";

	    return jdbcTemplate.queryForObject(sql, (rs, rowNum) -> {

	        Map<String, Object> map = new HashMap<>();
	        map.put("requiresSlot", rs.getBoolean("requires_slot"));
	        map.put("message", rs.getString("info_message"));
	        return map;

	    }, timeId);
	}

	/**
	 * Creates one individual booking in PENDING payment state and returns a status map instead of
	 * throwing. The order is fixed: insert the reg_details row, derive and store its ref_id, then
	 * write the AV slot allocations and visitor counts keyed by that ref_id, then read the booking
	 * back. Every exception marks the transaction rollback-only, so no partial booking survives.
	 * The returned refId is what payment and lookup calls use afterwards.
	 */
	@Transactional
	public Map<String, Object> saveBooking(
	        String userInput,
	        String visitDate,
	        int timeId,
	        int no_of_people,
	        List<Map<String, Object>> slotList,
	        Integer idType,
	        String idDetails,
	        List<Map<String, Object>> peopleList,
	        int source,
	        double totalAmount
	) {

	    Map<String, Object> result = new HashMap<>();

	    // Mobile means exactly ten digits starting with 6 to 9. Email only needs allowed
	    // characters, an @, and at least one character after it. A mobile string has no @, so at
	    // most one of the two can hold.
	    boolean isMobile = userInput.matches("^[6-9]\\d{9}$");
	    boolean isEmail = userInput.matches("^[A-Za-z0-9+_.-]+@(.+)$");

	    // Input that is neither is rejected before any database work, so no transaction work needs
	    // undoing.
	    if (!isMobile && !isEmail) {
	        result.put("status", "error");
	        result.put("message", "Invalid Mobile Number or Email ID");
	        return result;
	    }

	    try {

	        // Insert registration
	        KeyHolder keyHolder = new GeneratedKeyHolder();

	        // The contact goes into mob_no or email depending on its type; the other column is
	        // left out of the insert. Both texts have nine placeholders in the same order.
	        String insertRegSql = isMobile
	                ? "INSERT INTO reg_details (mob_no, visit_date, no_of_people, time_id,id_type, id_details, source,total_amount,payment_status) VALUES (?, ?, ?, ?,?,?,?,?,?)"
	                : "INSERT INTO reg_details (email, visit_date, no_of_people, time_id,id_type, id_details, source,total_amount,payment_status) VALUES (?, ?, ?, ?,?,?,?,?,?)";

	        // RETURN_GENERATED_KEYS is required: without it the key holder stays empty and the
	        // ref_id below cannot be built. payment_status always starts as PENDING; savePayment
	        // later changes it.
	        jdbcTemplate.update(connection -> {
	            PreparedStatement ps = connection.prepareStatement(insertRegSql, Statement.RETURN_GENERATED_KEYS);
	            ps.setString(1, userInput);
	            ps.setString(2, visitDate);
	            ps.setInt(3, no_of_people);
	            ps.setInt(4, timeId);
	            ps.setObject(5, idType);
	            ps.setString(6, idDetails);
	            ps.setInt(7, source);
	            ps.setDouble(8, totalAmount);
	            ps.setString(9, "PENDING");
	            return ps;
	        }, keyHolder);

	        // If the driver returned no key, getKey() yields null and intValue throws into the
	        // catch, which rolls back the insert.
	        int registrationId = keyHolder.getKey().intValue();

	        if (registrationId <= 0) {
	            result.put("status", "error");
	            result.put("message", "Failed to generate registration ID");
	            return result;
	        }

	        // Generate ref_id
	        String prefix = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
	        // The id is appended unpadded to the server's current date in yyyyMMdd form, not to
	        // visitDate. Registration 57 gives the eight date digits followed by 57, and
	        // registration 1234 gives them followed by 1234, so ref_ids differ in length.
	        String refId = prefix + registrationId;

	        // ref_id can only be set after the insert, because it is built from the generated id.
	        // The child rows below key on refId, not on the numeric id.
	        jdbcTemplate.update(
	                "UPDATE reg_details SET ref_id = ? WHERE id = ?",
	                refId, registrationId
	        );

	        Map<String, Object> slotRule = getSlotRule(timeId);
	        // Unboxing the map value assumes getSlotRule always stores a Boolean, which
	        // rs.getBoolean guarantees.
	        boolean slotRequired = (Boolean) slotRule.get("requiresSlot");
	        // Slot rows are written only when the time range requires slots and the client sent
	        // some. Otherwise slotList is ignored, and a required-but-empty list still succeeds
	        // with no allocations.
	        if (slotRequired && slotList != null && !slotList.isEmpty()) {
	            String insertSlotSql =
	                "INSERT INTO avslot_reg_det (ref_id, slot_id, no_of_people) VALUES (?, ?, ?)";
	            for (Map<String, Object> slot : slotList) {
	                // Each slot map must hold Integer values under slotId and people. A Long or
	                // String value raises ClassCastException, which rolls the whole booking back.
	                int slotId = (Integer) slot.get("slotId");
	                int slotPeople = (Integer) slot.get("people");
	                jdbcTemplate.update(insertSlotSql, refId, slotId, slotPeople);
	            }
	        }
	        
	        // peopleList must not be null; a null list throws here and the booking is rolled back.
	        // Entries are stored as given, zero counts included, with id as user_type_id and count
	        // as no_of_people.
	        for (Map<String, Object> p : peopleList) {
	        	System.out.println("p>>"+p);
	            jdbcTemplate.update(
	                "INSERT INTO visitor_count_details (ref_id, user_type_id, no_of_people) VALUES (?,?,?)",
	                refId,
	                p.get("id"),
	                p.get("count")
	            );
	        }

	        // Same read-back query as cancelBooking and savePayment. One row per booking comes out
	        // because of the GROUP BY, with each AV allocation folded into a text such as "slot
	        // timing : 3 guests".
	        String sql = "SELECT rd.mob_no, rd.email, DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date, " +
	               "    tm.timing,  " +
	               "   GROUP_CONCAT( " +
	               "        CONCAT(tsm.timing, ' : ', ard.no_of_people,\" guests\") " +
	               "       ORDER BY tsm.timing SEPARATOR ' , ' " +
	               ") AS timings, " +
	               "   rd.no_of_people " +
	               "FROM reg_details rd " +
	               "LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	               "LEFT JOIN avslot_reg_det ard ON rd.ref_id = ard.ref_id " +
	               "LEFT JOIN time_slot_master tsm ON ard.slot_id = tsm.slot_id " +
	               "WHERE rd.ref_id = ? " +
	               "GROUP BY rd.ref_id, rd.mob_no, rd.email, rd.visit_date, tm.timing, rd.no_of_people ";

	        // The result is discarded. The call still throws if the new ref_id cannot be read back
	        // as exactly one row, which sends control to the rollback path.
	        jdbcTemplate.queryForMap(sql, refId);

	        result.put("status", "success");
	        result.put("message", "Booking saved successfully ! Ref Id:" + refId);
	        result.put("refId", refId);
	        return result;

	    } catch (Exception e) {
	        e.printStackTrace();
	        // The exception is swallowed here. Without setRollbackOnly, @Transactional would
	        // commit whatever was already written, for example a reg_details row without its
	        // slots.
	        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
	        result.put("status", "error");
	        result.put("message", "Error in saving registration");
	        return result;
	    }
	}
	
	/**
	 * Finds one upcoming booked and active booking for a mobile number or email and returns its
	 * header fields, order id and AV slot allocations. The joins produce one row per allocation,
	 * so the booking reported is whichever ref_id appears on the first row after sorting by
	 * slot_id. Allocations from other bookings of the same contact are then skipped. Bad input
	 * gives 400, no match gives 404, and a database error gives 500 with the exception message.
	 */
	public ResponseEntity<?> getbookingDetailsByUserInput(String userInput) {

	    boolean isMobile = userInput.matches("^[6-9]\\d{9}$");
	    boolean isEmail  = userInput.matches("^[A-Za-z0-9+_.-]+@(.+)$");

	    if (!isMobile && !isEmail) {
	        return ResponseEntity.badRequest()
	                .body("Invalid mobile number or email format");
	    }

	    try {

	        // The LEFT JOINs multiply rows: a booking with three allocations and one payment row
	        // yields three rows. A booking with no allocations still yields one row, with null
	        // slot columns.
	        String sql =
	        	    "SELECT " +
	        	    "     rd.id, " +
	        	    "    rd.ref_id, " +
	        	    "    rd.mob_no, " +
	        	    "    rd.email, " +
	        	    "    DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visitingDate, " +
	        	    "    rd.no_of_people, " +
	        	    "    tm.timing AS timeRange, " +
	        	    "    CASE " +
	        	    "        WHEN rd.booking_flag = 'B' THEN 'BOOKED' " +
	        	    "        ELSE 'CANCELLED' " +
	        	    "    END AS bookingStatus, " +
	        	    "    DATE_FORMAT(rd.cdate, '%d-%m-%Y') AS bookedDate, " +
	        	    
	        	    "    tsm.slot_id AS allocated_slot_id, " +
	        	    "    tsm.language AS allocated_language, " +   
	        	    "    tsm.timing AS allocated_time, " +
	        	    "    vp.order_id, " +
	        	    "   ard.no_of_people AS allocated_people " +
	        	    "FROM reg_details rd " +
	        	    "LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	        	    "LEFT JOIN avslot_reg_det ard ON ard.ref_id = rd.ref_id " +
	        	    "LEFT JOIN time_slot_master tsm ON tsm.slot_id = ard.slot_id " +
	        	    "LEFT JOIN visit_payment vp ON vp.ref_id = rd.ref_id " +
	        	    "WHERE rd.booking_flag = 'B'   AND rd.is_active = 1  AND DATE(rd.visit_date) >= CURDATE()  " ;

	        // Only one contact column is compared, chosen by the same format test as saveBooking,
	        // with a single bound parameter.
	        if (isMobile) {
	            sql += " AND rd.mob_no = ? ";
	        } else {
	            sql += " AND rd.email = ? ";
	        }

	        
	        sql += " ORDER BY tsm.slot_id ";

	        List<Map<String, Object>> rows =
	                jdbcTemplate.queryForList(sql, userInput);

	        // An empty result covers an unknown contact as well as bookings that are past,
	        // cancelled or inactive.
	        if (rows.isEmpty()) {
	            return ResponseEntity
	                    .status(HttpStatus.NOT_FOUND)
	                    .body("No upcoming booking found for: " + userInput);
	        }

	        // ================= BUILD RESPONSE =================

	        Map<String, Object> first = rows.get(0);

	        // LinkedHashMap keeps the insertion order, so the JSON fields appear in the order they
	        // are put below.
	        Map<String, Object> result = new LinkedHashMap<>();

	        result.put("id", first.get("id"));
	        result.put("ref_id", first.get("ref_id"));
	        result.put("mob_no", first.get("mob_no"));
	        result.put("email", first.get("email"));
	        result.put("visitingDate", first.get("visitingDate"));
	        result.put("no_of_people", first.get("no_of_people"));
	        result.put("timeRange", first.get("timeRange"));
	        result.put("bookingStatus", first.get("bookingStatus"));
	        result.put("bookedDate", first.get("bookedDate"));
	        result.put("order_id", first.get("order_id"));

	        List<Map<String, Object>> slotList = new ArrayList<>();

	        for (Map<String, Object> row : rows) {

	            Object slotIdObj = row.get("allocated_slot_id");
	            // Rows without an allocation are skipped, and so are rows from a different ref_id
	            // than the first. Example: if ref A has slots 1 and 4 and ref B has slot 2,
	            // sorting gives A1, B2, A4, and only A's two slots are returned.
	            if (slotIdObj == null || !first.get("ref_id").equals(row.get("ref_id"))) continue;

	            Map<String, Object> slot = new LinkedHashMap<>();
	            slot.put("slot_id", slotIdObj);
	            slot.put("time", row.get("allocated_time"));
	            slot.put("people", row.get("allocated_people"));
	            slot.put("language", row.get("allocated_language"));

	            slotList.add(slot);
	        }

	        result.put("status", "success");
	        result.put("allocatedSlots", slotList);

	        return ResponseEntity.ok(result);

	    } catch (Exception e) {
	        // The error body includes the exception message.
	        e.printStackTrace();

	        Map<String, Object> error = new HashMap<>();
	        error.put("status", "error");
	        error.put("message", "Error fetching booking details: " + e.getMessage());

	        return ResponseEntity
	                .status(HttpStatus.INTERNAL_SERVER_ERROR)
	                .body(error);
	    }
	}
	
	/**
	 * Returns one booking's header and all its AV allocations by ref_id, only if it is booked and
	 * active. The result is an immutable empty map when nothing matches, or a map with status
	 * "error" when the query fails. Unlike the lookup by contact, a successful result has no
	 * status key.
	 */
	public Map<String, Object> getbookingDetailsByRefId(String confirmrefid) {

	    Map<String, Object> result = new HashMap<>();

	    try {

	        String sql =
	            "SELECT " +
	            "     rd.id, " +
	            "    rd.ref_id, " +
	            "    rd.mob_no, " +
	            "    rd.email, " +
	            "    DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visitingDate, " +
	            "    rd.no_of_people, " +
	            "    tm.timing AS timeRange, " +
	            "    CASE " +
	            "        WHEN rd.booking_flag = 'B' THEN 'BOOKED' " +
	            "        ELSE 'CANCELLED' " +
	            "    END AS bookingStatus, " +
	            "    DATE_FORMAT(rd.cdate, '%d-%m-%Y') AS bookedDate, " +
	            "    tsm.slot_id AS allocated_slot_id, " +
	            "    tsm.timing AS allocated_time, " +
	            "    tsm.language AS allocated_language, " +     
	            "    ard.no_of_people AS allocated_people " +
	            "FROM reg_details rd " +
	            "LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	            "LEFT JOIN avslot_reg_det ard ON ard.ref_id = rd.ref_id " +
	            "LEFT JOIN time_slot_master tsm ON tsm.slot_id = ard.slot_id " +
	            "WHERE rd.ref_id = ? " +
	            "  AND rd.booking_flag = 'B' " +
	            "  AND rd.is_active = 1 " +
	            "ORDER BY tsm.slot_id";

	        List<Map<String, Object>> rows =
	                jdbcTemplate.queryForList(sql, confirmrefid);

	        // Collections.emptyMap() is immutable, so callers must not add to the returned map in
	        // this case.
	        if (rows.isEmpty()) {
	            return Collections.emptyMap();
	        }

	        Map<String, Object> first = rows.get(0);

	        result.put("id", first.get("id"));
	        result.put("ref_id", first.get("ref_id"));
	        result.put("mob_no", first.get("mob_no"));
	        result.put("email", first.get("email"));
	        result.put("visitingDate", first.get("visitingDate"));
	        result.put("no_of_people", first.get("no_of_people"));
	        result.put("timeRange", first.get("timeRange"));
	        result.put("bookingStatus", first.get("bookingStatus"));
	        result.put("bookedDate", first.get("bookedDate"));

	        List<Map<String, Object>> slotList = new ArrayList<>();

	        for (Map<String, Object> row : rows) {

	            Object slotIdObj = row.get("allocated_slot_id");
	            // All rows share the one ref_id, so only null slot columns are filtered. A booking
	            // without allocations gets an empty allocatedSlots list.
	            if (slotIdObj == null) continue;

	            Map<String, Object> slot = new LinkedHashMap<>();
	            slot.put("slot_id", slotIdObj);
	            slot.put("time", row.get("allocated_time"));
	            slot.put("people", row.get("allocated_people"));
	            slot.put("language", row.get("allocated_language"));

	            slotList.add(slot);
	        }

	        result.put("allocatedSlots", slotList);

	    } catch (Exception e) {
	        e.printStackTrace();
	        Map<String, Object> error = new HashMap<>();
	        error.put("status", "error");
	        error.put("message", "Error fetching registration details: " + e.getMessage());
	        return error;
	    }

	    return result;
	}


	/**
	 * Cancels one booking by its numeric id, then reads its details back and sends the
	 * cancellation message. Everything runs in one transaction. If the id matches no row, the
	 * update changes nothing but queryForMap then throws, and the result is a rollback with a 500
	 * response. If sending the message fails, the cancellation is rolled back too.
	 */
	@Transactional
	public ResponseEntity<?> cancelBooking(int id) {
	    try {

	        String sql =
	            "UPDATE reg_details SET is_active = 0, booking_flag = 'C' WHERE id = ?";

	        // The row is set inactive and flagged 'C'. The following query has no flag filter, so
	        // it still finds the row it just changed.
	        jdbcTemplate.update(sql, id);

	        // ================= SEND SMS =================
	        String detailSql =
	        		"SELECT rd.mob_no, rd.email, DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date, " +
	        	    "    tm.timing,  " +
	        	   "   GROUP_CONCAT( " +
	        	   "        CONCAT(tsm.timing, ' : ', ard.no_of_people,\" guests\") " +
	        	   "       ORDER BY tsm.timing SEPARATOR ' , ' " +
	        	   ") AS timings, " +
	        	  "   rd.no_of_people " +
	        	  "FROM reg_details rd " +
	        	   "LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	        	    "LEFT JOIN avslot_reg_det ard ON rd.ref_id = ard.ref_id " +
	        	    "LEFT JOIN time_slot_master tsm ON ard.slot_id = tsm.slot_id " +
	        	    "WHERE rd.id = ? " +
	        	    "GROUP BY rd.ref_id, rd.mob_no, rd.email, rd.visit_date, tm.timing, rd.no_of_people ";

	        Map<String, Object> bookingDetails =
	                jdbcTemplate.queryForMap(detailSql, id);

	        // The mobile number is preferred; the email is used only when mob_no is null.
	        String userInput =
	                (bookingDetails.get("mob_no") != null)
	                ? (String) bookingDetails.get("mob_no")
	                : (String) bookingDetails.get("email");

	        otpService.sendCancellationMessage(userInput, bookingDetails);
	        // =============================================

	        return ResponseEntity.ok(
	                Map.of("status", "success",
	                       "message", "Booking cancelled successfully")
	        );

	    } catch (Exception e) {
	        e.printStackTrace();
	        // The exception is swallowed, so the rollback has to be requested explicitly for the
	        // update above to be undone.
	        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
	        return ResponseEntity
	                .status(500)
	                .body(Map.of("status", "error",
	                             "message", "Failed to cancel booking"));
	    }
	}
	
	/**
	 * Takes no arguments and returns the active, non-deleted price rows (id, user_type, amount)
	 * ordered by id. The id is what visitor-count rows store as user_type_id, as the join in
	 * getAllBookingsByContact shows.
	 */
	public List<Map<String, Object>> getAmountByUserInput() {

	    String sql =
	    		" SELECT id,user_type,amount FROM visit_amount_config " + 
	            " WHERE is_active = 1 AND is_delete = 0  " +
	            " ORDER BY id ";

	    return jdbcTemplate.queryForList(sql);
	}
	
	/**
	 * Returns the active, non-deleted ID proof types ordered by id. Their ids are what bookings
	 * store in id_type.
	 */
	public List<Map<String, Object>> getIdProofDetails() {

	    String sql =
	    		" SELECT id, id_name FROM id_proof_master " +
	            " WHERE is_active = 1 AND is_delete = 0 " +
	            " ORDER BY id ";

	    return jdbcTemplate.queryForList(sql);
	}
	
	/**
	 * Reads booking rows by ref_id for the payment step. Exactly "1" selects the bulk header's
	 * amount and payment state; any other value returns every column of the individual reg_details
	 * rows. A null isbulk throws.
	 */
	@Transactional
	public List<Map<String, Object>> getBookingData(String refid,String isbulk ) {
		if (isbulk.equals("1")) {
	        String bulkSql = " SELECT ref_id, total_amount, payment_status FROM bulk_vistor_reg_details " +
	                       " WHERE ref_id = ? ";

	        return jdbcTemplate.queryForList(bulkSql, refid);

	    } else {
	    	// Normal booking (non-bulk)
	        String singleSql = " SELECT * FROM reg_details " +
	                           " WHERE ref_id = ? ";

	        return jdbcTemplate.queryForList(singleSql, refid);
	        
	    }
	}
	
	/**
	 * Records one order against a ref_id and returns the generated log id, or 0 if nothing was
	 * inserted. DataAccessException is printed and swallowed without marking the transaction
	 * rollback-only, so callers must treat 0 as failure. Other runtime exceptions propagate.
	 */
	@Transactional
	public int saveorderLog(String order_id,String order_info,String ref_id,String isBulk) {
		int lastInsertId =  0;
        String sqlQuery = "INSERT INTO visit_order_log"
        		+ "(order_id, order_info, ref_id,is_bulk) "
        		+ "VALUES (?,?,?,?)";
       
		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		try {
			int affectedRows = jdbcTemplate.update(new PreparedStatementCreator() {
	              @Override
	              public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
	                    PreparedStatement ps = 
	                        connection.prepareStatement(sqlQuery, new String[] {"id"  });
	                    ps.setString(1,order_id);
	                    ps.setString(2,order_info);
	                    ps.setString(3,ref_id);
	                    // is_bulk is stored as 1 only for the exact text "1", and as 0 for
	                    // everything else.
	                    ps.setInt(4,isBulk.equals("1")?1:0);
	                    return ps;
	              }
	        }, keyHolder);

			if(affectedRows > 0) {
				Number generatedId = keyHolder.getKey();
				lastInsertId = (generatedId != null) ? generatedId.intValue() : 0;
				return lastInsertId;
			}
			else {
				System.out.println("Error on temp save!");
			}
			
		}
		catch (DataAccessException e) {
		    System.out.println("Data Access Exception:");

		    // getMostSpecificCause walks to the deepest cause, so the SQLState and vendor code are
		    // those of the driver's SQLException when one exists.
		    Throwable rootCause = e.getMostSpecificCause();

		    if (rootCause instanceof SQLException) {
		        SQLException sqlException = (SQLException) rootCause;

		        System.out.println("SQL State: " + sqlException.getSQLState());
		        System.out.println("Error Code: " + sqlException.getErrorCode());
		        System.out.println("Message: " + sqlException.getMessage());
		    } else {
		        System.out.println("Message: " + rootCause.getMessage());
		    }
		}
		return 0;
	}
	
	/**
	 * Stores one payment attempt and returns its generated id, or 0 on failure. When the status is
	 * "paid", in any letter case, it also completes the booking: for bulk, the visit rows by
	 * bulk_ref_id and then the header; otherwise, the single booking. It then marks the order log
	 * captured and sends the confirmation message. A DataAccessException anywhere in this chain
	 * rolls back the payment row and all status changes, and the method returns 0.
	 */
	@Transactional
	public int savePayment(String totalAmount,String payment_id,String payment_orderid,String payment_status,String refId,String mobile_no,String isBulk) {
		int lastInsertId =  0;
        String sqlQuery = "INSERT INTO visit_payment"
        		+ "(amount,mobile_no, order_id, payment_id, payment_status, payment_date, ref_id,is_bulk) "
        		+ "VALUES (?,?,?,?,?,?,?,?)";
       
		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		try {
			int affectedRows = jdbcTemplate.update(new PreparedStatementCreator() {
	              @Override
	              public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
	                    PreparedStatement ps = 
	                        connection.prepareStatement(sqlQuery, new String[] {"id"  });
	                    // Amount and date are bound as strings. payment_date gets
	                    // LocalDateTime.toString(), an ISO text with a 'T' between date and time.
	                    ps.setString(1,totalAmount);
	                    ps.setString(2,mobile_no);
	                    ps.setString(3,payment_orderid);
	                    ps.setString(4,payment_id);
	                    ps.setString(5,payment_status);
	                    ps.setString(6,java.time.LocalDateTime.now().toString());
	                    ps.setString(7,refId);
	                    ps.setInt(8, isBulk.equals("1") ? 1 : 0);
	                    return ps;
	              }
	        }, keyHolder);

			if(affectedRows > 0) {
				Number generatedId = keyHolder.getKey();
				lastInsertId = (generatedId != null) ? generatedId.intValue() : 0;
				// Any other status only inserts the payment row, so the booking stays PENDING.
				if ("paid".equalsIgnoreCase(payment_status)) {
					// Updates run child rows before the header for bulk payments. Both use refId,
					// which for bulk is the header's ref_id that the visit rows store in
					// bulk_ref_id.
					if (isBulk.equals("1")) {				    	
				    	updateBulkRegDetails(refId); // child table
				        updateBulkHeaderStatus(refId); // header table
				    }else {
				    	updatePaymentStatus(refId);				    	
				    }	
					// Only the log row matching both the ref_id and this order id is updated, so
					// other orders for the same booking keep their status.
					updatePaymentStatusInOrderLog(refId,payment_orderid);
				   
				    String sql = "SELECT rd.mob_no, rd.email, DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date, " +
				            "    tm.timing,  " +
				           "   GROUP_CONCAT( " +
				           "        CONCAT(tsm.timing, ' : ', ard.no_of_people,\" guests\") " +
				           "       ORDER BY tsm.timing SEPARATOR ' , ' " +
				           ") AS timings, " +
				          "   rd.no_of_people " +
				          "FROM reg_details rd " +
				           "LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
				            "LEFT JOIN avslot_reg_det ard ON rd.ref_id = ard.ref_id " +
				            "LEFT JOIN time_slot_master tsm ON ard.slot_id = tsm.slot_id " +
				            "WHERE rd.ref_id = ? " +
				            "GROUP BY rd.ref_id, rd.mob_no, rd.email, rd.visit_date, tm.timing, rd.no_of_people ";

				    // A bulk request's visit rows carry its reference in bulk_ref_id.
				    String detailRefId = isBulk.equals("1")
				            ? jdbcTemplate.queryForObject("SELECT MIN(ref_id) FROM reg_details WHERE bulk_ref_id = ?", String.class, refId)
				            : refId;
				    // For bulk, MIN picks the lexically smallest visit ref_id, so the message
				    // describes only that one visit row. If the request has no visit rows, MIN
				    // yields NULL, queryForMap finds nothing and throws, and the whole payment is
				    // rolled back, returning 0.
				    Map<String, Object> bookingDetails = jdbcTemplate.queryForMap(sql, detailRefId);
				    String userInput =
				            (bookingDetails.get("mob_no") != null)
				            ? (String) bookingDetails.get("mob_no")
				            : (String) bookingDetails.get("email");
				    // The message goes to the mobile number if present, otherwise to the email.
				    otpService.sendConfirmationMessage(userInput, bookingDetails);
				}
				return lastInsertId;
			}
			else {
				System.out.println("Error on temp save!");
			}
			
		}
		catch (DataAccessException e) {
		    System.out.println("Data Access Exception:");
		    // Requesting rollback here undoes the payment insert and any status updates already
		    // made, because the exception is swallowed.
		    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();

		    Throwable rootCause = e.getMostSpecificCause();

		    if (rootCause instanceof SQLException) {
		        SQLException sqlException = (SQLException) rootCause;

		        System.out.println("SQL State: " + sqlException.getSQLState());
		        System.out.println("Error Code: " + sqlException.getErrorCode());
		        System.out.println("Message: " + sqlException.getMessage());
		    } else {
		        System.out.println("Message: " + rootCause.getMessage());
		    }
		} catch (MessagingException e) {
			// Wrapping the checked MessagingException in a RuntimeException lets @Transactional
			// roll back the payment and status updates, and the error propagates to the caller.
			throw new RuntimeException(e);
		}
		return 0;
	}
	
	@Transactional
	public int updatePaymentStatus(String RefId) {
		// Besides completing payment, this sets booking_flag to 'B', which every capacity and
		// lookup query filters on. It returns the number of rows changed, 0 for an unknown ref_id.
		String sql = "UPDATE reg_details SET payment_status = 'COMPLETED',booking_flag='B' WHERE ref_id = ? ";
		return jdbcTemplate.update(sql, RefId);
	}
	
	@Transactional
	public int updatePaymentStatusInOrderLog(String RefId, String OrderId) {
		// Returns the row count; 0 means no log row had this ref_id and order id pair.
		String sql = "UPDATE visit_order_log SET order_status = 'Captured' WHERE ref_id = ? and order_id= ? ";
		return jdbcTemplate.update(sql, RefId, OrderId);
	}
	
	@Transactional
	public int updateBulkRegDetails(String bulkRefId) {
	    // Completes every visit row created for a bulk request by saveBulkApproveBooking.
	    String sql = "UPDATE reg_details SET payment_status = 'COMPLETED',  booking_flag = 'B'  WHERE bulk_ref_id = ? ";
	    return jdbcTemplate.update(sql, bulkRefId);
	}
	
	@Transactional
	public int updateBulkHeaderStatus(String RefId) {
	    // booking_flag 2 is the value getAllCompletedList selects on. Headers are created with 1,
	    // and cancelBooking(String) sets 0.
	    String sql = " UPDATE bulk_vistor_reg_details SET payment_status = 'COMPLETED',booking_flag = 2 WHERE ref_id = ? ";
	    return jdbcTemplate.update(sql,  RefId);
	}
	
	/**
	 * Returns the visit date, as the text of the DATE value, for the booking paid under an order
	 * id. queryForMap throws if the order has no payment row or more than one, and also if no
	 * visit row joins.
	 */
	public String getValidDate( String order_id) {
	    String bulksql = " SELECT is_bulk FROM visit_payment WHERE order_id = ? ";
	    Map<String, Object> bulk = jdbcTemplate.queryForMap(bulksql, order_id);
	    String isBulk = bulk.get("is_bulk").toString();
	    System.out.println("isBulk>>>>>"+isBulk);
	    Map<String, Object> detail;

	    // The individual path runs only when is_bulk converts to the exact text "false". Every
	    // other rendering takes the bulk path, which joins payments on bulk_ref_id instead of
	    // ref_id. LIMIT 1 keeps one visit row in both cases.
	    if (isBulk.equals("false")) {
	        String detailsql = " SELECT date(rd.visit_date) as visit_date FROM reg_details rd " +
	                " left join visit_payment vp on vp.ref_id =rd.ref_id " +
	                " WHERE vp.order_id = ? LIMIT 1 ";
	        detail = jdbcTemplate.queryForMap(detailsql, order_id);
	    } else {
	        String detailsql =
	                "SELECT DATE(rd.visit_date) AS visit_date " +
	                "FROM reg_details rd " +
	                "LEFT JOIN visit_payment vp ON vp.ref_id = rd.bulk_ref_id " +
	                "WHERE vp.order_id = ? LIMIT 1";
	        detail = jdbcTemplate.queryForMap(detailsql, order_id);
	    }
	    return detail.get("visit_date").toString();
	}
	
	/**
	 * Builds QR and gate data for an order. It finds the order's payment row, then returns either
	 * bulk header summaries or the individual booking's rows, and an empty list when the order is
	 * unknown. Only the first payment row is used if several share the order id.
	 */
	@Transactional(readOnly = true)
	public List<Map<String, Object>> getBookingDetailsForQr(String orderid) {

		String paymentSql =
		        "SELECT ref_id, is_bulk FROM visit_payment WHERE order_id = ?";

		List<Map<String, Object>> payments =
		        jdbcTemplate.queryForList(paymentSql, orderid);
		if (payments.isEmpty()) {
		    return new ArrayList<>();
		}
		Map<String, Object> payment = payments.get(0);

		String refId = payment.get("ref_id").toString();

		Object isBulkObj = payment.get("is_bulk");
		boolean isBulk = false;

		// is_bulk may come back as a number or as a boolean depending on the column mapping. Both
		// "1" and "true" count as bulk; null counts as individual.
		if (isBulkObj != null) {
		    isBulk =
		        isBulkObj.toString().equals("1") ||
		        isBulkObj.toString().equalsIgnoreCase("true");
		}

		if (isBulk) {

			// Rows are returned per header and visit date. The WHERE on rd.booking_flag keeps only
			// headers with at least one booked visit row, so an unapproved request returns
			// nothing. The six per-type counts are packed into one text such as
			// "Adult:3|Child:1|..." and unpacked in Java below.
			String bulkSql =
					" SELECT "
					+ "  bvrd.ref_id AS bulkRefId, " +
					"  GROUP_CONCAT(DISTINCT rd.ref_id SEPARATOR ', ') AS registration_ids, " +
					"  bvrd.mob_no, " +
					"  bvrd.email, " +
					"  DATE_FORMAT(rd.visit_date,'%d-%m-%Y') AS visit_date, " +
					" " +
					"  CONCAT( " +
					"   'Adult:', bvcd.adult_count,'|', " +
					"   'Child:', bvcd.child_count,'|', " +
					"   'Foreigner:', bvcd.foreigner_count,'|', " +
					"   'SC:', bvcd.sc_count,'|', " +
					"   'Student:', bvcd.students_count,'|', " +
					"   'PC:', bvcd.pc_count " +
					"  ) AS visitor_counts, " +
					" " +
					"  rd.booking_flag, " +
					"  bvrd.id_type, " +
					"  bvrd.id_proof_number, " +
					"  bvrd.no_of_people, " +
					"  bvrd.institution_name, " +
					"  bvrd.organization_name, " +
					"  bvrd.name, " +
					"  bvrd.entry_status, bvrd.accepted_people, bvrd.rejected_people, " +

					"  vp.is_bulk, " +

					"  MAX(ipm.id_name) AS id_name, " +
					"  GROUP_CONCAT(DISTINCT tm.timing) AS timings, " +
					"  GROUP_CONCAT(DISTINCT CONCAT(tsm.timing,' (',tsm.language,')') SEPARATOR ' | ') AS available_slots " +
					" " +
					" FROM bulk_vistor_reg_details bvrd " +
					" " +
					" LEFT JOIN ( " +
					"   SELECT ref_id, " +
					"    SUM(CASE WHEN user_type_id=1 THEN no_of_people ELSE 0 END) adult_count, " +
					"    SUM(CASE WHEN user_type_id=2 THEN no_of_people ELSE 0 END) child_count, " +
					"    SUM(CASE WHEN user_type_id=3 THEN no_of_people ELSE 0 END) foreigner_count, " +
					"    SUM(CASE WHEN user_type_id=4 THEN no_of_people ELSE 0 END) sc_count, " +
					"    SUM(CASE WHEN user_type_id=5 THEN no_of_people ELSE 0 END) students_count, " +
					"    SUM(CASE WHEN user_type_id=6 THEN no_of_people ELSE 0 END) pc_count " +
					"   FROM bulk_visitor_count_details " +
					"   WHERE is_active=1 AND is_delete=0 " +
					"   GROUP BY ref_id " +
					" ) bvcd ON bvrd.ref_id = bvcd.ref_id " +
					" " +
					" LEFT JOIN reg_details rd ON rd.bulk_ref_id = bvrd.ref_id " +
					" LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type " +
					" LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
					" LEFT JOIN avslot_reg_det av ON av.ref_id = rd.ref_id " +
					" LEFT JOIN time_slot_master tsm ON tsm.slot_id = av.slot_id " +
					" LEFT JOIN visit_payment vp ON vp.ref_id = bvrd.ref_id " +
					" " +
					" WHERE rd.booking_flag = 'B'  "
					+ "  AND bvrd.ref_id = ? " +
					" " +
					" GROUP BY bvrd.ref_id, bvrd.mob_no, bvrd.email, rd.visit_date,   " +
					" visitor_counts, rd.booking_flag, bvrd.id_type, bvrd.id_proof_number, bvrd.no_of_people, bvrd.institution_name, bvrd.organization_name, bvrd.name, bvrd.entry_status, bvrd.accepted_people, bvrd.rejected_people, vp.is_bulk ";

			List<Map<String, Object>> result =
					jdbcTemplate.queryForList(bulkSql, refId);

			// parse counts
			for (Map<String,Object> row : result) {

				// If any count in the CONCAT is NULL, for example when the request has no active
				// count rows, the whole text is NULL and every count below falls back to "0".
				String visitorCounts = (String) row.get("visitor_counts");

				Map<String,String> vcMap = new HashMap<>();

				if (visitorCounts != null) {
					for (String part : visitorCounts.split("\\|")) {

						// "Adult:3" splits into ["Adult", "3"] and is stored under the key adult.
						// Parts without exactly one colon are ignored.
						String[] kv = part.split(":");

						if (kv.length == 2) {
							vcMap.put(kv[0].toLowerCase(), kv[1]);
						}
					}
				}

				// Counts are put back as strings, not numbers. The lower-cased key "student"
				// matches the "Student" label, and the result goes into students_count.
				row.put("adult_count", vcMap.getOrDefault("adult","0"));
				row.put("child_count", vcMap.getOrDefault("child","0"));
				row.put("foreigner_count", vcMap.getOrDefault("foreigner","0"));
				row.put("sc_count", vcMap.getOrDefault("sc","0"));
				row.put("students_count", vcMap.getOrDefault("student","0"));
				row.put("pc_count", vcMap.getOrDefault("pc","0"));

				// ref_id is overwritten with the header reference so that callers read ref_id the
				// same way for bulk and individual rows.
				row.put("ref_id", row.get("bulkRefId"));
				// Map.putIfAbsent also replaces a key that maps to null, so a null entry_status
				// from the query becomes "PENDING".
				row.putIfAbsent("entry_status","PENDING");
			}

			return result;
		}

		// The individual path matches on the order id through the payment join. It returns one row
		// per AV allocation, or one row with null slot columns when there are none. remainingCount
		// is no_of_people minus accepted plus rejected. If either of those is NULL, their sum is
		// NULL, IFNULL gives 0, and remainingCount equals no_of_people.
		String sql =
				"SELECT  rd.ref_id,  rd.mob_no,  rd.email,  " +
						"DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date,  " +
						"rd.booking_flag,  DATE_FORMAT(rd.cdate, '%d-%m-%Y') AS bookingdate, " +
						" rd.id_details,  rd.no_of_people,  rd.entry_status, " +
						" ifnull(rd.accepted_people,0) as accepted_people,  ifnull(rd.rejected_people,0) as rejected_people, " +
						" (rd.no_of_people - ifnull((rd.accepted_people+rd.rejected_people),0)) as remainingCount, "+
						" vcd.adult_count,  vcd.child_count,  vcd.foreigner_count,  " +
						"vcd.sc_count,  vcd.students_count,  vcd.pc_count,  " +
						"ipm.id_name,  tm.timing,  tm.requires_slot,  tm.info_message,  " +
						"tsm.timing AS avslottime,  tsm.language, vp.order_id, vp.is_bulk " +

						"FROM reg_details rd " +

						"LEFT JOIN ( " +
						"    SELECT vc.ref_id, " +
						"           SUM(CASE WHEN vc.user_type_id = 1 THEN vc.no_of_people ELSE 0 END) AS adult_count, " +
						"           SUM(CASE WHEN vc.user_type_id = 2 THEN vc.no_of_people ELSE 0 END) AS child_count, " +
						"           SUM(CASE WHEN vc.user_type_id = 3 THEN vc.no_of_people ELSE 0 END) AS foreigner_count, " +
						"           SUM(CASE WHEN vc.user_type_id = 4 THEN vc.no_of_people ELSE 0 END) AS sc_count, " +
						"           SUM(CASE WHEN vc.user_type_id = 5 THEN vc.no_of_people ELSE 0 END) AS students_count, " +
						"           SUM(CASE WHEN vc.user_type_id = 6 THEN vc.no_of_people ELSE 0 END) AS pc_count " +
						"    FROM visitor_count_details vc " +
						"    WHERE vc.is_active = 1 " +
						"      AND vc.is_delete = 0 " +
						"    GROUP BY vc.ref_id " +
						") vcd ON vcd.ref_id = rd.ref_id " +

						"LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type " +
						"LEFT JOIN time_master tm ON tm.time_id = rd.time_id " +
						"LEFT JOIN avslot_reg_det av ON av.ref_id = rd.ref_id " +
						"LEFT JOIN time_slot_master tsm ON tsm.slot_id = av.slot_id " +
						"LEFT JOIN visit_payment vp ON vp.ref_id = rd.ref_id " +

						"WHERE vp.order_id = ?";

		return jdbcTemplate.queryForList(sql, orderid);
	}
	
	/**
	 * Returns a map with availCapacity for one time range on one date, counting only bookings that
	 * are both booked ('B') and COMPLETED. PENDING bookings do not reduce it, and the value is not
	 * clamped: 100 with 60 paid gives 40. An unknown timeId or any query failure is rethrown as
	 * RuntimeException, which also rolls back a calling transaction such as
	 * saveBulkApproveBooking.
	 */
	public Map<String, Object> checkAvailCapacityByDate(String visitDate, int timeId) {

	    try {
	    	String sql =
	    		    "SELECT tm.max_capacity - IFNULL(SUM(rd.no_of_people), 0) AS availCapacity " +
	    		    "FROM time_master tm " +
	    		    "LEFT JOIN reg_details rd " +
	    		    "  ON rd.time_id = tm.time_id " +
	    		    " AND DATE(rd.visit_date) = ? " +
	    		    " AND rd.booking_flag = 'B' " +
	    		    " AND rd.payment_status = 'COMPLETED' " +
	    		    "WHERE tm.time_id = ?";


	        return jdbcTemplate.queryForMap(sql, visitDate, timeId);

	    } catch (Exception e) {
	        e.printStackTrace();
	        throw new RuntimeException("Failed to check availability", e);
	    }
	}


	/**
	 * Returns true when an active gate_user_login row has exactly this username and this password
	 * value. A null count is treated as no match.
	 */
	public boolean validateGateUser(String username, String password) {

	    String sql = "SELECT COUNT(*) FROM gate_user_login " +
	                 "WHERE username = ? " +
	                 "  AND password = ? " +
	                 "  AND is_active = 1";

	    Integer count = jdbcTemplate.queryForObject(
	            sql,
	            Integer.class,
	            username,
	            password
	    );

	    return count != null && count > 0;
	}

	/**
	 * Applies one gate check for a booking. It adds newly accepted and rejected counts to the
	 * stored totals, recomputes entry_status and appends a gate_entry_log row, all inside one
	 * transaction. The booking row is read with FOR UPDATE, so concurrent scans of the same ref_id
	 * wait for each other instead of overwriting totals. Example: with 10 people, 4 accepted and 1
	 * rejected, remaining is 5. Accepting 3 more stores 7 and 1, status PARTIAL and remaining 2.
	 * Asking for 6 returns 400 with "Remaining: 5".
	 */
	@Transactional
	public ResponseEntity<?> processGateEntry(Map<String, Object> req) {

	    String refId = (String) req.get("refId");
	    // isBulk must be a String. "true" in any case selects the bulk header table; anything
	    // else, including a missing value, selects reg_details. A JSON boolean would fail the
	    // cast.
	    boolean isBulk = Boolean.parseBoolean((String) req.get("isBulk"));

	    // Counts must be numbers; missing counts become 0.
	    int newAccepted = req.get("accepted") != null ? ((Number) req.get("accepted")).intValue() : 0;
	    int newRejected = req.get("rejected") != null ? ((Number) req.get("rejected")).intValue() : 0;

	    if (isBulk) {

	        // The row lock lasts until the transaction ends. queryForMap throws if the ref_id does
	        // not exist, and the exception propagates.
	        Map<String, Object> booking =
	                jdbcTemplate.queryForMap(
	                    " SELECT no_of_people,  " +
	                    " IFNULL(accepted_people,0) as accepted_people,  " +
	                    " IFNULL(rejected_people,0) as rejected_people,  " +
	                    " entry_status  " +
	                    " FROM bulk_vistor_reg_details WHERE ref_id = ? FOR UPDATE ",
	                    refId
	                );

	        int totalVisitors = ((Number) booking.get("no_of_people")).intValue();
	        int currentAccepted = ((Number) booking.get("accepted_people")).intValue();
	        int currentRejected = ((Number) booking.get("rejected_people")).intValue();

	        int currentProcessed = currentAccepted + currentRejected;
	        int remaining = totalVisitors - currentProcessed;

	        int newTotalProcessed = newAccepted + newRejected;

	        // The over-count check runs before the zero check, so a request of 0 on a fully
	        // processed booking gets the "at least one" message.
	        if (newTotalProcessed > remaining) {
	            return ResponseEntity.badRequest()
	                    .body("Count exceeds remaining visitors. Remaining: " + remaining);
	        }

	        if (newTotalProcessed == 0) {
	            return ResponseEntity.badRequest()
	                    .body("Please enter at least one accepted or rejected visitor.");
	        }

	        int finalAccepted = currentAccepted + newAccepted;
	        int finalRejected = currentRejected + newRejected;
	        int finalProcessed = finalAccepted + finalRejected;

	        String status;
	        // ACCEPTED needs every visitor accepted, and REJECTED needs every visitor rejected.
	        // Any mix is PARTIAL even when nobody remains: 10 people with 7 accepted and 3
	        // rejected is PARTIAL.
	        if (finalAccepted == totalVisitors) {
	            status = "ACCEPTED";
	        } else if (finalRejected == totalVisitors) {
	            status = "REJECTED";
	        } else {
	            status = "PARTIAL";
	        }

	        jdbcTemplate.update(
	                " UPDATE bulk_vistor_reg_details  " +
	                " SET accepted_people=?, rejected_people=?, entry_status=?  " +
	                " WHERE ref_id=? ",
	                finalAccepted,
	                finalRejected,
	                status,
	                refId
	        );

	        int newRemaining = totalVisitors - finalProcessed;

	        // The log stores this scan's deltas and the new remaining count, while the header
	        // stores the running totals.
	        jdbcTemplate.update(
	                " INSERT INTO gate_entry_log  " +
	                " (ref_id, action, accepted_count, rejected_count, remaining_count, entry_time)  " +
	                " VALUES (?, ?, ?, ?, ?, NOW()) ",
	                refId,
	                "GATE_ENTRY_BULK",
	                newAccepted,
	                newRejected,
	                newRemaining
	        );

	        return ResponseEntity.ok(Map.of(
	                "status", "success",
	                "message", "Bulk entry updated",
	                "accepted", finalAccepted,
	                "rejected", finalRejected,
	                "remaining", newRemaining,
	                "entryStatus", status
	        ));
	    }

	    // Same steps for an individual booking, reading its reg_details row by ref_id under the
	    // same row lock.
	    Map<String, Object> booking =
	            jdbcTemplate.queryForMap(
	                    " SELECT no_of_people, " +
	                    " IFNULL(accepted_people, 0) as accepted_people, " +
	                    " IFNULL(rejected_people, 0) as rejected_people " +
	                    " FROM reg_details WHERE ref_id = ? FOR UPDATE ",
	                    refId
	            );

	    int totalVisitors = ((Number) booking.get("no_of_people")).intValue();
	    int currentAccepted = ((Number) booking.get("accepted_people")).intValue();
	    int currentRejected = ((Number) booking.get("rejected_people")).intValue();

	    int currentProcessed = currentAccepted + currentRejected;
	    int remaining = totalVisitors - currentProcessed;

	    int newTotalProcessed = newAccepted + newRejected;

	    if (newTotalProcessed > remaining) {
	        return ResponseEntity.badRequest()
	                .body("Count exceeds remaining visitors. Remaining: " + remaining);
	    }

	    if (newTotalProcessed == 0) {
	        return ResponseEntity.badRequest()
	                .body("Please enter at least one accepted or rejected visitor.");
	    }

	    int finalAccepted = currentAccepted + newAccepted;
	    int finalRejected = currentRejected + newRejected;
	    int finalProcessed = finalAccepted + finalRejected;

	    String status;
	    if (finalAccepted == totalVisitors) {
	        status = "ACCEPTED";
	    } else if (finalRejected == totalVisitors) {
	        status = "REJECTED";
	    } else {
	        status = "PARTIAL";
	    }

	    jdbcTemplate.update(
	            " UPDATE reg_details SET accepted_people=?, rejected_people=?, entry_status=? WHERE ref_id=? ",
	            finalAccepted,
	            finalRejected,
	            status,
	            refId
	    );

	    int newRemaining = totalVisitors - finalProcessed;

	    // Unlike the bulk log insert, remaining_count is bound here as a string.
	    jdbcTemplate.update(
	            " INSERT INTO gate_entry_log (ref_id, action, accepted_count, rejected_count, remaining_count, entry_time) VALUES (?, ?, ?, ?, ?, NOW()) ",
	            refId,
	            "GATE_ENTRY",
	            newAccepted,
	            newRejected,
	            String.valueOf(newRemaining)
	    );

	    return ResponseEntity.ok(Map.of(
	            "status", "success",
	            "message", "Entry updated",
	            "accepted", finalAccepted,
	            "rejected", finalRejected,
	            "remaining", newRemaining,
	            "entryStatus", status
	    ));
	}
	
	/**
	 * Returns the active, non-deleted visitor categories. Their ids are what saveBulkBooking
	 * stores as category_id.
	 */
	public List<Map<String, Object>> getAllCategory() {

	    String sqlQuery =   " SELECT id,category FROM visitor_category  WHERE is_active = 1 AND is_delete = 0 " ;

	    return jdbcTemplate.queryForList(sqlQuery );
	}
	
	/**
	 * Stores a bulk visit request as one header row with booking_flag 1 and PENDING payment,
	 * derives its ref_id the same way saveBooking does, and writes one count row per visitor type
	 * with a positive count. It texts the mobile number when one was given. No visit rows are
	 * created here; saveBulkApproveBooking does that later. Failures are printed and returned as a
	 * status map with "error".
	 */
	@Transactional
	public Map<String, Object> saveBulkBooking(
	        String name,
	        String userInput,
	        String visitDate,
	        Integer categoryId,
	        String institutionName,
	        String organizationName,
	        Integer idType,
	        String idProofNumber,
	        int noOfPeople,
	        double totalAmount,
	        List<Map<String,Object>> peopleList,
	        int source) {
			
		Map<String, Object> result = new HashMap<>();
			
		// Same contact rules as saveBooking; invalid input returns before any insert.
		boolean isMobile = userInput.matches("^[6-9]\\d{9}$");
		boolean isEmail = userInput.matches("^[A-Za-z0-9+_.-]+@(.+)$");
			
		if (!isMobile && !isEmail) {
		    result.put("status", "error");
		    result.put("message", "Invalid Mobile Number or Email");
		    return result;
		}
			
		try {
	
		    KeyHolder keyHolder = new GeneratedKeyHolder();
		    String sql = isMobile
		        ? "INSERT INTO bulk_vistor_reg_details "
		          + "(name,mob_no, prefer_visit_date, category_id, institution_name, organization_name, id_type, id_proof_number, no_of_people, total_amount, source,booking_flag,payment_status) "
		          + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
		        : "INSERT INTO bulk_vistor_reg_details "
		          + "(name,email, prefer_visit_date, category_id, institution_name, organization_name, id_type, id_proof_number, no_of_people, total_amount,source,booking_flag,payment_status) "
		          + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		    jdbcTemplate.update(con -> {
		        PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		        ps.setString(1, name);
		        ps.setString(2, userInput);
		        ps.setString(3, visitDate);
		        // categoryId is unboxed by setInt, so a null category throws and ends in the error
		        // result.
		        ps.setInt(4, categoryId);
		        ps.setString(5, institutionName);
		        ps.setString(6, organizationName);
		        ps.setObject(7, idType);
		        ps.setString(8, idProofNumber);
		        ps.setInt(9, noOfPeople);
		        ps.setDouble(10, totalAmount);
		        ps.setInt(11, source);
		        // 1 is the state getAllRequestList lists as open requests.
		        ps.setInt(12, 1);
		        ps.setString(13, "PENDING");
		        return ps;
		        
		    }, keyHolder);
		
		    int regId = keyHolder.getKey().intValue();
		    // The prefix is the server's current date, not the preferred visit date.
		    String refId =LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))+ regId;
		    jdbcTemplate.update( "UPDATE bulk_vistor_reg_details SET ref_id = ? WHERE id = ?",refId, regId );
		    String peopleSql = "INSERT INTO bulk_visitor_count_details (ref_id, user_type_id, no_of_people) VALUES (?,?,?)";
		    for (Map<String, Object> p : peopleList) {
		        // Values go through toString, so both numbers and numeric strings are accepted. A
		        // non-numeric value throws into the error result.
		        Integer userTypeId = Integer.valueOf( p.get("id").toString() );
		        Integer count = Integer.valueOf( p.get("count").toString() );
				// Zero and negative counts are not stored, so the breakup lists only types with
				// visitors.
				if (count != null && count > 0) {
					jdbcTemplate.update(peopleSql, refId, userTypeId, count);
				}
		    }
		    // Send SMS
		    if (isMobile) {
		    	normalSMS.sendbulkbookingNsms(userInput); 
		    }
		    result.put("status", "success");
		    result.put("message", "Bulk booking saved successfully. Ref Id: " + refId);
		    result.put("refId", refId);
		    return result;
	
		} catch (Exception e) {
		    e.printStackTrace();
		    result.put("status", "error");
		    result.put("message", "Error saving bulk booking");
		    return result;
		}
	}
	
	/**
	 * Starting from one bulk ref_id, finds its contact and returns every active bulk request of
	 * that contact, newest first, each with a visitorBreakup list of type, price and count. An
	 * unknown or inactive ref_id gives an immutable empty map with no status.
	 */
	public Map<String,Object> getAllBookingsByContact(String refId){
		Map<String,Object> result = new HashMap<>();
		
	    //Get mobile or email using refId
	 
	    String contactSql =
	    "    SELECT COALESCE(mob_no, email) AS contact\n"
    		+ "    FROM bulk_vistor_reg_details\n"
    		+ "    WHERE ref_id = ?\n"
    		+ "      AND is_active = 1 AND is_delete = 0\n";
	     
	    // COALESCE prefers mob_no, so a header with both uses the mobile number as the contact.
	    List<String> contactList = jdbcTemplate.queryForList(contactSql,String.class,refId);
	     
	    if(contactList.isEmpty()){
	    return Map.of(); // return empty instead of error
	     
	    }
	     
	    String contact = contactList.get(0);
	     
	    //Get all bookings using mobile/email
	    String bookingSql =
	    "    SELECT\n"
    		+ "        b.name,\n"
    		+ "        b.ref_id,\n"
		      + "        DATE_FORMAT(b.prefer_visit_date, '%d-%m-%Y') AS visit_date,\n"
		      + "        c.category,\n"
		      + "        b.no_of_people,\n"
    		+ "        ip.id_name AS id_proof_name,\n"
    		+ "        b.id_proof_number,\n"
    		+ "        b.total_amount,\n"
    		+ "        DATE_FORMAT(b.cdate, '%d-%m-%Y %h:%i %p') AS booked_on\n"
    		+ "    FROM bulk_vistor_reg_details b\n"
    		+ "    JOIN visitor_category c ON b.category_id = c.id\n"
    		+ "    LEFT JOIN id_proof_master ip ON b.id_type = ip.id\n"
    		+ "    WHERE (b.mob_no = ? OR b.email = ?)\n"
    		+ "      AND  b.is_active = 1 AND  b.is_delete = 0\n"
    		+ "    ORDER BY b.cdate DESC\n";
	     
	    // The same contact is bound to both placeholders, so a match in either mob_no or email
	    // qualifies. The inner join on visitor_category drops requests whose category row is
	    // missing.
	    List<Map<String,Object>> bookingList =
	    jdbcTemplate.queryForList(bookingSql,contact,contact);
	     
	    //  Get visitor breakup
	    String breakupSql =
	    "    SELECT\n"
    		  + "        v.user_type,\n"
    		  + "        v.amount,\n"
    		  + "        d.no_of_people AS count\n"
    		  + "    FROM bulk_visitor_count_details d\n"
    		  + "    JOIN visit_amount_config v\n"
    		  + "          ON d.user_type_id = v.id\n"
    		  + "    WHERE d.ref_id = ?\n"
    		  + "      AND d.is_delete = 0\n"
    		  + "      AND v.is_delete = 0\n"
    		  + "    ORDER BY v.id\n";
	     
	    // One extra query runs per booking to attach its breakup, stored directly in the row map.
	    for(Map<String,Object> booking : bookingList){
	    String bookingRefId = booking.get("ref_id").toString();
	    List<Map<String,Object>> breakupList =
	    jdbcTemplate.queryForList(breakupSql,bookingRefId);
	     
	    // send data as an array
	    booking.put("visitorBreakup", breakupList);
	    }
	     
	    result.put("status", "success");
	    result.put("contact", contact);
	    result.put("bookings", bookingList);
	     
	    return result;
	 
	}
	
	/**
	 * Returns the ref_id of the newest active bulk request for a contact that already has visit
	 * rows dated today or later. The inner join means requests not yet split into visit rows are
	 * never found. The result is a map with status "found" and refId, or status "not_found".
	 */
	public Map<String,Object> checkBulkBookingByContact(String contact){

	    String sql =
    		"    SELECT bvrg.ref_id\n"
    		+ "    FROM bulk_vistor_reg_details bvrg\n"
    		+ "     JOIN reg_details rd\n"
    		+ "             ON bvrg.ref_id = rd.bulk_ref_id\n"
    		+ "    WHERE (bvrg.mob_no = ? OR bvrg.email = ?)\n"    		
    		+ "      AND (bvrg.is_active = 1 AND bvrg.is_delete = 0) AND (rd.visit_date >= CURDATE() )\n"
    		+ "    ORDER BY bvrg.cdate DESC\n"
    		+ "    LIMIT 1\n";

	    List<String> refIds =
	        jdbcTemplate.queryForList(sql,String.class,contact,contact);

	    if(refIds.isEmpty()){
	        return Map.of("status","not_found");
	    }

	    return Map.of(
	            "status","found",
	            "refId",refIds.get(0)
	    );
	}
	
	/**
	 * True when the contact appears as mobile or email on any active, non-deleted bulk request,
	 * whatever its payment or booking state.
	 */
	public boolean isMobileOrEmailExists(String userInput) {

	    String sql =
		    	"    SELECT COUNT(*)\n"
				+ "    FROM bulk_vistor_reg_details\n"
				+ "    WHERE (mob_no = ? OR email = ? ) AND (is_active=1 AND is_delete=0)\n"
				+ "\n";

	    Integer count = jdbcTemplate.queryForObject(sql,Integer.class,userInput,userInput);

	    return count != null && count > 0;
	}
	
	/**
	 * Returns the id and username of the active, non-deleted gate user with these exact
	 * credentials, or null.
	 */
	public Map<String, Object> validateLogin(String username, String password) {

	    String sql =
	    " SELECT id, username  FROM gate_user_login  " +
	    " WHERE username = ?  " +
	    " AND password = ?  " +
	    " AND is_active = 1  " +
	    " AND is_delete = 0 ";

	    try {

	        return jdbcTemplate.queryForMap(sql, username, password);

	    } catch (Exception e) {
	        // queryForMap throws on zero rows and on more than one, and this catch also swallows
	        // database errors, so null stands for every failure.
	        return null; // invalid login
	    }
	}
	
	/**
	 * Lists active bulk requests still in booking_flag 1, which saveBulkBooking sets and which
	 * payment (2) and cancellation (0) replace. Newest preferred visit date comes first.
	 */
	@Transactional
	public List<Map<String, Object>> getAllRequestList() {

	    String sqlQuery =
		    		" SELECT bvrg.id ,"
		    		+ "bvrg.name ,"	
				  	+ "bvrg.mob_no,"
				  	+ "bvrg.email,"
		    		+ "DATE_FORMAT(bvrg.prefer_visit_date, '%d-%m-%Y')AS prefer_visit_date,"
		    		+ "bvrg.institution_name, "
		    		+" bvrg.organization_name,"
		    		+ "bvrg.id_proof_number,"
		    		+ "bvrg.no_of_people,"
		    		+ "bvrg.total_amount, "
		    		+ " bvrg.payment_status,"
		    		+ "bvrg.booking_flag,"
		    		+ "bvrg.ref_id, "
		    		+ " vc.category "
		    		+ " FROM bulk_vistor_reg_details bvrg "
		    		+ " LEFT JOIN visitor_category vc on vc.id=bvrg.category_id "
					+ " WHERE bvrg.booking_flag = 1 AND bvrg.is_active = 1 AND bvrg.is_delete = 0 ORDER BY bvrg.prefer_visit_date DESC " ;


	    return jdbcTemplate.queryForList(sqlQuery);
	}
	
	/**
	 * Returns a map with the bulk header under "booking" and its per-type cost breakup under
	 * "visitorBreakup", or an empty map when the ref_id is unknown. reg_payment_status is MAX over
	 * the request's visit rows. Because text compares lexically, any PENDING row beats COMPLETED:
	 * rows COMPLETED and PENDING give PENDING, and it is NULL when no visit rows exist yet.
	 */
	@Transactional
	public Map<String, Object> getRequestByRefId(String refId) {

	    Map<String, Object> response = new HashMap<>();

	    String headerSql =
	    "    SELECT\n"
	    + "        bvrg.id,\n"
	    + "        bvrg.name,\n"
	    + "        bvrg.mob_no,\n"
	    + "        bvrg.email,\n"
	    + "        DATE_FORMAT(bvrg.prefer_visit_date,'%d-%m-%Y') AS prefer_visit_date,\n"
	    + "        bvrg.institution_name,\n"
	    + "        bvrg.organization_name,\n"
	    + "        bvrg.id_proof_number,\n"
	    + "        bvrg.no_of_people,\n"
	    + "        bvrg.total_amount,\n"
	    + "        bvrg.payment_status,\n"
	    + "        bvrg.booking_flag,\n"
	    + "        bvrg.ref_id,\n"
	    + "        vc.category,\n"
	    + "        ip.id_name,\n" 
	    + "        ip.id as idproodid,\n" 
	    + "        rg.reg_payment_status\n"
	    + "\n"
	    + "    FROM bulk_vistor_reg_details bvrg\n"
	    + "    LEFT JOIN visitor_category vc ON vc.id = bvrg.category_id\n"
	    + "    LEFT JOIN id_proof_master ip ON ip.id = bvrg.id_type\n"
	    + "\n"
	    + "    LEFT JOIN (\n"
	    + "        SELECT bulk_ref_id, MAX(payment_status) AS reg_payment_status\n"
	    + "        FROM reg_details\n"
	    + "        GROUP BY bulk_ref_id\n"
	    + "    ) rg ON rg.bulk_ref_id = bvrg.ref_id\n"
	    + "\n"
	    + "    WHERE bvrg.ref_id = ?\n";

	    List<Map<String,Object>> bookings =
	        jdbcTemplate.queryForList(headerSql, refId);
	    if (bookings.isEmpty()) {
	        return response;
	    }
	    Map<String,Object> booking = bookings.get(0);

	    response.put("booking", booking);

	    // Each breakup line totals the count times the unit price, for example 4 visitors at 50
	    // gives 200.
	    String visitorSql =
	    "    SELECT\n"
	    + "        vac.user_type,\n"
	    + "        bvcd.no_of_people,\n"
	    + "        vac.amount,\n"
	    + "        (bvcd.no_of_people * vac.amount) AS total_amount\n"
	    + "    FROM bulk_visitor_count_details bvcd\n"
	    + "    JOIN visit_amount_config vac\n"
	    + "        ON vac.id = bvcd.user_type_id\n"
	    + "    WHERE bvcd.ref_id = ?\n"
	    + "      AND bvcd.is_active = 1\n"
	    + "      AND bvcd.is_delete = 0\n";

	    List<Map<String,Object>> visitorBreakup =
	        jdbcTemplate.queryForList(visitorSql, refId);

	    response.put("visitorBreakup", visitorBreakup);

	    return response;
	}
	
	
	/**
	 * Same availability calculation as getTimeSlotDetails, but for AV slots under every time
	 * range, with time_id added so callers can group them. Allocations count only when their
	 * booking is flagged 'B' on visitDate; the value is not clamped; failures give a 500 text
	 * body.
	 */
	public ResponseEntity<?> getTimeSlotDetailsbydate(String visitDate) {
		try {
		    String sql =
		    	    "SELECT   tsm.slot_id,   tsm.timing,  tsm.language,tsm.time_id,   " +
		    	    "tsm.max_capacity - IFNULL( " +
		    	    "      SUM(CASE WHEN rd.ref_id IS NOT NULL THEN art.no_of_people ELSE 0 END), " +
		    	    "      0 " +
		    	    "  ) AS availCap " +

		    	    "FROM time_slot_master tsm " +

		    	    "LEFT JOIN time_master tm ON tsm.time_id = tm.time_id " +

		    	    "LEFT JOIN avslot_reg_det art ON art.slot_id = tsm.slot_id " +

		    	    "LEFT JOIN reg_details rd  " +
		    	    "  ON art.ref_id = rd.ref_id  " +
		    	    "  AND rd.booking_flag = 'B'  " +
		    	    "  AND DATE(rd.visit_date) = ? " +

		    	    "GROUP BY tsm.slot_id, tsm.timing, tsm.max_capacity " +
		    	    "ORDER BY tsm.slot_id";



		    List<Map<String, Object>> result =jdbcTemplate.queryForList(sql, visitDate);
		    return ResponseEntity.ok(result);

		} catch (Exception e) {
			e.printStackTrace();
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Failed to fetch AV slot availability");
		}
	}
	
	/**
	 * Sets a new password for an active, non-deleted gate user. It returns true if at least one
	 * row changed, and false for an unknown user or any exception.
	 */
	public boolean resetAdminPassword(String username, String password) {

	    String sql =
	    "UPDATE gate_user_login " +
	    "SET password = ? " +
	    "WHERE username = ? " +
	    "AND is_active = 1 " +
	    "AND is_delete = 0 ";

	    try {

	        int updated = jdbcTemplate.update(sql, password, username);

	        return updated > 0;

	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * Splits an approved bulk request into PENDING visit rows across the given time ranges, in
	 * list order, filling each up to its paid remaining capacity. Each visit row's people are then
	 * spread over that range's AV slots with free capacity. If people are left over at either
	 * level, it throws, and the transaction rolls back every row inserted in this call. Example:
	 * 120 people with time ids [1, 2] holding 50 and 100 free gives rows of 50 and 70. If range
	 * 2's slots have 40 and 40 free, its 70 are split into 40 and 30.
	 */
	@Transactional
	public void saveBulkApproveBooking(
	        String bulkRefId,
	        String userInput,
	        int totalPeople,
	        int idType,
	        String idDetails,
	        String visitDate,
	        List<Integer> timeIds) {

	    int remainingPeople = totalPeople;

	    // Input matching neither pattern is not rejected here; it falls into the email branch of
	    // the insert.
	    boolean isMobile = userInput.matches("^[6-9]\\d{9}$");
	    boolean isEmail = userInput.matches("^[A-Za-z0-9+_.-]+@(.+)$");

	    for (Integer timeId : timeIds) {

	        // Stops as soon as everyone is placed, so later time ids are not touched.
	        if (remainingPeople <= 0) break;

	        // capacity of this time slot left on the visit date by paid bookings
	        int timeCapacity = ((Number) checkAvailCapacityByDate(visitDate, timeId).get("availCapacity")).intValue();

	        // min() caps the share at what remains. A zero or negative capacity gives an
	        // allocation of 0 or less, and that time range is skipped.
	        int timeAllocated = Math.min(timeCapacity, remainingPeople);
	        System.out.println("timeAllocated"+timeAllocated);
	        if (timeAllocated <= 0) continue;
	        remainingPeople -= timeAllocated;

	        // INSERT reg_details
	        String sql = isMobile
	                ? " INSERT INTO reg_details (mob_no, visit_date, no_of_people, time_id, id_type, id_details, payment_status, bulk_ref_id) " +
	                  "VALUES (?,?,?,?,?,?,'PENDING',?) "
	                : " INSERT INTO reg_details (email, visit_date, no_of_people, time_id, id_type, id_details, payment_status, bulk_ref_id) " +
	                  "VALUES (?,?,?,?,?,?,'PENDING',?) ";

	        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
	        
	        // bulk_ref_id links the row back to its request. savePayment, cancelBooking(String)
	        // and the QR queries all find visit rows through it.
	        jdbcTemplate.update(con -> {
	            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	            ps.setString(1, userInput);
	            ps.setString(2, visitDate);
	            ps.setInt(3, timeAllocated);
	            ps.setInt(4, timeId);
	            ps.setInt(5, idType);
	            ps.setString(6, idDetails);
	            ps.setString(7, bulkRefId);
	            return ps;
	        }, keyHolder);

	        // Each visit row gets its own ref_id, built the same way as in saveBooking, for its AV
	        // allocations.
	        int regId = keyHolder.getKey().intValue();

	        String refId =LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))+ regId;
	        
	        jdbcTemplate.update(
	                "UPDATE reg_details SET ref_id = ? WHERE id = ?",
	                refId, regId
	        );

	        // ================= AV SLOT ALLOC =================

	        List<Map<String,Object>> avSlots = jdbcTemplate.queryForList(
	                "SELECT slot_id, max_capacity - (SELECT IFNULL(SUM(ard.no_of_people), 0) FROM avslot_reg_det ard"
	                + " JOIN reg_details rd ON rd.ref_id = ard.ref_id WHERE ard.slot_id = tsm.slot_id"
	                + " AND DATE(rd.visit_date) = ? AND rd.booking_flag = 'B') AS free_capacity"
	                + " FROM time_slot_master tsm WHERE time_id = ? AND is_active = 1 HAVING free_capacity > 0",
	                visitDate, timeId
	        );

	        // The query above lists this range's active AV slots with their free capacity on the
	        // date, counting only 'B' bookings; HAVING drops full slots. Slots are filled in the
	        // order returned until this range's share is used up.
	        int remainingForTime = timeAllocated;

	        for (Map<String,Object> row : avSlots) {

	            if (remainingForTime <= 0) break;

	            // The (int) cast needs slot_id to arrive as an Integer.
	            int slotId = (int) row.get("slot_id");
	            int slotCapacity = ((Number) row.get("free_capacity")).intValue();

	            // Example: 70 people against slots with 40 and 40 free gives 40 to the first slot
	            // and 30 to the second.
	            int allocated = Math.min(slotCapacity, remainingForTime);
	            jdbcTemplate.update(
	                    "INSERT INTO avslot_reg_det (ref_id, slot_id, no_of_people) VALUES (?,?,?)",
	                    refId, slotId, allocated
	            );

	            remainingForTime -= allocated;
	        }

	        // The RuntimeException rolls back all inserts made in this call, including those for
	        // earlier time ranges.
	        if (remainingForTime > 0) {
	            throw new RuntimeException("AV slot capacity for timeId " + timeId );
	        }
	    }

	    if (remainingPeople > 0) {
	        throw new RuntimeException("Time slot capacity for " + remainingPeople + " more people");
	    }

	    // The payment request is sent only after every allocation succeeded, and only to mobile
	    // contacts.
	    if (isMobile) {
	        otpService.sendBulkBookingPaymentMsg(bulkRefId, userInput);
	    }
	}
	
	/**
	 * Shows how a bulk request was split: one entry per time range with its people and AV slot
	 * allocations, plus the visit date. It returns {allocated: false} when no visit rows exist.
	 * Rows are grouped by time_id in SQL order.
	 */
	@Transactional(readOnly = true)
	public ResponseEntity<?> getBulkAllocationForAdmin(String bulkRefId) {

	    String sql =
	    "    SELECT\n"
	    + "        rd.ref_id,\n"
	    + "        rd.time_id,\n"
	    + "        tm.timing AS time_range,\n"
	    + "        rd.no_of_people AS time_people,\n"
	    + "\n"
	    + "        tsm.slot_id,\n"
	    + "        tsm.timing AS av_time,\n"
	    + "        tsm.language,\n"
	    + "        ard.no_of_people AS av_people,\n"
	    + "\n"
	    + "        DATE_FORMAT(rd.visit_date,'%Y-%m-%d') AS visit_date\n"
	    + "    FROM reg_details rd\n"
	    + "    JOIN time_master tm ON tm.time_id = rd.time_id\n"
	    + "    LEFT JOIN avslot_reg_det ard ON ard.ref_id = rd.ref_id\n"
	    + "    LEFT JOIN time_slot_master tsm ON tsm.slot_id = ard.slot_id\n"
	    + "    WHERE rd.bulk_ref_id = ?\n"
	    + "            ORDER BY rd.time_id, tsm.slot_id\n";

	    List<Map<String,Object>> rows =
	            jdbcTemplate.queryForList(sql, bulkRefId);

	    if(rows.isEmpty()){
	        return ResponseEntity.ok(
	            Map.of("allocated", false)
	        );
	    }

	    // Build time-wise grouping
	    Map<Integer, Map<String,Object>> timeMap = new LinkedHashMap<>();
	    // The date comes from the first row alone. All visit rows of one request carry the same
	    // visitDate as saveBulkApproveBooking inserts them.
	    String visitDate = rows.get(0).get("visit_date").toString();
	    for(Map<String,Object> r : rows){

	        // The (int) cast needs time_id to arrive as an Integer.
	        int timeId = (int) r.get("time_id");

	        // putIfAbsent keeps the first row's values. If two visit rows shared a time_id, the
	        // people count of the first would be shown.
	        timeMap.putIfAbsent(timeId, new LinkedHashMap<>());

	        Map<String,Object> timeObj = timeMap.get(timeId);

	        timeObj.putIfAbsent("timeId", timeId);
	        timeObj.putIfAbsent("timeRange", r.get("time_range"));
	        timeObj.putIfAbsent("people", r.get("time_people"));

	        timeObj.putIfAbsent("avSlots", new ArrayList<Map<String,Object>>());

	        // Visit rows without AV allocations come through the LEFT JOIN with a null slot_id.
	        // They create the time entry but leave its avSlots list empty.
	        if(r.get("slot_id") != null){

	            Map<String,Object> av = new HashMap<>();
	            av.put("time", r.get("av_time"));
	            av.put("language", r.get("language"));
	            av.put("people", r.get("av_people"));

	            ((List)timeObj.get("avSlots")).add(av);
	        }
	    }

	    // timeMap.values() keeps the first-seen time order. Map.of makes the outer response map
	    // immutable.
	    return ResponseEntity.ok(
	            Map.of(
	                    "allocated", true,
	                    "visitDate", visitDate,
	                    "timeSlots", timeMap.values()
	            )
	    );
	}
	
	/**
	 * Cancels a whole bulk request. The header gets booking_flag 0, inactive and deleted, and
	 * every linked visit row is flagged 'C'. It returns false, touching no visit rows, when no
	 * header has this ref_id. The two updates run without a transaction of their own here.
	 */
	public boolean cancelBooking(String refId) {

	    // Update booking table
	    String bookingUpdateSql =
	        "UPDATE bulk_vistor_reg_details SET booking_flag = 0 ,is_active=0 ,is_delete=1 WHERE ref_id = ?";

	    int bookingUpdated = jdbcTemplate.update(bookingUpdateSql, refId);

	    if (bookingUpdated == 0) {
	        return false;
	    }

	    // Update reg_details table
	    String regUpdateSql =
	        "UPDATE reg_details SET booking_flag = 'C' WHERE bulk_ref_id = ?";

	    jdbcTemplate.update(regUpdateSql, refId);

	    return true;
	}
	
	/**
	 * Saves a block of time ranges for a date. A positive id updates that row's date and
	 * comma-separated time id list; otherwise a new active row is inserted. The update leaves
	 * is_active as it is, so a deleted block stays inactive. The result is a status map, and
	 * exceptions are reported in its message.
	 */
	@Transactional
	public Map<String, Object> saveBlockTimeSlot(String blockDate, String timeSlot, Integer id, boolean autoCancel) {
	    Map<String, Object> response = new HashMap<>();
	    try {
	        int rows;
	        
	        if (id != null && id > 0) {
	            String sql = "UPDATE block_time_slot SET block_date = ?, time_slot = ? WHERE id = ?";
	            rows = jdbcTemplate.update(sql, blockDate, timeSlot, id);
	        } else {
	            String sql = "INSERT INTO block_time_slot (block_date, time_slot, cdate, is_active) VALUES (?, ?, NOW(), 1)";
	            rows = jdbcTemplate.update(sql, blockDate, timeSlot);
	        }

	        if (rows > 0) {
	            response.put("status", "success");
	            response.put("message", "Hall block saved successfully");
	        } else {
	            response.put("status", "error");
	            response.put("message", "Failed to save block data");
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	        response.put("status", "error");
	        response.put("message", "Server Error: " + e.getMessage());
	    }
	    return response;
	}

	/**
	 * Lists active, non-deleted time ranges, ordered by numeric execution_order and then time_id.
	 * With a date, availCap subtracts that day's booked, active rows and is not clamped. Without a
	 * date, availCap equals max_capacity. Errors give an empty list.
	 */
	public List<Map<String, Object>> getAllTimeSlots(String visitDate) {
	    try {
	        if (visitDate != null && !visitDate.isEmpty()) {
	            String sql = "SELECT tm.time_id, tm.timing, tm.max_capacity, " +
	                         "IFNULL(tm.max_capacity - IFNULL(SUM(rd.no_of_people), 0), tm.max_capacity) AS availCap " +
	                         "FROM time_master tm " +
	                         "LEFT JOIN reg_details rd ON tm.time_id = rd.time_id AND DATE(rd.visit_date) = ? " +
                             "AND rd.booking_flag='B' AND rd.is_active=1 " +
	                         "WHERE tm.is_active = 1 AND tm.is_delete = 0 " +
	                         "GROUP BY tm.time_id, tm.timing, tm.max_capacity " +

	                         "ORDER BY CAST(tm.execution_order AS UNSIGNED), tm.time_id";
	            return jdbcTemplate.queryForList(sql, visitDate);
	        } else {
	            String sql = "SELECT time_id, timing, max_capacity, max_capacity AS availCap " +
	                         "FROM time_master " +
	                         "WHERE is_active = 1 AND is_delete = 0 " +
	                         "ORDER BY CAST(execution_order AS UNSIGNED), time_id";
	            return jdbcTemplate.queryForList(sql);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        return Collections.emptyList();
	    }
	}
	
	/**
	 * Lists the booked, active visit rows on a date that a block would hit, optionally restricted
	 * to a comma-separated list of time ids. A list that does not match digits and commas is
	 * ignored, so all time ranges for the date are returned. A list that matches but is not valid
	 * SQL, such as "1,,2", makes the query fail and gives an empty list.
	 */
	public List<Map<String, Object>> getConflictingBookings(String blockDate, String timeSlots) {
	    try {
	        String sql = "SELECT time_id,mob_no, DATE_FORMAT(visit_date, '%d-%m-%Y') as visit_date, no_of_people, total_amount " +
	                     "FROM reg_details " +
	                     "WHERE DATE(visit_date) = ? AND booking_flag = 'B' AND is_active = 1";

	        if (timeSlots != null && !timeSlots.isEmpty() && timeSlots.matches("^[0-9,]+$")) {
	            sql += " AND time_id IN (" + timeSlots + ")";
	        }

	        return jdbcTemplate.queryForList(sql, blockDate);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return Collections.emptyList();
	    }
	}

	/**
	 * Active blocks, latest date first, with both the raw block_date and a dd-mm-yyyy copy for
	 * display.
	 */
	public List<Map<String, Object>> getActiveBlockTimeSlots() {
	    try {
	        String sql = "SELECT id, DATE_FORMAT(block_date, '%d-%m-%Y') as block_date_formatted, block_date, time_slot, is_active " +
	                     "FROM block_time_slot WHERE is_active = 1 ORDER BY block_date DESC";
	        return jdbcTemplate.queryForList(sql);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return Collections.emptyList();
	    }
	}
	
	/**
	 * Soft delete: the row stays but is_active 0 removes it from getTimeMaster and from the active
	 * block list. A second call on the same id still reports success, because the row still
	 * matches the id.
	 */
	@Transactional
	public Map<String, Object> deleteBlockTimeSlot(int id) {
	    Map<String, Object> response = new HashMap<>();
	    try {
	        String sql = "UPDATE block_time_slot SET is_active = 0 WHERE id = ?";
	        int rows = jdbcTemplate.update(sql, id);
	        if (rows > 0) {
	            response.put("status", "success");
	            response.put("message", "Block deleted successfully");
	        } else {
	            response.put("status", "error");
	            response.put("message", "Record not found or already deleted");
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        response.put("status", "error");
	        response.put("message", "Server Error: " + e.getMessage());
	    }
	    return response;
	}
	
	/**
	 * Lists active bulk requests that are paid (booking_flag 2 and COMPLETED). For each, it adds
	 * the latest visit date and the sorted, distinct time ids of its visit rows, such as "1,3".
	 * Requests without visit rows get nulls, and these sort last in the descending order.
	 */
	@Transactional
	public List<Map<String, Object>> getAllCompletedList() {

	    String sqlQuery =
	    " SELECT  bvrg.id, bvrg.name, bvrg.mob_no, bvrg.email,  " +
	    " DATE_FORMAT(bvrg.prefer_visit_date, '%d-%m-%Y') AS prefer_visit_date,  " +
	    " bvrg.institution_name, bvrg.organization_name, bvrg.id_proof_number,  " +
	    " bvrg.no_of_people, bvrg.total_amount,  " +
	    " bvrg.payment_status, bvrg.booking_flag, bvrg.ref_id,  " +
	    " vc.category,  " +
	    " DATE_FORMAT(rd_summary.latest_visit_date, '%d-%m-%Y') AS latest_visit_date,  " +
	    " rd_summary.time_slot_ids  " +
	    " FROM bulk_vistor_reg_details bvrg  " +
	    " LEFT JOIN visitor_category vc ON vc.id = bvrg.category_id  " +
	    " LEFT JOIN ( " +
	    "     SELECT bulk_ref_id, " +
	    "            MAX(visit_date) AS latest_visit_date, " +
	    "            GROUP_CONCAT(DISTINCT time_id ORDER BY time_id SEPARATOR ',') AS time_slot_ids " +
	    "     FROM reg_details " +
	    "     GROUP BY bulk_ref_id " +
	    " ) rd_summary ON rd_summary.bulk_ref_id = bvrg.ref_id  " +
	    " WHERE bvrg.booking_flag = 2  " +
	    " AND bvrg.is_active = 1  " +
	    " AND bvrg.is_delete = 0  " +
	    " AND bvrg.payment_status = 'COMPLETED'  " +
	    " ORDER BY rd_summary.latest_visit_date DESC ";

	    return jdbcTemplate.queryForList(sqlQuery);
	}

	/**
	 * Finds paid, booked visits for a mobile number on one date for QR display. isBulk "no"
	 * returns individual bookings only, excluding bulk visit rows. Any other value returns bulk
	 * headers that have active visit rows on that date, one row per header and date. visitDate
	 * must be dd-mm-yyyy; another form makes STR_TO_DATE return NULL, and nothing matches.
	 */
	public List<Map<String, Object>> getQrDetails(String mobileNo, String visitDate, String isBulk) {

	    String sql;

	    if ("no".equals(isBulk)) {

	        // Counts and AV slot labels are pre-aggregated per ref_id in derived tables, so each
	        // booking yields one row per payment row rather than one per allocation. Missing
	        // counts become 0.
	        sql =

	        " SELECT " +

	        "    rd.ref_id," +
	        "    rd.mob_no," +
	        "    rd.email," +
	        "    DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date," +
	        "    DATE_FORMAT(rd.cdate, '%d-%m-%Y') AS bookingdate," +

	        "    rd.booking_flag, rd.no_of_people, " +

	        "    ipm.id_name, rd.id_details," +
	        " vp.is_bulk, " +

	        "    IFNULL(vcd.adult_count,0) AS adult_count," +
	        "    IFNULL(vcd.child_count,0) AS child_count," +
	        "    IFNULL(vcd.foreigner_count,0) AS foreigner_count," +
	        "    IFNULL(vcd.sc_count,0) AS sc_count," +
	        "    IFNULL(vcd.students_count,0) AS students_count," +
	        "    IFNULL(vcd.pc_count,0) AS pc_count," +

	        " ifnull(rd.accepted_people,0) as accepted_people, " +
	        " ifnull(rd.rejected_people,0) as rejected_people, " +
	        " (rd.no_of_people - ifnull((rd.accepted_people+rd.rejected_people),0)) as remainingCount, " +
	        "    rd.entry_status," +

	        "    tm.timing," +
	        "    tm.requires_slot," +
	        "    tm.info_message," +

	        "    slotdata.av_slots" +

	        " FROM reg_details rd " +

	        " LEFT JOIN ( " +
	        "  SELECT ref_id," +
	        "    SUM(CASE WHEN user_type_id = 1 THEN no_of_people ELSE 0 END) adult_count," +
	        "    SUM(CASE WHEN user_type_id = 2 THEN no_of_people ELSE 0 END) child_count," +
	        "    SUM(CASE WHEN user_type_id = 3 THEN no_of_people ELSE 0 END) foreigner_count," +
	        "    SUM(CASE WHEN user_type_id = 4 THEN no_of_people ELSE 0 END) sc_count," +
	        "    SUM(CASE WHEN user_type_id = 5 THEN no_of_people ELSE 0 END) students_count," +
	        "    SUM(CASE WHEN user_type_id = 6 THEN no_of_people ELSE 0 END) pc_count" +
	        "   FROM visitor_count_details " +
	        "   WHERE is_active=1 AND is_delete=0 " +
	        "   GROUP BY ref_id" +
	        " ) vcd ON vcd.ref_id = rd.ref_id " +

	        " LEFT JOIN (" +
	        "    SELECT av.ref_id," +
	        "           GROUP_CONCAT(" +
	        "             DISTINCT CONCAT(tsm.timing,' (',tsm.language,')')" +
	        "             SEPARATOR ' | '" +
	        "          ) AS av_slots" +
	        "    FROM avslot_reg_det av" +
	        "    LEFT JOIN time_slot_master tsm" +
	        "           ON tsm.slot_id = av.slot_id" +
	        "    GROUP BY av.ref_id" +
	        ") slotdata ON slotdata.ref_id = rd.ref_id " +

	        " LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type" +
	        " LEFT JOIN time_master tm ON tm.time_id = rd.time_id" +
	        " LEFT JOIN visit_payment vp ON vp.ref_id = rd.ref_id" +

	        " WHERE rd.mob_no = ? " +
	        "  AND rd.booking_flag = 'B' AND rd.payment_status='COMPLETED' " +
	        "  AND DATE(rd.visit_date) = STR_TO_DATE(?, '%d-%m-%Y') AND rd.bulk_ref_id IS NULL AND rd.is_active=1 ";

	    } else {

	        // Returns both the six separate counts and the packed visitor_counts text used by
	        // getBookingDetailsForQr. registration_ids lists the distinct visit ref_ids with
	        // GROUP_CONCAT's default comma separator. The conditions on rd in WHERE drop headers
	        // with no visit row on the date.
	        sql =
	        " SELECT " +
	        "  bvrd.ref_id AS bulkRefId, " +
	        " GROUP_CONCAT(DISTINCT rd.ref_id) AS registration_ids, " +
	        " bvrd.mob_no, " +
	        " bvrd.email, " +
	        " DATE_FORMAT(rd.visit_date,'%d-%m-%Y') AS visit_date, " +

	        "  CONCAT( " +
	        "   'Adult:', bvcd.adult_count,'|', " +
	        "   'Child:', bvcd.child_count,'|', " +
	        "   'Foreigner:', bvcd.foreigner_count,'|', " +
	        "   'SC:', bvcd.sc_count,'|', " +
	        "   'Student:', bvcd.students_count,'|', " +
	        "   'PC:', bvcd.pc_count " +
	        "  ) AS visitor_counts, " +

	        " IFNULL(bvcd.adult_count,0) AS adult_count, " +
	        " IFNULL(bvcd.child_count,0) AS child_count, " +
	        " IFNULL(bvcd.foreigner_count,0) AS foreigner_count, " +
	        " IFNULL(bvcd.sc_count,0) AS sc_count, " +
	        " IFNULL(bvcd.students_count,0) AS students_count, " +
	        " IFNULL(bvcd.pc_count,0) AS pc_count, " +

	        " ipm.id_name, bvrd.id_proof_number, " +
	        " bvrd.no_of_people, " +
	        " bvrd.institution_name, " +
	        " bvrd.organization_name, " +
	        " bvrd.name,  " +

	        " MAX(ipm.id_name) AS id_name, " +
	        " vp.is_bulk, " +

	        " GROUP_CONCAT(DISTINCT tm.timing) AS timings, " +
	        " GROUP_CONCAT(DISTINCT CONCAT(tsm.timing,' (',tsm.language,')') SEPARATOR ' | ') AS av_slots " +

	        " FROM bulk_vistor_reg_details bvrd " +

	        " LEFT JOIN ( " +
	        "   SELECT ref_id, " +
	        "     SUM(CASE WHEN user_type_id = 1 THEN no_of_people ELSE 0 END) AS adult_count, " +
	        "     SUM(CASE WHEN user_type_id = 2 THEN no_of_people ELSE 0 END) AS child_count, " +
	        "     SUM(CASE WHEN user_type_id = 3 THEN no_of_people ELSE 0 END) AS foreigner_count, " +
	        "     SUM(CASE WHEN user_type_id = 4 THEN no_of_people ELSE 0 END) AS sc_count, " +
	        "     SUM(CASE WHEN user_type_id = 5 THEN no_of_people ELSE 0 END) AS students_count, " +
	        "     SUM(CASE WHEN user_type_id = 6 THEN no_of_people ELSE 0 END) AS pc_count " +
	        "   FROM bulk_visitor_count_details " +
	        "   WHERE is_active = 1 AND is_delete = 0 " +
	        "   GROUP BY ref_id " +
	        " ) bvcd ON bvrd.ref_id = bvcd.ref_id " +

	        " LEFT JOIN reg_details rd ON rd.bulk_ref_id = bvrd.ref_id " +
	        " LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	        " LEFT JOIN avslot_reg_det av ON av.ref_id = rd.ref_id " +
	        " LEFT JOIN time_slot_master tsm ON tsm.slot_id = av.slot_id " +
	        " LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type " +
	        " LEFT JOIN visit_payment vp ON vp.ref_id = bvrd.ref_id " +

	        "  WHERE bvrd.mob_no = ? AND bvrd.payment_status='COMPLETED' " +
	        "  AND DATE(rd.visit_date) = STR_TO_DATE(?, '%d-%m-%Y') AND rd.is_active=1" +
	        "  GROUP BY " +
	        "    bvrd.ref_id, " +
	        "    bvrd.mob_no, " +
	        "    bvrd.email, " +
	        "    rd.visit_date, " +
	        "    bvcd.adult_count, " +
	        "    bvcd.child_count, " +
	        "    bvcd.foreigner_count, " +
	        "    bvcd.sc_count, " +
	        "    bvcd.students_count, " +
	        "    bvcd.pc_count, " +
	        "    bvrd.id_type, " +
	        "    bvrd.id_proof_number, " +
	        "    bvrd.no_of_people, " +
	        "    bvrd.institution_name, " +
	        "    bvrd.organization_name, " +
	        "    bvrd.name, " + 
	        " ipm.id_name," + 
	        " vp.is_bulk";
	    }

	    // Both branches take the same two placeholders in the same order: contact first, then the
	    // date text.
	    return jdbcTemplate.queryForList(sql, mobileNo, visitDate);
	}

	/**
	 * Same queries and rules as getQrDetails, matching the email column instead of the mobile
	 * number.
	 */
	public List<Map<String, Object>> getQrDetailsbyemail(String email, String visitDate, String isBulk) {

	    String sql;

	    if ("no".equals(isBulk)) {

	        sql =

	        " SELECT " +

	        "    rd.ref_id," +
	        "    rd.mob_no," +
	        "    rd.email," +
	        "    DATE_FORMAT(rd.visit_date, '%d-%m-%Y') AS visit_date," +
	        "    DATE_FORMAT(rd.cdate, '%d-%m-%Y') AS bookingdate," +

	        "    rd.booking_flag, rd.no_of_people, " +

	        "    ipm.id_name, rd.id_details," +
	        " vp.is_bulk, " +

	        "    IFNULL(vcd.adult_count,0) AS adult_count," +
	        "    IFNULL(vcd.child_count,0) AS child_count," +
	        "    IFNULL(vcd.foreigner_count,0) AS foreigner_count," +
	        "    IFNULL(vcd.sc_count,0) AS sc_count," +
	        "    IFNULL(vcd.students_count,0) AS students_count," +
	        "    IFNULL(vcd.pc_count,0) AS pc_count," +

	        " ifnull(rd.accepted_people,0) as accepted_people, " +
	        " ifnull(rd.rejected_people,0) as rejected_people, " +
	        " (rd.no_of_people - ifnull((rd.accepted_people+rd.rejected_people),0)) as remainingCount, " +
	        "    rd.entry_status," +

	        "    tm.timing," +
	        "    tm.requires_slot," +
	        "    tm.info_message," +

	        "    slotdata.av_slots" +

	        " FROM reg_details rd " +

	        " LEFT JOIN ( " +
	        "  SELECT ref_id," +
	        "    SUM(CASE WHEN user_type_id = 1 THEN no_of_people ELSE 0 END) adult_count," +
	        "    SUM(CASE WHEN user_type_id = 2 THEN no_of_people ELSE 0 END) child_count," +
	        "    SUM(CASE WHEN user_type_id = 3 THEN no_of_people ELSE 0 END) foreigner_count," +
	        "    SUM(CASE WHEN user_type_id = 4 THEN no_of_people ELSE 0 END) sc_count," +
	        "    SUM(CASE WHEN user_type_id = 5 THEN no_of_people ELSE 0 END) students_count," +
	        "    SUM(CASE WHEN user_type_id = 6 THEN no_of_people ELSE 0 END) pc_count" +
	        "   FROM visitor_count_details " +
	        "   WHERE is_active=1 AND is_delete=0 " +
	        "   GROUP BY ref_id" +
	        " ) vcd ON vcd.ref_id = rd.ref_id " +

	        " LEFT JOIN (" +
	        "    SELECT av.ref_id," +
	        "           GROUP_CONCAT(" +
	        "             DISTINCT CONCAT(tsm.timing,' (',tsm.language,')')" +
	        "             SEPARATOR ' | '" +
	        "          ) AS av_slots" +
	        "    FROM avslot_reg_det av" +
	        "    LEFT JOIN time_slot_master tsm" +
	        "           ON tsm.slot_id = av.slot_id" +
	        "    GROUP BY av.ref_id" +
	        ") slotdata ON slotdata.ref_id = rd.ref_id " +

	        " LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type" +
	        " LEFT JOIN time_master tm ON tm.time_id = rd.time_id" +
	        " LEFT JOIN visit_payment vp ON vp.ref_id = rd.ref_id" +

	        " WHERE rd.email = ? " +
	        "  AND rd.booking_flag = 'B' AND rd.payment_status='COMPLETED' " +
	        "  AND DATE(rd.visit_date) = STR_TO_DATE(?, '%d-%m-%Y') AND rd.bulk_ref_id IS NULL AND rd.is_active=1 ";

	    } else {

	        sql =
	        " SELECT " +
	        "  bvrd.ref_id AS bulkRefId, " +
	        " GROUP_CONCAT(DISTINCT rd.ref_id) AS registration_ids, " +
	        " bvrd.mob_no, " +
	        " bvrd.email, " +
	        " DATE_FORMAT(rd.visit_date,'%d-%m-%Y') AS visit_date, " +

	        "  CONCAT( " +
	        "   'Adult:', bvcd.adult_count,'|', " +
	        "   'Child:', bvcd.child_count,'|', " +
	        "   'Foreigner:', bvcd.foreigner_count,'|', " +
	        "   'SC:', bvcd.sc_count,'|', " +
	        "   'Student:', bvcd.students_count,'|', " +
	        "   'PC:', bvcd.pc_count " +
	        "  ) AS visitor_counts, " +

	        " IFNULL(bvcd.adult_count,0) AS adult_count, " +
	        " IFNULL(bvcd.child_count,0) AS child_count, " +
	        " IFNULL(bvcd.foreigner_count,0) AS foreigner_count, " +
	        " IFNULL(bvcd.sc_count,0) AS sc_count, " +
	        " IFNULL(bvcd.students_count,0) AS students_count, " +
	        " IFNULL(bvcd.pc_count,0) AS pc_count, " +

	        " ipm.id_name, bvrd.id_proof_number, " +
	        " bvrd.no_of_people, " +
	        " bvrd.institution_name, " +
	        " bvrd.organization_name, " +
	        " bvrd.name,  " +

	        " MAX(ipm.id_name) AS id_name, " +
	        " vp.is_bulk, " +

	        " GROUP_CONCAT(DISTINCT tm.timing) AS timings, " +
	        " GROUP_CONCAT(DISTINCT CONCAT(tsm.timing,' (',tsm.language,')') SEPARATOR ' | ') AS av_slots " +

	        " FROM bulk_vistor_reg_details bvrd " +

	        " LEFT JOIN ( " +
	        "   SELECT ref_id, " +
	        "     SUM(CASE WHEN user_type_id = 1 THEN no_of_people ELSE 0 END) AS adult_count, " +
	        "     SUM(CASE WHEN user_type_id = 2 THEN no_of_people ELSE 0 END) AS child_count, " +
	        "     SUM(CASE WHEN user_type_id = 3 THEN no_of_people ELSE 0 END) AS foreigner_count, " +
	        "     SUM(CASE WHEN user_type_id = 4 THEN no_of_people ELSE 0 END) AS sc_count, " +
	        "     SUM(CASE WHEN user_type_id = 5 THEN no_of_people ELSE 0 END) AS students_count, " +
	        "     SUM(CASE WHEN user_type_id = 6 THEN no_of_people ELSE 0 END) AS pc_count " +
	        "   FROM bulk_visitor_count_details " +
	        "   WHERE is_active = 1 AND is_delete = 0 " +
	        "   GROUP BY ref_id " +
	        " ) bvcd ON bvrd.ref_id = bvcd.ref_id " +

	        " LEFT JOIN reg_details rd ON rd.bulk_ref_id = bvrd.ref_id " +
	        " LEFT JOIN time_master tm ON rd.time_id = tm.time_id " +
	        " LEFT JOIN avslot_reg_det av ON av.ref_id = rd.ref_id " +
	        " LEFT JOIN time_slot_master tsm ON tsm.slot_id = av.slot_id " +
	        " LEFT JOIN id_proof_master ipm ON ipm.id = rd.id_type " +
	        " LEFT JOIN visit_payment vp ON vp.ref_id = bvrd.ref_id " +

	        "  WHERE bvrd.email = ? AND bvrd.payment_status='COMPLETED' " +
	        "  AND DATE(rd.visit_date) = STR_TO_DATE(?, '%d-%m-%Y') AND rd.is_active=1" +
	        "  GROUP BY " +
	        "    bvrd.ref_id, " +
	        "    bvrd.mob_no, " +
	        "    bvrd.email, " +
	        "    rd.visit_date, " +
	        "    bvcd.adult_count, " +
	        "    bvcd.child_count, " +
	        "    bvcd.foreigner_count, " +
	        "    bvcd.sc_count, " +
	        "    bvcd.students_count, " +
	        "    bvcd.pc_count, " +
	        "    bvrd.id_type, " +
	        "    bvrd.id_proof_number, " +
	        "    bvrd.no_of_people, " +
	        "    bvrd.institution_name, " +
	        "    bvrd.organization_name, " +
	        "    bvrd.name, " + 
	        " ipm.id_name," + 
	        " vp.is_bulk";
	    }

	    // Both branches bind the email first and the dd-mm-yyyy date second.
	    return jdbcTemplate.queryForList(sql, email, visitDate);
	}

}
