package com.drarerex.android.idchecker.config;

import java.io.File;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it.
 * Changing one means rebuilding those classes as well.
 */
public class Config {

    public static final String APP_DATE_FORMAT = "yyyy-MM-dd";
    public static final String API_PIN_CODE = "YOUR_API_PIN_CODE";
    public static final String API_REQUEST_QR_CODE_URL = "http://verifyhub.example";
    /**
     * The 'T' is quoted so the pattern treats it as a literal letter. The pattern has no time zone
     * or milliseconds.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String API_USER_AGENT = "IDChecker Iphone 1.1";
    /**
     * The service spells its flags two ways: lowercase true/false, and capitalised Yes/No. Use
     * whichever one the parameter expects.
     */
    public static final String API_VALUE_FALSE = "false";
    public static final String API_VALUE_TRUE = "true";
    public static final String API_VALUE_YES = "Yes";
    public static final String API_VALUE_NO = "No";
    /**
     * These are sent where a number or a text value has nothing to carry. A numeric slot gets "0"
     * and a text slot gets "empty".
     */
    public static final String API_VALUE_EMPTY_INT = "0";
    public static final String API_VALUE_EMPTY_STR = "empty";
    public static final String IMAGE_EXTENSION = ".jpg";
    public static final String ROOT_DIR = "com.drarerex.android.idchecker";
    /**
     * This path is relative. File.separator joins it to ROOT_DIR with the platform's separator.
     */
    public static final String IMAGES_DIR = ROOT_DIR + File.separator + "images";
    public static final String UPLOAD_DIR = ROOT_DIR + File.separator + "upload";

    /**
     * App settings
     */
    public static final String API_ID = "YOUR_API_ID";                          // WebService API Customer Id
    public static final String APP_IDENTIFIER = "YOUR_APP_IDENTIFIER";          // WebService API App Identifier

    /**
     * The API urls
     */
    public static final String API_BASE = "https://mobile-api.verifyhub.example/IDCRestService";
    /**
     * Braced tokens are path placeholders. Their order fixes where each value sits in the request
     * path.
     */
    public static final String API_ENROLL_USER = API_BASE + "/Enrolluser/{APIID}/{APIPINCODE}/{MOBILENUMBER}/{PHONEIDENTIFIER}/{PINCODE}/{QRCODE}/{APPIDENTIFIER}";
    public static final String API_LOGIN = API_BASE + "/Login/{APIID}/{APIPINCODE}/{MOBILENUMBER}/{PHONEIDENTIFIER}/{PINCODE}/{APPIDENTIFIER}";
    public static final String API_UPDATE_PIN_CODE = API_BASE + "/UpdatePINcode/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{NEWPINCODE}";
    public static final String API_RESET_TEST_QR_CODES = API_BASE + "/ResetTestQRcodes";
    public static final String API_VALIDATE_QR_CODE = API_BASE + "/ValidateQRcodeV4/{APIID}/{APIPINCODE}/{QRCODE}/{APPIDENTIFIER}/{LANGUAGE}";
    /**
     * All nine segments are positional, so each one needs a value even when that criterion is not
     * searched on.
     */
    public static final String API_SEARCH = API_BASE + "/SearchOn_Name_Docnumber_Referencenumber_Barcode/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{INCLUDEIMAGES}/{INCLUDEPASSPHOTO}/{NAME}/{DOCUMENTNUMBER}/{REFERENCENUMBER}/{BARCODE}";
    public static final String API_VALIDATE_PERSON = API_BASE + "/ValidatePerson/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{REFERENCENUMBER}/{YESNO}";
    /**
     * This is a form page on the same host, not under API_BASE, and it takes no placeholders.
     */
    public static final String API_UPLOAD_DATA = "https://mobile-api.verifyhub.example/UploadForm.aspx";
    public static final String API_SEND_REPORT = API_BASE + "/SendReport/{APIID}/{APIPINCODE}/{REFERENCENUMBER}/{MOBILEUSERID}/{OPTIONALEMAILADRES}";

    /**
     * PIN_LENGTH = the requested PIN code length (in this example 5 characters)
     * MAX_FAILED_LOGIN_ATTEMPT = the maximum allowed failed login attempts (in this example 5 attempts)
     * CACHE_LIFETIME = time before deleting cached files in milliseconds (in this example 1 day = 86400000 milliseconds)
     * MIN_SEARCH_CHARS = minimum of allowed characters in barcode or any search text string (in this example 2 characters)
     */
    public static final int PIN_LENGTH = 5;
    public static final int MAX_FAILED_LOGIN_ATTEMPT = 5;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    public static final long CACHE_LIFETIME = 86400000;
    public static final int MIN_SEARCH_CHARS = 2;

    /**
     * CheckID = how to act on CheckID button (is it available or not)
     * BarCodeSearch = how to act on BarCodeSearch button (is it available or not)
     * SearchID = how to act on Search button (is it available or not)
     * Validate = how to act on Validate button (is it available or not)
     */
    public static final boolean CheckID = true;
    public static final boolean BarCodeSearch = true;
    public static final boolean SearchID = true;
    public static final boolean Validate = true;

}
