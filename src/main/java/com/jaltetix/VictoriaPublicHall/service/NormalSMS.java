/*
 * Sends SMS texts by building a gateway request URL from the configured base URL plus fixed
 * sender, key, entity and template values, then handing it to MessageUtility.sendSMS.
 * sendbulkbookingNsms supplies a fixed group-booking acknowledgement and goes through sendSms.
 */
package com.jaltetix.VictoriaPublicHall.service;

import com.jaltetix.VictoriaPublicHall.configuration.AppConfig;
import com.jaltetix.VictoriaPublicHall.util.MessageUtility;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NormalSMS {

    @Autowired
    private AppConfig appConfig;

    @Autowired
    private MessageUtility messageUtility;

    private final String key = "YOUR_SMS_API_KEY";

    public String sendbulkbookingNsms(String MobileNo) {

      String message = "Your group booking request to visit Victoria Public Hall is received. Payment details will be sent soon. - Example Org";
      return sendSms(MobileNo, message);
    }

    public String sendSms(String MobileNo, String message) {
     // Builds the request as a query string appended to the configured base URL.
     String urlString =  appConfig.getGetOtpUrl() +
    "from=ORGSMS&key=" + key +
    "&sender=ORGSMS&to=" + MobileNo +
    "&body=" + message+
            "&entityid=YOUR_ENTITY_ID&templateid=YOUR_TEMPLATE_ID";

        // Whatever string MessageUtility.sendSMS returns is passed back to the caller unparsed.
        return messageUtility.sendSMS(urlString);
    }
}
