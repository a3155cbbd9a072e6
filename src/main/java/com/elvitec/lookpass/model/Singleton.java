/*
 * Holds session state shared between screens through one lazily created instance: the pass token
 * and names, the user picked in a list with its index, and test passport fields. init restores the
 * defaults it names and leaves currentUser, userIndex, testPassportInfo and errorStr as they were.
 */
package com.elvitec.lookpass.model;

public class Singleton {
    private static Singleton INSTANCE = null;

    public String userId;
    public String passToken;

    public String firstName;
    public String lastName;

    public UserInfo currentUser;
    public UserInfo userInfo;
    public Integer userIndex = 0;
    public TestPassportInfo testPassportInfo;

    // Test User information
    public String testId = "1234567890";
    public String testTime = "07-19-2020 10:30 AM";
    public String testPlace = "";
    public String testCity = "";
    public Integer testUserId = 0;
    public String testCountry = "Canada";
    public String errorStr = "";


    private Singleton(){
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Singleton getInstance(){
        if(INSTANCE == null){
            INSTANCE = new Singleton();
        }
        return INSTANCE;
    }

    public void init() {
        userId = "";
        passToken = "";
        firstName = null;
        lastName = null;

        userInfo = null;
        testId = "1234567890";
        testTime = "07-19-2020 10:30 AM";
        testPlace = "";
        testCity = "";
        testUserId = 0;
        testCountry = "Canada";
    }
}
