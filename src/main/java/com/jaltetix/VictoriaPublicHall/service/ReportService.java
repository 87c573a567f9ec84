/*
 * Read-only reports for the hall: each public method runs one fixed SQL query through a
 * JdbcTemplate and returns its rows as column-name maps, with no further processing. Visitor, bulk
 * and hall-booking reports read the primary data source, and the two event reports read the
 * secondary one. The visit, booked and bulk summaries replace a missing from-date with a fixed
 * start and a missing to-date with today through resolveFromDate and resolveToDate. The other
 * queries bind their arguments unchanged. Methods share only the two injected templates and can be
 * called in any order.
 */
package com.jaltetix.VictoriaPublicHall.service;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ReportService {

    /**
     * Backs every query except the two event reports.
     */
    @Autowired
    @Qualifier("primaryJdbcTemplate")
    private JdbcTemplate primaryJdbcTemplate;

  /**
   * Used only by getHallEventReport and getEventRegistrationDetails.
   */
  @Autowired
    @Qualifier("secondaryJdbcTemplate")
    private JdbcTemplate secondaryJdbcTemplate;



    /**
     * Lists bookings whose booking_date is in the range and whose status is one of the three
     * listed, oldest first, with dates formatted as dd-mm-yyyy. The LEFT JOINs keep a booking
     * whose hall or user row is missing, leaving those names null. The bounds get no defaults, so
     * a null bound makes BETWEEN false and the list comes back empty.
     */
    public List<Map<String, Object>> getHallBookingswithstatus(String fromDate, String toDate) {

        String sql = """
                        SELECT hd.hall_name,
                               us.name userName,
                               DATE_FORMAT(bd.booking_date,'%d-%m-%Y') bookingDate,
                               DATE_FORMAT(bd.end_date,'%d-%m-%Y') eventDate,
                               bd.booking_status as bookingstatus
                        FROM booking_details bd
                        LEFT JOIN hall_details hd ON bd.hall_details_hall_id=hd.hall_id
                        LEFT JOIN users us ON bd.users_user_id=us.user_id
                        WHERE bd.booking_status IN ('WAITING_FOR_NOC','APPROVED','WAITING_FOR_NOC_APPROVAL')
                        AND DATE(bd.booking_date) BETWEEN ? AND ?
                        ORDER BY bd.booking_date
                    
                """;

        return primaryJdbcTemplate.queryForList(sql, fromDate, toDate);
    }


    /**
     * Builds one row per visit date for registrations flagged 'B'. Table d sums headcounts by
     * visitor type, and table r counts distinct references and sums accepted and rejected people;
     * they are joined on the date. A registration without bulk_ref_id takes counts from
     * visitor_count_details, a bulk one from bulk_visitor_count_details. Type labels must match
     * exactly, including the trailing space in 'Adult ', so an unmatched label still adds to
     * TotalCount but to none of the six type columns.
     */
    public List<Map<String, Object>> getTotalVisitsSummary(String fromDate, String toDate) {
    
        // A bulk group has several reg_details rows, so the bulk join is limited to the row with
        // the lowest id for that reference, and the other rows add nothing. For example, rows 10,
        // 11 and 12 sharing a reference with 20 adults and 30 students give Adult 20, Students 30
        // and TotalCount 50, not 150. The minimum is taken over all dates, so the group counts
        // only on that row's visit date. NotVisitedCount sums the same headcounts for rows whose
        // entry_status is null.
        String sql = """
    
    
                       SELECT
            d.bookingDate,
            COALESCE(r.totalBookingCount,0) AS totalBookingCount,
           
            d.Adult,
            d.Children,
            d.SeniorCitizen,
            d.Students,
            d.Foreigner,
            d.PhysicallyChallenged,
            d.TotalCount,
           
            COALESCE(r.accepted_people,0) AS accepted_people,
            COALESCE(r.rejected_people,0) AS rejected_people,
            
            COALESCE(d.NotVisitedCount,0) AS NotVisitedCount
            
        FROM
        (
        
            SELECT
                DATE(rd.visit_date) AS bookingDate,
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Adult ' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS Adult,
        
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Children [ below 10 year]' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS Children,
        
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Senior Citizen [above 60+]' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS SeniorCitizen,
        
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Students' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS Students,
        
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Foreigner' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS Foreigner,
        
                COALESCE(SUM(
                    CASE
                        WHEN vac.user_type = 'Physically challeged' THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                    END
                ),0) AS PhysicallyChallenged,
        
                COALESCE(SUM(
                    CASE
                        WHEN rd.bulk_ref_id IS NULL
                            THEN vcd.no_of_people
                        ELSE bvcd.no_of_people
                    END
                ),0) AS TotalCount,
        
                COALESCE(SUM(
                    CASE
                        WHEN rd.entry_status IS NULL THEN
                            CASE
                                WHEN rd.bulk_ref_id IS NULL
                                    THEN vcd.no_of_people
                                ELSE bvcd.no_of_people
                            END
                        ELSE 0
                    END
                ),0) AS NotVisitedCount
        
            FROM reg_details rd
        
            LEFT JOIN visitor_count_details vcd
                   ON rd.ref_id = vcd.ref_id
        
            /* Bulk Visitors */
            LEFT JOIN bulk_visitor_count_details bvcd
                   ON rd.bulk_ref_id = bvcd.ref_id
                  /* once per bulk registration, though it has a row per time */
                  AND rd.id = (SELECT MIN(b.id) FROM reg_details b WHERE b.bulk_ref_id = rd.bulk_ref_id)
        
            /* Config Match for Both Normal + Bulk */
            LEFT JOIN visit_amount_config vac
                   ON (
                        (rd.bulk_ref_id IS NULL AND vcd.user_type_id = vac.id)
                     OR (rd.bulk_ref_id IS NOT NULL AND bvcd.user_type_id = vac.id)
                      )
        
            WHERE rd.booking_flag = 'B'
              AND DATE(rd.visit_date) BETWEEN ? AND ?
        
            GROUP BY DATE(rd.visit_date)
        
        ) d
        
        
        
        LEFT JOIN
        (
            SELECT
                DATE(rd.visit_date) AS bookingDate,
        
                COUNT(DISTINCT rd.ref_id) AS totalBookingCount,
        
                SUM(rd.accepted_people) AS accepted_people,
                SUM(rd.rejected_people) AS rejected_people
        
            FROM reg_details rd
        
            WHERE rd.booking_flag = 'B'
              AND DATE(rd.visit_date) BETWEEN ? AND ?
        
            GROUP BY DATE(rd.visit_date)
        
        ) r
        ON d.bookingDate = r.bookingDate
        
        
        ORDER BY d.bookingDate;
        
        
        """;


        // The four placeholders are d's range, then r's range, so the pair is bound twice in that
        // order. The same resolved values keep both tables on the same dates.
        return primaryJdbcTemplate.queryForList(
                sql,
                resolveFromDate(fromDate),
                resolveToDate(toDate),
                resolveFromDate(fromDate),
                   resolveToDate(toDate)
        );
    }
    
    // Falls back to a fixed start date when no from-date is given
        private String resolveFromDate(String fromDate) {
        // An empty string counts as missing, so a blank field also gets the default.
        return (fromDate != null && !fromDate.isEmpty())
                ? fromDate
                : "2026-01-01";
    }
    
    // Falls back to today when no to-date is given
    private String resolveToDate(String toDate) {
        // LocalDate.toString gives yyyy-MM-dd, the same form as the fixed start date.
        return (toDate != null && !toDate.isEmpty())
                ? toDate
                : LocalDate.now().toString();
    }

   
    
/**
 * Lists 'B' registrations whose visit date equals visitDate, with creation date, time and slot.
 * The visitor_count_details join yields one row per visitor type, and the GROUP BY collapses these
 * to one row per registration and slot, so two slot rows still give two rows. A bulk row's
 * amountPaid is the whole group's total, so every row of one group repeats it. Rows are ordered by
 * time_id, then slot timing; a null visitDate matches nothing.
 */
public List<Map<String, Object>> getVisitorbookingDetailsByDate(String visitDate) {

    String sql = """
        SELECT
            rd.ref_id,
            rd.mob_no,
            rd.email,
            DATE(rd.visit_date) AS visitDate,
            DATE(rd.cdate) AS bookingDate,
            rd.no_of_people,
            CASE
                WHEN rd.bulk_ref_id IS NULL THEN rd.total_amount
                ELSE bvrd.total_amount
            END AS amountPaid,
            rd.id_details AS IdCardNumber,
            tm.timing AS time,
            tsm.timing AS slot,
             tm.time_id,
            tsm.language
        FROM reg_details rd
        LEFT JOIN time_master tm
            ON rd.time_id = tm.time_id
        LEFT JOIN avslot_reg_det ard
            ON rd.ref_id = ard.ref_id
        LEFT JOIN time_slot_master tsm
            ON ard.slot_id = tsm.slot_id
        LEFT JOIN visitor_count_details vcd
            ON rd.ref_id = vcd.ref_id
            left join bulk_vistor_reg_details bvrd on bvrd.ref_id=rd.bulk_ref_id
        WHERE DATE(rd.visit_date) = ?
          AND rd.booking_flag = 'B'
        GROUP BY
            rd.ref_id,
            rd.mob_no,
            rd.email,
            DATE(rd.visit_date),
            DATE(rd.cdate) ,
            rd.no_of_people,
            CASE
                WHEN rd.bulk_ref_id IS NULL THEN rd.total_amount
                ELSE bvrd.total_amount
            END,
            rd.id_details,
            tm.timing,
             tm.time_id,
            tsm.timing,
            tsm.language
        ORDER BY   tm.time_id ASC,
tsm.timing ASC
""";

    return primaryJdbcTemplate.queryForList(sql, visitDate);
}

    /**
     * Groups 'B' registrations by creation date cdate, not visit date. Headcounts come only from
     * visitor_count_details, so a bulk registration adds to totalBookingCount but adds people only
     * if that table has rows for its ref_id. The six type columns use the same exact labels as the
     * visit summary.
     */
    public List<Map<String, Object>> getTotalBookedSummary(String fromDate, String toDate) {
    
        String sql = """
                SELECT DATE(rd.cdate) AS bookingDate, 
                       COUNT(DISTINCT rd.ref_id) AS totalBookingCount, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Adult ' THEN vcd.no_of_people END),0) Adult, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Children [ below 10 year]' THEN vcd.no_of_people END),0) Children, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Senior Citizen [above 60+]' THEN vcd.no_of_people END),0) SeniorCitizen, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Students' THEN vcd.no_of_people END),0) Students, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Foreigner' THEN vcd.no_of_people END),0) Foreigner, 
                       COALESCE(SUM(CASE WHEN vac.user_type='Physically challeged' THEN vcd.no_of_people END),0) PhysicallyChallenged, 
                       COALESCE(SUM(vcd.no_of_people),0) TotalCount 
                FROM reg_details rd 
                LEFT JOIN visitor_count_details vcd ON rd.ref_id = vcd.ref_id 
                LEFT JOIN visit_amount_config vac ON vcd.user_type_id = vac.id 
                WHERE rd.booking_flag = 'B' 
                  AND DATE(rd.cdate) BETWEEN ? AND ? 
                GROUP BY DATE(rd.cdate) 
                ORDER BY DATE(rd.cdate)
                """;

    return primaryJdbcTemplate.queryForList(
                sql,
                resolveFromDate(fromDate),
                   resolveToDate(toDate)
        );
    }

    /**
     * Same row shape and grouping as getVisitorbookingDetailsByDate without the creation-date
     * column. The argument is compared with DATE(rd.cdate), so it selects registrations made on
     * that day, not visits on that day.
     */
    public List<Map<String, Object>> getBookingDetailsByDate(String visitDate) {

    String sql = """
            SELECT
                rd.ref_id,
                rd.mob_no,
                rd.email,
                DATE(rd.visit_date) AS visitDate,
                rd.no_of_people,
                CASE
                    WHEN rd.bulk_ref_id IS NULL THEN rd.total_amount
                    ELSE bvrd.total_amount
                END AS amountPaid,
                rd.id_details AS IdCardNumber,
                tm.timing AS time,
                tsm.timing AS slot,
                tm.time_id,
                tsm.language
            FROM reg_details rd
            LEFT JOIN time_master tm
                ON rd.time_id = tm.time_id
            LEFT JOIN avslot_reg_det ard
                ON rd.ref_id = ard.ref_id
            LEFT JOIN time_slot_master tsm
                ON ard.slot_id = tsm.slot_id
            LEFT JOIN visitor_count_details vcd
                ON rd.ref_id = vcd.ref_id
                 left join bulk_vistor_reg_details bvrd on bvrd.ref_id=rd.bulk_ref_id
            WHERE DATE(rd.cdate) = ?
              AND rd.booking_flag = 'B'
            GROUP BY
                rd.ref_id,
                rd.mob_no,
                rd.email,
                DATE(rd.visit_date),
                rd.no_of_people,
                CASE
    WHEN rd.bulk_ref_id IS NULL THEN rd.total_amount
    ELSE bvrd.total_amount
END,
                rd.id_details,
                tm.timing,
                tm.time_id,
                tsm.timing,
                tsm.language
            ORDER BY tm.time_id ASC, tsm.timing ASC
            """;
    return primaryJdbcTemplate.queryForList(sql, visitDate);
}


    
    /**
     * Lists published, active, non-deleted events whose event_date is in the range, with
     * registration count, people and amount received. The inner join on distinct (event_id,
     * max_capacity) drops events with no time slot, and it gives one row per distinct capacity
     * when slots differ. The LEFT JOIN keeps events without registrations, with
     * total_registrations 0 and null sums. The bounds get no defaults.
     */
    public List<Map<String, Object>> getHallEventReport(String fromDate, String toDate) {

        String sql = """
                                   SELECT
            em.event_id,
            em.event_name,
            em.event_discription,
            em.event_date,
            em.amount,
            ecm.event_category,
            etm.event_type,
            tm.max_capacity,
        
            COUNT(rg.id) AS total_registrations,
            SUM(rg.no_of_people) AS total_people,
             sum(rg.total_amount) As Amountreceived
        
        FROM event_master em
        
        JOIN event_category_master ecm
            ON em.event_category_id = ecm.id
        
        JOIN event_type_master etm
            ON etm.id = em.event_type_id
        
        JOIN (SELECT DISTINCT event_id, max_capacity FROM event_time_slot) tm
            ON tm.event_id = em.event_id
        
        LEFT JOIN event_reg_details rg
            ON rg.event_id = em.event_id
        
        WHERE em.is_publish = 1
          AND em.is_active = 1
          AND em.is_delete = 0
           AND DATE(em.event_date) BETWEEN ? AND ?
        
        GROUP BY
            em.event_id,
            em.event_name,
            em.event_discription,
            em.event_date,
            em.amount,
            ecm.event_category,
            etm.event_type,
            tm.max_capacity
        
        ORDER BY em.event_date
        """;

        return secondaryJdbcTemplate.queryForList(sql,fromDate, toDate);
    }

    /**
     * The time-slot join matches on event id only, so each registration appears once per slot of
     * the event, each copy with a different event_timing. An event without slots returns no rows.
     */
    public List<Map<String, Object>> getEventRegistrationDetails(int eventId) {

        String sql = """
            SELECT rg.mob_no,
                   rg.no_of_people,
                   rg.total_amount,
                   rg.payment_status,
                   rg.booking_flag,
                   etm.event_timing
            FROM event_reg_details rg
            INNER JOIN event_time_slot etm ON rg.event_id = etm.event_id
            WHERE rg.event_id = ?
            """;

        return secondaryJdbcTemplate.queryForList(sql, eventId);
    }


/**
 * Gives one row per bulk booking created in the range that has at least one reg_details row; the
 * DISTINCT subquery stops that check from multiplying the sums. booked_by prefers
 * institution_name, then organization_name, and treats empty strings as missing. So an empty
 * institution and a non-empty organization give the organization, and both blank give '-'. Rows
 * are ordered by preferred visit date.
 */
public List<Map<String, Object>> getBulkBookingSummary(String fromDate, String toDate){

    String sql = """
        SELECT
            bvg.ref_id,
            bvg.prefer_visit_date,
             bvg.payment_status,

            /* ✅ Show Institution OR Organization */
            COALESCE(
                NULLIF(bvg.institution_name, ''),
                NULLIF(bvg.organization_name, ''),
                '-'
            ) AS booked_by,

            COALESCE(SUM(CASE WHEN vac.user_type='Adult '
                THEN bvcd.no_of_people END),0) AS Adult,

            COALESCE(SUM(CASE WHEN vac.user_type='Children [ below 10 year]'
                THEN bvcd.no_of_people END),0) AS Children,

            COALESCE(SUM(CASE WHEN vac.user_type='Senior Citizen [above 60+]'
                THEN bvcd.no_of_people END),0) AS SeniorCitizen,

            COALESCE(SUM(CASE WHEN vac.user_type='Students'
                THEN bvcd.no_of_people END),0) AS Students,

            COALESCE(SUM(CASE WHEN vac.user_type='Foreigner'
                THEN bvcd.no_of_people END),0) AS Foreigner,

            COALESCE(SUM(CASE WHEN vac.user_type='Physically challeged'
                THEN bvcd.no_of_people END),0) AS PhysicallyChallenged,

            COALESCE(SUM(bvcd.no_of_people),0) AS TotalCount

        FROM bulk_vistor_reg_details bvg

        INNER JOIN (
            SELECT DISTINCT bulk_ref_id
            FROM reg_details
            WHERE bulk_ref_id IS NOT NULL
        ) rd
        ON bvg.ref_id = rd.bulk_ref_id

        LEFT JOIN bulk_visitor_count_details bvcd
            ON bvg.ref_id = bvcd.ref_id

        LEFT JOIN visit_amount_config vac
            ON bvcd.user_type_id = vac.id

        WHERE DATE(bvg.cdate) BETWEEN ? AND ?

        GROUP BY
            bvg.ref_id,
            bvg.prefer_visit_date,
            bvg.payment_status,
            booked_by

        ORDER BY bvg.prefer_visit_date ASC
        """;

    return primaryJdbcTemplate.queryForList(
        sql,
        resolveFromDate(fromDate),
        resolveToDate(toDate)
    );
}
/**
 * Returns one row per reg_details row under the bulk reference, with that row's people count and
 * time, ordered by time_id; contact and payment fields repeat from the group. Because of the inner
 * join, a reference with no reg_details rows gives an empty list.
 */
public List<Map<String, Object>> getBulkBookingDetails(String refId){

    String sql = """
        SELECT
            bvg.ref_id,
            bvg.payment_status,
            rd.no_of_people,
            bvg.mob_no,
            bvg.email,
            tm.timing

        FROM bulk_vistor_reg_details bvg

        INNER JOIN reg_details rd
            ON bvg.ref_id = rd.bulk_ref_id

        LEFT JOIN time_master tm
            ON rd.time_id = tm.time_id

        WHERE bvg.ref_id = ?

        ORDER BY tm.time_id ASC
        """;

    return primaryJdbcTemplate.queryForList(sql, refId);
}
}
