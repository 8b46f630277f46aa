package com.welmevel.sup.android;

/**
 * The signed-in player as SupJavascriptInterface.getUserData reads it from the page. Gson fills the
 * fields by name, so each field is named as its *_FIELD_NAME constant; numbers the page sends for
 * the string fields are read as their text.
 */
public class UserData {
    public static final String USER_ID_FIELD_NAME = "userID";
    public static final String USER_NAME_FIELD_NAME = "userName";
    public static final String USER_EMAIL_FIELD_NAME = "userEmail";
    public static final String TOTAL_GOLD_FIELD_NAME = "totalGold";
    public static final String USER_RANK_FIELD_NAME = "rank";
    public static final String USER_REGISTRATION_FIELD_NAME = "regDate";

    String userID;
    String userName;
    String userEmail;
    long totalGold;
    int rank;
    String regDate;
}
