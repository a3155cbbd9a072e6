/*
 * One test record mapped from the service's JSON by field name, ordered by id so that sorting puts
 * the largest id first.
 */
package com.elvitec.lookpass.model;

public class TestPassportInfo implements Comparable<TestPassportInfo> {
    public Integer id;
    public String testId;
    public String qrtimestamp;
    public String lstimestamp;
    public String createDate;
    public String lsacctfirstname;
    public String lsacctlastname;
    public String city;
    public String country;
    public String place;

    public String result;
    public String symptomsFlag;
    public String site;
    public String token;
    public String symptoms;
    public String symptomsStart;


    // Newest (highest id) first
    @Override
    public int compareTo(TestPassportInfo o) {
        // For example, ids 2 and 9 compare as 1, so 2 sorts after 9; equal ids return 0.
        if (id < o.id) return 1;
        else if (id > o.id) return -1;
        return 0;
    }
}
