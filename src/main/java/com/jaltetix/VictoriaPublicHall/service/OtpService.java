/*
 * Sends booking notices to a visitor's contact and picks the channel from the contact's form. Text
 * without an at sign goes out as an SMS through NormalSMS; anything else goes as a plain-text mail
 * from the configured app.mail.from address. Cancellation and confirmation texts are built from a
 * booking row's map by describe. The group payment request always goes by SMS and returns the
 * gateway's answer.
 */
package com.jaltetix.VictoriaPublicHall.service;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Tells visitors about their bookings: an SMS through the gateway for a mobile number, a mail for
 * an e-mail address.
 */
@Service
public class OtpService {

    @Autowired
    private NormalSMS normalSMS;

    @Autowired
    private JavaMailSender mailSender;

    @Value("${app.mail.from}")
    private String mailFrom;

    public void sendCancellationMessage(String userInput, Map<String, Object> bookingDetails) throws MessagingException {
        send(userInput, "Booking cancelled",
                "Your booking to visit Victoria Public Hall on " + describe(bookingDetails) + " is cancelled. - Example Org");
    }

    public void sendConfirmationMessage(String userInput, Map<String, Object> bookingDetails) throws MessagingException {
        send(userInput, "Booking confirmed",
                "Your visit to Victoria Public Hall on " + describe(bookingDetails) + " is confirmed. - Example Org");
    }

    public String sendBulkBookingPaymentMsg(String bulkRefId, String mobile) {
        return normalSMS.sendSms(mobile, "Your group booking request to visit Victoria Public Hall is approved. Please pay for Ref Id "
                + bulkRefId + " to confirm it. - Example Org");
    }

    // Visit date, timing, the AV slots when there are any, and the number of people.
    private String describe(Map<String, Object> details) {
        // The timings key is optional: when it is absent or null, the parenthesised AV slot part
        // is left out. For example, a visit_date d, a timing T and no_of_people 2 give "d, T, for
        // 2 people". Any other missing key prints as "null".
        Object slots = details.get("timings");
        return details.get("visit_date") + ", " + details.get("timing")
                + (slots != null ? " (" + slots + ")" : "")
                + ", for " + details.get("no_of_people") + " people";
    }

    private void send(String userInput, String subject, String text) throws MessagingException {
        // The at sign is the only test for an e-mail address, and a null userInput throws
        // NullPointerException here. Mail errors from MimeMessageHelper come out as
        // MessagingException and errors from send as MailException, and both reach the caller.
        if (!userInput.contains("@")) {
            normalSMS.sendSms(userInput, text);
            return;
        }
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message);
        helper.setFrom(mailFrom);
        helper.setTo(userInput);
        helper.setSubject(subject);
        helper.setText(text);
        mailSender.send(message);
    }
}
