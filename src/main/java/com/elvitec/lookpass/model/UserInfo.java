/*
 * One user record mapped from JSON by field name, ordered by id so that UsersFragment's sort lists
 * the smallest id first.
 */
package com.elvitec.lookpass.model;

public class UserInfo implements Comparable<UserInfo> {
    public Integer id;
    public String firstName;
    public String lastName;
    public String gender;
    public String dateOfBirth;
    public String phone;
    public String email;
    public String personalid;
    public String userNumber;
    public String imageName;
    public String vaccine;
    public String vaccinated;
    public String lastDoseDate;
    public int doses;

    @Override
    public int compareTo(UserInfo o) {
        // Comparing id 3 with id 7 returns -1, which places 3 first.
        if (id < o.id) return -1;
        else if (id > o.id) return 1;
        return 0;
    }
}
