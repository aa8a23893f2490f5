package com.jaldevik.symcall;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

/**
 * Phone number helpers for the call records.
 */
public class PhoneUtils {

    private static final String DEFAULT_REGION = "CN";

    /**
     * The city or region a number belongs to, in the device language, from libphonenumber's
     * offline geocoder. A PBX extension such as "1002" or a number that does not parse gives "".
     */
    public static String getPhoneNumberCity(String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, DEFAULT_REGION);
            return PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(phoneNumber, Locale.getDefault());
        } catch (NumberParseException e) {
            return "";
        }
    }
}
